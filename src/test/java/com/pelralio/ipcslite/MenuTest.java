/*
 * Robolectric tests of the More submenu on the menu bar: sign-out with its echo and logout
 * requests, user switch into the login or PIN screen, the settings popup, and the about dialog.
 * more() opens the submenu through the static MenuBar.menuBar. saveSettings fills and saves
 * whichever popup window Robolectric saw last. Settings saved from the login screen apply at once.
 * Settings saved while signed in start a sign-out and are written only if it succeeds; if it
 * fails, the old values stay.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelralio.ipcslite.services.IPCSService;

import ipcsserver.IPCSServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppHost {

	/** Taps More on the menu bar shown last; returns the submenu's buttons. */
	private View more() {
		MenuBar.menuBar.findViewById(R.id.showAdditionalFeaturesButton).performClick();
		// The submenu popup must be showing before its buttons can be reached.
		assertTrue(MenuBar.subMenuBar.isShowing());
		return MenuBar.subMenuBar.getContentView();
	}

	private String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert dialog was shown, so polled equals checks fail until one
		// appears.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the tests read baseURL and deviceKey from this file.
		return app.getSharedPreferences("ipcslite", 0);
	}

	/** Fills the settings popup that is open and saves it; returns the popup. */
	private PopupWindow saveSettings(boolean https, String url, String key) {
		// This assumes that the settings popup is the last popup window opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		View v = popup.getContentView();
		((CheckBox) v.findViewById(R.id.protocolCheckBox)).setChecked(https);
		((EditText) v.findViewById(R.id.baseURLEditText)).setText(url);
		((EditText) v.findViewById(R.id.keyIdEditText)).setText(key);
		v.findViewById(R.id.saveButton).performClick();
		return popup;
	}

	@Test
	public void signOutSendsEchoAndLogoutAndAlerts() {
		signIn();
		more().findViewById(R.id.showLogoutViewButton).performClick();
		LoginView logout = awaitActivity(LoginView.class);
		// Sign-out goes through LoginView, with the signed-in account filled in.
		assertEquals(USER, ((EditText) logout.findViewById(R.id.usernameEditText)).getText().toString());

		// Another account is refused locally with a toast.
		enterLogin(logout, "bert", "bert-pass", KEY);
		assertEquals(app.getString(R.string.not_logged_in_user), ShadowToast.getTextOfLatestToast());
		enterLogin(logout, USER, "wrong", KEY);
		waitFor(() -> app.getString(R.string.logout_failed).equals(alert()));
		// A failed logout keeps the account signed in.
		assertEquals(USER, IPCSService.account);
		enterLogin(logout, USER, PASSWORD, KEY);
		waitFor(() -> app.getString(R.string.logout_alert).equals(alert()));
		List<IPCSServer.Request> reg = requestsTo(IPCSServer.REGISTRATION_PATH);
		// Sign-out sends an echo and then the logout, as the last two registration requests.
		assertEquals("echo", reg.get(reg.size() - 2).form.get("action"));
		assertEquals("logout", reg.get(reg.size() - 1).form.get("action"));
		assertEquals("", IPCSService.account);
		// Both the service's account and the active account are cleared.
		assertNull(AccountHandler.instance().getActiveAccount());
	}

	@Test
	public void switchUserOpensLoginViewInSwitchMode() {
		signIn();
		more().findViewById(R.id.showLoginViewButton).performClick();
		LoginView login = awaitActivity(LoginView.class);
		assertTrue(login.getIntent().getBooleanExtra("switch_user", false));
		assertEquals(View.GONE, login.findViewById(R.id.text_not_logged_in).getVisibility());
		// In switch mode the not-logged-in notice is hidden and the login view holds two children.
		assertEquals(2, ((LinearLayout) login.findViewById(R.id.loginView)).getChildCount());
	}

	@Test
	public void quickUserSwitchOpensPinView() {
		enterLogin(launch(), USER, PASSWORD, PIN_KEY);
		awaitActivity(PinView.class);
		// The PIN screen starts no further activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
		more().findViewById(R.id.showLoginViewButton).performClick();
		assertTrue(awaitActivity(PinView.class).getIntent().getBooleanExtra("switch_user_with_pin", false));
	}

	@Test
	public void settingsFromLogoSavedAtOnce() {
		LoginView login = launch();
		login.findViewById(R.id.logoImageView).performLongClick();
		PopupWindow popup = saveSettings(true, "Example.ORG:8443/", PIN_KEY);
		assertFalse(popup.isShowing());
		assertEquals("https://example.org:8443", prefs().getString("baseURL", ""));
		assertEquals(PIN_KEY, prefs().getString("deviceKey", ""));
		// The login screen's device key field takes the new key as well.
		assertEquals(PIN_KEY, ((EditText) login.findViewById(R.id.deviceKeyEditText)).getText().toString());
	}

	@Test
	public void settingsWhenSignedInSavedAfterSignOut() {
		signIn();
		more().findViewById(R.id.showSettingsPopup).performClick();
		// Opening the settings closes the submenu.
		assertFalse(MenuBar.subMenuBar.isShowing());
		saveSettings(false, "localhost:" + server.port(), PIN_KEY);
		// Right after saving, the old URL and key still stand while the sign-out they started
		// runs.
		assertEquals(server.url(), prefs().getString("baseURL", ""));
		assertEquals(KEY, prefs().getString("deviceKey", ""));
		awaitActivity(LoginView.class);
		waitFor(() -> app.getString(R.string.logout_alert).equals(alert()));
		assertEquals("", IPCSService.account);
		assertEquals("http://localhost:" + server.port(), prefs().getString("baseURL", ""));
		assertEquals(PIN_KEY, prefs().getString("deviceKey", ""));
	}

	@Test
	public void settingsKeptWhenSignOutFails() {
		signIn();
		server.stop();
		more().findViewById(R.id.showSettingsPopup).performClick();
		// With the server stopped the sign-out fails, so the account stays and the new URL and key
		// are not written.
		saveSettings(false, "localhost:1", PIN_KEY);
		awaitActivity(LoginView.class);
		waitFor(() -> app.getString(R.string.logout_failed_settings_changed).equals(alert()));
		assertEquals(USER, IPCSService.account);
		assertEquals(server.url(), prefs().getString("baseURL", ""));
		assertEquals(KEY, prefs().getString("deviceKey", ""));
	}

	@Test
	public void aboutShowsVersion() {
		signIn();
		more().findViewById(R.id.showAboutButton).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		// The about text is formatted with the version "1.0".
		assertEquals(app.getString(R.string.about_text, "1.0"), ((TextView) shadowOf(about).getView()).getText().toString());
		// a long press on the text, as to copy it, leaves the dialog open
		shadowOf(about).getView().performLongClick();
		assertTrue(about.isShowing());
	}
}
