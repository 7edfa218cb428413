// Stand-in for the Crashlytics crash-reporting kit, which no registry here serves.
// The app only hands an instance to Fabric.with; no crash is sent anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
