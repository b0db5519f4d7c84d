// Stand-in for the MidaRex ad SDK (see MidaRex): one ad, as JSON for the game and back; a tap
// opens its download page.
package com.midarex;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Intent;
import android.net.Uri;

public class MidaRexAd {
	private final JSONObject json;

	MidaRexAd(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name");
	}

	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject(json.toString());
	}

	public static MidaRexAd buildFromJSON(JSONObject json, String impressionId) throws JSONException {
		if (!json.has("campaignId") || !json.has("downloadUrl")) {
			throw new JSONException("not an ad: " + json);
		}
		return new MidaRexAd(new JSONObject(json.toString()));
	}

	public static void tap(String downloadUrl, int campaignId, String packageName, String impressionId,
			int campaignType, String data) {
		if (MidaRex.activity != null) {
			MidaRex.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
		}
	}
}
