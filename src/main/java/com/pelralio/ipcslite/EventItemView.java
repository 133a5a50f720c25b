/*
 * Shows a single event passed as JSON in the launching intent and lets the user confirm it with
 * optional notes. onCreate builds the layout and menu bar, wires up the confirmation button and
 * reads the content and priority extras, and parseEvent fills the text views and stores the event
 * id. A tap on the button calls confirmed, which shows a blocking progress dialog, hides the
 * button and sends a receipt. The success callback then shows a toast and finishes, while the
 * failure callback shows the error and brings the button back.
 */
package com.pelralio.ipcslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelralio.ipcslite.services.HTTPHandler;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventItemView extends Activity implements HTTPHandler.OnEventReceiptListener {

    private ProgressDialog progressDialog;
    /**
     * Base vibration length in milliseconds: a long press vibrates for 4 times this (200 ms) and a
     * tap for 2 times this (100 ms).
     */
    private static final int VIBRATE_ON_CONF_TIME = 50;
    /**
     * Holds the confirmation button's background animation, which is started once the window has
     * focus.
     */
    AnimationDrawable slideArrowAnim;
    private Button confirmationButton;
    /**
     * Comes from the intent extra; "0" selects event wording in the toast and any other value
     * selects message wording.
     */
    private String priority = "";
    /**
     * Event id read from the content JSON and sent with the receipt; it stays null when the JSON
     * has no id.
     */
    private String id;

    /**
     * Tells the service to show the event list before closing this screen.
     */
    public void onBackPressed() {
        Log.d("EventConfirmBack", "Back pressed in EventItemView, sending show_eventlist");
        IPCSService.showEventList();
        finish();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.event_item_view);

        View menuBar = MenuBar.getMenuBar(1);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.eventItemView);
        // Appends the shared menu bar view to the root layout of this screen.
        linearLayout.addView(menuBar);

        // display
        DisplayMetrics dm = getApplicationContext().getResources()
                .getDisplayMetrics();
        // The working area is the screen width minus 200 dp; for example, 1080 px at density 3
        // gives 1080 - 600 = 480, which makes a 240 by 240 bitmap.
        int marginPx = (int) (200 * dm.density);
        int workingArea = dm.widthPixels - marginPx;

        Bitmap buttonBitmap = Bitmap.createBitmap(workingArea / 2, workingArea / 2,
                Bitmap.Config.ARGB_4444);
        Drawable editButtonDrawable = new BitmapDrawable(buttonBitmap);
        editButtonDrawable.setAlpha(0);

        // setCancelable(true) here is overridden to false in confirmed() once a receipt is in
        // flight.
        progressDialog = UIUtils.createProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.waiting_for_confirmation));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        confirmationButton = (Button) findViewById(R.id.confBtn);
        customizeSlider();

        // Returning false leaves the long press unconsumed, so releasing the button still fires
        // the click listener and confirms.
        confirmationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_ON_CONF_TIME * 4);
                return false;
            }
        });
        // Screen slide confirmation
        confirmationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_ON_CONF_TIME * 2);
                confirmed();
            }
        });

        // Without a content extra the text views stay empty and id stays null.
        if (getIntent().getStringExtra("content") != null) {
            parseEvent(getIntent().getExtras().getString("content"));
        }
        if (getIntent().getStringExtra("priority") != null) {
            priority = getIntent().getStringExtra("priority");
        }
    }

    /**
     * The button background is expected to be a StateListDrawable whose current state is an
     * AnimationDrawable; it is started here, after the window has gained focus, and any other
     * background is caught and logged.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                StateListDrawable selector = (StateListDrawable) confirmationButton.getBackground();
                Drawable d = selector.getCurrent();
                if (d instanceof AnimationDrawable) {
                    slideArrowAnim = (AnimationDrawable) d;
                    slideArrowAnim.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Make sure menubar is updated At Resume
        if (getWindow().getDecorView().getRootView() != null) {
            // MenuBar.parentView is static and shared, so each resumed screen points it at its own
            // root view.
            MenuBar.parentView = getWindow().getDecorView().getRootView();
        }

    }

    /**
     * Cancels a progress dialog that is still showing so it is not left open over a stopped
     * activity; an IllegalArgumentException from cancel is caught and logged.
     */
    public void onStop() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Closes the dialog, shows a toast worded for events on priority "0" and for messages
     * otherwise, and finishes this screen.
     */
    @Override
    public void onEventReceiptSuccessListener(String response) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (priority.equals("0")) {
            Toast.makeText(this, getString(R.string.event_confirmed),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.message_confirmed),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * The button hidden in confirmed() is made visible again so that the user can send another
     * receipt.
     */
    @Override
    public void onEventReceiptFailedListener(String error) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            AlertDialog confirmDialog = UIUtils.createAlertDialogBuilder(this)
                    .create();
            confirmDialog.setTitle("");
            confirmDialog.setMessage(error);
            confirmDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog and do nothing
                    dialog.cancel();
                }
            });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        confirmationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads id, reported_at, reporter and the content of the first rule, and absent fields become
     * empty strings. Malformed JSON, or an empty rules array, stops at the failing field and
     * leaves the views filled so far.
     */
    private void parseEvent(String jsonContent) {

        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            if (jsonObject.has("id")) {
                id = jsonObject.getString("id");
            }
            String reported_at = "";
            String reporter = "";
            if (jsonObject.has("reported_at")) {
                reported_at = jsonObject.getString("reported_at");
            }
            if (jsonObject.has("reporter")) {
                reporter = jsonObject.getString("reporter");
            }
            TextView eventItemReportedTextView = (TextView) findViewById(R.id.eventItemReportedTextView);
            // Shown as reported_at and reporter joined by one space, so both fields missing give
            // just a single space.
            eventItemReportedTextView.setText(reported_at + " " + reporter);

            if (jsonObject.has("rules")) {
                JSONObject ruleObject = jsonObject.getJSONArray("rules")
                        .getJSONObject(0);
                if (ruleObject.has("content")) {
                    TextView eventItemContentTextView = (TextView) findViewById(R.id.eventItemContentTextView);
                    eventItemContentTextView.setText(ruleObject
                            .getString("content"));
                }
            }
            if (jsonObject.has("id")) {
                id = jsonObject.getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is made non-cancelable before the request is sent so it cannot be dismissed while
     * a receipt is pending. The button is hidden so that a second tap cannot send a duplicate.
     */
    private void confirmed() {
        progressDialog.show();
        progressDialog.setCancelable(false);

        // The notes may be empty and are sent exactly as typed.
        String notes = ((EditText) findViewById(R.id.eventItemNotesEditText))
                .getText().toString();

        HTTPHandler httpHandler = new HTTPHandler();
        httpHandler.setOnEventReceiptListener(this);
        httpHandler.sendEventReceipt(id, notes);
        confirmationButton.setVisibility(View.GONE);

        // Hiding soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        EditText notesEditText = (EditText) findViewById(R.id.eventItemNotesEditText);
        if (notesEditText != null) {
            imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
        }
    }

    // Creates the slide button bitmap sized for the current screen size
    @SuppressWarnings("deprecation")
    private void customizeSlider() {
        // The bitmap width is twice the button's left padding.
        final int paddingWidth = confirmationButton.getPaddingLeft();

        // display
        DisplayMetrics dm = getApplicationContext().getResources()
                .getDisplayMetrics();
        int screenMask = IPCSService.context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // The height is 100 dp on normal screens and 150 dp on every other size class; for
        // example, a normal screen at density 2 gives 200 px.
        switch (screenMask) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                // code for small size screen
                int imageHeight = (int) (150 * dm.density);
                Bitmap bitmapSmall = Bitmap.createBitmap(paddingWidth * 2, imageHeight, Bitmap.Config.ARGB_4444);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // code for normal size screen
                imageHeight = (int) (100 * dm.density);
                bitmapSmall = Bitmap.createBitmap(paddingWidth * 2, imageHeight, Bitmap.Config.ARGB_4444);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // code for large size screen
                imageHeight = (int) (150 * dm.density);
                bitmapSmall = Bitmap.createBitmap(paddingWidth * 2, imageHeight, Bitmap.Config.ARGB_4444);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // code for xlarge size screen
                imageHeight = (int) (150 * dm.density);
                bitmapSmall = Bitmap.createBitmap(paddingWidth * 2, imageHeight, Bitmap.Config.ARGB_4444);
                break;
            default:
                // code for undefined size screen
                imageHeight = (int) (150 * dm.density);
                bitmapSmall = Bitmap.createBitmap(paddingWidth * 2, imageHeight, Bitmap.Config.ARGB_4444);
                break;
        }

    }
}
