package com.altero.pugpigbolt.domain;

import android.content.Intent;
import android.provider.CalendarContract;

import com.altero.pugpigbolt.App;

/**
 * Opens the share sheet for a story's share URL, and the calendar's new-event screen for an event
 * story. A story without a share URL, or without event dates, is left alone.
 */
public class ShareStory {

    public void shareItem(Story story) {
        // A story without a share URL opens no sheet and records no analytics event.
        if (!story.isShareable()) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
        // A null title lets the system use its own chooser heading.
        start(Intent.createChooser(send, null));
        // Tracked once the chooser opens, whether or not the user goes on to share.
        App.getAnalytics().trackShareOpened(story.getShareUrl(), story, story.indexInTimeline);
    }

    public void addToCalendar(Story story) {
        if (!story.isCalendarEvent()) {
            return;
        }
        Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        insert.putExtra(CalendarContract.Events.TITLE, story.getTitle());
        insert.putExtra(CalendarContract.Events.DESCRIPTION, story.getDescription());
        insert.putExtra(CalendarContract.Events.EVENT_LOCATION, story.getLocation());
        insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, story.getStartDate());
        insert.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, story.getEndDate());
        insert.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, story.isAllDay());
        start(insert);
    }

    /** Started from the application context, as the timeline's bridge calls come without one. */
    private void start(Intent intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}
