/*
 * Holds one popup rule: whether it shows more-apps or an interstitial, the unit it is counted in,
 * a count, a temporisation and a minimum delay. The int constants are the stored form. The String
 * setters map lowercase names onto them and the String getters map back, so "week" round-trips
 * through POPUP_UNIT_WEEK to "week" again.
 */
package com.ixdalio.android.popup;

import android.util.Log;

public class Popup {

	public static final int POPUP_TYPE_MOREAPPS = 0;
	public static final int POPUP_TYPE_INTERSTITIAL = 1;

	public static final int POPUP_UNIT_FORALL = 0;
	public static final int POPUP_UNIT_START = 1;
	public static final int POPUP_UNIT_LOAD = 2;
	public static final int POPUP_UNIT_DAY = 3;
	public static final int POPUP_UNIT_WEEK = 4;
	public static final int POPUP_UNIT_MONTH = 5;

	private int type;
	private int unit;
	private float count;
	private int temporisation;
	private long minDelay;

	public Popup() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Calls equals on the argument, so it must not be null. Any other name leaves type unchanged,
	 * so a new Popup keeps 0, which is POPUP_TYPE_MOREAPPS.
	 */
	public void setType(String type) {
		if (type.equals("interstitial")) {
			setType(POPUP_TYPE_INTERSTITIAL);
		} else if (type.equals("moreapps")) {
			setType(POPUP_TYPE_MOREAPPS);
		}
	}

	public String getTypeString() {
		switch (type) {
			case POPUP_TYPE_INTERSTITIAL:
				return "interstitial";
			case POPUP_TYPE_MOREAPPS:
				return "moreapps";
		}
		// Reached only when setType(int) stored a value other than the two constants; the caller
		// then gets null.
		Log.e("IDMOBILE", "Popup.getTypeString: unknown type " + type);
		return null;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * Same rules as setType(String): the argument must be non-null, unknown names are ignored, and
	 * the default 0 means POPUP_UNIT_FORALL.
	 */
	public void setUnit(String unit) {
		if (unit.equals("forall")) {
			this.unit = POPUP_UNIT_FORALL;
		} else if (unit.equals("start")) {
			this.unit = POPUP_UNIT_START;
		} else if (unit.equals("load")) {
			this.unit = POPUP_UNIT_LOAD;
		} else if (unit.equals("day")) {
			this.unit = POPUP_UNIT_DAY;
		} else if (unit.equals("week")) {
			this.unit = POPUP_UNIT_WEEK;
		} else if (unit.equals("month")) {
			this.unit = POPUP_UNIT_MONTH;
		}
	}

	public String getUnitString() {
		switch (unit) {
		case POPUP_UNIT_FORALL:
			return "forall";
		case POPUP_UNIT_START:
			return "start";
		case POPUP_UNIT_LOAD:
			return "load";
		case POPUP_UNIT_DAY:
			return "day";
		case POPUP_UNIT_WEEK:
			return "week";
		case POPUP_UNIT_MONTH:
			return "month";
		}
		Log.e("IDMOBILE", "Popup.getUnitString: unknown unit " + unit);
		return null;
	}

	public float getCount() {
		return count;
	}

	public void setCount(float count) {
		this.count = count;
	}

	public int getTemporisation() {
		return temporisation;
	}

	public void setTemporisation(int temporisation) {
		this.temporisation = temporisation;
	}

	public long getMinDelay() {
		return minDelay;
	}

	public void setMinDelay(long minDelay) {
		this.minDelay = minDelay;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Popup [");
		// An unknown type or unit shows as "null" here, because StringBuilder appends a null
		// String that way; the getter also writes its log line.
		sb.append("type=").append(getTypeString());
		sb.append(", unit=").append(getUnitString());
		sb.append(", count=").append(count);
		sb.append(", temporisation=").append(temporisation);
		sb.append(", minDelay=").append(minDelay);
		sb.append("]");
		return sb.toString();
	}

}
