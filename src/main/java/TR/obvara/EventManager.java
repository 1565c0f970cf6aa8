/*
 * Sends each event as its own one-element EventRequest with a fresh EventSendCallback through the
 * shared RequestQueue. It also keeps one crash event in Prefs under "crash", to be sent later by
 * sendCachedCrash.
 */
package TR.obvara;

import TR.core.Sdk;
import TR.network.RequestQueue;
import TR.util.Log2;
import TR.util.Prefs;

import com.fenlania.sdk.SdkTimestamp;

import java.util.ArrayList;
import java.util.List;

import TR.requests.EventRequest;

public class EventManager{
	private static final String TAG = "e";
	private static final int MAX_PENDING = 20;
	private final RequestQueue sender;

	public EventManager(RequestQueue sender) {
		this.sender = sender;
	}

	private Event loadCrash(){
		return Prefs.get("crash", Event.class);
	}

	/**
	 * If the stored list holds more than MAX_PENDING entries, it is cleared and a clean_cache
	 * event is sent instead, dropping the given event. With 21 entries this event is dropped,
	 * while with 20 it is sent.
	 */
	public void queueEvent(Event event){
		List<Event> events = Prefs.get("TR Event Requests Key", ArrayList.class);
		if(events != null){
			if(events.size() > MAX_PENDING){
				Prefs.put("TR Event Requests Key", null);
				sendEvent(new EventFactory("clean_cache", Sdk.getInstance().getContext()).create());
			}else{
				sendEvent(event);
			}
		}else{
			sendEvent(event);
		}

	}

	public void cacheCrash(Event event){
		// A null event also passes this check and clears the stored crash.
		if(event != null && event.getCategory() != 0){
			Log2.warn("Trying to cache a non crash event");
		}else{
			Prefs.put("crash", event);
		}
	}

	public void sendInitTimestamp(SdkTimestamp timestamp){
		Event event = new EventFactory("init_timestamp", Sdk.getInstance().getContext()).create();
		// create() always builds an InitTimestampEvent for this type, so the result is not null
		// here.
		event.setData(timestamp.toJSONString());
		sendEvent(event);
	}

	public void sendCachedCrash(){
		Event event = loadCrash();

		if(event != null){
			sendEvent(event);
			// The crash is removed once its request is enqueued, not when the server confirms it.
			Prefs.put("crash", null);
		}
	}

	public void sendEvent(Event event){
		List<Event> events = new ArrayList<>();

		// A null event is ignored, and nothing is enqueued.
		if(event != null) {
			events.add(event);
			EventRequest request = new EventRequest("Events", events, new EventSendCallback());
			sender.enqueue(request);
		}
	}
}
