/*
 * Mutable holder for five integer settings, each read and written through getters and setters that
 * store values unchanged.
 */
package receiver.Bean;

public class SettingsBean {
	
	private int icon;
	private int manner;
	private int vibration;
	private int notifer;
	/**
	 * The field is alert_point but its accessors are getAlertPoint and setAlertPoint, so bean
	 * introspection sees the property alertPoint.
	 */
	private int alert_point;
	
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public int getManner() {
		return manner;
	}
	public void setManner(int manner) {
		this.manner = manner;
	}
	public int getVibration() {
		return vibration;
	}
	public void setVibration(int vibration) {
		this.vibration = vibration;
	}
	public int getNotifer() {
		return notifer;
	}
	public void setNotifer(int notifer) {
		this.notifer = notifer;
	}
	public int getAlertPoint() {
		return alert_point;
	}
	public void setAlertPoint(int alertPoint) {
		this.alert_point = alertPoint;
	}

}
