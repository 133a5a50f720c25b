/*
 * Signs in through the login screen against the test server and checks the screen shown, the
 * registration requests sent, the stored preferences, and recovery when push registration fails.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.pelralio.ipcslite.services.IPCSService;

import ipcsserver.IPCSServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppHost {

	@Test
	public void signInOpensEventList() {
		EventView events = signIn();
		assertEquals(USER, IPCSService.account);
		assertEquals(app.getString(R.string.signed_in_user) + " Anna Berg", ((TextView) events.findViewById(R.id.textLoggedInUser)).getText().toString());
		// Two registration requests arrive in order: the configuration with the device key, then
		// the push registration with a token and encryption flag "1", both under USER.
		List<IPCSServer.Request> reg = requestsTo(IPCSServer.REGISTRATION_PATH);
		assertEquals(2, reg.size());
		assertEquals("configuration", reg.get(0).form.get("action"));
		assertEquals("key-" + KEY, reg.get(0).form.get("device_key"));
		assertFalse(reg.get(1).form.get("registration_id").isEmpty());
		assertEquals("1", reg.get(1).form.get("gcm_encryption"));
		assertEquals(USER, reg.get(0).account);
		assertEquals(USER, reg.get(1).account);
		assertEquals("5001", IPCSService.ipcsId);
	}

	@Test
	public void signInKeepsPasswordOnlyEncrypted() {
		signIn();
		for (String prefs : new String[] { "LoginView", "ipcslite" }) {
			// getAll().toString() lists every key and value, so the plain password must appear in
			// neither preference file.
			assertFalse(app.getSharedPreferences(prefs, 0).getAll().toString().contains(PASSWORD));
		}
		assertTrue(app.getSharedPreferences("LoginView", 0).contains("username"));
	}

	@Test
	public void failedPushRegistrationIsShownAndSignInWorksAgain() {
		LoginView login = enterLogin(launch(), USER, PASSWORD, KEY);
		// the network goes after the configuration request, before the push token is made
		waitFor(() -> startPending() == null && requestsTo(IPCSServer.REGISTRATION_PATH).size() == 1);
		setNetwork(false);
		String failed = app.getString(R.string.registration_failed);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("", IPCSService.account);

		setNetwork(true);
		// The same login screen is reused for the second try.
		enterLogin(login, USER, PASSWORD, KEY);
		awaitActivity(EventView.class);
		assertEquals(USER, IPCSService.account);
	}
}
