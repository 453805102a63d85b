/*
 * Layout for ad content: the attribute constructor adds whatever view GetView returns, and
 * displayInterstitial shows the interstitial only once it exists and has loaded.
 */
package geocaching.columbus.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.InterstitialAd;

public class Ads extends RelativeLayout {

    final Context ctx;
    private InterstitialAd interstitial;

    public View GetView(Boolean AddLayoutParams) {

        return null;
    }

    private void DisplayAds(AttributeSet set) {

        View view = GetView(true);
        if (view != null) {
            addView(view);
        }

    }

    /**
     * Used when inflated from XML, so ad content is added while the view is built.
     */
    public Ads(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        DisplayAds(attrs);
    }

    public void displayInterstitial() {

        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }

    }

    /**
     * Unlike the attribute constructor, this one adds no ad view.
     */
    public Ads(Context context) {
        super(context);
        ctx = context;
    }

}
