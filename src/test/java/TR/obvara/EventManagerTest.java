/*
 * Robolectric tests of the SDK's event tracker against a SurveyServer. Each test starts the server
 * and SDK, drives the tracker's send, queue, cache and callback methods, and then reads back what
 * the server recorded through posted and eventNames. The pending list stored in Prefs under
 * PENDING is read directly, so a test can check whether queued work was drained or left behind.
 * await keeps running the main looper, which is what lets the asynchronous sends complete.
 */
package TR.obvara;

import static com.fenlania.SdkTestSupport.await;
import static com.fenlania.SdkTestSupport.eventNames;
import static com.fenlania.SdkTestSupport.posted;
import static com.fenlania.SdkTestSupport.startServerAndSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import TR.core.Sdk;
import TR.requests.EventRequest;
import TR.requests.SendResult;
import TR.util.Prefs;

import com.fenlania.sdk.SdkTimestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	/**
	 * This is the Prefs key of the stored pending requests; tests read it and overwrite it to set
	 * up the queue.
	 */
	private static final String PENDING = "TR Event Requests Key";
	private SurveyServer server;
	private EventManager manager;

	@Before
	public void startServer() throws Exception {
		server = startServerAndSdk();
		// The tracker is taken from the SDK's container, so it is the same instance the SDK itself
		// uses.
		manager = Sdk.getInstance().appContainer.eventTracker;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Event log(String data) {
		return new EventFactory("log").setData(data).create();
	}

	/**
	 * The list is read back as a plain ArrayList, and only its size is checked.
	 */
	private static List<?> pending() {
		return Prefs.get(PENDING, ArrayList.class);
	}

	@Test
	public void eachEventGoesInARequestOfItsOwnAndIsCompleted() throws Exception {
		manager.sendEvent(log("first"));
		manager.sendEvent(new EventFactory("no_such_type").create());
		manager.queueEvent(log("second"));
		// Three events go in, but the wait is for two POSTs, and the second body must hold
		// "second". So the event of unknown type produces no request of its own.
		await(() -> posted(server, "events").size() == 2 && pending().isEmpty());

		JSONObject body = posted(server, "events").get(1);
		assertEquals("Events", body.getString("name"));
		assertEquals(1, body.getJSONArray("events").length());
		assertEquals("second", body.getJSONArray("events").getJSONObject(0).getString("data"));
		// The event's extras carry the current session's id as a string.
		assertEquals(String.valueOf(Sdk.getInstance().getSession().getId()),
				body.getJSONArray("events").getJSONObject(0).getJSONObject("extras").getString("session_id"));
	}

	@Test
	public void overTwentyPendingSendsCleanCacheInstead() {
		// Twenty references to one event fill the pending list exactly to the limit.
		ArrayList<Event> stored = new ArrayList<>(Collections.nCopies(20, log("old")));
		Prefs.put(PENDING, stored);
		manager.queueEvent(log("at twenty"));
		// At exactly twenty pending, the new event is still sent on its own, and the twenty stored
		// ones are not posted.
		await(() -> eventNames(server).size() == 1);

		stored.add(log("old"));
		Prefs.put(PENDING, stored);
		// With twenty-one pending, the list is dropped. The server gets a clean_cache event
		// instead of the queued one, and the pending list ends empty.
		manager.queueEvent(log("over twenty"));
		await(() -> eventNames(server).size() == 2 && pending().isEmpty());
		assertEquals(List.of("log", "clean_cache"), eventNames(server));
	}

	@Test
	public void fromTheThirdFailureOnFailSendEventIsSentAndNotResentOffline() {
		EventSendCallback callback = new EventSendCallback();
		SendResult failed = new SendResult(new EventRequest("Events", List.of(log("x")), callback), 500);
		callback.onFailure(failed, new Exception("500"));
		callback.onFailure(failed, new Exception("500"));
		// A success between failures resets the count, so these failures never reach three in a
		// row and nothing is posted.
		callback.onSuccess(failed, new JSONObject());
		callback.onFailure(failed, new Exception("500"));
		callback.onFailure(failed, new Exception("500"));
		assertEquals(0, eventNames(server).size());

		// This is the third failure in a row, and it sends a fail_send_event.
		callback.onFailure(failed, new Exception("500"));
		await(() -> eventNames(server).size() == 1);
		assertEquals(List.of("fail_send_event"), eventNames(server));

		// With the server stopped, the fail_send_event that a fresh callback raises on its third
		// failure cannot be delivered.
		server.stop();
		EventSendCallback offline = new EventSendCallback();
		for (int i = 0; i < 3; i++) {
			offline.onFailure(failed, new Exception("down"));
		}
		// await serves as a one-second wait so the looper keeps running. Exactly one entry stays
		// pending, so the undelivered report is stored once and not queued again and again.
		long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(1, pending().size());
	}

	@Test
	public void onlyCrashesAreCachedAndTheCachedOneIsSentOnce() {
		manager.cacheCrash(log("not a crash"));
		// A non-crash event is not cached. Calling sendCachedCrash with nothing cached posts
		// nothing, as the single event checked below shows.
		assertNull(Prefs.get("crash", Event.class));
		manager.sendCachedCrash();

		manager.cacheCrash(new EventFactory("crash").setError(new IllegalStateException("boom")).create());
		// Sending twice posts the crash only once, and the cached entry is cleared after the first
		// send.
		manager.sendCachedCrash();
		manager.sendCachedCrash();
		assertNull(Prefs.get("crash", Event.class));
		await(() -> eventNames(server).size() == 1);
		assertEquals(List.of("crash"), eventNames(server));
	}

	@Test
	public void initTimestampCarriesTheTimestampJson() throws Exception {
		SdkTimestamp timestamp = new SdkTimestamp();
		timestamp.setInitTimestamp();
		timestamp.addPlacement(new SdkTimestamp.PlacementTimestamp("wall", 1234L));
		manager.sendInitTimestamp(timestamp);
		await(() -> eventNames(server).size() == 1);

		JSONObject event = posted(server, "events").get(0).getJSONArray("events").getJSONObject(0);
		assertEquals("init_timestamp", event.getString("name"));
		// The timestamps travel as a JSON string inside the event's data field, so that string is
		// parsed a second time. versions_timestamp is 0 because it was never set.
		JSONObject data = new JSONObject(event.getString("data"));
		assertEquals(1234L, data.getJSONArray("placements").getJSONObject(0).getLong("timestamp"));
		assertEquals("wall", data.getJSONArray("placements").getJSONObject(0).getString("placement_identifier"));
		assertEquals(0L, data.getLong("versions_timestamp"));
	}
}
