package com.bradania.android.sdk.recognition;

import com.google.android.gms.location.DetectedActivity;

/** Readable names of the activity types that activity recognition reports. */
public final class ActivityNames {
    private ActivityNames() {
    }

    public static String nameOf(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE: return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE: return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT: return "ON_FOOT";
            case DetectedActivity.STILL: return "STILL";
            case DetectedActivity.TILTING: return "TILTING";
            case DetectedActivity.WALKING: return "WALKING";
            case DetectedActivity.RUNNING: return "RUNNING";
            default: return "UNKNOWN(" + activityType + ")";
        }
    }
}
