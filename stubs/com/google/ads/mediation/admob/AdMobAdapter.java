// Stands in for Google Mobile Ads' AdMobAdapter (play-services-ads), named only as the class whose
// network extras an AdRequest carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
