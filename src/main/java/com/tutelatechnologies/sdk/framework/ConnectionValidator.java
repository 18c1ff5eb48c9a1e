/*
 * Decides whether a connection report is kept, checking general conditions first and then the
 * switch for its network kind.
 */
package com.tutelatechnologies.sdk.framework;

import app.telemetry.ConnectionReport;

/**
 * Whether a new connection record is kept: it needs its start time, and reports of its kind must
 * be on in the settings.
 */
public class ConnectionValidator {
    public static boolean shouldInsert(ConnectionReport report) {
        Config settings = Config.getInstance();
        // A missing state, a start time of 0 or below, or reporting switched off rejects the
        // record before its kind is looked at.
        if (report.state == null || report.startTime <= 0 || settings.reportingDisabled) {
            return false;
        }
        if (NetworkUtils.isWifiType(report.state)) {
            return settings.wifiReportEnabled;
        }
        if (NetworkUtils.isMobileType(report.state)) {
            return settings.mobileReportEnabled;
        }
        // States that are neither Wi-Fi nor mobile are always kept.
        return true;
    }
}
