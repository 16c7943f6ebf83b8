/*
 * Stand-in for Kaltura Playkit's PlayerState.
 */
package com.kaltura.playkit;

public enum PlayerState {
    IDLE, LOADING, READY, BUFFERING
}
