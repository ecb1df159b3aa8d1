/*
 * Opens the details of a business that has no contact person or phone and a ContentType the screen
 * cannot show. It checks the title, the unsupported-content notice and that both contact controls
 * stay invisible, then opens an id the backend lacks and expects the screen to finish.
 */
package info.melteria.each;

import android.view.View;

import com.avos.avoscloud.AVObject;

import org.junit.Test;

import static info.melteria.each.ActivityDetailsActivityTest.shown;
import static info.melteria.each.ActivityDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BusinessDetailsActivityTest extends AppTestCase {

    @Test
    public void noPhoneNoContactOtherContentAndUnknownId() throws Exception {
        signUp("ivan", 0, 0, 0, tags(101), tags(102));
        // The appended ContentType 1 follows the helper's default 0, and the notice assertion
        // below relies on the appended value taking effect.
        AVObject business = BusinessFragmentTest.business("Harbour", 0, "ContentType", 1);
        BusinessDetailsActivity details = shown(BusinessDetailsActivity.class, business.getObjectId());
        assertEquals("Harbour", text(details, R.id.textViewTitle));
        assertEquals(details.getString(R.string.message_unsupported_content), text(details, R.id.textViewDetails));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.buttonCall).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.imageViewContact).getVisibility());

        // an id the backend does not hold closes the screen
        assertTrue(shown(BusinessDetailsActivity.class, "missing").isFinishing());
    }
}
