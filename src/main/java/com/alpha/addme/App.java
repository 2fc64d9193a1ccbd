/*
 * Publishes itself as a static singleton in onCreate, loads the default preferences, initializes
 * ServerConfig, and lazily builds the one Volley RequestQueue that the activities share.
 * getInstance returns null until onCreate has run.
 */
package com.alpha.addme;

import android.app.Application;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class App extends Application {
	public static final String TAG = "App";

	private static App instance;

	private RequestQueue requestQueue;

	public static synchronized App getInstance() {
		return instance;
	}

	public void initPreferences(){
		PreferenceManager.getDefaultSharedPreferences(this);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// sets the request tag
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * An empty or null tag falls back to "App".
	 */
	public <T> void addToRequestQueueWithTag(Request<T> req, String tag) {
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	/**
	 * The queue is built on first use with the application context, so it outlives the activities
	 * that add to it.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initPreferences();
		ServerConfig.initialize(this);

	}
}
