/*
 * Holds the outcome of checking one host. It keeps an overall availability flag, the predicate
 * checked with its result, and a DNS step and an HTTPS step, each with a value, a time, a status
 * code and status text. toHashMap flattens all of it into string pairs.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import java.util.HashMap;
import java.util.Map;

public class UrlHostResult {

    private String host;
    private String predicate;
    private String predicateResult;
    private boolean isOK;
    private int dns;
    private double dnsTime;
    private int dnsStatusCode;
    private String dnsStatusString;
    private int https;
    private double httpsTime;
    private int httpsStatusCode;
    private String httpsStatusString;

    public UrlHostResult(String host, String predicate, String predicateResult, boolean isOK, int dns,
                         double dnsTime, int dnsStatusCode, String dnsStatusString,
                         int https, double httpsTime, int httpsStatusCode, String httpsStatusString) {
        this.host = host;
        this.predicate = predicate;
        this.predicateResult = predicateResult;

        this.isOK = isOK;

        this.dns = dns;
        this.dnsTime = dnsTime;
        this.dnsStatusCode = dnsStatusCode;
        this.dnsStatusString = dnsStatusString;

        this.https = https;
        this.httpsTime = httpsTime;
        this.httpsStatusCode = httpsStatusCode;
        this.httpsStatusString = httpsStatusString;
    }

    /**
     * Every value becomes a string: booleans as "true" or "false", ints as decimal text and
     * doubles via String.valueOf, e.g. a dnsTime of 0.25 gives "0.25". Null strings are stored as
     * null values rather than skipped.
     */
    public Map<String, String> toHashMap() {
        // HashMap keeps no insertion order, so readers must look entries up by key.
        Map<String, String> urlHostInfo = new HashMap<>();
        // Availability is published under "available", not under the field's own name.
        urlHostInfo.put("available", String.valueOf(this.isOK));

        urlHostInfo.put("dns", String.valueOf(this.dns));
        urlHostInfo.put("dns_status", String.valueOf(this.dnsStatusCode));
        urlHostInfo.put("dns_status_string", this.dnsStatusString);
        urlHostInfo.put("dns_time", String.valueOf(this.dnsTime));

        urlHostInfo.put("host", this.host);

        urlHostInfo.put("https", String.valueOf(this.https));
        urlHostInfo.put("https_status", String.valueOf(this.httpsStatusCode));
        urlHostInfo.put("https_status_string", this.httpsStatusString);
        urlHostInfo.put("https_time", String.valueOf(this.httpsTime));

        urlHostInfo.put("predicate", this.predicate);
        // predicateResult goes out under the key "substring".
        urlHostInfo.put("substring", this.predicateResult);

        return urlHostInfo;
    }

    public String getPredicateResult() {
        return predicateResult;
    }

    public String getHost() {
        return host;
    }

    public boolean isOK() {
        return isOK;
    }

    public double getDnsTime() {
        return dnsTime;
    }

    public int getDnsStatusCode() {
        return dnsStatusCode;
    }

    public String getDnsStatusString() {
        return dnsStatusString;
    }

    public double getHttpsTime() {
        return httpsTime;
    }

    public int getHttpsStatusCode() {
        return httpsStatusCode;
    }

    public String getHttpsStatusString() {
        return httpsStatusString;
    }
}
