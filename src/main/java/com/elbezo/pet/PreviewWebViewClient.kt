/*
 * Serves the preview page through the asset loader and, once it loads, marks the preview ready,
 * hides the loading label, pushes current state with syncPreviewJs and restarts any treat or
 * fishing already active on the Android side.
 */
package com.elbezo.pet

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.webkit.WebViewAssetLoader

import org.json.JSONObject

internal class PreviewWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val activity: MainActivity,
    private val loadingLabel: TextView,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.previewReady = true
        loadingLabel.visibility = View.GONE
        activity.syncPreviewJs()
        if (activity.previewTreatActive) {
            // JSONObject.quote yields an escaped, double-quoted literal, so quotes in the flavor
            // cannot break the script.
            val flavor = JSONObject.quote(KuroPrefs.getTreatFlavor(activity))
            // The window.KuroAndroid guard makes the call do nothing if the page has not defined
            // that object.
            activity.evalPreviewJs(
                "window.KuroAndroid && window.KuroAndroid.startTreat($flavor, ${activity.treatSessionId});",
            )
        }
        if (activity.previewFishingActive) {
            activity.evalPreviewJs("window.KuroAndroid && window.KuroAndroid.startFishing();")
        }
    }
}
