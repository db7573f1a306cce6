/*
 * Plain bean filled by InstalledPackages. Name and package come from the PackageManager, and only
 * getApplicationInfoByPackage sets the icon, so PInfo objects from the cached lists have a null
 * icon.
 */
package ck.billgo.overlay.model.dto;

import android.graphics.drawable.BitmapDrawable;

/**
 * An installed application: its label, package and icon.
 */
public class PInfo {
	private String applicationName;
	private String applicationPackage;
	private BitmapDrawable icon;

	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getApplicationPackage() {
		return applicationPackage;
	}
	public void setApplicationPackage(String applicationPackage) {
		this.applicationPackage = applicationPackage;
	}
	public BitmapDrawable getIcon() {
		return icon;
	}
	public void setIcon(BitmapDrawable icon) {
		this.icon = icon;
	}
}
