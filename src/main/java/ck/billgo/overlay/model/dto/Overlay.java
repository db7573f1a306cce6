/*
 * Holds the settings of one on-screen overlay: which profile and type it belongs to, two separate
 * sets of position and size (plain and *Land), colours, text, icon and click behaviour. The type
 * constructor builds a ready default for a given OverlayType by setting the common flags first and
 * then overriding only what that type needs, while the no-argument constructor leaves every field
 * at its declared default so values can be filled in one setter at a time. toString gives a
 * line-per-field dump for logging.
 */
package ck.billgo.overlay.model.dto;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import ck.billgo.overlay.config.Overlays.OverlayType;

public class Overlay {
	/**
	 * Starts at -1 and keeps that value until setId is called; the type constructor does not
	 * assign it.
	 */
	private int id = -1;
	private int profileId;
	// Overlays.OverlayType
	private int type;
	private float locationX;
	private float locationY;
	private float locationXLand;
	private float locationYLand;
	private int width;
	private int height;
	private int widthLand;
	private int heightLand;
	private int widgetId;
	/**
	 * These declared defaults apply to both constructors; the type constructor only overrides them
	 * for the types listed in its switch.
	 */
	private int backgroundColor = 0x96969a;
	private int transparency = 100;
	private boolean clickable;
	/**
	 * Stays null until setClickAction is called, and toString then prints it as null.
	 */
	private String clickAction = null;
	private int format;
	private int textSize = 16;
	private int textColor = Color.BLACK;
	private boolean isShowIcon;
	private Drawable icon;
	private boolean isShowLabel;
	/**
	 * Left at 0 unless set; only the SHORTCUT default gives it a value (48).
	 */
	private int iconSize;
	
	public Overlay() {
	}
	
	//create a default overlay based on a type
	public Overlay(int type) {
		// Common defaults are set first so each case below can override them; for example a
		// BATTERY overlay ends up clickable, showing its icon, format 1, text size 10 and white
		// text.
		setType(type);
		setClickable(true);
		setShowIcon(true);
		setFormat(1);
		// Types with no case here keep the field defaults, and an unknown type value is stored as
		// given without error.
		switch (type) {
		//if there are any non-default params to set, do it here
		case OverlayType.WIDGET:
			setBackgroundColor(0x6D000000);
			break;
		case OverlayType.CLOCK_DATE:
			setTextColor(Color.WHITE);
			setBackgroundColor(0xa3000000);
			break;
		case OverlayType.BATTERY:
			setTextSize(10);
			setTextColor(Color.WHITE);
			setBackgroundColor(0xa3000000);
			break;
		case OverlayType.WEATHER:
			setTextSize(24); //defaults to bigger text
			setTextColor(Color.WHITE);
			setBackgroundColor(0xa3000000);
			break;
		case OverlayType.MISSED_CALL:
			// The background set here equals the field default, so for these two types only the
			// red text changes the result.
			setBackgroundColor(0x96969a);
			setTextColor(Color.RED);
			break;
		case OverlayType.UNREAD_SMS:
			setBackgroundColor(0x96969a);
			setTextColor(Color.RED);
			break;
		case OverlayType.CAMERA:
			setBackgroundColor(0xa3000000);
			break;
		case OverlayType.SHORTCUT:
			// SHORTCUT keeps the default colours and text settings and instead turns on the label
			// and sets the icon size.
			setShowLabel(true);
			setIconSize(48);
			break;
		}
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getProfileId() {
		return profileId;
	}
	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public float getLocationX() {
		return locationX;
	}
	public void setLocationX(float locationX) {
		this.locationX = locationX;
	}
	public float getLocationY() {
		return locationY;
	}
	public void setLocationY(float locationY) {
		this.locationY = locationY;
	}
	public float getLocationXLand() {
		return locationXLand;
	}
	public void setLocationXLand(float locationXLand) {
		this.locationXLand = locationXLand;
	}
	public float getLocationYLand() {
		return locationYLand;
	}
	public void setLocationYLand(float locationYLand) {
		this.locationYLand = locationYLand;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidthLand() {
		return widthLand;
	}
	public void setWidthLand(int widthLand) {
		this.widthLand = widthLand;
	}
	public int getHeightLand() {
		return heightLand;
	}
	public void setHeightLand(int heightLand) {
		this.heightLand = heightLand;
	}
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public int getTransparency() {
		return transparency;
	}
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
	public boolean isClickable() {
		return clickable;
	}
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	public String getClickAction() {
		return clickAction;
	}
	public void setClickAction(String clickAction) {
		this.clickAction = clickAction;
	}
	public int getFormat() {
		return format;
	}
	public void setFormat(int format) {
		this.format = format;
	}
	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public boolean isShowIcon() {
		return isShowIcon;
	}
	public void setShowIcon(boolean isShowIcon) {
		this.isShowIcon = isShowIcon;
	}
	public int getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	/**
	 * The Drawable is held by reference; toString leaves it out along with the *Land sizes, the
	 * label flag and the icon size.
	 */
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public boolean isShowLabel() {
		return isShowLabel;
	}
	public void setShowLabel(boolean isShowLabel) {
		this.isShowLabel = isShowLabel;
	}
	public int getIconSize() {
		return iconSize;
	}
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}
	@Override
	public String toString() {
		// Each field goes on its own line after the first, so the output has no trailing newline.
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("ID = " + id);
			builder.append("\nProfile ID = " + profileId);
			builder.append("\nType: = " + type);
			builder.append("\nLocation X = " + locationX);
			builder.append("\nLocation Y = " + locationY);
			builder.append("\nLocation X Land = " + locationXLand);
			builder.append("\nLocation Y Land = " + locationYLand);
			builder.append("\nWidth = " + width);
			builder.append("\nHeight = " + height);
			builder.append("\nWidget ID = " + widgetId);
			builder.append("\nBackground color = " + backgroundColor);
			builder.append("\nTransparency = " + transparency);
			builder.append("\nClickable = " + clickable);
			builder.append("\nClick Action = " + clickAction);
			builder.append("\nFormat = " + format);
			builder.append("\nText Size = " + textSize);
			builder.append("\nText Color = " + textColor);
			builder.append("\nIs show Icon = " + isShowIcon);
		} catch (NullPointerException e) {
			// On this path the partly built text is dropped and an empty string is returned
			// instead.
			e.printStackTrace();
			return "";
		}
		return builder.toString();
	}
}
