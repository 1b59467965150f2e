/*
 * Stand-in for Google Play services, which no machine here has. Only the members the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
