package com.zallavia.psm.to;

import java.util.Objects;

/**
 * An attached external storage device: its name and label. Equal name and label make the same
 * device.
 */
public class StorageInstallationTO {
	private String name;
	private String label;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StorageInstallationTO)) {
			return false;
		}
		StorageInstallationTO other = (StorageInstallationTO) obj;
		// Null fields compare equal to null; an instance of a subclass can be equal too.
		return Objects.equals(name, other.name) && Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal devices share a hash and a set keeps one.
		return Objects.hash(name, label);
	}
}
