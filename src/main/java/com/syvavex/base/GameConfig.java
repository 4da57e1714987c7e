/*
 * Holds server-supplied game settings, currently only whether logs should be sent, as one lazily
 * created process-wide instance. getCurrentConfig first restores the instance from the
 * "game_config" file, and it builds a new one and calls update only when nothing was restored.
 * performUpdate queries the site API with a GET and accepts only a 2xx status and a JSON code of
 * 0. It then stores should_send_logs and writes the object back to the same file, so the next
 * start restores the refreshed value.
 */
package com.syvavex.base;

import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.Serializer;
import com.zenberel.utils.SharedHTTPClient;
import com.zenberel.utils.Updatable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Class that contains game-wide settings that are taken dynamically. Do not use it to store game settings that are accessible through
 * {@link android.content.Context#getSharedPreferences(String, int)}.
 */
public class GameConfig extends Updatable {

	/**
	 * False until set by a restored file or a successful update.
	 */
	private boolean shouldSendLogs;
	private static GameConfig currentConfig;
	private static final long serialVersionUID = 8976904034722024589L;

	public static synchronized GameConfig getCurrentConfig() {
		if (currentConfig == null) {
			currentConfig = (GameConfig) Serializer.restoreFromFile(BaseApplication.getInstance(), "game_config");
			if (currentConfig == null) {
				currentConfig = new GameConfig();
				currentConfig.update();
			}
			Log.i("Current game config: " + currentConfig);
		}
		return currentConfig;
	}

	private GameConfig() {
	}

	public boolean shouldSendLogs() {
		return shouldSendLogs;
	}

	private void save() {
		Serializer.serializeToFile(BaseApplication.getInstance(), this, "game_config");
	}

	@Override
	protected long getTimeBetweenUpdates() {
		// 8 h × 60 min × 60 s × 1000 ms = 28,800,000 ms between updates.
		return 8 * 60 * 60 * 1000L;
	}

	@Override
	protected int performUpdate() {
		// Any failure, from no response to a missing JSON key, is logged and reported as 0;
		// success returns Integer.MIN_VALUE.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("json", "1"));
			params.add(new BasicNameValuePair("do", "conf"));
			params.add(new BasicNameValuePair("app", BaseApplication.getInstance().getPackageName()));

			HttpResponse resp = SharedHTTPClient.executeGet("http://www.playhall.example/cgi-bin/api.plx", params);
			if (resp == null) {
				throw new Exception("Server haven't responded");
			} else if (resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() >= 300) {
				throw new Exception("Server responded with code " + resp.getStatusLine().getStatusCode());
			}

			String result = InputStreamUtils.toString(resp.getEntity().getContent());
			Log.d("Server responded with string: " + result);
			JSONObject json = new JSONObject(result);
			if (json.getInt("code") != 0) {
				throw new Exception("Server responded with code " + json.getInt("code"));
			}

			shouldSendLogs = ParseUtils.objToBoolean(json.get("should_send_logs"));
			// Save runs only after the value has been parsed, so a failed request leaves the
			// stored file unchanged.
			save();

			return Integer.MIN_VALUE;
		} catch (Exception e) {
			Log.e("Cannot update game config", e);
			return 0;
		}
	}

	@Override
	public String toString() {
		return "GameConfig [shouldSendLogs=" + shouldSendLogs + "]";
	}

}
