/*
 * Stand-in for androidx.webkit.WebViewAssetLoader, which no registry reachable here serves. It
 * holds only what the app calls: it serves the app's assets for
 * https://appassets.androidplatform.net/<path prefix>/... and answers null for any other address
 * or a missing file, so the WebView loads those as it would without it.
 */
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: Map<String, AssetsPathHandler>) {

    /** Opens the file at the path below the handler's prefix from the app's assets. */
    class AssetsPathHandler(private val context: Context) {
        fun handle(path: String): WebResourceResponse? =
            try {
                val mimeType = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
                WebResourceResponse(mimeType, null, context.assets.open(path))
            } catch (_: IOException) {
                null
            }
    }

    class Builder {
        private val handlers = LinkedHashMap<String, AssetsPathHandler>()

        fun addPathHandler(path: String, handler: AssetsPathHandler): Builder = apply { handlers[path] = handler }

        fun build(): WebViewAssetLoader = WebViewAssetLoader(handlers.toMap())
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.entries.firstOrNull { path.startsWith(it.key) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"
    }
}
