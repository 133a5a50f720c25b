/*
 * Binds each JSON event in the list to an event_list_item row, showing reporter, location, notes
 * and a colored status line whose wording depends on the priority given at construction. Rows are
 * recycled through a holder kept as the view's tag, and every text field is blanked before binding
 * so a recycled row shows no stale text. Binding also uses the shared AlarmHandler: a cleared
 * event's alarm is removed, and the unconfirmed marker shows only while an alarm exists for the
 * row's id. Drawing the last row of a list of ten or more items calls the end-of-list listener.
 */
package com.pelralio.ipcslite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelralio.ipcslite.model.Event;
import com.pelralio.ipcslite.model.Rule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom ListView Adapter
 */
public class EventAdapter extends EventBaseAdapter{

    private LayoutInflater layoutInflater;
    private EndOfEventlistListener endOfListListener = null;
    private String priority;
    /**
     * Holder for the row being bound in the current getView call; it is reassigned on every call.
     */
    private Event event;

    public EventAdapter(Context context, JSONArray objects, String priority) {
        super(context, objects);
        layoutInflater = LayoutInflater.from(context);
        this.priority = priority;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Fires only for the last position and only when there are ten or more items; e.g. with 10
        // items it fires at position 9, a list of 9 never fires it, and it fires again whenever
        // that last row is redrawn.
        if (position == getCount() - 1 && getCount() > 9 && endOfListListener != null) {
                endOfListListener.endOfList();
        }
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.event_list_item, parent, false);

            // First use of this row view: child views are looked up once and kept on the tag so
            // recycled rows skip findViewById.
            event = new Event();
            event.reportedTextView = (TextView) convertView.findViewById(R.id.eventReportedTextView);
            event.contentTextView = (TextView) convertView.findViewById(R.id.eventContentTextView);
            event.notesTextView = (TextView) convertView.findViewById(R.id.eventNotesTextView);
            event.eventStatusTextView = (TextView) convertView.findViewById(R.id.eventStatusTextView);
            event.eventClearedByTextView= (TextView) convertView.findViewById(R.id.eventClearedByTextView);
            event.eventUnconfirmedView = convertView.findViewById(R.id.eventUnconfirmedView);
            convertView.setTag(event);
        } else {
            event = (Event) convertView.getTag();
        }

        try {
            event.reportedTextView.setText("");
            event.contentTextView.setText("");
            event.notesTextView.setText("");
            event.eventStatusTextView.setText("");
            event.eventClearedByTextView.setText("");

            JSONObject jsonObject = getItem(position);
            String reported = "", reporter = "", location = "", notes = "";
            String cleared_by = "", cleared_at = "", reserved_by = "", reserved_at = "",content = "";

            if (jsonObject.has("id")){
                // eventId is read back at the end of this method for the alarm lookups.
                event.eventId = jsonObject.getString("id");
            }

            if (jsonObject.has("reported_at")) {
                reported = jsonObject.getString("reported_at");
            }

            if (jsonObject.has("reporter")) {
                reporter = jsonObject.getString("reporter");
            }

            event.reportedTextView.setText(reported + " " + reporter);

            // optString yields an empty string when location is missing, so the row still shows
            // the location label with nothing after it.
            location = jsonObject.optString("location");
            event.contentTextView.setText(context.getString(R.string.location) + ": " + location);

            // Only the first entry of rules is read; an empty rules array makes getJSONObject(0)
            // throw, which ends binding through the catch below.
            if (jsonObject.has("rules")) {
                event.ruleList = new ArrayList<>();
                JSONArray rulesArray = jsonObject.getJSONArray("rules");
                JSONObject rulesObject = rulesArray.getJSONObject(0);

                Rule rule = new Rule();

                if (rulesObject.has("priority")) {
                    rule.priority = rulesObject.getString("priority");
                }

                if (rulesObject.has("to")) {
                    rule.to = rulesObject.getString("to");
                }

                if (rulesObject.has("name")) {
                    rule.name = rulesObject.getString("name");
                }
                if (rulesObject.has("content")) {
                    content = rulesObject.getString("content");

                    rule.content = content;

                }

                event.ruleList.add(rule);
            }

            if (jsonObject.has("notes")) {
                notes = jsonObject.getString("notes");
            }

            // A literal "null" string counts as no notes; e.g. notes of "" or "null" hide the
            // notes view.
            if(notes.length() > 0 && !notes.equals("null")) {
                event.notesTextView.setText(notes);
                event.notesTextView.setVisibility(View.VISIBLE);
            } else{
                event.notesTextView.setVisibility(View.GONE);
            }

            // Once cleared_by is present, cleared_at, reserved_by and reserved_at must also be
            // there, or getString throws and the rest of the row, including the alarm marker, is
            // not set.
            if(jsonObject.has("cleared_by")) {
                cleared_by = jsonObject.getString("cleared_by");
                cleared_at = jsonObject.getString("cleared_at");
                reserved_by = jsonObject.getString("reserved_by");
                reserved_at = jsonObject.getString("reserved_at");
                // Empty cleared_by: status is red; for priority "0" it reads unconfirmed, or
                // reserved in yellow with time and reserver when reserved_at is non-empty; any
                // other priority reads unread.
                if (cleared_by.length() == 0) {
                    event.eventStatusTextView.setTextColor(Color.RED);
                    if (priority.equals("0")){
                        event.eventStatusTextView.setText(context.getString(R.string.unconfirmed));
                        if(reserved_at.length() > 0){
                            event.eventStatusTextView.setTextColor(Color.YELLOW);
                            event.eventStatusTextView.setText(context.getString(R.string.reserved));
                            event.eventClearedByTextView.setText(reserved_at + " " + "(" + reserved_by + ")");
                        }
                    } else {
                        event.eventStatusTextView.setText(context.getString(R.string.unread));
                    }

                } else {
                    // Cleared: status is green and reads confirmed or read by priority, followed
                    // by the clearing time and person; a pending alarm for this id is removed so
                    // the marker check below hides it.
                    event.eventStatusTextView.setTextColor(Color.GREEN);
                    if (priority.equals("0")){
                        event.eventStatusTextView.setText(context.getString(R.string.confirmed));
                    } else {
                        event.eventStatusTextView.setText(context.getString(R.string.read));
                    }
                    event.eventClearedByTextView.setText(cleared_at + " " + "(" + cleared_by + ")");
                    if (AlarmHandler.instance().checkExistingAlarm(event.eventId)){
                        AlarmHandler.instance().removeConfirmedAlarm(event.eventId);
                    }
                }
            }

            // Runs after the clear step above, so a row cleared in this pass already hides its
            // marker.
            if (AlarmHandler.instance().checkExistingAlarm(event.eventId)) {

                event.eventUnconfirmedView.setVisibility(View.VISIBLE);

            }else {
                event.eventUnconfirmedView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // On a JSON error the row keeps whatever was set before the failure and is still
            // returned.
            e.printStackTrace();
        }

        return convertView;
    }

    public void setEndOfListListener(EndOfEventlistListener endOfListListener) {
        this.endOfListListener = endOfListListener;
    }

    /**
     * Callback invoked from getView when the last row of a list with ten or more items is drawn.
     */
    public interface EndOfEventlistListener{
        void endOfList();
    }

}
