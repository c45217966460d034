// Stand-in for the ad service's banner view. The ad service can't be had here: no ad ever
// arrives, each load ends in a network error for its listener.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void a(AdRequest request) {
        if (listener != null) {
            listener.a(AdRequest.ErrorCode.NETWORK_ERROR);
        }
    }

    public void c() {
        listener = null;
    }
}
