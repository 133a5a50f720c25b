/*
 * Shows a paged list of events fetched over HTTP for a priority and category, and lets the user
 * act on one event. getEvents stores the filter, creates an HTTPHandler and asks for the first
 * page. onEventLogSuccessListener builds or replaces the EventAdapter, and the adapter's endOfList
 * callback asks for the next page using the oldest shown timestamp. A static transaction counter
 * is shared by every instance and tracks requests in flight, so the progress indicator hides and a
 * reload is scheduled only when that counter reaches zero. Tapping a row opens a popup with either
 * the notes of a cleared event or actions for an uncleared one, and confirming sends a receipt
 * whose result updates the adapter.
 */
package com.pelralio.ipcslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelralio.ipcslite.services.HTTPHandler;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for event-log responses, end-of-list paging from the adapter, receipt
 * responses and scroll changes; getEvents registers the scroll and event-log roles.
 */
public class EventCustomListView extends ListView implements
        HTTPHandler.OnEventLogListener, EventAdapter.EndOfEventlistListener,
        HTTPHandler.OnEventReceiptListener, AbsListView.OnScrollListener {

    private EventAdapter eventAdapter;
    private View footerView;
    /**
     * Set once a page arrives with fewer than 10 events, which is taken to mean no older events
     * remain; endOfList then stops paging until refreshEvents clears it.
     */
    private boolean ignoreRest = false;
    /**
     * Guards endOfList so only one page request is outstanding at a time; both the success and
     * failure callbacks clear it.
     */
    private boolean loadingEvents = false;
    /**
     * An empty string means the unfiltered list, and only then does checkIfUnconfirmedItems count
     * events as unconfirmed.
     */
    private String category = "";
    private HTTPHandler httpHandler;
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently shown popup; the popup buttons and the receipt callback dismiss it
     * through this field.
     */
    private PopupWindow popupWindow = null;
    private NoEventsListener noEventsListener = null;
    /**
     * Compared with "0" and "1" to choose between event and message wording, and between opening
     * EventItemView and sending a receipt directly from the list.
     */
    private String priority = "";
    private Context context;
    private ReloadListener mReloadListener;
    /**
     * Static, so it counts requests across all instances; every constructor resets it to zero,
     * getEvents increments it, and each log callback decrements it without going below zero.
     */
    private static AtomicInteger mActiveTransactionCount = new AtomicInteger(0);
    /**
     * Static flag meaning a reload should be scheduled; it is set from a page that has events in
     * the empty category, and cleared once a reload is scheduled or a reload listener is set.
     */
    private static boolean mUnconfirmedEvents = false;
    /**
     * Holds the first visible row from the previous onScroll call, so a return from a lower row to
     * row 0 can be detected.
     */
    private int mPrevFirstVisible = 0;
    /**
     * Records when the user first scrolled away from the top, or holds 0 while at the top; it is
     * used to shorten the next reload delay.
     */
    private long mScrollStartMs = 0L;

    private static AlertDialog mAlertDialog;

    public EventCustomListView(Context context) {
        super(context);
        // Resetting the shared counter here discards counts left from any earlier list instance,
        // so a newly built list starts with no pending requests.
        mActiveTransactionCount.set(0);
        this.context = context;
    }

    public EventCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActiveTransactionCount.set(0);
        this.context = context;
    }

    public EventCustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActiveTransactionCount.set(0);
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    /**
     * Reloading restarts only when the list moves from a row below the top back to row 0;
     * scrolling down only records when the user left the top.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Restart event reloading if getting back to the top of the list
        if ((mPrevFirstVisible > 0) && (firstVisibleItem == 0)) {
            Log.d("ReloadEvents", "EventCustomListView.onScroll(); User scrolled to the top of the list, restart event reloading");
            if (mReloadListener != null) {
                long reloadPostedMs = mReloadListener.reloadPostedMs();
                // delta is how long after the reload was posted the user left the top. For
                // example, a reload posted at 1000 ms and a scroll away at 6000 ms give 5000, so
                // the new delay is 20000 - 5000 = 15000 ms.
                long delta = mScrollStartMs - reloadPostedMs;
                Log.d("ReloadEvents", "EventCustomListView.onScroll(); delta: " + delta);
                // A scroll that started before the reload was posted gives a negative delta, which
                // is clamped to 0 so the delay is the full 20 seconds.
                if (delta < 0) {
                    delta = 0;
                }
                // A reload that is already queued is fired immediately rather than rescheduled.
                if (mReloadListener.reloadPending()) {
                    // One already exists, reload now
                    mReloadListener.onReloadEvents(0L);
                } else {
                    mReloadListener.onReloadEvents(20000L - delta);
                }
            } else {
                Log.w("ReloadEvents", "EventCustomListView.onScroll(); mReloadListener == null!");
            }
            // Reset so that the next scroll away from the top records a fresh start time.
            mScrollStartMs = 0L;
        } else if ((firstVisibleItem > 0) && (mScrollStartMs == 0L)) {
            mScrollStartMs = System.currentTimeMillis();
        }
        mPrevFirstVisible = firstVisibleItem;
    }

    public int firstVisiblePosition() {
        return getFirstVisiblePosition();
    }

    /**
     * Because the flag is static, clearing it here drops any pending reload trigger for every
     * instance until a new page reports unconfirmed events.
     */
    public void setReloadListener(ReloadListener reloadListener) {
        mReloadListener = reloadListener;
        // Check off unconfirmed events when switching tabs
        mUnconfirmedEvents = false;
    }

    /**
     * Creates the httpHandler and footerView that refreshEvents and endOfList later use, and
     * installs the row click handler.
     */
    @SuppressWarnings("deprecation")
    public void getEvents(String priority, String category, boolean showProgressbar) {
        // Counted before the request is sent so that the success or failure callback can decrement
        // it.
        mActiveTransactionCount.incrementAndGet();
        setOnScrollListener(this);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.progress_bar_footer, null, false);
        int last = getLastVisiblePosition();
        // The footer spinner is added only when no footer exists yet and the last row is not on
        // screen, meaning the list already extends past the visible area.
        if (getFooterViewsCount() == 0 && last < getCount() - 1) {
            addFooterView(footerView);
        }
        this.priority = priority;
        this.category = category;
        // Replaces any earlier handler, so refreshEvents and endOfList always go through the one
        // created by the latest call.
        httpHandler = new HTTPHandler();
        httpHandler.setOnEventLogListener(this);
        // Passes null where endOfList passes the oldest shown timestamp, so this requests the
        // first page.
        httpHandler.getEvents(priority, this.category, null);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each adapter item is the event's JSONObject.
                JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
                String notes = "";
                String cleared_by = "";
                String ipcs_id = "";
                String event_id = "";
                try {
                    boolean isCleared = false;
                    // An event counts as cleared when cleared_by is a non-empty string. An
                    // uncleared event with both ipcs_id and id gets the action popup, and an event
                    // without cleared_by gets no popup at all.
                    if (data.has("cleared_by")) {
                        cleared_by = data.getString("cleared_by");
                        isCleared = cleared_by.length() > 0;
                        if (data.has("ipcs_id") && !isCleared) {
                            ipcs_id = data.getString("ipcs_id");
                            event_id = data.getString("id");
                            if (ipcs_id.length() > 0 && event_id.length() > 0) {
                                // Show dialog if there is no notes
                                try {
                                    showEventDetailsPopup(v, null, data.toString(), ipcs_id, event_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cleared events show their notes; empty notes are replaced by placeholder
                    // text, worded for events on priority "0" and for messages otherwise.
                    if (data.has("notes") && isCleared) {
                        notes = data.getString("notes");
                        if (notes.length() == 0) {
                            if (EventCustomListView.this.priority.equals("0")) {
                                notes = IPCSService.context
                                        .getString(R.string.event_notes_missing);
                            } else {
                                notes = IPCSService.context
                                        .getString(R.string.message_notes_missing);
                            }
                        }
                        // Show dialog if there is notes
                        try {
                            showEventDetailsPopup(v, notes, null, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Displays the event notes in a screen centered popup window, or the event
     * actions in a popup window placed next to the anchor
     *
     * @param anchor           View that popup will be placed next to
     * @param notesStr         String
     * @param eventDataJsonStr String JSON object as string
     */
    @SuppressWarnings("deprecation")
    private void showEventDetailsPopup(View anchor, String notesStr,
            final String eventDataJsonStr, final String ipcsId, final String eventId) {
        // A non-null notesStr selects the notes layout; otherwise the action layout with three
        // buttons is built from the remaining arguments.
        View popupView = null;
        if (notesStr != null) {
            LayoutInflater layoutInflater = (LayoutInflater) IPCSService.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.event_details_popup, null);
            TextView eventNotes = (TextView) popupView.findViewById(R.id.eventNotes);
            eventNotes.setText(notesStr);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) IPCSService.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.multiselection_popup, null);
            // For priority "1" the first button is relabelled as a confirm action.
            if (priority.equals("1")) {
                ((Button) popupView.findViewById(R.id.showEventItemViewButton)).setText(R.string.confirm_message);
            }
            Button showEventItemViewButton = (Button) popupView
                    .findViewById(R.id.showEventItemViewButton);
            showEventItemViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Priority "0" opens the full event view with the event JSON. Any other
                    // priority sends the receipt straight from the list with empty notes, and the
                    // receipt callbacks of this class handle the answer.
                    if ((priority.equals("0"))) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        Intent intent = new Intent(IPCSService.context,
                                EventItemView.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("content", eventDataJsonStr);
                        intent.putExtra("priority", priority);
                        context.startActivity(intent);
                    } else {
                        HTTPHandler handler = new HTTPHandler();
                        handler.setOnEventReceiptListener(EventCustomListView.this);
                        handler.sendEventReceipt(eventId, "");
                        if (progressDialog != null) {
                            showProgressIndicator(true);
                        }
                    }
                }
            });
            Button showLocationViewButton = (Button) popupView
                    .findViewById(R.id.showLocationViewButton);
            showLocationViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    Intent intent = new Intent(IPCSService.context,
                            UserLocationView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ipcs_id", ipcsId);
                    IPCSService.context.startActivity(intent);
                }
            });
            Button closePopupButton = (Button) popupView.findViewById(R.id.closePopupButton);
            closePopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        if (popupView != null) {
            // Each call replaces popupWindow, so the dismiss calls only ever act on the latest
            // popup.
            popupWindow = new CustomPopupWindow(context, popupView, true, false);
            if(notesStr != null) {
                // Notes are centred on the screen, while the action popup is aligned with the
                // tapped row's on-screen y coordinate.
                popupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
            } else {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchor.getWidth() - popupView.getWidth(), location[1]);
            }
        }
    }

    /**
     * Fades the activity's eventListProgressIndicator in over 250 ms or out over 500 ms. The
     * context must be an Activity that contains that view, and nothing happens once the activity
     * is finishing.
     */
    void showProgressIndicator(boolean show) {
        if (!((Activity) context).isFinishing()) {
            final View progress = ((Activity) context).findViewById(R.id.eventListProgressIndicator);
            AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            showAnimation.setDuration(250);
            alphaAnimation.setDuration(500);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only when the fade ends, so the view stays drawn while it
                    // fades out.
                    progress.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (show) {
                Log.d("ReloadEvents", "EventCustomListView.showProgressIndicator(); VISIBLE");
                progress.setVisibility(View.VISIBLE);
                progress.startAnimation(showAnimation);
            } else {
                Log.d("ReloadEvents", "EventCustomListView.showProgressIndicator(); GONE");
                // An indicator that is already hidden is not faded again.
                if (progress.getVisibility() != View.GONE) {
                    progress.startAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Re-enables paging and asks again for the first page with the stored filter. Unlike getEvents
     * it does not increment the counter; the callbacks decrement only while the counter is above
     * zero, so the count cannot go negative.
     */
    @SuppressWarnings("deprecation")
    public void refreshEvents(boolean showProgressbar, String type) {
        ignoreRest = false;
        try {
            // A failure to start the request, including one caused by a handler that getEvents
            // never created, is swallowed.
            httpHandler.getEvents(priority, category, null);
        } catch (Exception e) {
        }
        if (showProgressbar) {
            showProgressIndicator(true);
        }
    }

    /**
     * Called by the adapter when its last row is reached. It asks for the page older than the
     * oldest shown item unless the last page was short or a page is already loading.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void endOfList() {
        if (!ignoreRest && !loadingEvents) {
            loadingEvents = true;
            // The footer was removed after the previous response, so it is added again to show a
            // spinner at the bottom while the next page loads.
            if (getFooterViewsCount() == 0) {
                addFooterView(footerView);
            }
            String timeStamp = eventAdapter.getOldestItemTimestamp();
            httpHandler.getEvents(priority, category, timeStamp);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onEventLogSuccessListener(String response, boolean isPageing) {
        // The decrement is floored at zero because refreshEvents and endOfList send requests
        // without incrementing the counter.
        if (mActiveTransactionCount.get() > 0) {
            mActiveTransactionCount.decrementAndGet();
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("alarms")) {
                JSONArray eventlist = jsonObject.getJSONArray("alarms");
                // A page of fewer than 10 events is taken as the last one; for example, 7 events
                // set ignoreRest while 10 leave paging on.
                if (eventlist.length() < 10) {
                    ignoreRest = true;
                }
                // Only an empty first page reports that there are no events, and it names the
                // category that was requested; an empty paging response does not.
                if (eventlist.length() == 0 && !isPageing && noEventsListener != null) {
                    noEventsListener.noEventListener(category);
                }
                // The first response creates the adapter. Later responses append when paging, and
                // otherwise rebuild the adapter so that a refresh replaces every row.
                if (eventAdapter == null) {
                    eventAdapter = new EventAdapter(context, eventlist, priority);
                    eventAdapter.setEndOfListListener(this);
                    setAdapter(eventAdapter);
                } else {
                    if (isPageing) {
                        eventAdapter.addArray(eventlist);
                    } else {
                        setAdapter(null);
                        eventAdapter = new EventAdapter(context, eventlist, priority);
                        eventAdapter.setEndOfListListener(this);
                        setAdapter(eventAdapter);
                    }
                    eventAdapter.notifyDataSetChanged();
                }
                // Start reloading events only if there are unconfirmed events
                if (!mUnconfirmedEvents) {
                    // Once set, the flag stays set until a reload is scheduled, so later pages
                    // without events cannot clear it.
                    mUnconfirmedEvents = checkIfUnconfirmedItems(eventlist);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These steps run even when the JSON fails to parse, so loadingEvents is cleared and the
        // footer is removed after any response.
        loadingEvents = false;
        hideProgressIndicator();
        try {
            removeFooterView(footerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Comes after the counter is decremented, because a reload is scheduled only when no
        // request remains in flight.
        startReloadingIfComplete();
    }

    /**
     * During a phone call the footer is left in place and no reload is scheduled; otherwise the
     * footer is removed and a reload may be scheduled, as after a success.
     */
    @Override
    public void onEventLogFailedListener(String error) {
        Log.w("ReloadEvents", "EventCustomListView.onEventLogFailedListener(); error: " + error);
        loadingEvents = false;
        if (mActiveTransactionCount.get() > 0) {
            mActiveTransactionCount.decrementAndGet();
        }
        hideProgressIndicator();
        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.d("CallConfirm", "EventCustomListView.onEventLogFailedListener(); Call ongoing, do nothing");
        } else {
            try {
                Log.w("ConnectionFailed", "EventCustomListView.onEventLogFailedListener(); Connection failed");
                removeFooterView(footerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startReloadingIfComplete();
        }
    }

    /**
     * Only the unfiltered list with an empty category counts, and any event in it means there are
     * unconfirmed events; a named category always yields false.
     */
    private boolean checkIfUnconfirmedItems(JSONArray eventlist) {
        boolean result = false;
        if (category != null && category.equals("")) {
            if (eventlist.length() > 0) {
                Log.d("ReloadEvents", "EventCustomListView.onEventLogSuccessListener(); unconfirmed events: " + eventlist.length());
                result = true;
            } else {
                Log.d("ReloadEvents", "EventCustomListView.onEventLogSuccessListener(); No unconfirmed events, not starting reload");
            }
        }
        return result;
    }

    /**
     * Schedules one reload 20 seconds out when unconfirmed events were seen, no request is in
     * flight and a listener exists. It then clears the flag so that further responses schedule
     * nothing until another page sets it again.
     */
    private void startReloadingIfComplete() {
        if (mUnconfirmedEvents && (mActiveTransactionCount.get() == 0) && mReloadListener != null) {
            Log.d("ReloadEvents", "EventCustomListView.startReloadingIfComplete(); Calling onReloadEvents()");
            mReloadListener.onReloadEvents(20000L); // 20 sec
            mUnconfirmedEvents = false;
        }
    }

    /**
     * Told when a first page comes back empty.
     */
    public interface NoEventsListener {
        public void noEventListener(String category);
    }

    public void setOnNoEventsListener(NoEventsListener listener) {
        noEventsListener = listener;
    }

    /**
     * Passes the server response to the adapter's updateEventStatus and redraws the rows, then
     * shows a toast worded for alarms on priority "0" and for messages otherwise.
     */
    @Override
    public void onEventReceiptSuccessListener(String response) {
        hideProgressIndicator();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        eventAdapter.updateEventStatus(response);
        eventAdapter.notifyDataSetChanged();
        if (priority.equals("0")) {
            Toast.makeText(context, context.getString(R.string.alarm_confirmed),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context,
                    context.getString(R.string.message_confirmed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the error text in a dialog with a single OK button; the action popup is left open.
     */
    @Override
    public void onEventReceiptFailedListener(String error) {
        hideProgressIndicator();

        try {
            AlertDialog confirmDialog = UIUtils.createAlertDialogBuilder(context)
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
    }

    /**
     * Hides the indicator only when no counted request is pending, so the answer to one of several
     * parallel requests does not hide it early.
     */
    private void hideProgressIndicator() {
        Log.d("ReloadEvents", "EventCustomListView.hideProgressIndicator(); mActiveTransactionCount: " + mActiveTransactionCount.get());
        if (mActiveTransactionCount.get() <= 0) {
            showProgressIndicator(false);
        }
    }

    /**
     * Lets other classes in the package read the shared count of pending requests.
     */
    static int getActiveTransactionCount() {
        return mActiveTransactionCount.get();
    }
}
