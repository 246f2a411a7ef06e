// Stand-in for the AdMob ad request, which no registry serves here: it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** Stand-in for the ad request's builder. */
    public static class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
