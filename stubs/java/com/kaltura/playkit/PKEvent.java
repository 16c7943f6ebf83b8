/*
 * Stand-in for Kaltura Playkit's PKEvent: an event a player emits, and a listener of it.
 */
package com.kaltura.playkit;

public interface PKEvent {

    Enum eventType();

    interface Listener<E extends PKEvent> {
        void onEvent(E event);
    }
}
