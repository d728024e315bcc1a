/*
 * Checks that a page on the saved host can stage a file through the JavaScript bridge and hand it
 * to WhatsApp. The staged file must be readable back through ShareProvider, while nothing else in
 * the cache is. Each refused call must return its own message. The bridge is reached the way a
 * page would reach it, after the WebView client has been told which page started.
 */
package pk.gardaria.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/** The WhatsApp share bridge and the ShareProvider that serves its files. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {

    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3)

    /**
     * onPageStarted sets the page whose host the bridge judges, so it must run before
     * shareToWhatsApp; refusalsEachGiveTheirOwnMessage shows that a page on another host is
     * refused.
     */
    private fun bridge(page: String): Pair<MainActivity, MainActivity.Bridge> {
        val activity = launch("https://app.shop.example").get()
        val web = activity.web()
        shadowOf(web).webViewClient.onPageStarted(web, page, null)
        return activity to shadowOf(web).getJavascriptInterface("FrsAndroid") as MainActivity.Bridge
    }

    private fun install(pkg: String) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    @Test fun sharesAPictureThatWhatsAppCanRead() {
        install("com.whatsapp")
        val (activity, bridge) = bridge("https://app.shop.example/orders/7")
        // Two hours old (7,200,000 ms), this file must be deleted by staging while the fresh one
        // stays. The secret sits in the cache dir but outside the share folder.
        val stale = File(ShareProvider.dir(activity), "old.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 2 * 3600_000L) }
        val recent = File(ShareProvider.dir(activity), "new.pdf").apply { writeText("x") }
        File(activity.cacheDir, "secret.txt").writeText("x")
        val b64 = Base64.encodeToString(png, Base64.DEFAULT)
        // The name '../bill 7.png' goes through safeName, whose '/'-to-'_' swap gives '.._bill
        // 7.png', a plain file inside the share folder.
        assertEquals("ok", bridge.shareToWhatsApp(b64, "image/png", "../bill 7.png", "+44 20 7946 0000", "Your bill"))

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("Your bill", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The jid keeps only the digits of the phone number, with the plus sign and the spaces
        // dropped.
        assertEquals("442079460000@s.whatsapp.net", sent.getStringExtra("jid"))
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertFalse(stale.exists())
        assertTrue(recent.exists())

        val resolver = activity.contentResolver
        assertArrayEquals(png, resolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals("image/png", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(ShareProvider.safeName("../bill 7.png"), it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(png.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // '..%2Fsecret.txt' stays one path segment, and its decoded last segment is
        // '../secret.txt'. That file exists, but its canonical parent is the cache dir and not the
        // share folder, so ShareProvider.file throws; 'missing.png' fails its isFile check
        // instead.
        for (outside in listOf("missing.png", "..%2Fsecret.txt")) {
            val bad = Uri.parse("content://${ShareProvider.AUTHORITY}/$outside")
            // Only FileNotFoundException is caught, so an open that succeeds reaches the
            // AssertionError and fails the test.
            try { resolver.openInputStream(bad); throw AssertionError(outside) } catch (_: FileNotFoundException) {}
        }
    }

    @Test fun refusalsEachGiveTheirOwnMessage() {
        val b64 = Base64.encodeToString(png, Base64.DEFAULT)
        val (_, offHost) = bridge("https://evil.example/")
        assertEquals("This page may not share.", offHost.shareToWhatsApp(b64, "image/png", "a.png", "", ""))
        val (_, bridge) = bridge("https://app.shop.example/")
        // These two calls also lack an installed WhatsApp yet get their own message, so the type
        // and decoding checks run before the install check.
        assertEquals("Only pictures and PDF files.", bridge.shareToWhatsApp(b64, "text/html", "a.html", "", ""))
        assertEquals("The file could not be read.", bridge.shareToWhatsApp("A", "image/png", "a.png", "", ""))
        assertEquals("WhatsApp is not installed on this phone.", bridge.shareToWhatsApp(b64, "image/png", "a.png", "", ""))
        assertEquals(1, bridge.version())
    }
}
