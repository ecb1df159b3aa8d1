/*
 * Checks that SelfIntroActivity shows the text it receives in the SelfIntro extra. Pressing the
 * finish button must then end the activity with RESULT_OK and hand the edited text back under the
 * same extra key.
 */
package info.melteria.each;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelfIntroActivityTest extends AppTestCase {

    @Test
    public void editedTextIsHandedBack() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // findViewById is called.
        SelfIntroActivity activity = Robolectric.buildActivity(SelfIntroActivity.class,
                new Intent().putExtra("SelfIntro", "Quiet reader")).setup().get();
        EditText text = (EditText) activity.findViewById(R.id.editText);
        assertEquals("Quiet reader", text.getText().toString());
        text.setText("Quiet reader and loud singer");
        activity.findViewById(R.id.finishButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(SelfIntroActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Quiet reader and loud singer", shadowOf(activity).getResultIntent().getStringExtra("SelfIntro"));
    }
}
