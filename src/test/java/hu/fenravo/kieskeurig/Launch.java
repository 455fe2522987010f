/*
 * Starts whatever activity the manifest marks as launcher and prints its class, the URL its web
 * view loaded and whether back and forward begin enabled; nothing is asserted, so it fails only if
 * a step throws.
 */
package hu.fenravo.kieskeurig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: Robolectric hosts the app and starts the manifest's launcher as Android would. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Sends Android log output, analytics hits included, to standard output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// Returns null when no launcher activity is declared, and the next line would then throw
		// on it.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		System.out.println("Application: " + app.getClass().getName() + ", activity: " + launcher.getName());
		System.out.println("Loaded: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		System.out.println("Back enabled: " + activity.findViewById(R.id.btnBack).isEnabled()
			+ ", forward enabled: " + activity.findViewById(R.id.btnForward).isEnabled());
	}
}
