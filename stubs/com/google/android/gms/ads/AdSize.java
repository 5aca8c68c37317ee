// Stands in for Google Mobile Ads' AdSize (play-services-ads), which no registry here serves.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
