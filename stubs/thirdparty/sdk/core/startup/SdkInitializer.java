// Stand-in for a third-party SDK's start-up hook, which no registry serves here: it does nothing.
package thirdparty.sdk.core.startup;

import android.content.Context;

public class SdkInitializer {

    public static void init(Context context) {
    }
}
