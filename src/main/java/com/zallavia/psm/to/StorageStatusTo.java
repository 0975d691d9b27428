package com.zallavia.psm.to;

/**
 * Status of a cloud's external storage, with the format steps and the last format error when
 * asked for.
 */
public class StorageStatusTo {
	private String status;
	/**
	 * Null unless the status is requested with steps.
	 */
	private StorageStep step;
	/**
	 * Null when the last format reported no error.
	 */
	private String errMsg;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public StorageStep getStep() {
		return step;
	}

	public void setStep(StorageStep step) {
		this.step = step;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
