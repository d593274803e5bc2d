/*
 * Checks that the ids the two libraries' R classes give for anims, colors, a style and strings
 * equal the app's own R ids, so each library finds its resources in the app's merged table. One id
 * is given as a literal and checked by the entry name it resolves to. Finally the two app_name ids
 * must read the same text.
 */
package net.cynefen;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the first commit names as numbers resolve to the resources that aapt2 built. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedIdsNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(com.telmetor.uitoast.R.anim.toast_fade_enter, R.anim.toast_fade_enter);
        assertEquals(com.telmetor.uitoast.R.anim.toast_fade_exit, R.anim.toast_fade_exit);
        assertEquals(com.telmetor.uitoast.R.color.colorPrimaryDark, R.color.colorPrimaryDark);
        assertEquals(com.telmetor.uitoast.R.color.colorToastBackgroundColor, R.color.colorToastBackgroundColor);
        assertEquals(com.telmetor.uitoast.R.color.colorToastTextColor, R.color.colorToastTextColor);
        assertEquals(com.telmetor.uitoast.R.style.AnimationToast, R.style.AnimationToast);
        assertEquals(com.telmetor.uitoast.R.string.app_name, R.string.app_name);
        assertEquals(com.cynefen.mpush.R.string.app_name, R.string.app_name);
        // The literal id must still resolve to the entry named default_notify in the built
        // resources.
        assertEquals("default_notify", res.getResourceEntryName(2131689473));
        assertEquals(res.getString(R.string.app_name), res.getString(com.cynefen.mpush.R.string.app_name));
    }
}
