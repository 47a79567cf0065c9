/* Stand-in for the crash and trace SDK's EmbraceSpan: a traced operation with an optional parent, events and attributes. Events and attributes
   are taken only while it runs; a stopped span is written to the log (tag "Embrace") with its path, events and attributes. */
package io.embrace.android.embracesdk.spans;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class EmbraceSpan {
    private final String path;
    private final List<String> events = new ArrayList<>();
    private final TreeMap<String, String> attributes = new TreeMap<>();
    private boolean started, stopped;

    public EmbraceSpan(String name, EmbraceSpan parent) {
        path = parent == null ? name : parent.path + "/" + name;
    }

    public boolean start() {
        return !started && (started = true);
    }

    public boolean stop() {
        if (!isRecording())
            return false;
        stopped = true;
        Log.i("Embrace", "span " + path + " events " + events + " attributes " + attributes);
        return true;
    }

    public boolean addEvent(String name) {
        return isRecording() && events.add(name);
    }

    public boolean addAttribute(String key, String value) {
        if (!isRecording())
            return false;
        attributes.put(key, value);
        return true;
    }

    private boolean isRecording() {
        return started && !stopped;
    }
}
