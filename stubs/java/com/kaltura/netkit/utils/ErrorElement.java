/*
 * Stand-in for Kaltura netkit's ErrorElement (served by no registry): what went wrong in a request.
 */
package com.kaltura.netkit.utils;

public class ErrorElement {
    private final String message;

    public ErrorElement(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
