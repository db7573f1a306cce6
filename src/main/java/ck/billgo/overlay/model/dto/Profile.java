/*
 * Plain bean for one profile row, with getters and setters only and no checks.
 */
package ck.billgo.overlay.model.dto;

import android.graphics.drawable.Drawable;

public class Profile {
	/**
	 * Starts at -1 rather than 0, so a profile whose id was never set is told apart from id 0.
	 */
	private int id = -1;
	// Profiles.ProfileType: 0 general, 1 application
	private int type;
	private String title;
	private String appPackage;
	private Drawable appIcon;
	/**
	 * Whether the profile is switched on; false until set.
	 */
	private boolean on;
	// the list's selection mark, never stored
	private boolean checked;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAppPackage() {
		return appPackage;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public Drawable getAppIcon() {
		return appIcon;
	}
	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
	public boolean isOn() {
		return on;
	}
	public void setOn(boolean on) {
		this.on = on;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
