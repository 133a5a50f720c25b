package com.pelralio.ipcslite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelralio.ipcslite.services.IPCSService;

/**
 * List of alarm events (priority "0") by category: all, unconfirmed and confirmed, one
 * EventCustomListView each in a ViewFlipper, chosen with the spinner. It holds the reload that the
 * shown list asks for while it has unconfirmed events.
 */
public class EventView extends Activity implements ReloadListener, EventCustomListView.NoEventsListener {

	/**
	 * Categories by spinner position: all, unconfirmed, confirmed.
	 */
	private static final String[] CATEGORIES = { null, "", "*" };

	/**
	 * MessageView sets these four in its constructor, which runs before onCreate reads them.
	 */
	protected String priority = "0";
	protected int menuIndex = 1;
	protected int categoryArray = R.array.event_category_array;
	protected int noEventsText = R.string.no_events;

	private View menuBar;
	private ViewFlipper viewFlipper;
	private final Handler reloadHandler = new Handler();
	private boolean reloadPending = false;
	private boolean reloadOnReturn = false;
	private long reloadPostedMs = 0L;

	private final Runnable reloadRunnable = new Runnable() {
		public void run() {
			// Cleared before the refresh, so a reload the list asks for during it stays pending
			// rather than being marked done.
			reloadPending = false;
			EventCustomListView listView = shownListView();
			// Reloads only while the list is at its top; scrolling back there posts the next one
			if (listView.firstVisiblePosition() == 0) {
				listView.refreshEvents(true, null);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_list_view);

		try {
			// If the bar cannot be built, menuBar stays null, and onResume then leaves the shared
			// bar alone.
			menuBar = MenuBar.getMenuBar(menuIndex);
			LinearLayout layout = (LinearLayout) findViewById(R.id.eventListView);
			layout.addView(menuBar);
		} catch (Exception e) {
			e.printStackTrace();
		}

		viewFlipper = (ViewFlipper) findViewById(R.id.eventCategoryViewFlipper);

		Spinner spinner = (Spinner) findViewById(R.id.eventCategorySpinner);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item, R.id.categoryTextView, getResources().getTextArray(categoryArray));
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showCategory(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Shows the list of the chosen category and loads it. The reload of the list shown before is
	 * dropped.
	 */
	private void showCategory(int position) {
		// Dropped first: once the flipper moves, shownListView returns the new list, so an old
		// reload would refresh the wrong one.
		cancelReload();
		viewFlipper.setDisplayedChild(position);
		EventCustomListView listView = shownListView();
		listView.setReloadListener(this);
		listView.setOnNoEventsListener(this);
		// The spinner position indexes CATEGORIES, so the category array resource must keep three
		// entries in the order all, unconfirmed, confirmed.
		listView.getEvents(priority, CATEGORIES[position], true);
	}

	private EventCustomListView shownListView() {
		return (EventCustomListView) viewFlipper.getChildAt(viewFlipper.getDisplayedChild());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.getWindow().getDecorView().getRootView() != null) {
			MenuBar.parentView = this.getWindow().getDecorView().getRootView();
		}
		// The badge may have changed while another screen's bar was shown
		if (menuBar != null) {
			MenuBar.menuBar = menuBar;
			MenuBar.updateMessageIcon();
		}
		((TextView) findViewById(R.id.textLoggedInUser)).setText(
				getString(R.string.signed_in_user) + " " + IPCSService.name);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The reload taken away when leaving runs as soon as the screen is back
		if (reloadOnReturn) {
			onReloadEvents(0L);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Taken before cancelReload clears the flag. onRestart replays it with no delay.
		reloadOnReturn = reloadPending;
		cancelReload();
	}

	private void cancelReload() {
		reloadHandler.removeCallbacks(reloadRunnable);
		reloadPending = false;
	}

	public boolean reloadPending() {
		return reloadPending;
	}

	public long reloadPostedMs() {
		return reloadPostedMs;
	}

	/**
	 * Replaces a pending reload with one that runs debounceMs from now.
	 */
	public void onReloadEvents(long debounceMs) {
		// Only one run is ever queued, so repeated calls push it back. For example, with a 500 ms
		// debounce, calls at 0 and 300 ms give one run at 800 ms.
		cancelReload();
		// Kept after the run, so it always holds the time of the latest request.
		reloadPostedMs = System.currentTimeMillis();
		reloadPending = true;
		reloadHandler.postDelayed(reloadRunnable, debounceMs);
	}

	public void noEventListener(String category) {
		Toast.makeText(this, noEventsText, Toast.LENGTH_SHORT).show();
	}
}
