/*
 * Ties one event's id and its rules to the views that show its reported, notes, content, status,
 * unconfirmed and cleared-by fields.
 */
package com.pelralio.ipcslite.model;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public class Event {
	public TextView reportedTextView;
	public TextView notesTextView;
	public TextView contentTextView;
	public String eventId;
	public List<Rule> ruleList;
	public TextView eventStatusTextView;
	public View eventUnconfirmedView;
	public TextView eventClearedByTextView;
}
