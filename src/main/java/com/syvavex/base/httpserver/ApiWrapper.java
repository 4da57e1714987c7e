package com.syvavex.base.httpserver;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Calls the actions of the hall's web API (api.plx) for the logged-in user.
 */
public class ApiWrapper {

	public static final String BG_A1_SERVER = "https://a1.server.example/cgi-bin/api.plx";

	private static String getApiUrl() {
		return "https://" + BaseApplication.getInstance().getWebHost() + "/cgi-bin/api.plx";
	}

	/**
	 * The action, JSON answers, the session once logged in, then the caller's parameters (null values are left out).
	 */
	private static Map<String, String> getParams(String action, Map<String, String> params) {
		// Keeps insertion order: do, json, usr, sid, then the caller's parameters. A caller key
		// with one of these names replaces its value but keeps its place.
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("do", action);
		all.put("json", "1");
		HTTPClient client = HTTPClient.getInstance();
		// usr and sid are sent only once a session exists. Before that a request carries only the
		// action and the caller's parameters.
		if (!TextUtils.isEmpty(client.getSession())) {
			all.put("usr", client.getUser());
			all.put("sid", client.getSession());
		}
		if (params != null) {
			all.putAll(params);
		}
		// Drops every entry whose value is null, including a null user and null caller values.
		all.values().removeAll(Collections.singleton(null));
		return all;
	}

	/**
	 * Requests an action and returns the answer's JSON object, each value as a string (nested objects and arrays as
	 * their JSON text). A failed action comes back with its non-zero "code"; a failed request throws.
	 */
	public static Map<String, String> requestAction(String action, Map<String, String> params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : getParams(action, params).entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpResponse resp = SharedHTTPClient.executeGet(getApiUrl(), pairs);
		if (resp == null) {
			throw new Exception("Server haven't responded");
		} else if (resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() >= 300) {
			throw new Exception("Server responded with code " + resp.getStatusLine().getStatusCode());
		}
		String result = InputStreamUtils.toString(resp.getEntity().getContent());
		Log.d("Server responded to " + action + " with string: " + result);
		JSONObject json = new JSONObject(result);
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			// Each value becomes its text. A JSON null becomes the string "null", and a number
			// 12.5 becomes "12.5". Callers test for "null".
			map.put(key, String.valueOf(json.get(key)));
		}
		return map;
	}

	/**
	 * Posts an action with a PNG image in the given multipart field.
	 */
	public static HttpResponse uploadImage(String action, String fileField, Bitmap bitmap) throws Exception {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (Map.Entry<String, String> param : getParams(action, null).entrySet()) {
			entity.addPart(param.getKey(), new StringBody(param.getValue()));
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, image);
		// The file name is the field name plus ".png", e.g. field "avatar" gives "avatar.png".
		entity.addPart(fileField, new ByteArrayBody(image.toByteArray(), "image/png", fileField + ".png"));
		HttpPost request = new HttpPost(getApiUrl());
		request.setEntity(entity);
		return SharedHTTPClient.getSharedClient().execute(request);
	}

	/**
	 * The user was renamed on the server: the session goes on under the new name.
	 */
	public static void setUser(String newLogin) {
		HTTPClient.getInstance().setUser(newLogin);
		// Updates both the session user, which is passed on to the game server connection, and the
		// user info shown on screens.
		HTTPClient.getInstance().currentUserInfo.userName = newLogin;
	}
}
