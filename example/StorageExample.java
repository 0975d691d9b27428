import com.zallavia.psm.service.StorageService;
import com.zallavia.psm.service.impl.StorageServiceImpl;
import com.zallavia.psm.to.StorageInstallationTO;
import com.zallavia.psm.to.StorageStatusTo;
import com.zallavia.psm.to.StorageStep;

import java.util.List;

/**
 * Prepares the first attached drive for the cloud named in the argument: locates the drives,
 * formats the first one plain, mounts it and prints the status with its steps.
 */
public class StorageExample {
	public static void main(String[] args) throws Exception {
		String cloudName = args[0];
		StorageService storageService = new StorageServiceImpl();

		List<StorageInstallationTO> drives = storageService.locateExternalStorage(cloudName);
		for (StorageInstallationTO drive : drives) {
			System.out.println("drive: " + drive.getName() + " label: " + drive.getLabel());
		}
		// Checked before drives.get(0), which would throw on an empty list.
		if (drives.isEmpty()) {
			System.out.println("no drive is attached");
			return;
		}
		System.out.println("format: " + storageService.formatExternalDrivePlain(cloudName, drives.get(0).getName()));
		System.out.println("mount: " + storageService.mountExternalDrive(cloudName, true));

		// Passing true fills the steps; with false getStep returns null and the join below would
		// throw.
		StorageStatusTo status = storageService.detectIfStorageIsAttached(cloudName, true);
		StorageStep step = status.getStep();
		System.out.println("status: " + status.getStatus());
		// Steps with no log line are null and print as "null".
		System.out.println("steps: " + String.join(" | ", step.getOne(), step.getTwo(), step.getThree(), step.getFour(), step.getFive(),
				step.getSix()));
	}
}
