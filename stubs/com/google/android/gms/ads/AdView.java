// Stand-in for the AdMob banner view, which no registry serves here: a plain, empty View that
// layouts can inflate. It loads and shows no ads; load, destroy, pause and resume do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad for the request: nothing here. */
    public void loadAd(AdRequest request) {
    }

    /** Destroys the view's ad: nothing here. */
    public void destroy() {
    }

    /** Pauses the ad: nothing here. */
    public void pause() {
    }

    /** Resumes the ad: nothing here. */
    public void resume() {
    }
}
