// Stand-in for the ad service's InterstitialAd, only what MainActivity calls: a loaded ad is ready
// at once (no network, no real ad); showing it stands for an ad shown and closed by the user.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // The listener runs before show returns, unlike the library, where closing comes
            // later.
            adListener.onAdClosed();
        }
    }
}
