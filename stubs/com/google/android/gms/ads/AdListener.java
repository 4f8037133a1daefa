// Stand-in for the ad service's AdListener: not the real library, only what MainActivity calls.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
