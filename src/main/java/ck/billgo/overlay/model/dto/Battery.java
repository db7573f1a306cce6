/*
 * Plain holder for one battery reading, the level as an int and whether it is charging, with no
 * range checks.
 */
package ck.billgo.overlay.model.dto;

public class Battery {
	private int percentage;
	private boolean charging;

	public int getPercentage() {
		return percentage;
	}
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	public boolean isCharging() {
		return charging;
	}
	public void setCharging(boolean charging) {
		this.charging = charging;
	}
}
