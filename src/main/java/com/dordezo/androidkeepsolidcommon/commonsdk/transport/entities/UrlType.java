package com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities;

/**
 * Which of the rotator's base URLs a request URL belongs to.
 */
public enum UrlType {
    AUTH,
    API,
    SIMPLEX,
    UNRESOLVED
}
