// Stand-in for the AdMob ad request builder, which no registry serves here.
package com.google.android.gms.ads;

public class d_2 {

    /** Builds the request. */
    public b_2 a() {
        return new b_2();
    }
}
