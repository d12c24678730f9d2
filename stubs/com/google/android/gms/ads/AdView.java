// Stand-in for Google Mobile Ads' AdView (not served here): a plain empty box of its AdSize.
// loadAd reports onAdLoaded to the listener (held back while paused, delivered on resume);
// after destroy nothing is reported.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Unlike the Google Mobile Ads AdView, which fetches an ad over the network, this stub ignores the
 * request and ad unit id, shows nothing, and reports onAdLoaded (never onAdFailedToLoad).
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean paused;
    private boolean destroyed;
    private boolean loadPending;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        loadPending = true;
        if (!paused) {
            reportLoaded();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loadPending && !destroyed) {
            reportLoaded();
        }
    }

    public void destroy() {
        destroyed = true;
        loadPending = false;
        adListener = null;
    }

    private void reportLoaded() {
        loadPending = false;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? 0 : (int) (adSize.widthDp * density + 0.5f);
        int height = adSize == null ? 0 : (int) (adSize.heightDp * density + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
