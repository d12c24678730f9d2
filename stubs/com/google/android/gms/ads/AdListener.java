// Stand-in for Google Mobile Ads' AdListener (not served here): the two callbacks AdBanner overrides.
package com.google.android.gms.ads;

/**
 * The real AdListener also has callbacks such as onAdOpened, onAdClosed and onAdClicked.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
