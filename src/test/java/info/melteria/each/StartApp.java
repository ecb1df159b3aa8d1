/*
 * Sets up StartUpActivity, then drains the main looper every 20 ms until that activity has started
 * another one or 200 rounds have passed. A started intent is turned back into its activity class
 * and set up with that intent. Without one, the start-up screen itself is reported. The reported
 * screen's decor view is walked for texts and also drawn into a bitmap of its own size.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (README: mvn -B test -Dtest=StartApp): StartUpActivity runs
 * to the screen it opens, whose activity and visible texts are printed and whose screenshot is
 * saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            // The sleep gives threads started by the start-up screen real time to post their work
            // before the main looper is idled.
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns. The loop therefore stops on
            // the first non-null result and keeps it. 200 rounds bound the wait to about 4 s plus
            // idling time.
            next = shadowOf(startUp).getNextStartedActivity();
        }
        Activity screen = startUp;
        if (next != null) {
            // The class named in the intent's component must be an Activity; asSubclass throws
            // ClassCastException otherwise.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view. A width or height of zero would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Walks the view tree depth-first. A view that is not shown ends the walk for its whole
     * subtree, since none of its descendants can be shown either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // For an empty field, the hint is printed instead. With no hint as well,
            // String.valueOf prints the word null.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
