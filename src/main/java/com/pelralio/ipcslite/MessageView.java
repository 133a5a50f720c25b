package com.pelralio.ipcslite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelralio.ipcslite.services.IPCSService;

/**
 * List of messages (priority "1") by category: all, unread and read. Loading them clears the
 * message badge of the menu bar.
 */
public class MessageView extends EventView {

	private BadgeReceiver badgeReceiver;

	/**
	 * Set in the constructor so that EventView.onCreate, which reads them, builds the message
	 * list.
	 */
	public MessageView() {
		priority = "1";
		menuIndex = 2;
		categoryArray = R.array.message_category_array;
		noEventsText = R.string.no_messages;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		badgeReceiver = new BadgeReceiver();
		// Registered for the activity's whole life, so badge updates arrive even while the screen
		// is stopped.
		registerReceiver(badgeReceiver, new IntentFilter(IPCSService.MESSAGEVIEW_FILTER));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws, which is caught here.
			if (badgeReceiver != null) {
				unregisterReceiver(badgeReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * HTTPHandler sends "update_badge" when messages have loaded.
	 */
	public class BadgeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("update_badge", false)) {
				MenuBar.showBadgeIcon = false;
				MenuBar.updateMessageIcon();
			}
		}
	}
}
