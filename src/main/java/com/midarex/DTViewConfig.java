package com.midarex;

import android.util.Log;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of the MidaRex views, read from the JSON strings that the Unity scripts send.
 * The default configuration (type 0) reads every key; a view type reads only its own keys:
 * icons (1) iconNumber, iconOrientation, iconPosition, iconSize; banners (3, 4, 5)
 * bannerFitScreenWidth, bannerPosition; lists of ads (11 to 15) adNumber.
 * Positions are gravities, as a number or as words such as "bottom-left" or "top|center".
 */
public class DTViewConfig {
	private int fullScreenOrientation = -1;
	private int iconNumber = 1;
	private int iconOrientation = 0;
	private int iconPosition = Gravity.BOTTOM | Gravity.LEFT;
	private int iconSize = 60;
	private boolean bannerFitScreenWidth = false;
	private int bannerPosition = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	private int adNumber = 1;

	public DTViewConfig() {
	}

	public DTViewConfig(DTViewConfig other) {
		if (other == null) {
			return;
		}
		fullScreenOrientation = other.fullScreenOrientation;
		iconNumber = other.iconNumber;
		iconOrientation = other.iconOrientation;
		iconPosition = other.iconPosition;
		iconSize = other.iconSize;
		bannerFitScreenWidth = other.bannerFitScreenWidth;
		bannerPosition = other.bannerPosition;
		adNumber = other.adNumber;
	}

	public void setFromJSONString(int type, String configJsonString) {
		if (configJsonString == null || configJsonString.length() == 0) {
			return;
		}
		try {
			JSONObject json = new JSONObject(configJsonString);
			boolean all = type == 0;
			if (all) {
				fullScreenOrientation = json.optInt("fullScreenOrientation", fullScreenOrientation);
			}
			if (all || type == 1) {
				iconNumber = json.optInt("iconNumber", iconNumber);
				iconOrientation = json.optInt("iconOrientation", iconOrientation);
				iconPosition = position(json, "iconPosition", iconPosition);
				iconSize = json.optInt("iconSize", iconSize);
			}
			if (all || (type >= 3 && type <= 5)) {
				bannerFitScreenWidth = json.optBoolean("bannerFitScreenWidth", bannerFitScreenWidth);
				bannerPosition = position(json, "bannerPosition", bannerPosition);
			}
			if (all || (type >= 11 && type <= 15)) {
				adNumber = json.optInt("adNumber", adNumber);
			}
		} catch (JSONException e) {
			Log.e(UnityWrapper.LOG_TAG, "invalid view configuration: " + configJsonString, e);
		}
	}

	private static int position(JSONObject json, String key, int fallback) {
		Object value = json.opt(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? fallback : decodePositionFromString(value.toString());
	}

	/**
	 * Decodes a position such as "top-left", "BOTTOM_RIGHT", "center" or "83" into a gravity.
	 * An axis that the words leave out is centered.
	 */
	public static int decodePositionFromString(String positionString) {
		if (positionString.matches("\\d+")) {
			return Integer.parseInt(positionString);
		}
		int vertical = Gravity.CENTER_VERTICAL;
		int horizontal = Gravity.CENTER_HORIZONTAL;
		for (String word : positionString.toLowerCase().split("[^a-z]+")) {
			if (word.equals("top")) {
				vertical = Gravity.TOP;
			} else if (word.equals("bottom")) {
				vertical = Gravity.BOTTOM;
			} else if (word.equals("left")) {
				horizontal = Gravity.LEFT;
			} else if (word.equals("right")) {
				horizontal = Gravity.RIGHT;
			}
		}
		return vertical | horizontal;
	}

	public int getFullScreenOrientation() {
		return fullScreenOrientation;
	}

	public int getIconNumber() {
		return iconNumber;
	}

	public int getIconOrientation() {
		return iconOrientation;
	}

	public int getIconPosition() {
		return iconPosition;
	}

	public int getIconSize() {
		return iconSize;
	}

	public boolean isBannerFitScreenWidth() {
		return bannerFitScreenWidth;
	}

	public int getBannerPosition() {
		return bannerPosition;
	}

	public int getAdNumber() {
		return adNumber;
	}
}
