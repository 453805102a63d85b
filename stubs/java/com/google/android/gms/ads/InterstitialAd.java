// Stand-in for Google Play services' InterstitialAd: never loads an ad, so there is nothing to show.
package com.google.android.gms.ads;

public final class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
