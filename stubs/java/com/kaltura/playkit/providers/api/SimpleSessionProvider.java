/*
 * Stand-in for Kaltura Playkit's SimpleSessionProvider: the media service's base URL, the partner
 * id and the Kaltura session (ks).
 */
package com.kaltura.playkit.providers.api;

public class SimpleSessionProvider {
    private final String baseUrl;
    private final int partnerId;
    private final String ks;

    public SimpleSessionProvider(String baseUrl, int partnerId, String ks) {
        this.baseUrl = baseUrl;
        this.partnerId = partnerId;
        this.ks = ks;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int partnerId() {
        return partnerId;
    }

    public String getKs() {
        return ks;
    }
}
