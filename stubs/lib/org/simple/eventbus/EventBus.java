/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry here serves. Only what the
 * app calls: getDefault() and post(event, tag). The app registers no subscriber, so a post reaches
 * nobody; it is logged under the tag "EventBus" so that a run shows it.
 */
package org.simple.eventbus;

import android.util.Log;

public class EventBus {

    private static final EventBus defaultBus = new EventBus();

    public static EventBus getDefault() {
        return defaultBus;
    }

    public void post(Object event, String tag) {
        Log.d("EventBus", tag + ": " + event);
    }
}
