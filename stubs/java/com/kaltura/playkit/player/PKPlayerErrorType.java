/*
 * Stand-in for Kaltura Playkit's PKPlayerErrorType.
 */
package com.kaltura.playkit.player;

public enum PKPlayerErrorType {
    SOURCE_ERROR, UNEXPECTED
}
