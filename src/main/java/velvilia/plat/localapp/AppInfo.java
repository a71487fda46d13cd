/*
 * A mutable bean with one field and one getter and setter per value, and no checks; an unset
 * number reads 0 and an unset string reads null.
 */
package velvilia.plat.localapp;

/**
 * An installed app as LocalAppStore keeps it in local_app_table and VelviliaPlat.appUpload sends
 * it.
 */
public class AppInfo {
	/**
	 * Stays 0 unless a caller sets it; PlatUtils.getAllApps does not set it.
	 */
	private int id;
	/**
	 * getAllApps fills this from the package label and uses the package name when the label is
	 * null.
	 */
	private String appName;
	private String packageName;
	private String versionName;
	private int versionCode;
	private String publicSourceDir;
	/**
	 * The byte length of the file at publicSourceDir as getAllApps measures it; stays 0 when that
	 * path is null.
	 */
	private long size;
	/**
	 * getAllApps stores 1 when ApplicationInfo.FLAG_SYSTEM is set and 0 otherwise.
	 */
	private int flagSystem;
	/**
	 * Taken from PackageInfo, so both install times are milliseconds since the epoch.
	 */
	private long firstInstallTime;
	private long lastUpdateTime;
	/**
	 * getAllApps leaves deleteTime and the four flags below at 0.
	 */
	private long deleteTime;
	private int flagUpload;
	private int flagRemove;
	private int flagFrom;
	private int flagUpdate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getPublicSourceDir() {
		return publicSourceDir;
	}

	public void setPublicSourceDir(String publicSourceDir) {
		this.publicSourceDir = publicSourceDir;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getFlagSystem() {
		return flagSystem;
	}

	public void setFlagSystem(int flagSystem) {
		this.flagSystem = flagSystem;
	}

	public long getFirstInstallTime() {
		return firstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(long deleteTime) {
		this.deleteTime = deleteTime;
	}

	public int getFlagUpload() {
		return flagUpload;
	}

	public void setFlagUpload(int flagUpload) {
		this.flagUpload = flagUpload;
	}

	public int getFlagRemove() {
		return flagRemove;
	}

	public void setFlagRemove(int flagRemove) {
		this.flagRemove = flagRemove;
	}

	public int getFlagFrom() {
		return flagFrom;
	}

	public void setFlagFrom(int flagFrom) {
		this.flagFrom = flagFrom;
	}

	public int getFlagUpdate() {
		return flagUpdate;
	}

	public void setFlagUpdate(int flagUpdate) {
		this.flagUpdate = flagUpdate;
	}
}
