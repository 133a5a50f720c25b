/*
 * Drives the event and message lists through their screens against the server replacement,
 * checking the forms the app posts to the event-list path and what the rows, popups, toasts and
 * dialogs show. items reads the JSON rows from a list's adapter, lastList gives the form of the
 * latest list request, and openItem goes from a row's popup to EventItemView. The tests cover
 * paging, category filters with timed reloads, confirming an event or message, and what happens
 * when the server stops answering.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import ipcsserver.IPCSServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EventListTest extends AppHost {

	/**
	 * Only JSONObject items count as rows; a list with no adapter gives an empty result.
	 */
	private static List<JSONObject> items(EventCustomListView list) {
		List<JSONObject> found = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JSONObject) {
				found.add((JSONObject) adapter.getItem(i));
			}
		}
		return found;
	}

	private Map<String, String> lastList() {
		List<IPCSServer.Request> list = requestsTo(IPCSServer.EVENT_LIST_PATH);
		// Throws IndexOutOfBoundsException if no list request has been made yet, so call it only
		// after a list has loaded.
		return list.get(list.size() - 1).form;
	}

	@Test
	public void eventListByCategoryPagesAndReloads() throws Exception {
		EventView view = signIn();
		EventCustomListView all = view.findViewById(R.id.allEventsListView);
		waitFor(() -> items(all).size() == 20);
		// The all-events category asks with priority "0" and no search filter.
		assertEquals("0", lastList().get("priority"));
		assertNull(lastList().get("searchdata"));
		assertEquals(1, requestsTo(IPCSServer.EVENT_LIST_PATH).size());
		// Selecting the last of the 20 rows brings the end of the list into view, which loads the
		// next page.
		all.setSelection(19);
		waitFor(() -> items(all).size() == 25);
		// The next page starts from the timestamp of row 19, the last row of the first page.
		assertEquals(items(all).get(19).getString("reported_at_ts"), lastList().get("to_timestamp"));
		// The all-events list schedules no timed reload.
		assertFalse(view.reloadPending());

		Spinner spinner = view.findViewById(R.id.eventCategorySpinner);
		spinner.setSelection(1);
		EventCustomListView unconfirmed = view.findViewById(R.id.unconfirmedEventsListView);
		// Category 1 fills the unconfirmed list and schedules a reload.
		waitFor(() -> items(unconfirmed).size() == 14 && view.reloadPending());
		assertEquals("{\"cleared_reserved_by\":\"\"}", lastList().get("searchdata"));
		int before = requestsTo(IPCSServer.EVENT_LIST_PATH).size();
		// Moving the clock on 20 s makes exactly one more request with the same filter, and a
		// reload is pending again afterwards.
		advance(20000);
		waitFor(() -> requestsTo(IPCSServer.EVENT_LIST_PATH).size() == before + 1 && view.reloadPending());
		assertEquals("{\"cleared_reserved_by\":\"\"}", lastList().get("searchdata"));

		spinner.setSelection(2);
		EventCustomListView confirmed = view.findViewById(R.id.confirmedEventsListView);
		waitFor(() -> items(confirmed).size() == 11);
		// Category 2 filters with "*" and, unlike category 1, schedules no reload.
		assertEquals("{\"cleared_reserved_by\":\"*\"}", lastList().get("searchdata"));
		assertFalse(view.reloadPending());
		PopupWindow popup = clickItem(confirmed, 0);
		assertTrue(popup.isShowing());
		assertEquals("Patient helped back to bed", ((TextView) popup.getContentView().findViewById(R.id.eventNotes)).getText().toString());
	}

	/** Confirm in the item's popup opens EventItemView for the event. */
	private EventItemView openItem(EventCustomListView list, int position) {
		PopupWindow popup = clickItem(list, position);
		popup.getContentView().findViewById(R.id.showEventItemViewButton).performClick();
		assertFalse(popup.isShowing());
		return awaitActivity(EventItemView.class);
	}

	@Test
	public void confirmEventWithNotes() throws Exception {
		EventView view = signIn();
		EventCustomListView all = view.findViewById(R.id.allEventsListView);
		waitFor(() -> items(all).size() == 20);
		// The id is read before the list changes, to look the event up on the server afterwards.
		String id = items(all).get(0).getString("id");
		EventItemView item = openItem(all, 0);
		((EditText) item.findViewById(R.id.eventItemNotesEditText)).setText("Checked on site");
		item.findViewById(R.id.confBtn).performClick();
		waitFor(item::isFinishing);
		assertEquals(app.getString(R.string.event_confirmed), ShadowToast.getTextOfLatestToast());
		JSONObject event = server.event(id);
		assertEquals("Checked on site", event.getString("notes"));
		assertEquals("Anna Berg", event.getString("cleared_by"));
		// The event list that comes back shows the event confirmed
		EventCustomListView back = awaitActivity(EventView.class).findViewById(R.id.allEventsListView);
		// Waiting for child views as well as items, because getChildAt(0) needs the rows laid out.
		waitFor(() -> items(back).size() == 20 && back.getChildCount() > 0);
		assertEquals(app.getString(R.string.confirmed), ((TextView) back.getChildAt(0).findViewById(R.id.eventStatusTextView)).getText().toString());

		// The server cannot be reached: the failure dialog, and the button back for another try
		EventItemView other = openItem(back, 1);
		// Stopped after the item screen opened, so only the confirm request fails.
		server.stop();
		View button = other.findViewById(R.id.confBtn);
		button.performClick();
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.event_confirmation_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(other.isFinishing());
	}

	@Test
	public void messageListConfirmClearsBadge() throws Exception {
		EventView view = signIn();
		push(server.raiseMessage("Coffee in the lounge"));
		waitFor(() -> MenuBar.showBadgeIcon);
		view.findViewById(R.id.showMessageViewButton).performClick();
		MessageView messages = awaitActivity(MessageView.class);
		EventCustomListView all = messages.findViewById(R.id.allEventsListView);
		waitFor(() -> items(all).size() == 7);
		// Messages are requested with priority "1", events with "0".
		assertEquals("1", lastList().get("priority"));
		// Opening the message list clears the badge before any message is confirmed.
		assertFalse(MenuBar.showBadgeIcon);
		String id = items(all).get(0).getString("id");
		assertEquals("Coffee in the lounge", items(all).get(0).getJSONArray("rules").getJSONObject(0).getString("content"));
		PopupWindow popup = clickItem(all, 0);
		Button confirm = popup.getContentView().findViewById(R.id.showEventItemViewButton);
		assertEquals(app.getString(R.string.confirm_message), confirm.getText().toString());
		confirm.performClick();
		waitFor(() -> !popup.isShowing());
		assertEquals(app.getString(R.string.message_confirmed), ShadowToast.getTextOfLatestToast());
		assertEquals("Anna Berg", server.event(id).getString("cleared_by"));
		// The row shows the receipt at once
		idle();
		assertEquals(app.getString(R.string.read), ((TextView) all.getChildAt(0).findViewById(R.id.eventStatusTextView)).getText().toString());
		// Back on the event list, its menu bar shows no badge either
		messages.onBackPressed();
		idle();
		Button button = view.findViewById(R.id.showMessageViewButton);
		// Index 1 of getCompoundDrawables is the top drawable; messages_64 is the plain icon.
		assertEquals(R.drawable.messages_64, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void failedReloadHidesProgressIndicator() {
		EventView view = signIn();
		View indicator = view.findViewById(R.id.eventListProgressIndicator);
		((Spinner) view.findViewById(R.id.eventCategorySpinner)).setSelection(1);
		// Category 1 is chosen because it schedules the timed reload.
		waitFor(view::reloadPending);
		server.stop();
		// The 20 s step fires the reload against the stopped server, and no further reload is
		// scheduled afterwards.
		advance(20000);
		assertFalse(view.reloadPending());
		waitFor(() -> {
			// Each round moves the clock another 100 ms so that delayed work after the failure can
			// run.
			advance(100);
			return indicator.getVisibility() == View.GONE;
		});
	}
}
