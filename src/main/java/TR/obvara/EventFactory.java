/*
 * Builds one Event from a type string, choosing the concrete subclass in create() and attaching
 * any payload set beforehand. The setters return this, so calls chain and create() comes last. The
 * context is either passed in or taken from the Sdk singleton.
 */
package TR.obvara;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.PrintWriter;
import java.io.StringWriter;

import TR.core.Sdk;
import TR.util.Log2;

@SuppressWarnings("WeakerAccess")
public class EventFactory {

	private final String type;
	private final Context context;
	private String data;

	public EventFactory(String type, @NonNull Context context) {
		this.type = type;
		this.context = context;
	}

	public EventFactory(String type) {
		this.type = type;
		this.context = Sdk.getInstance().getContext();
	}

	public EventFactory setData(String data){
		this.data = data;
		return this;
	}

	/**
	 * This overwrites any earlier setData value with the printed stack trace, so the last setter
	 * called wins.
	 */
	public EventFactory setError(Throwable error){
		StringWriter writer = new StringWriter();
		error.printStackTrace(new PrintWriter(writer));
		this.data = writer.toString();
		return this;
	}

	/**
	 * This returns null for "web_failed_load" and for unknown types, so callers must handle a null
	 * event.
	 */
	public Event create() {
		Event event = null;
		switch (type){
			case "web_failed_load":
				// web load failures produce no event
				break;
			case "clean_cache":
			case "log":
			case "fail_send_event":
				event = new AnalyticsEvent(type,
						Sdk.getInstance().getAnalyticsInfo(),
						Sdk.getInstance().getAnalyticsExtras(),
						0, 0);
				break;
			case "init_timestamp":
				event = new InitTimestampEvent(type);
				break;
			case "crash":
				event = new CrashEvent(type, Sdk.getInstance().getCrashReportInfo(), context);
				break;
			default:
				Log2.error("Unknown event type!");
		}

		// An empty payload is skipped the same way as a null one.
		if(event != null && data != null && data.length() > 0){
			event.setData(data);
		}

		return event;
	}
}
