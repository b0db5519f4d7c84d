// Stand-in for the Exchanger ad SDK (see Exchanger): the prelude's settings, from JSON.
package com.cyvenor;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangerPreludeConfig {
	final JSONObject json;

	private ExchangerPreludeConfig(JSONObject json) {
		this.json = json;
	}

	public static ExchangerPreludeConfig buildFromJSONString(String jsonString) {
		try {
			return new ExchangerPreludeConfig(new JSONObject(jsonString == null ? "{}" : jsonString));
		} catch (JSONException e) {
			return new ExchangerPreludeConfig(new JSONObject());
		}
	}
}
