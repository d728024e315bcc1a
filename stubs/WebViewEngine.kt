/*
 * Stand-in for the WebView engine's statics, which Robolectric, the host here, does not have:
 * WebChromeClient.FileChooserParams.parseResult hands a file chooser's result to the engine. Tests
 * install it with install(); it turns the result into the chosen URIs, or null when none was chosen.
 */
package pk.gardaria.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers

object WebViewEngine {

    fun install() {
        val loader = WebViewFactoryProvider::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, args ->
            if (m.name == "parseFileChooserResult") parseResult(args[0] as Int, args[1] as Intent?) else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, m, _ ->
            if (m.name == "getStatics") statics else null
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    private fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val uris = if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
    }
}
