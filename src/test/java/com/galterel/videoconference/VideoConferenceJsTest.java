/*
 * Helpers for VideoConference tests that read what the view sent to JS: replies on onDataReturned
 * and statuses on onPlayerStatusChanged, in the order recorded. Subclasses assign js and view in
 * their setUp before calling any of them.
 */
package com.galterel.videoconference;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.galterel.attevents.jsruntime.JsApp;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What a VideoConference view answered JS: its replies on onDataReturned and its statuses. */
abstract class VideoConferenceJsTest {
    JsApp js;
    View view;

    ReadableMap lastAnswer() {
        List<ReadableMap> answers = js.viewEvents(view, "onDataReturned");
        // Throws if no reply has been recorded yet, failing the test.
        return answers.get(answers.size() - 1);
    }

    void assertAnswer(int requestId, String success, String data) {
        ReadableMap answer = lastAnswer();
        assertEquals(requestId, answer.getInt("requestId"));
        assertEquals(success, answer.getString("success"));
        // A reply without data compares as null, so passing null asserts that no data was sent.
        assertEquals(data, answer.hasKey("data") ? answer.getString("data") : null);
    }

    void assertRejected(int requestId, String description) {
        ReadableMap answer = lastAnswer();
        assertEquals(requestId, answer.getInt("requestId"));
        // A rejection is checked by its description, not by its success field.
        assertEquals(description, answer.getString("description"));
    }

    List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (ReadableMap event : js.viewEvents(view, "onPlayerStatusChanged")) {
            statuses.add(event.getString("status"));
        }
        return statuses;
    }

    String lastStatus() {
        List<String> statuses = statuses();
        // Null when no status has been recorded yet, so a first-status comparison does not throw.
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }
}
