/*
 * Switches a banner area between three child views (the AdMob view, our own ads view and a
 * miss-ads view) in response to ad listener callbacks, and keeps at most one of them visible. The
 * constructor finds the children in the given root and starts with the layout for nothing
 * received. Later calls to a(ErrorCode) and a(Ad) both go through updateAdVisibility.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public final class AdBannerListener implements AdListener {

    public static String TAG = "AdListener";
    private View adRoot = null;
    private View ownAdsView = null;
    private View adMobView = null;
    private View missAdsView = null;
    /**
     * Optional. When it is null, lock() is skipped and updateAdVisibility treats the count as 0,
     * so ownAdsView is the fallback.
     */
    private PlayerStats statusCallback = null;

    public AdBannerListener(View bannerRootView) {
        this.adRoot = bannerRootView;
        this.ownAdsView = this.adRoot.findViewById(R.id.ownads);
        this.adMobView = this.adRoot.findViewById(R.id.adMob);
        this.missAdsView = this.adRoot.findViewById(R.id.missads);
        updateAdVisibility(false);
    }

    @Override
    public final void b() {
        // no op
    }

    @Override
    public final void a(AdRequest.ErrorCode error) {
        updateAdVisibility(false);
        // A network error returns before lock(), so only other error codes reach the callback.
        if (error == AdRequest.ErrorCode.NETWORK_ERROR) {
            if (DebugFlags.LOG) {
                Log.e(TAG, "Network error requesting ads");
            }
            this.updateAdVisibility(false); 
            return;
        }

        if (statusCallback != null) {
            statusCallback.lock();
        }
    }

    @Override
    public final void c() {
        // no operation
    }

    @Override
    public final void a() {
        // no operation
    }

    @Override
    public final void a(Ad ad) {
        if (statusCallback != null) {
            statusCallback.lock();
        }
        this.updateAdVisibility(ad.a()); // shows either the AdMob view or one of our own views
    }

    private void updateAdVisibility(boolean received) {
        // only one view is visible at a time: either the ad or one of ours
        int count;

        // The count only matters when nothing was received. With count 7 ownAdsView shows; with
        // count 8 missAdsView shows instead.
        if (!received && statusCallback != null) {
            count = statusCallback.getCount();
        } else {
            count = 0;
        }

        if (adMobView != null) {
            adMobView.setVisibility(received ? View.VISIBLE : View.INVISIBLE);
        }
        if (ownAdsView != null) {
            ownAdsView.setVisibility((!received && count <= 7) ? View.VISIBLE : View.INVISIBLE);
        }
        if (missAdsView != null) {
            missAdsView.setVisibility((!received && count > 7) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
