// Stand-in for Google Play services analytics: send writes the hit, with the tracker's page, to the
// log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final String trackingId;
	private String page;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(params);
		hit.put("tid", trackingId);
		hit.put("page", page);
		Log.i("Analytics", "hit " + hit);
	}
}
