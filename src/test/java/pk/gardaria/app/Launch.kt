package pk.gardaria.app

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app's preferences, as MainActivity reads them. */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("frs", Context.MODE_PRIVATE)

/**
 * Starts the launcher activity of the manifest as Android does, with [base] saved when given; [asked]
 * marks the update offer as just made, so that no check reaches the network.
 */
fun launch(base: String? = null, asked: Boolean = true): ActivityController<MainActivity> {
    prefs().edit().apply {
        if (base != null) putString("base", base)
        if (asked) putLong("updAsked", System.currentTimeMillis())
    }.commit()
    val ctx = RuntimeEnvironment.getApplication()
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(cls, intent).setup()
}

/** What the activity shows: the WebView, or the setup form's column. */
fun Activity.shown(): android.view.View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

fun Activity.web(): WebView = shown() as WebView
