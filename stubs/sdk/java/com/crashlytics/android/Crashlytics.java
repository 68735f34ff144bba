// Stand-in for the Crashlytics crash-reporting SDK (an outside service), not the real SDK.
// It has only the member the app uses and does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
