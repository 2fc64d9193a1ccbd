package com.alpha.addme;

import android.app.Application;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Holds the one process-wide request queue. instance is set in onCreate, before any activity calls
 * getInstance.
 */
public class App extends Application {
	public static final String TAG = "App";

	private static App instance;

	private com.a.a.l requestQueue;

	public static synchronized App getInstance() {
		return instance;
	}

	public void initPreferences(){
		PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Every request added here carries the shared tag "App".
	 */
	public <T> void addToRequestQueue(com.a.a.k<T> req) {
		// sets the request tag
		req.a((Object) TAG);
		getRequestQueue().a(req);
	}

	public <T> void addToRequestQueueWithTag(com.a.a.k<T> req, String tag) {
		// A null or empty tag falls back to TAG.
		req.a(TextUtils.isEmpty(tag) ? (Object) TAG : (Object) tag);
		getRequestQueue().a(req);
	}

	/**
	 * Created lazily on first use from the application context, so it outlives any single
	 * activity.
	 */
	public com.a.a.l getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = com.a.a.a.j.a(getApplicationContext());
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
