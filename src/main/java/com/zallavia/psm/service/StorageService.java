package com.zallavia.psm.service;

import com.zallavia.psm.to.StorageInstallationTO;
import com.zallavia.psm.to.StorageStatusTo;

import java.io.IOException;
import java.util.List;

/**
 * Contract for preparing external storage by running shell scripts; each script reports through
 * the first line of its output.
 */
public interface StorageService {
    /**
     * Formats the attached drive without encryption
     *
     * @param cloudName         the name of the cloud
     * @param extDeviceHashID external drive hash
     * @return the first line of the format script's output
     */
    String formatExternalDrivePlain(String cloudName, String extDeviceHashID) throws IOException, InterruptedException;

    /**
     * Formats the attached drive with encryption and mounts it
     *
     * @param cloudName         the name of the cloud
     * @param extDeviceHashID external drive hash
     * @param passwd password used for encryption
     * @return the first line of the encryption script's output
     */
    String formatAndMountExternalDriveEncrypted(String cloudName, String extDeviceHashID, String passwd)
            throws IOException, InterruptedException;

    /**
     * Detects whether external storage is attached or not
     *
     * @param cloudName the name of the cloud
     * @param step true to also report the busy state, the current steps and the last error
     * @return the storage status
     */
    StorageStatusTo detectIfStorageIsAttached(String cloudName, boolean step) throws IOException, InterruptedException;

    /**
     * Locates the attached storage devices
     *
     * @param cloudName the name of the cloud
     * @return the name and label of each attached device
     */
    List<StorageInstallationTO> locateExternalStorage(String cloudName) throws IOException, InterruptedException;

    /**
     * Mounts the attached drive
     *
     * @param cloudName the name of the cloud to which the drive must be mounted
     * @param install install flag
     * @return the first line of the mount script's output
     */
    String mountExternalDrive(String cloudName, boolean install) throws IOException, InterruptedException;


    /**
     * Mounts the attached encrypted drive
     *
     * @param cloudName the name of the cloud to which the drive must be mounted
     * @param password password of the encrypted drive
     * @param install install flag
     * @return the first line of the mount script's output
     */
    String mountEncryptedExternalStorage(String cloudName, String password, boolean install) throws IOException, InterruptedException;

    /**
     * Clears the busy marker so a later status request with step set runs the storage check again.
     */
    void revertProcess();

}
