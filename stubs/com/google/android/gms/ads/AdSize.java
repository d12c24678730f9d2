// Stand-in for Google Mobile Ads' AdSize (not served here): a size in dp; only BANNER (320x50).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Only BANNER here; the real class has more sizes, such as LEADERBOARD.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
