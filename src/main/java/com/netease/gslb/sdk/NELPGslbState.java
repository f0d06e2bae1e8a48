package com.netease.gslb.sdk;

public enum NELPGslbState {
    WAITING,
    RUNNING,
    COMPLETED
}
