// Stands in for Google Mobile Ads' AdListener (play-services-ads): the type AdView.setAdListener takes.
package com.google.android.gms.ads;

public abstract class AdListener {
}
