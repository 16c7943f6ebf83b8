/*
 * Stand-in for Kaltura's download-to-go utilities: the failure of a download that would not fit.
 */
package com.kaltura.dtg;

import java.io.IOException;

public class Utils {

    public static class LowDiskSpaceException extends IOException {
        public LowDiskSpaceException(long needed, long available) {
            super("Not enough free space: " + needed + " bytes are needed, " + available + " are free");
        }
    }
}
