package com.zallavia.psm.service.impl;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.psm.service.StorageService;
import com.zallavia.psm.to.StorageInstallationTO;
import com.zallavia.psm.to.StorageStatusTo;
import com.zallavia.psm.to.StorageStep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageServiceImpl implements StorageService {
	Logger logger = LogManager.getLogger(StorageServiceImpl.class);
	private static final String BUSY = "busy";
	private static final String SUDO = "sudo";
	private static int convertionProgressStep = 0;

	private static final String DETECT_STORAGE_SCRIPT_PATH = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder() + "checkIfMounted.sh";

	private static final String LOCATE_EXTERNAL_STORAGE_SCRIPT_PATH = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder()
			+ "locateAttachedUSB.sh";

	private static final String FORMAT_EXTERNAL_STORAGE_UNENCRYPTED = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder() + "formatDevice.sh";

	private static final String FORMAT_AND_MOUNT_EXTERNAL_STORAGE_ENCRYPTED = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder()
			+ "encryptDevice.sh";

	private static final String MOUNT_EXTERNAL_STORAGE_UNENCRYPTED = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder()
			+ "unencryptReMount.sh";

	private static final String MOUNT_EXTERNAL_STORAGE_ENCRYPTED = PCHelperConstant.getPropertyFileValueParacloudScriptsFolder() + "decryptReMount.sh";

	private static final String STORAGE_STEP_LOG_PATH = "/var/tmp/media/status_log";

	private static String errMsg = null;

	private static final String COULDNT_PARSE_STATUS = "couldnt parse status";

	/**
	 * Formats the external storage device without encryption.
	 * 
	 * @param cloudName
	 *            name of the cloud instance
	 * @param extDeviceHashID
	 *            identifier of the external storage device
	 * @throws IOException
	 * @throws InterruptedException
	 */

	@Override
	public String formatExternalDrivePlain(String cloudName, String extDeviceHashID) throws IOException, InterruptedException {

		String line = null;
		// errMsg is static and shared, so it holds only the message of the most recent format call
		// across all callers.
		errMsg = null;

		// Marks a format as running; detectIfStorageIsAttached reports busy until the finally
		// block resets it to 0, whether or not the script succeeds.
		setConvertionProgress(1);

		try {

			Process process = Runtime.getRuntime().exec(new String[] { SUDO, FORMAT_EXTERNAL_STORAGE_UNENCRYPTED, cloudName, extDeviceHashID });

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				// Only the first output line is used as the result; later lines are left unread.
				line = bufferedReader.readLine();

				int status = process.waitFor();

				// A script that prints nothing or exits nonzero is turned into a BaseException
				// with code 500, and errMsg stays null.
				if (line == null || status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}

		} finally {
			setConvertionProgress(0);
		}

		// an error line carries its message after a fixed-width prefix
		if (line.startsWith("err")) {
			// The prefix is six characters wide, so "err" alone or any line under six characters
			// throws StringIndexOutOfBoundsException here, after the busy flag has already been
			// cleared.
			errMsg = line.substring(6);
		}

		return line;
	}

	/**
	 * Formats the external storage device with encryption and mounts it.
	 * 
	 * @param cloudName
	 *            name of the cloud instance
	 * @param extDeviceHashID
	 *            identifier of the external storage device
	 * @param passwd
	 *            is the encryption password
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public String formatAndMountExternalDriveEncrypted(String cloudName, String extDeviceHashID, String passwd) throws IOException, InterruptedException {

		errMsg = null;

		// Set before the script starts so concurrent status polls see the drive as busy for the
		// whole format.
		setConvertionProgress(1);

		String line = null;

		try {

			// The password goes to the script's standard input, not its argument list, where other
			// users could read it.
			Process process = Runtime.getRuntime()
					.exec(new String[] { SUDO, FORMAT_AND_MOUNT_EXTERNAL_STORAGE_ENCRYPTED, cloudName, extDeviceHashID });
			try (OutputStream outputStream = process.getOutputStream();) {
				outputStream.write(passwd.getBytes());
			}

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				line = bufferedReader.readLine();

				int status = process.waitFor();

				if (line == null || status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}

		} finally {
			setConvertionProgress(0);
		}

		// Same six-character prefix rule as for the plain format; shorter error lines throw here.
		if (line.startsWith("err")) {
			errMsg = line.substring(6);
		}

		return line;

	}

	/**
	 * @param cloudName
	 *            name of the cloud instance
	 * @param isProcessProgressRequired
	 *            whether the step progress and the last error message are
	 *            included in the result
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public StorageStatusTo detectIfStorageIsAttached(String cloudName, boolean isProcessProgressRequired) throws IOException, InterruptedException {
		StorageStatusTo storageStatusTo = new StorageStatusTo();
		if (isProcessProgressRequired) {

			// A nonzero step means a format is running in this JVM, so the detect script is not
			// run and the status is reported as "busy" instead.
			if (getConvertionProgress() != 0) {
				storageStatusTo.setStatus(BUSY);
			} else {
				checkCurrentStorageState(cloudName, storageStatusTo);
			}
			StorageStep storageStep = new StorageStep();
			setStorageStepProcess(storageStep);
			storageStatusTo.setStep(storageStep);
			// Only the progress view carries errMsg; the plain status view leaves it unset.
			storageStatusTo.setErrMsg(errMsg);
			return storageStatusTo;
		} else {
			checkCurrentStorageState(cloudName, storageStatusTo);
			storageStatusTo.setStep(null);
		}
		return storageStatusTo;
	}

	/**
	 * @param cloudName
	 *            name of the cloud instance
	 * @param storageStatusTo
	 *            TO for status
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void checkCurrentStorageState(String cloudName, StorageStatusTo storageStatusTo) throws IOException, InterruptedException {

		String line = null;

		try {
			// The detect script's first output line becomes the status string unchanged.
			Process process = Runtime.getRuntime().exec(new String[] { SUDO, DETECT_STORAGE_SCRIPT_PATH, cloudName });

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				line = bufferedReader.readLine();

				int status = process.waitFor();

				if (line == null || status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}
			storageStatusTo.setStatus(line);

		} finally {
			logger.debug("Interrupted Exception ");
		}
	}

	/**
	 * Mounts an unencrypted external storage device.
	 * 
	 * @param cloudName
	 *            name of the cloud instance
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public String mountExternalDrive(String cloudName, boolean install) throws IOException, InterruptedException {

		String line = null;

		try {
			Process process = Runtime.getRuntime().exec(new String[] { SUDO, MOUNT_EXTERNAL_STORAGE_UNENCRYPTED, cloudName });

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				line = bufferedReader.readLine();

				int status = process.waitFor();

				if (line == null || status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}
		} finally {
			logger.debug("External Drive mounted");
		}
		return line;

	}

	/**
	 * Mounts the encrypted external storage device.
	 * 
	 * @param cloudName
	 *            name of the cloud instance
	 * @param password
	 *            is the encryption password
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public String mountEncryptedExternalStorage(String cloudName,String password,boolean install) throws IOException, InterruptedException {


        String line = null;

		try {
			// As for the encrypted format, the password goes to the script's standard input.
			Process process = Runtime.getRuntime().exec(new String[] { SUDO, MOUNT_EXTERNAL_STORAGE_ENCRYPTED, cloudName });
			try (OutputStream outputStream = process.getOutputStream();) {
				outputStream.write(password.getBytes());
			}

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				line = bufferedReader.readLine();

				int status = process.waitFor();

				if (line == null || status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}
		} finally {
			logger.debug("mount Encrypted External Storage");
		}
		return line;

	}

	/**
	 * @param cloudName
	 *            name of the cloud instance
	 * @return the distinct external storage devices with their name and label
	 * @throws IOException
	 * @throws InterruptedException
	 */

	@Override
	public List<StorageInstallationTO> locateExternalStorage(String cloudName) throws IOException, InterruptedException {

		HashSet<StorageInstallationTO> installationTOs = new HashSet<>();

		try {
			Process process = Runtime.getRuntime().exec(new String[] { SUDO, LOCATE_EXTERNAL_STORAGE_SCRIPT_PATH, cloudName });

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));) {

				String curLine = null;
				while ((curLine = bufferedReader.readLine()) != null) {
					// Devices are collected in a HashSet, so duplicate lines collapse only if
					// StorageInstallationTO defines equals and hashCode; the returned list order
					// is not the script's output order.
					installationTOs.add(parseResponseIfValid(curLine));
				}

				// All output is read before waitFor so the child cannot block on a full pipe; a
				// nonzero exit discards everything parsed.
				int status = process.waitFor();

				if (status != 0) {
					throw new BaseException(COULDNT_PARSE_STATUS, 500);
				}

			}
		} finally {
			logger.debug("locating External Storage");
		}

		return new ArrayList<>(installationTOs);
	}

	/**
	 * Parses a line of the form NAME:...LABEL="label"... into a device name
	 * (without its last character) and a label, defaulting to "No name".
	 */

	private StorageInstallationTO parseResponseIfValid(String line) {

		String name = null;
		String labelName = "No name";
		// A line with no colon leaves one element, so reading namesAndLabels[1] below throws
		// ArrayIndexOutOfBoundsException.
		String[] namesAndLabels = line.split(":");
		// The part before the first colon loses its last character; an empty first part throws
		// StringIndexOutOfBoundsException, which propagates out of locateExternalStorage.
		name = namesAndLabels[0].substring(0, namesAndLabels[0].length() - 1);

		int index = namesAndLabels[1].indexOf("LABEL");
		if (index != -1) {
			int firstIndex = namesAndLabels[1].indexOf('"', index);
			int endIndex = namesAndLabels[1].indexOf('"', firstIndex + 1);
			// The quote at firstIndex is included in the substring and then removed by replace;
			// with no quote after LABEL, firstIndex is -1 and substring throws.
			labelName = namesAndLabels[1].substring(firstIndex, endIndex).replace("\"", "");
		}
		StorageInstallationTO installationTO = new StorageInstallationTO();
		installationTO.setName(name);
		installationTO.setLabel(labelName);
		return installationTO;

	}

	@Override
	public void revertProcess() {
		setConvertionProgress(0);
	}

	private void setStorageStepProcess(StorageStep storageStep) {

		File file = new File(STORAGE_STEP_LOG_PATH);
		// No status log means every step in the result stays unset.
		if (!file.exists()) {
			return;
		}
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));) {
			String curLine = null;
			// Later lines for the same step number overwrite earlier ones, so the last value in
			// the file wins.
			while ((curLine = bufferedReader.readLine()) != null) {
				setCurrentStepValues(storageStep, curLine);
			}

		} catch (FileNotFoundException e) {
			logger.debug("FileNotFoundException", e);
		} catch (Exception e) {
			// A malformed line stops reading at that point; steps read before it are kept and the
			// error is only logged.
			logger.debug("Exception", e);
		}
	}

	// each status log line is "<step number>:::<value>"
	private void setCurrentStepValues(StorageStep storageStep, String curLine) {
		String[] stepValues = curLine.split(":::");
		// A non-numeric prefix throws NumberFormatException; step numbers outside 1 to 6 are
		// ignored.
		int stepNumber = Integer.parseInt(stepValues[0]);
		switch (stepNumber) {
		case 1:
			// A line with no ":::" value throws ArrayIndexOutOfBoundsException, which ends the
			// file read in the caller.
			storageStep.setOne(stepValues[1]);
			break;
		case 2:
			storageStep.setTwo(stepValues[1]);
			break;
		case 3:
			storageStep.setThree(stepValues[1]);
			break;
		case 4:
			storageStep.setFour(stepValues[1]);
			break;
		case 5:
			storageStep.setFive(stepValues[1]);
			break;
		case 6:
			storageStep.setSix(stepValues[1]);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads and writes of the progress step go through the class lock.
	 */
	public static synchronized int getConvertionProgress() {
		return convertionProgressStep;
	}

	public static synchronized void setConvertionProgress(int convertionProgress) {
		StorageServiceImpl.convertionProgressStep = convertionProgress;
	}

}
