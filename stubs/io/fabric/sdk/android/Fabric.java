// Stand-in for the unavailable Fabric SDK: with() starts nothing; no crash data is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
