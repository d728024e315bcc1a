/*
 * Hosts one web app in a WebView, asking on first launch for its https address and saving it in
 * preferences under "base". onCreate chooses between the setup form and the WebView. The WebView's
 * clients send off-host links to other apps through route and allowed. They also pass
 * file-chooser, camera and location requests to Android, and each waiting callback is kept in a
 * field until onActivityResult or onRequestPermissionsResult answers it. A worker thread offers a
 * newer build at most once per 12 hours. Bridge lets pages on the configured host hand a picture
 * or PDF to WhatsApp.
 */
package pk.gardaria.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.common.net.InternetDomainName
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The Android wrapper for FRS.
 *
 * It is a thin shell: it loads the FRS address that the user types once
 * in an Android WebView.
 */
class MainActivity : Activity() {

    /**
     * Only showWeb sets this, and the setup screen never does, so onSaveInstanceState and
     * onBackPressed check isInitialized first.
     */
    private lateinit var web: WebView
    /**
     * Private preferences holding "base", the saved address, and "updAsked", the time of the last
     * update offer in milliseconds.
     */
    private val prefs by lazy { getSharedPreferences("frs", MODE_PRIVATE) }

    /**
     * The page's file-chooser callback, kept until onActivityResult gets request code 41.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback from a location prompt that waits on the permission dialog with request
     * code 43.
     */
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Camera request from the page that waits on the permission dialog with request code 42.
     */
    private var pendingPerm: PermissionRequest? = null
    /**
     * Read from the manifest flags each time it is used; only a debuggable build lets the setup
     * form accept http addresses.
     */
    private val debuggable get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /** The URL the page is currently on; the share bridge checks it. */
    @Volatile private var pageUrl: String = ""

    /**
     * A saved address skips the form, and savedInstanceState goes only to the WebView so that it
     * can restore its history.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = prefs.getString("base", "").orEmpty()
        if (saved.isEmpty()) {
            showSetup(null)
        } else {
            showWeb(saved, savedInstanceState)
        }
    }

    // ----- setup screen: ask for the org's FRS address once -----

    private fun showSetup(error: String?) {
        // Converts 16 dp to pixels; for example, at density 2.0 p is 32 and the top padding is 96.
        val p = (16 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p * 3, p, p)
            gravity = Gravity.TOP
        }
        col.addView(TextView(this).apply {
            text = "FRS"; textSize = 28f; setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        col.addView(TextView(this).apply {
            text = "Your FRS address, e.g. https://yourshop.example"
            textSize = 15f; setPadding(0, p, 0, p / 2)
        })
        val input = EditText(this).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine(true)
            // Prefills the stored address when the form comes back after a load error; otherwise
            // the field starts with the scheme prefix.
            setText(prefs.getString("base", null) ?: "https://")
        }
        col.addView(input)
        if (error != null) {
            col.addView(TextView(this).apply {
                text = error; setTextColor(0xFFB91C1C.toInt()); setPadding(0, p / 2, 0, 0)
            })
        }
        col.addView(Button(this).apply {
            text = "Open"
            setOnClickListener {
                val raw = input.text.toString().trim().trimEnd('/')
                // Only https is accepted; a debug build may also use http.
                val ok = raw.startsWith("https://") || (debuggable && raw.startsWith("http://"))
                val host = try { Uri.parse(raw).host ?: "" } catch (_: Exception) { "" }
                if (ok && host.isNotEmpty()) {
                    // Saved before showWeb because allowed and baseHost read the address from
                    // preferences, not from the argument.
                    prefs.edit().putString("base", raw).apply()
                    showWeb(raw, null)
                } else {
                    Toast.makeText(this@MainActivity,
                        "Type the full address starting with https://",
                        Toast.LENGTH_LONG).show()
                }
            }
        })
        setContentView(col)
    }

    // ----- web view -----

    private fun baseHost(): String =
        (Uri.parse(prefs.getString("base", "") ?: "").host ?: "").lowercase()

    /** True when [url] is on the configured FRS host (or a subdomain). */
    private fun allowed(url: String?): Boolean {
        // URLs with no host, such as about:blank, give null and are refused.
        val host = try { Uri.parse(url ?: "").host?.lowercase() } catch (_: Exception) { null }
        if (host == null) return false
        val base = baseHost()
        if (base.isEmpty()) return false
        if (host == base) return true
        // Example: base "app.shop.example" has three labels, so "x.shop.example" passes because it
        // ends in ".shop.example"; base "shop.example" has two, so only the exact host matches.
        val parts = base.split('.')
        // Strip one label for a subdomain check only when there are at least three
        // labels (sub.host.tld) and the result is itself a 2+ label domain — never
        // widen to a bare TLD like "pk" or "com", nor to a public suffix like "gov.pk"
        // or "co.uk" (that would whitelist all of it).
        if (parts.size < 3) return false
        val parent = parts.drop(1).joinToString(".")
        if (InternetDomainName.isValid(parent) && InternetDomainName.from(parent).isPublicSuffix) return false
        return host.endsWith(".$parent")
    }

    private fun showWeb(base: String, savedState: Bundle?) {
        // Each call builds a new WebView and replaces the content view, so a return from setup
        // starts with empty history.
        web = WebView(this)
        setContentView(web, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Cookies keep the sign-in, and the download listener copies them into its requests.
        CookieManager.getInstance().setAcceptCookie(true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Let the page open _blank links / capture popups into new webviews so
            // we can catch them and route them.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = false
            // Adds a marker to the user agent so the server can tell app traffic apart from a
            // browser.
            userAgentString = "$userAgentString FRSApp/1"
        }

        // Every page in this view can reach this as window.FrsAndroid, so Bridge checks pageUrl
        // itself before it acts.
        web.addJavascriptInterface(Bridge(), "FrsAndroid")

        web.webViewClient = object : WebViewClient() {
            // Returning false keeps allowed http(s) URLs in this view; route returns true once it
            // has handed any other URL to another app.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean =
                route(req.url.toString())
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Written on the UI thread and read by Bridge on another thread, which is why
                // pageUrl is @Volatile.
                pageUrl = url
            }
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                pageUrl = url   // track in-page/SPA navigation too
            }
            // If the front page cannot even be reached (wrong address, no network,
            // server down), go back to the address screen instead, so it can be corrected.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only a main-frame failure while history holds at most one entry leads back to
                // setup; a failed subresource, or an error after the user has navigated, leaves
                // the view as it is.
                if (req.isForMainFrame && !view.url.isNullOrEmpty() && view.copyBackForwardList().size <= 1) {
                    showSetup("Could not open the address (${err.description}). " +
                        "Check the address and the internet.")
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
            ): Boolean {
                // Catch popups/_blank navigations here instead of silently dropping them.
                val temp = WebView(this@MainActivity)
                // The temporary view never shows anything: its first navigation goes either to
                // route or to the main view, and then it is destroyed.
                temp.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                        val u = req.url.toString()
                        if (!route(u)) { web.loadUrl(u) }   // allowed host -> show in the main view
                        v.destroy()
                        return true
                    }
                }
                (resultMsg.obj as WebView.WebViewTransport).webView = temp
                // Sending the message attaches temp as the new window, so the page's window.open
                // or _blank link carries on into it.
                resultMsg.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // An earlier request that is still open gets null first, so its caller is not left
                // waiting once fileCb is replaced.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                // Returning false when the chooser cannot start tells the WebView that no reply
                // will come, so fileCb is cleared.
                return try { startActivityForResult(p.createIntent(), 41); true }
                catch (_: Exception) { fileCb = null; false }
            }

            override fun onPermissionRequest(req: PermissionRequest) {
                runOnUiThread {
                    // A request from the configured host that names video capture is granted only
                    // video capture, even if it also asked for other resources; any other request
                    // is denied.
                    if (allowed(req.origin.toString()) &&
                        req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                            req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            pendingPerm = req
                            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 42)
                        }
                    } else {
                        req.deny()
                    }
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, cb: GeolocationPermissions.Callback
            ) {
                // Off-host origins are refused, and the third argument false keeps the WebView
                // from remembering the answer.
                if (!allowed(origin)) { cb.invoke(origin, false, false); return }
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    cb.invoke(origin, true, false)
                } else {
                    pendingGeo = Pair(origin, cb)
                    requestPermissions(arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION), 43)
                }
            }
        }

        web.setDownloadListener { url, ua, disposition, mime, _ ->
            if (!url.startsWith("http")) {
                Toast.makeText(this, "Use Share on WhatsApp to send this file.", Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }
            try {
                // The name comes from the Content-Disposition header when there is one, otherwise
                // from the URL and the MIME type.
                val name = URLUtil.guessFileName(url, disposition, mime)
                // The cookie and user agent are copied because DownloadManager fetches outside the
                // WebView.
                val req = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    .addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "Downloading $name", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(this, "Download failed.", Toast.LENGTH_LONG).show()
            }
        }

        // After recreation the restored history is used instead of loading the front page again.
        if (savedState != null) web.restoreState(savedState) else web.loadUrl(base)
        // Runs on every showWeb; the 12-hour limit is checked inside checkUpdate.
        checkUpdate(base)
    }

    // ----- in-app update -----

    /** The installed app's versionCode. */
    private fun myVersion(): Long = try {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28 on; older releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /**
     * Ask the server for the published build; if it is newer, offer the download.
     * Reads /app/android/version. The offer is shown at most once per 12 hours,
     * and it stays silent if the server has no build.
     */
    private fun checkUpdate(base: String) {
        // 12 * 3600_000 is 43,200,000 ms. "updAsked" is written only when the dialog is actually
        // shown, so a failed check, or one that finds no newer build, runs again on the next
        // showWeb.
        if (System.currentTimeMillis() - prefs.getLong("updAsked", 0L) < 12 * 3600_000L) return
        Thread {
            try {
                // Runs on a worker thread because Android forbids network access on the main
                // thread.
                val conn = (URL("$base/app/android/version").openConnection()
                    as HttpURLConnection).apply {
                    // Redirects are not followed, so any answer other than a direct 200 ends the
                    // check.
                    connectTimeout = 10000; readTimeout = 10000; instanceFollowRedirects = false
                }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@Thread
                // At most 4000 characters of the body are parsed.
                val raw = conn.inputStream.bufferedReader().use { it.readText() }.take(4000)
                val j = JSONObject(raw)
                // A missing versionCode reads as 0, which is never greater than the installed
                // version, so no dialog appears.
                val newCode = j.optLong("versionCode", 0L)
                val name = j.optString("versionName", "")
                val notes = j.optString("notes", "")
                if (newCode > myVersion()) {
                    runOnUiThread {
                        // The thread can outlive the activity, so an activity that is finishing
                        // gets no dialog.
                        if (isFinishing) return@runOnUiThread
                        prefs.edit().putLong("updAsked", System.currentTimeMillis()).apply()
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Update available" + if (name.isNotEmpty()) " ($name)" else "")
                            .setMessage((if (notes.isNotEmpty()) "$notes\n\n" else "") +
                                "Download the new FRS app and install it over this one. " +
                                "Your sign-in stays.")
                            .setPositiveButton("Download") { _, _ ->
                                try {
                                    // Opens the download page in whichever app handles the URL.
                                    startActivity(Intent(Intent.ACTION_VIEW,
                                        Uri.parse("$base/app/android")))
                                } catch (_: Exception) {}
                            }
                            .setNegativeButton("Later", null)
                            .show()
                    }
                }
            } catch (_: Exception) { /* no build published, or offline — stay silent */ }
        }.start()
    }

    /** Open non-allowed or non-web links in another app. Returns true if handled. */
    fun route(url: String): Boolean {
        val u = Uri.parse(url)
        // Returns false only for http or https on the configured host, which lets the WebView load
        // it. Any other URL, such as tel: or mailto:, goes to another app and counts as handled
        // even when no app can open it.
        if ((u.scheme == "https" || u.scheme == "http") && allowed(url)) return false
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, u)); true
        } catch (_: Exception) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show()
            true
        }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseResult gives null on cancel, and the page then sees that no file was chosen.
        if (requestCode == 41) {
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCb = null
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        // Only the first result counts; for request 43 that is fine location, so granting coarse
        // location alone counts as denied.
        val granted = results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == 42) { pendingPerm?.let { if (granted) it.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else it.deny() }; pendingPerm = null }
        if (requestCode == 43) { pendingGeo?.let { it.second.invoke(it.first, granted, false) }; pendingGeo = null }
    }

    /**
     * Saves the WebView history into the bundle that onCreate later passes to showWeb.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); if (::web.isInitialized) web.saveState(out) }
    /**
     * Back steps through page history first and leaves the activity only when no history is left.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onBackPressed() { if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed() }

    // ----- JS -> native bridge used for WhatsApp sharing -----

    inner class Bridge {
        /** Called from the page. Returns "ok" or an error string. */
        @JavascriptInterface
        fun shareToWhatsApp(b64: String, mime: String, name: String, phone: String, text: String): String {
            // Trust the live page URL, not anything the page claims.
            if (!allowed(pageUrl)) return "This page may not share."
            val allowedTypes = setOf("image/png", "image/jpeg", "application/pdf")
            if (mime !in allowedTypes) return "Only pictures and PDF files."
            // Base64 turns every three bytes into four characters, so 20,000,000 characters decode
            // to at most 15,000,000 bytes.
            if (b64.length > 20_000_000) return "The file is too big."   // ~15 MB decoded

            // Malformed Base64 throws, and the error is returned to the page as a string.
            val bytes = try { Base64.decode(b64, Base64.DEFAULT) } catch (_: Exception) {
                return "The file could not be read."
            }
            // prune stale shares, then stage into the allow-listed cache dir
            val dir = ShareProvider.dir(this@MainActivity)
            // Staged files older than one hour are deleted first, so shares do not pile up while
            // recent ones stay readable for the receiving app.
            dir.listFiles()?.forEach { f ->
                if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000L) f.delete()
            }
            // The same sanitised name is used for both the file and the URI, so the two always
            // match.
            val safeName = ShareProvider.safeName(name)
            val out = File(dir, safeName)
            // A file with the same name is overwritten.
            out.writeBytes(bytes)
            val uri = ShareProvider.uri(safeName)

            // Example: "+44 20 7946 0000" gives "442079460000", which is twelve digits.
            val digits = phone.filter { it.isDigit() }

            val candidates = listOf("com.whatsapp", "com.whatsapp.w4b")
            // The first installed package in list order is used.
            val pkg = candidates.firstOrNull {
                try { packageManager.getPackageInfo(it, 0); true } catch (_: Exception) { false }
            } ?: return "WhatsApp is not installed on this phone."

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                setPackage(pkg)
                putExtra(Intent.EXTRA_STREAM, uri)
                // The ClipData, together with FLAG_GRANT_READ_URI_PERMISSION below, gives the
                // receiving app read access to the content URI.
                clipData = ClipData.newRawUri(safeName, uri)
                if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
                // Target the contact by JID when the number has a usable length.
                if (digits.length in 8..15) {
                    // A number outside 8 to 15 digits, or an empty phone, opens the share without
                    // a chosen chat.
                    putExtra("jid", "$digits@s.whatsapp.net")
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // JavaScript interface methods run on a background thread, so the activity is started
            // on the UI thread. "ok" is returned before it is known whether WhatsApp opened.
            runOnUiThread {
                try { startActivity(intent) } catch (_: Exception) {
                    Toast.makeText(this@MainActivity, "WhatsApp could not open.", Toast.LENGTH_LONG).show()
                }
            }
            return "ok"
        }

        /**
         * Lets the page detect the bridge and learn its revision.
         */
        @JavascriptInterface fun version(): Int = 1
    }
}
