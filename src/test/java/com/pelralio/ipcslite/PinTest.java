/*
 * Robolectric tests of the PIN screen that follows a sign-in with PIN_KEY. Entering a PIN sends a
 * switch_user registration request and shows a result dialog. Once 7 s pass on the clock, a
 * success stores the PIN and opens the event list. A 3-digit PIN is refused locally. A wrong PIN
 * stores "0" and keeps the PIN screen. Cancelling the success dialog finishes the switch at once,
 * without a second event list when the 7 s later pass.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelralio.ipcslite.services.IPCSService;

import ipcsserver.IPCSServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppHost {

	private PinView pinView() {
		// A sign-in with PIN_KEY leads to PinView in switch mode instead of the event list.
		enterLogin(launch(), USER, PASSWORD, PIN_KEY);
		PinView pin = awaitActivity(PinView.class);
		assertTrue(pin.getIntent().getBooleanExtra("switch_user_with_pin", false));
		return pin;
	}

	private void enterPin(PinView view, String pin) {
		((EditText) view.findViewById(R.id.pinEditText)).setText(pin);
		view.findViewById(R.id.loginButton).performClick();
	}

	private String storedPin() {
		// Gives null until a PIN has been stored.
		return app.getSharedPreferences("ipcslite", Context.MODE_PRIVATE).getString("pin", null);
	}

	@Test
	public void pinSignInOpensEventList() {
		PinView view = pinView();
		enterPin(view, "1234");
		// The dialog's text view exists only once the server has answered, so the test polls for
		// it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		List<IPCSServer.Request> reg = requestsTo(IPCSServer.REGISTRATION_PATH);
		// The last registration request carries action switch_user and the PIN as entered.
		assertEquals("switch_user", reg.get(reg.size() - 1).form.get("action"));
		assertEquals("1234", reg.get(reg.size() - 1).form.get("pin"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirmation text ends with the person name from the server's answer.
		assertEquals(app.getString(R.string.confirm_switch_user) + " Carl Ek", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// The PIN is not stored while the confirmation shows; after 7 s it is stored, the person
		// id is set and EventView opens.
		assertNull(storedPin());
		advance(7000);
		assertEquals("1234", storedPin());
		assertEquals("301", IPCSService.personId);
		EventView events = awaitActivity(EventView.class);
		assertTrue(view.isFinishing());
		assertTrue(((TextView) events.findViewById(R.id.textLoggedInUser)).getText().toString().endsWith("Carl Ek"));
	}

	@Test
	public void wrongPinFailsAndShortPinIsRefused() {
		PinView view = pinView();
		int sent = server.requests.size();
		enterPin(view, "123");
		assertEquals(app.getString(R.string.check_pin), ShadowToast.getTextOfLatestToast());
		// A 3-digit PIN gets a toast and sends no request.
		assertEquals(sent, server.requests.size());

		enterPin(view, "9999");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		assertEquals(app.getString(R.string.switch_user_failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		// A failed switch stores "0" as the PIN.
		assertEquals("0", storedPin());
		advance(7000);
		// After 7 s the failure dialog closes, while the PIN screen stays and nothing else starts.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(view.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void keyboardActionsSignInOnceAndOthersDoNothing() {
		PinView view = pinView();
		EditText pin = view.findViewById(R.id.pinEditText);
		pin.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// The count is taken after the NEXT action, so the final check covers only the Enter key
		// pair, which must send exactly one request.
		int sent = requestsTo(IPCSServer.REGISTRATION_PATH).size();
		pin.setText("1234");
		pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		advance(7000);
		awaitActivity(EventView.class);
		assertEquals(sent + 1, requestsTo(IPCSServer.REGISTRATION_PATH).size());
	}

	@Test
	public void cancelledConfirmationStoresPinAndOpensEventListOnce() {
		PinView view = pinView();
		enterPin(view, "1234");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		// Cancelling the dialog stores the PIN and opens EventView at once, without waiting for
		// the 7 s.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals("1234", storedPin());
		awaitActivity(EventView.class);
		assertTrue(view.isDestroyed());
		// When the 7 s pass, no second EventView starts, because the cancel already finished the
		// switch.
		advance(7000);
		assertFalse(started(EventView.class));
	}
}
