// Stand-in for the AdMob ad request, which no registry serves here: it carries nothing.
package com.google.android.gms.ads;

public class b_2 {
}
