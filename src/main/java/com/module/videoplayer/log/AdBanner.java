/*
 * Loads a banner ad as soon as it is constructed, but puts it into the given container only after
 * an ad has actually loaded. That load callback replaces whatever the container held. The resume
 * and pause calls pass straight through to the ad view. After destroy() clears both fields,
 * resume(), pause() and reload() do nothing.
 */
package com.module.videoplayer.log;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {
    private AdView adView;
    private RelativeLayout container;
    private RelativeLayout.LayoutParams layoutParams;

    public AdBanner(Context context, RelativeLayout ad_container) {
        container = ad_container;

        if (adView == null) {
            adView = new AdView(context);

            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.BANNER);
            // Wrap-content size, centred horizontally in the RelativeLayout container. The same
            // params object is reused on every successful load.
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The container is null after destroy(), so a load that finishes late adds
                    // nothing. On a reload the banner is already a child here; removing all views
                    // first detaches it, because adding a view that still has a parent throws
                    // IllegalStateException.
                    if (container != null) {
                        container.removeAllViews();
                        container.addView(adView, layoutParams);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
        }

        // The request goes out right away. The banner stays invisible until onAdLoaded adds it to
        // the container.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The container is emptied before the ad view is destroyed, so the view is detached first.
     * Both fields end up null, which turns the other methods into no-ops.
     */
    public void destroy() {
        if(container != null){
            container.removeAllViews();
            container = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * A successful reload fires onAdLoaded again, and that re-adds the same banner to the
     * container.
     */
    public void reload() {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
