package p2.fixup;

/**
 * One entry of a bundles.info file: its name and version; either may be null when the field is
 * empty.
 */
public class BundleInfo {

	String name;
	String version;

	public BundleInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Two null names count as the same name, so entries with empty name fields match each other.
	 */
	public boolean equalsByName(BundleInfo other) {
		return name == null ? other.name == null : name.equals(other.name);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BundleInfo)) {
			return false;
		}
		BundleInfo other = (BundleInfo) obj;
		// Entries are equal only when both name and version match, with null matching only null.
		return equalsByName(other)
				&& (version == null ? other.version == null : version.equals(other.version));
	}
}
