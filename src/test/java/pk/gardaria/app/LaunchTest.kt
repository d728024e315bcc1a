/*
 * Drives the first-run setup form through the real launcher path. A launch with no saved base
 * shows the form, and a valid entry is saved, then loaded in a WebView with JavaScript and DOM
 * storage on. The next launch goes straight to the saved address. Each refused entry must show the
 * toast and leave the preferences empty.
 */
package pk.gardaria.app

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The setup form on first launch, the saved address on the next. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Fills the form's one text field and clicks its one button; single() fails the test if the
     * form ever holds more or fewer of either.
     */
    private fun submit(form: LinearLayout, text: String) {
        val views = (0 until form.childCount).map { form.getChildAt(it) }
        views.filterIsInstance<EditText>().single().setText(text)
        views.filterIsInstance<Button>().single().performClick()
    }

    @Test fun firstLaunchAsksOnceThenOpensTheSavedAddress() {
        val activity = launch(asked = true).get()
        val form = activity.shown() as LinearLayout
        assertEquals("FRS", (form.getChildAt(0) as TextView).text.toString())
        assertEquals("https://", (form.getChildAt(2) as EditText).text.toString())
        assertEquals("Open", (form.getChildAt(3) as Button).text.toString())

        // The spaces around the entry and the trailing slash are both dropped before saving, and
        // the saved text is what the WebView then loads.
        submit(form, " https://app.shop.example/ ")
        assertEquals("https://app.shop.example", prefs().getString("base", null))
        val web = activity.web()
        assertEquals("https://app.shop.example", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" FRSApp/1"))

        val again = launch().get()
        assertEquals("https://app.shop.example", shadowOf(again.web()).lastLoadedUrl)
    }

    @Test fun refusedAddressesShowTheToastAndSaveNothing() {
        val form = launch().get().shown() as LinearLayout
        for (bad in listOf("https://", "http://shop.example", "ftp://shop.example")) {
            // Reset so that the latest toast can only come from this submit and not from the one
            // before.
            ShadowToast.reset()
            submit(form, bad)
            assertEquals("Type the full address starting with https://", ShadowToast.getTextOfLatestToast())
            assertNull(prefs().getString("base", null))
        }
    }
}
