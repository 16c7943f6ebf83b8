/*
 * Accepts a string only if java.net.URL parses it and both Android URL checks agree.
 */
package com.galterel.videoconference.utils;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlValidator {
    public static boolean isValidUrl(String url) {
        try {
            // The parse is kept only for its exception; a MalformedURLException turns into false.
            new URL(url);
            return URLUtil.isValidUrl(url) &&
                    Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
