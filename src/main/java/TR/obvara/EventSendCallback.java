package TR.obvara;

import TR.core.Sdk;
import TR.network.RequestCallback;
import TR.requests.EventRequest;
import TR.requests.SendResult;
import TR.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventSendCallback implements RequestCallback {
	private static final int MAX_FAILURES = 3;
	private int failures = 0;
	@Override
	public void onSuccess(SendResult sendResult, JSONObject response) {
		reset();
		Sdk.getInstance().appContainer.network.getRequestQueue().complete(sendResult);
	}

	@Override
	public void onFailure(SendResult sendResult, Throwable throwable) {
		recordFailure();
	}

	/**
	 * Runs on every success, clearing the cached events and the failure count.
	 */
	public void reset(){
		Prefs.put("events_cache_key", null);
		failures = 0;
	}

	public void recordFailure(){
		failures ++;
		// From the third failure on, every further failure enqueues another fail_send_event
		// request. It carries a callback of its own, so its failures don't count here.
		if(failures >= MAX_FAILURES){
			Event event = new EventFactory("fail_send_event", Sdk.getInstance().getContext()).create();
			List<Event> eventList = new ArrayList<>();
			eventList.add(event);
			EventRequest request = new EventRequest("Events", eventList, new EventSendCallback());
			Sdk.getInstance().appContainer.network.getRequestQueue().enqueue(request);
		}
	}
}
