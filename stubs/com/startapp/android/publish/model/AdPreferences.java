// Stand-in for StartApp's ad preferences.
package com.startapp.android.publish.model;

public class AdPreferences {
}
