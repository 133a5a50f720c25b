/*
 * Holds the event list as a JSONArray and serves it to a ListView, with helpers that append,
 * prepend, merge, update and remove events. Counts and items come straight from the array; the row
 * views come from subclasses. Status updates and removals arrive as JSON strings carrying event_id
 * and are matched against each item's id field. getOldestItemTimestamp reads reported_at_ts from
 * the last item, the end where addObject and addArray append.
 */
package com.pelralio.ipcslite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBaseAdapter extends BaseAdapter {

    protected Context context;
    private JSONArray jsonArray;

    public EventBaseAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list.
        return (jsonArray != null)?jsonArray.length():0;
    }

    @Override
    public JSONObject getItem(int position) {
        // Gives null for a position outside the array or an entry that is not a JSON object.
        JSONObject result = null;
        try {
            result = jsonArray.getJSONObject(position);
        } catch (JSONException ignored) {}
        return result;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Add new item to list
     * @param event
     *          json object item to be added
     */
    public void addObject(JSONObject event){
        jsonArray.put(event);
    }

    public void addEventAtTop(JSONObject event){
        // Builds a new array with event first and every existing item after it in order; e.g. [A,
        // B] plus C becomes [C, A, B].
        JSONArray temp = new JSONArray();
        temp.put(event);
        for(int i = 0; i<jsonArray.length(); i++ ){
            temp.put(getItem(i));
        }
        if(temp.length() > jsonArray.length()){
            jsonArray = temp;
        }

    }

    /**
     * Add more events to the list
     * @param eventsArray
     *          JSONArray containing new items to be added
     */
    public void addArray(JSONArray eventsArray){
        // Appends each object after the current items; an entry that is not an object is logged
        // and skipped while the rest are still added.
        for(int i = 0; i<eventsArray.length(); i++){
            try {
                jsonArray.put(eventsArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetch the reported_at_ts time from the last event in the list
     * @return
     *          Timestamp of the last event
     */
    public String getOldestItemTimestamp(){
        String oldestTimestamp = "";
        try {
            // On an empty list getItem(-1) returns null, and "" is returned.
            JSONObject lastItemObject = getItem(getCount() - 1);

            if (lastItemObject != null && lastItemObject.has("reported_at_ts")) {
                oldestTimestamp = lastItemObject.getString("reported_at_ts");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oldestTimestamp;
    }

    /**
     * Parses a status string, copies its cleared and cleared_by values into cleared_at and
     * cleared_by of each item whose id equals event_id, and returns the message text read so far,
     * or an empty string if none was read.
     */
    public String updateEventStatus(String eventStatusString){
        String cleared = "", cleared_by = "", message = "", event_id = "";
        try {
            JSONObject eventStatusObject = new JSONObject(eventStatusString);

            if (eventStatusObject.has("message")) {
                message = eventStatusObject.getString("message");
            }

            if (eventStatusObject.has("event_id")) {
                event_id = eventStatusObject.getString("event_id");
            }

            if (eventStatusObject.has("cleared")) {
                cleared = eventStatusObject.getString("cleared");
            }

            if (eventStatusObject.has("cleared_by")) {
                cleared_by = eventStatusObject.getString("cleared_by");
            }

            for (int n = 0; n < getCount(); n++) {
                JSONObject eventObject = getItem(n);
                if (eventObject.has("id") && eventObject.getString("id").equals(event_id)) {
                    eventObject.put("cleared_by", cleared_by);
                    eventObject.put("cleared_at", cleared);
                    // The item was changed in place, so this put writes the same object back into
                    // its own slot.
                    jsonArray.put(n,eventObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Drops each item whose id equals the event_id in the given status string by rebuilding the
     * list without those items.
     */
    public void removeEvent(String eventStatus){

        JSONArray temp = new JSONArray();
        String event_id = "";
        try {
            JSONObject eventStatusObject = new JSONObject(eventStatus);

            if (eventStatusObject.has("event_id")) {
                event_id = eventStatusObject.getString("event_id");
            }

            for(int i = 0; i<jsonArray.length(); i++ ){
                // A row with no "id" is kept.
                if(!event_id.equals(getItem(i).optString("id", null))){
                    temp.put(getItem(i));
                }
            }

        } catch (JSONException e) {
            // A status that cannot be read leaves the list as it is
            e.printStackTrace();
            return;
        }
        // The array is replaced only when at least one item was dropped.
        if(temp.length() < jsonArray.length()){
            jsonArray = temp;
        }
    }
}
