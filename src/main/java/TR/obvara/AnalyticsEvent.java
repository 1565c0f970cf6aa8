/*
 * Adds four fields to an Event, all set once in the constructor; the two maps are HashMaps, so the
 * event stays serializable when pending events are stored.
 */
package TR.obvara;

import com.fenlania.helpers.JsonKey;

import java.util.HashMap;

/**
 * An event carrying the device and SDK details and the session's extras.
 */
public class AnalyticsEvent extends Event {
	private static final long serialVersionUID = 1L;

	@JsonKey("info")
	private final HashMap<String, String> info;
	@JsonKey("extras")
	private final HashMap<String, String> extras;
	@JsonKey("value")
	private final int value;
	@JsonKey("duration")
	private final int duration;

	public AnalyticsEvent(String type, HashMap<String, String> info, HashMap<String, String> extras, int value, int duration) {
		super(type);
		this.info = info;
		this.extras = extras;
		this.value = value;
		this.duration = duration;
	}
}
