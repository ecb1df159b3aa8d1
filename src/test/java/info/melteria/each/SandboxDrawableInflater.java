/*
 * A Robolectric shadow that creates a drawable named by its class through plain reflection, in
 * place of DrawableInflater's own loading.
 */
package info.melteria.each;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for every screen under Robolectric (robolectric.properties): AppCompat's TintResources
 * is made with the system class loader, which here holds the plain android-all jar, so a drawable
 * named by its class (a ProgressBar's) is loaded in the sandbox instead.
 */
@Implements(DrawableInflater.class)
public class SandboxDrawableInflater {
    @Implementation
    protected Drawable inflateFromClass(String className) throws Exception {
        // Class.forName with one argument uses the loader of this shadow class, so the drawable
        // class comes from the sandbox. The class needs a public no-argument constructor, and any
        // lookup or construction failure propagates as the declared Exception.
        return (Drawable) Class.forName(className).getConstructor().newInstance();
    }
}
