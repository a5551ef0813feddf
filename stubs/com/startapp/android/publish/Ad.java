// Stand-in for StartApp's ad: the stand-in network never has one.
package com.startapp.android.publish;

public class Ad {
}
