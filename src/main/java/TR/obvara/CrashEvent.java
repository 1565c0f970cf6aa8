/*
 * Builds a crash event and reads the app's version name from the package manager once, in the
 * constructor.
 */
package TR.obvara;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenlania.helpers.JsonKey;

import java.util.HashMap;

/**
 * A crash with the crash report's details and the app's version name. It keeps no Context, so
 * it can be stored.
 */
public class CrashEvent extends Event {
	private static final long serialVersionUID = 1L;

	@JsonKey("info")
	private final HashMap<String, String> info;
	@JsonKey("app_version")
	private String appVersion;

	public CrashEvent(String type, HashMap<String, String> info, Context context) {
		super(type);
		this.info = info;
		try {
			// If the app's own package isn't found, the version stays null rather than failing
			// construction.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = null;
		}
	}
}
