/*
 * Keeps one analytics tracker per TrackerName for the whole process, all built from the same
 * property id.
 */
package hu.fenravo.kieskeurig;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class KieskeurigApplication extends Application {

	// Placeholder property id: the app's real one is not in this project.
	private final static String PROPERTY_ID = "UA-XXXXX-Y";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Creates the tracker on the first request for an id and returns that same one afterwards;
	 * synchronized so racing first calls cannot build two.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerId);
	}
}
