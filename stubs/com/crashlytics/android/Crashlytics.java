// Stand-in for the unavailable Crashlytics crash-report SDK: a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has no body, so nothing is reported, unlike Crashlytics, which sends crash reports.
 */
public class Crashlytics extends Kit {
}
