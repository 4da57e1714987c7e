/*
 * Blocking HTTP helpers built on the Apache HttpClient API. The GET and POST wrappers log the
 * request, run it, and return the HttpResponse, or null on any exception. The bitmap helpers turn
 * a successful response body into a Bitmap. Each request gets its client from getSharedClient,
 * which builds a new DefaultHttpClient with its own connection manager on every call. Callers must
 * check the result for null and check the status code.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class SharedHTTPClient {

	// Hide default contructor
	private SharedHTTPClient() {

	}

	/**
	 * Connect and read timeouts are 10,000 ms each, and the pool allows 5 connections in total.
	 * http and https are registered on ports 80 and 443 with the library's default socket
	 * factories.
	 */
	public static HttpClient getSharedClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		ConnManagerParams.setMaxTotalConnections(params, 5);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		{
			Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			schemeRegistry.register(httpScheme);
			Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
			schemeRegistry.register(httpsScheme);
		}

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);

	}

	public static HttpResponse executePost(String URL, List<NameValuePair> params) {
		// The logged parameter text is name=value pairs joined by '&' without encoding, so it can
		// differ from the encoded body that is actually sent.
		if (Log.LOG_ENABLED) {
		    StringBuilder paramsText = new StringBuilder();
		    if (params != null) {
    		    for (NameValuePair p : params) {
                    if (paramsText.length() != 0) {
                        paramsText.append('&');
                    }
                    paramsText.append(p.getName());
                    paramsText.append('=');
                    paramsText.append(p.getValue());
                }
		    }
			Log.d("Executing post request with url: " + URL + " with params: " + paramsText.toString());
		}
		try {
			HttpPost request = new HttpPost(URL);
			// With null or empty params no entity is set, and the POST is sent without a body.
			if (params != null && params.size() > 0) {
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}
			HttpClient client = getSharedClient();
			return client.execute(request);
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform post http request for url: " + URL);
				e.printStackTrace();
			}
			// Network errors and timeouts are not rethrown; null is the only failure signal.
			return null;
		}
	}

	public static HttpResponse executeGet(String URL, List<NameValuePair> params) {
		if (Log.LOG_ENABLED) {
            StringBuilder paramsText = new StringBuilder();
            if (params != null) {
                for (NameValuePair p : params) {
                    if (paramsText.length() != 0) {
                        paramsText.append('&');
                    }
                    paramsText.append(p.getName());
                    paramsText.append('=');
                    paramsText.append(p.getValue());
                }
            }
            Log.d("Executing get request with url: " + URL + " with params: " + paramsText.toString());
		}

		if (params != null && params.size() > 0) {
			StringBuilder url = new StringBuilder(64);
			url.append(URL);
			url.append('?');
			boolean first = true;
			for (NameValuePair p : params) {
				if (!first) {
				    url.append("&");
				}
				first = false;
				url.append(p.getName());
				url.append("=");
				url.append(URLEncoder.encode(p.getValue()));
			}
			URL = url.toString();
		}
		
		try {
			HttpGet request = new HttpGet(URL);
			HttpClient client = getSharedClient();
			return client.execute(request);							
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				// URL here already includes the appended query string.
				Log.e("Failed to perform get http request for url: " + URL);
				e.printStackTrace();
			}
			return null;
		}
	}

	public static Bitmap downloadBitmap(String url) {
		Log.d("Downloading bitmap from " + url);

		HttpResponse response = executeGet(url, null);
		// Any status outside 200 to 299 yields null, and the body is not read.
		if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
			return null;
		}
		Bitmap bitmap;
		try {
			// decodeStream returns null when the body is not a decodable image, and that null is
			// returned unchanged.
			bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
			if (bitmap != null) {
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			}
			return bitmap;
		} catch (IllegalStateException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Looks up the target ImageView in the activity by id and fills it from the response. Because
	 * it calls view methods, it must run on the UI thread.
	 */
	public static void downloadBitmap(HttpResponse response, Activity mContext, int mResultImageViewResourceID, Bitmap defaultBitmap, int density) {
		ImageView mResultImageView = (ImageView) mContext.findViewById(mResultImageViewResourceID);

		if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
			// A failed or missing response hides the view when no fallback bitmap is given;
			// otherwise the view shows the fallback.
			if (defaultBitmap == null) {
				mResultImageView.setVisibility(View.GONE);
			} else {
				mResultImageView.setImageBitmap(defaultBitmap);
			}
		} else {
			try {
				InputStream in = response.getEntity().getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				// A density of 0 or less leaves the decoded bitmap's density unchanged.
				if (density > 0) {
					bitmap.setDensity(density);
				}
				mResultImageView.setImageBitmap(bitmap);
			} catch (IllegalStateException e) {
				mResultImageView.setVisibility(View.GONE);
				if (Log.LOG_ENABLED) {
					Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
					e.printStackTrace();
				}
			} catch (IOException e) {
				mResultImageView.setVisibility(View.GONE);
				if (Log.LOG_ENABLED) {
					Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
					e.printStackTrace();
				}
			} catch (Exception e) {
                mResultImageView.setVisibility(View.GONE);
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to perform http request for url: " + response.getLastHeader("Location"));
                    e.printStackTrace();
                }
            }
		}
	}
}
