// Stand-in for the Crashlytics crash-report kit that Home hands to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
