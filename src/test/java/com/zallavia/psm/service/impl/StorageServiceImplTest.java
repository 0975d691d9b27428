/*
 * Exercises the storage service end to end. Each test first wipes /var/tmp/media, recreates its
 * usb folder and calls revertProcess, so no device, status log or busy marker carries over from an
 * earlier test. A device is attached by writing a file named after a partition, with the label as
 * its content. The service's locate, format, mount and status calls are then checked against the
 * strings the scripts return. The tests share the service's static convertion progress, so a value
 * set through setConvertionProgress is cleared only by revertProcess in the next setup.
 */
package com.zallavia.psm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.psm.service.StorageService;
import com.zallavia.psm.to.StorageInstallationTO;
import com.zallavia.psm.to.StorageStatusTo;
import com.zallavia.psm.to.StorageStep;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives StorageServiceImpl through real sudo against the device-script stand-ins in stubs/, whose
 * state lives under /var/tmp/media.
 */
class StorageServiceImplTest {
	private static final Path MEDIA = Path.of("/var/tmp/media");
	private static final String CLOUD = "cloud1";

	private final StorageService storageService = new StorageServiceImpl();

	@BeforeEach
	void emptyMediaState() throws IOException {
		if (Files.exists(MEDIA)) {
			try (Stream<Path> paths = Files.walk(MEDIA)) {
				// Reverse order lists children before their folders, so each folder is already
				// empty when it is deleted, MEDIA itself included.
				for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(path);
				}
			}
		}
		Files.createDirectories(MEDIA.resolve("usb"));
		// Clears the busy marker that an earlier test may have set through setConvertionProgress.
		storageService.revertProcess();
	}

	/**
	 * An empty label makes the service report the device as 'No name'.
	 */
	private static void attach(String partition, String label) throws IOException {
		Files.writeString(MEDIA.resolve("usb").resolve(partition), label);
	}

	@Test
	void locateListsEachDistinctDeviceWithItsLabel() throws Exception {
		attach("sdb1", "BACKUP");
		attach("sdb2", "");
		attach("sdb3", "BACKUP");
		attach("sdc1", "MEDIA");

		List<StorageInstallationTO> devices = storageService.locateExternalStorage(CLOUD);

		Set<String> found = devices.stream().map(d -> d.getName() + "=" + d.getLabel()).collect(Collectors.toSet());
		// Partitions group by disk: sdb1 and sdb3 have the same name and label and collapse into
		// one entry, while sdb2's empty label gives a separate /dev/sdb entry, so three devices
		// result.
		assertEquals(Set.of("/dev/sdb=BACKUP", "/dev/sdb=No name", "/dev/sdc=MEDIA"), found);
		assertEquals(3, devices.size());
	}

	@Test
	void formatPlainReportsTheStepsItWrote() throws Exception {
		attach("sdb1", "BACKUP");

		assertEquals("success", storageService.formatExternalDrivePlain(CLOUD, "/dev/sdb"));

		StorageStatusTo status = storageService.detectIfStorageIsAttached(CLOUD, true);
		assertEquals("attached", status.getStatus());
		StorageStep step = status.getStep();
		assertEquals(List.of("checked /dev/sdb", "unmounted /dev/sdb", "partitioned /dev/sdb", "formatted sdb1 plain", "labelled sdb1",
				"done"), List.of(step.getOne(), step.getTwo(), step.getThree(), step.getFour(), step.getFive(), step.getSix()));
		assertNull(status.getErrMsg());
	}

	@Test
	void formatEncryptedMountsTheDrive() throws Exception {
		attach("sdb1", "BACKUP");

		assertEquals("success", storageService.formatAndMountExternalDriveEncrypted(CLOUD, "/dev/sdb", "secret"));

		assertEquals("mounted", storageService.detectIfStorageIsAttached(CLOUD, false).getStatus());
	}

	@Test
	void mountPlainMountsAPlainFormattedDrive() throws Exception {
		attach("sdb1", "BACKUP");
		storageService.formatExternalDrivePlain(CLOUD, "/dev/sdb");

		assertEquals("success", storageService.mountExternalDrive(CLOUD, true));

		assertEquals("mounted", storageService.detectIfStorageIsAttached(CLOUD, false).getStatus());
	}

	@Test
	void mountEncryptedNeedsTheRightPassword() throws Exception {
		attach("sdb1", "BACKUP");
		storageService.formatAndMountExternalDriveEncrypted(CLOUD, "/dev/sdb", "secret");

		// The stand-ins refuse a password among their arguments, so these calls pass only when it
		// goes on standard input.
		assertEquals("error:wrong password", storageService.mountEncryptedExternalStorage(CLOUD, "wrong", true));
		assertEquals("success", storageService.mountEncryptedExternalStorage(CLOUD, "secret", true));
	}

	@Test
	void statusIsTheScriptsLineOrBusyWhileAFormatRuns() throws Exception {
		// With nothing attached and no steps asked for, the step stays null.
		StorageStatusTo plain = storageService.detectIfStorageIsAttached(CLOUD, false);
		assertEquals("not attached", plain.getStatus());
		assertNull(plain.getStep());

		// A progress of 1 marks a format as running, so a status call that asks for steps reports
		// busy instead of the scripts' line.
		StorageServiceImpl.setConvertionProgress(1);
		assertEquals("busy", storageService.detectIfStorageIsAttached(CLOUD, true).getStatus());
	}

	@Test
	void revertProcessClearsTheBusyMarker() throws Exception {
		StorageServiceImpl.setConvertionProgress(1);

		storageService.revertProcess();

		assertEquals("not attached", storageService.detectIfStorageIsAttached(CLOUD, true).getStatus());
	}

	@Test
	void formatOfADetachedDriveReturnsItsErrorAndTheStatusCarriesIt() throws Exception {
		// The script's message comes back prefixed with 'error:' instead of being thrown, and it
		// is kept as errMsg for the next status call.
		assertEquals("error:no partition of /dev/sdz is attached", storageService.formatExternalDrivePlain(CLOUD, "/dev/sdz"));

		StorageStatusTo status = storageService.detectIfStorageIsAttached(CLOUD, true);
		assertEquals("not attached", status.getStatus());
		assertEquals("no partition of /dev/sdz is attached", status.getErrMsg());
	}

	@Test
	void aFailingScriptThrowsBaseException500() throws Exception {
		attach("sdb1", "BACKUP");

		// An empty cloud name makes the script fail; the service turns that into BaseException
		// with code 500 and sets the progress back to 0.
		assertEquals(500, assertThrows(BaseException.class, () -> storageService.formatExternalDrivePlain("", "/dev/sdb")).getCode());
		assertEquals(0, StorageServiceImpl.getConvertionProgress());
		assertEquals(500, assertThrows(BaseException.class, () -> storageService.locateExternalStorage("")).getCode());
	}

	@Test
	void stepLogLastValueWinsOutOfRangeIsIgnoredAndAMalformedLineEndsTheRead() throws Exception {
		// Trace: step 1 gets 'first' then 'last', 7 and 0 fall outside 1 to 6 and are skipped, and
		// 2 gets 'two'. The line 'broken' has no ::: separator and ends the read, so step 3 is
		// never set.
		Files.writeString(MEDIA.resolve("status_log"), "1:::first\n1:::last\n7:::seven\n0:::zero\n2:::two\nbroken\n3:::three\n");

		StorageStep step = storageService.detectIfStorageIsAttached(CLOUD, true).getStep();

		assertEquals(List.of("last", "two"), List.of(step.getOne(), step.getTwo()));
		assertNull(step.getThree());
	}
}
