// Stand-in for the unavailable MapQuest SDK: the activity base class that hosts a MapView.
package com.mapquest.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
