/*
 * Exercises what MainActivity sets up on its WebView: the clients, the download listener, the
 * permission flow, the update check and Back. The tests call the installed clients directly with
 * hand-built requests, errors and results. Permission prompts and the file chooser are answered
 * through Robolectric's queue of activities started for a result, and each helper takes the next
 * queued intent. Preferences written by one launch carry into the next launch within a test. The
 * update test runs a local HTTP server, waits on its hit counter, and then idles the main looper
 * before it looks for a dialog.
 */
package pk.gardaria.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Links, pop-ups, load errors, uploads, prompts, downloads, the update offer and Back, each driven
 * through what MainActivity installs on its WebView.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private val base = "https://app.shop.example"
    private val granted = PackageManager.PERMISSION_GRANTED
    private val denied = PackageManager.PERMISSION_DENIED

    /**
     * A bare request for driving shouldOverrideUrlLoading and onReceivedError; main picks a
     * top-level page or a subresource, and aFailedFirstPageBringsBackTheForm shows that
     * onReceivedError treats these two cases differently.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Takes the next started intent off the queue and gives its data only for ACTION_VIEW, so each
     * call consumes one started activity.
     */
    private fun viewed(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test fun linksStayOnTheHostAndOthersGoToAnotherApp() {
        val activity = launch(base).get()
        val web = activity.web()
        val client = shadowOf(web).webViewClient
        // With this base, both the saved host and a sibling under the same parent stay in the
        // WebView, even over plain http.
        for (url in listOf("$base/orders", "http://x.shop.example/a")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, req(url)))
        }
        // The bare parent, other sites, tel: and mailto: all leave the WebView, and each is handed
        // on as ACTION_VIEW with the same URL.
        for (url in listOf("https://other.example/", "https://shop.example/", "tel:+442079460000", "mailto:a@shop.example")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, req(url)))
            assertEquals(url, viewed(activity))
        }
        // The client reads the saved base on each call. Once the base has only two labels, no
        // sub-host stays, and a base under gov.pk does not let another gov.pk host in.
        prefs().edit().putString("base", "https://shop.example").commit()
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://x.shop.example/")))
        prefs().edit().putString("base", "https://app.gov.pk").commit()
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://other.gov.pk/")))

        // With checkActivities on, starting an activity that nothing resolves fails, yet the link
        // is still claimed (true) and only the toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, req("tel:123")))
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun popUpsLoadInTheMainViewOrGoToAnotherApp() {
        val activity = launch(base).get()
        val web = activity.web()
        for (url in listOf("$base/print/7", "https://pay.example/")) {
            // Each pop-up gets a fresh transport; onCreateWindow puts a temporary WebView into it,
            // and that view's first navigation is claimed and followed by destroy().
            val transport = web.WebViewTransport()
            assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true,
                Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            val temp = transport.webView
            assertTrue(shadowOf(temp).webViewClient.shouldOverrideUrlLoading(temp, req(url)))
            assertTrue(shadowOf(temp).wasDestroyCalled())
        }
        // The on-host pop-up ended up in the main view, while the off-host one went out as
        // ACTION_VIEW.
        assertEquals("$base/print/7", shadowOf(web).lastLoadedUrl)
        assertEquals("https://pay.example/", viewed(activity))
    }

    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = text
    }

    @Test fun aFailedFirstPageBringsBackTheForm() {
        val later = launch(base).get()
        val laterWeb = shadowOf(later.web())
        // With two pages in history, a main-frame error leaves the WebView up; the second launch
        // has no pushed history, and there the same kind of error brings the form back.
        laterWeb.pushEntryToHistory(base)
        laterWeb.pushEntryToHistory("$base/orders")
        laterWeb.webViewClient.onReceivedError(later.web(), req("$base/x"), error("net::ERR_FAILED"))
        assertTrue(later.shown() is WebView)

        val activity = launch(base).get()
        val web = activity.web()
        val client = shadowOf(web).webViewClient
        // A failed subresource (main = false) leaves the same WebView showing.
        client.onReceivedError(web, req("$base/logo.png", main = false), error("net::ERR_FAILED"))
        assertSame(web, activity.shown())
        client.onReceivedError(web, req(base), error("net::ERR_NAME_NOT_RESOLVED"))
        val form = activity.shown() as LinearLayout
        assertEquals(base, (form.getChildAt(2) as EditText).text.toString())
        assertTrue((form.getChildAt(3) as TextView).text.contains("net::ERR_NAME_NOT_RESOLVED"))
    }

    @Test fun chosenFilesReachThePage() {
        // Gives WebChromeClient.FileChooserParams.parseResult an engine to answer from, so a
        // chooser's result can be turned into URIs.
        WebViewEngine.install()
        val activity = launch(base).get()
        val web = activity.web()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        // For two overlapping requests, one callback is answered null at once and the other waits,
        // so only one chooser result is pending here.
        repeat(2) { shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it }, params) }
        assertEquals(listOf<Array<Uri>?>(null), answers)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(41, started.requestCode)
        val picked = Uri.parse("content://media/external/images/1")
        // RESULT_OK with the URI in data reaches the waiting callback as a one-element array; the
        // cancelled result further down reaches it as null.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers[1])

        shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers[2])
    }

    /** Answers the permission dialog as Android does, through its activity result; gives its request code. */
    private fun answer(activity: Activity, permissions: Array<String>, results: IntArray): Int {
        // nextStartedActivityForResult removes the intent from the queue, so each call must follow
        // exactly one permission request.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return asked.requestCode
    }

    /**
     * A page's request for camera and microphone that records the granted resources, records an
     * empty list on deny, and stays null while unanswered.
     */
    private class Camera(origin: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        var answer: List<String>? = null
        override fun getOrigin() = from
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test fun cameraIsGrantedToTheHostOnly() {
        val activity = launch(base).get()
        val chrome = shadowOf(activity.web()).webChromeClient
        // Even with CAMERA granted, only video capture is passed on and audio is dropped; request
        // code 42 marks the camera ask.
        for ((result, expected) in listOf(granted to listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), denied to emptyList())) {
            val camera = Camera("$base/")
            chrome.onPermissionRequest(camera)
            assertEquals(42, answer(activity, arrayOf(Manifest.permission.CAMERA), intArrayOf(result)))
            assertEquals(expected, camera.answer)
        }
        // Once CAMERA is already held, the page is answered at once without an answer() call.
        // Another origin is denied even then.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val held = Camera("$base/").also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.answer)
        val offHost = Camera("https://other.example/").also { chrome.onPermissionRequest(it) }
        assertEquals(emptyList<String>(), offHost.answer)
    }

    @Test fun locationFollowsFineLocationAndTheHost() {
        val activity = launch(base).get()
        val chrome = shadowOf(activity.web()).webChromeClient
        val answers = mutableListOf<Triple<String, Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { o, allow, retain -> answers += Triple(o, allow, retain) }
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Location follows ACCESS_FINE_LOCATION alone, on request code 43: fine granted allows,
        // and fine denied with coarse granted refuses. Retain is false in every answer here.
        for (results in listOf(intArrayOf(granted, granted), intArrayOf(denied, granted))) {
            chrome.onGeolocationPermissionsShowPrompt(base, callback)
            assertEquals(43, answer(activity, perms, results))
        }
        // The off-host prompt is answered false at once, before any permission is granted, as its
        // third place in the expected list shows.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        chrome.onGeolocationPermissionsShowPrompt(base, callback)
        assertEquals(listOf(Triple(base, true, false), Triple(base, false, false),
            Triple("https://other.example", false, false), Triple(base, true, false)), answers)
    }

    @Test fun downloadsGoToDownloadManager() {
        val activity = launch(base).get()
        val listener = shadowOf(activity.web()).downloadListener
        // The CookieManager cookie for the URL and the listener's user agent become the request
        // headers, and the file name comes from the Content-Disposition value.
        CookieManager.getInstance().setCookie(base, "sid=42")
        listener.onDownloadStart("$base/files/7", "UA/1", "attachment; filename=\"bill7.pdf\"", "application/pdf", 10)
        assertEquals("Downloading bill7.pdf", ShadowToast.getTextOfLatestToast())
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("$base/files/7"), request.uri)
        assertEquals(mapOf("Cookie" to "sid=42", "User-Agent" to "UA/1"), request.requestHeaders.associate { it.first to it.second })
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/bill7.pdf"))

        // A blob: URL is not handed to DownloadManager, as the request count staying at 1 shows;
        // its toast points to the share bridge instead.
        listener.onDownloadStart("blob:$base/1", "UA/1", "", "application/pdf", 10)
        assertEquals("Use Share on WhatsApp to send this file.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, dm.requestCount)
    }

    /** What the server on 127.0.0.1 answers to GET /app/android/version; [hits] counts the asks. */
    private var reply = 200 to ""
    @Volatile private var hits = 0

    /** Waits until the update check has asked [asks] times in all and its answer has arrived. */
    private fun waitForAsks(asks: Int) {
        // Polls every 20 ms for up to 10,000 ms. The extra 300 ms lets the answer travel back
        // after the hit is counted, and idle() then runs whatever was posted to the main looper,
        // such as the dialog.
        val end = System.currentTimeMillis() + 10_000
        while (hits < asks && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aNewerBuildIsOfferedAtMostOncePer12Hours() {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/android/version") { ex ->
            val body = reply.second.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which the empty 404 reply
            // needs; otherwise the body is sent at its fixed length.
            ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
            hits++
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // A 404 and a reply with versionCode 1 each show no dialog, and each of these launches
            // still asks. So a silent answer does not start the 12-hour wait, and asked = false
            // keeps launch from marking the offer.
            for ((i, silent) in listOf(404 to "", 200 to """{"versionCode":1,"versionName":"1.0"}""").withIndex()) {
                reply = silent
                launch(base, asked = false)
                waitForAsks(i + 1)
                assertNull(ShadowAlertDialog.getLatestAlertDialog())
            }
            // versionCode 2 brings the offer: the title carries versionName, and the message opens
            // with the notes and a blank line.
            reply = 200 to """{"versionCode":2,"versionName":"1.1","notes":"Faster sign-in"}"""
            val activity = launch(base, asked = false).get()
            waitForAsks(3)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Update available (1.1)", shadowOf(dialog).title)
            assertTrue(shadowOf(dialog).message.startsWith("Faster sign-in\n\n"))
            // The positive button opens base + '/app/android' in another app, and the offer time
            // is stored under 'updAsked'.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("$base/app/android", viewed(activity))
            assertTrue(prefs().getLong("updAsked", 0L) > 0L)

            // This launch writes nothing, so the stored base and the 'updAsked' time from the
            // offer stand. The hit count staying at 3 shows that no check is made within the wait.
            launch(asked = false)
            waitForAsks(3)
            assertEquals(3, hits)
        } finally {
            server.stop(0)
        }
    }

    /**
     * onBackPressed is deprecated, but it still drives Back here.
     */
    @Suppress("DEPRECATION")
    @Test fun backStepsThroughHistoryAndStateIsRestored() {
        val controller = launch(base)
        shadowOf(controller.get().web()).pushEntryToHistory(base)
        shadowOf(controller.get().web()).pushEntryToHistory("$base/orders")
        // recreate() runs the save-and-restore cycle, and the restored WebView keeps the current
        // page and both history entries.
        val again = controller.recreate().get()
        val web = again.web()
        assertEquals("$base/orders", web.url)
        assertEquals(2, web.copyBackForwardList().size)

        // Back first steps back through history without finishing; at the first entry it finishes
        // the activity.
        again.onBackPressed()
        assertEquals(base, web.url)
        assertFalse(again.isFinishing)
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
