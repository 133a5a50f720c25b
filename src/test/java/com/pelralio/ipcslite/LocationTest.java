package com.pelralio.ipcslite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LocationTest extends AppHost {

	/** Loads the page as the web view would, with the headers the app gave it. */
	private String load(String url, Map<String, String> headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		headers.forEach(c::setRequestProperty);
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	@Test
	public void locationPagesSignedInWithTheAccount() throws Exception {
		EventView view = signIn();
		view.findViewById(R.id.showLocationViewButton).performClick();
		UserLocationView location = awaitActivity(UserLocationView.class);
		WebView web = location.findViewById(R.id.webview);
		assertEquals(server.url() + app.getString(R.string.location_search_url), shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(UTF_8)), headers.get("Authorization"));
		assertTrue(load(shadowOf(web).getLastLoadedUrl(), headers).contains("Location search"));

		// Later pages ask for credentials: the server's host gets the account, another host none
		List<String> given = new ArrayList<>();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				given.add(user + ":" + password);
			}

			@Override
			public void cancel() {
				given.add("cancel");
			}
		};
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "IPCS");
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.org", "IPCS");
		assertEquals(List.of(USER + ":" + PASSWORD, "cancel"), given);

		// From the message list above it, an unread message's location brings this screen back with the reporter's tracking page
		push(server.raiseMessage("Call me"));
		location.findViewById(R.id.showMessageViewButton).performClick();
		EventCustomListView messages = awaitActivity(MessageView.class).findViewById(R.id.allEventsListView);
		waitFor(() -> messages.getAdapter() != null && messages.getChildCount() > 0);
		clickItem(messages, 0).getContentView().findViewById(R.id.showLocationViewButton).performClick();
		assertEquals(location, awaitActivity(UserLocationView.class));
		assertEquals(server.url() + app.getString(R.string.tracking_request_url) + "5003/", shadowOf(web).getLastLoadedUrl());

		// An alarm is confirmed meanwhile, and the event list comes back
		push(server.raiseAlarm("Door open in wing B"));
		touch(awaitActivity(AlarmPopup.class).findViewById(R.id.confBtn), MotionEvent.ACTION_DOWN);
		advance(2000);
		view = awaitActivity(EventView.class);

		// The event popup's location button: the tracking page of the reporter's ipcs_id
		EventCustomListView all = view.findViewById(R.id.allEventsListView);
		waitFor(() -> all.getAdapter() != null && all.getChildCount() > 1);
		// below the confirmed alarm
		clickItem(all, 1).getContentView().findViewById(R.id.showLocationViewButton).performClick();
		web = awaitActivity(UserLocationView.class).findViewById(R.id.webview);
		assertEquals(server.url() + app.getString(R.string.tracking_request_url) + "5001/", shadowOf(web).getLastLoadedUrl());
		assertTrue(load(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders()).contains("Anna Berg"));
	}
}
