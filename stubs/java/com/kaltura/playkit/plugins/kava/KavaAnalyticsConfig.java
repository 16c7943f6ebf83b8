/*
 * Stand-in for Kaltura's Kava analytics plugin config (served by no registry): it keeps what is
 * set; no analytics are sent.
 */
package com.kaltura.playkit.plugins.kava;

/**
 * Unlike the real config, this one has no getters, so values set here are never read.
 */
public class KavaAnalyticsConfig {
    private String applicationVersion;
    private int partnerId;
    private String referrer;
    private String ks;
    private String entryId;
    private long dvrThreshold;

    public KavaAnalyticsConfig setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    public KavaAnalyticsConfig setPartnerId(int partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public KavaAnalyticsConfig setReferrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public KavaAnalyticsConfig setKs(String ks) {
        this.ks = ks;
        return this;
    }

    public KavaAnalyticsConfig setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public KavaAnalyticsConfig setDvrThreshold(long dvrThreshold) {
        this.dvrThreshold = dvrThreshold;
        return this;
    }
}
