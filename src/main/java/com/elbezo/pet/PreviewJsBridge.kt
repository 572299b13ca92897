/*
 * Exposes methods to the preview page's JavaScript and mirrors its treat, fishing and knitting
 * reports into MainActivity. WebView calls these methods off the UI thread, so each handler that
 * touches the activity first hops over with runOnUiThread, while the two getters read KuroPrefs
 * directly and return JSON text. State reported by the page is merged into KuroPrefs, posted on
 * KuroEventBus with source "preview", then reflected in the UI.
 */
package com.elbezo.pet

import android.webkit.JavascriptInterface

internal class PreviewJsBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun onSantaBubbleVisible(visible: Boolean) {
    }

    @JavascriptInterface
    fun onTreatSyncActive(active: Boolean, sessionId: Int) {
        activity.runOnUiThread {
            // A callback whose session id differs from treatSessionId belongs to an older treat
            // and is dropped; e.g. a late report for session 3 after session 4 began changes
            // nothing.
            if (sessionId != activity.treatSessionId) return@runOnUiThread
            if (activity.previewTreatActive != active) {
                activity.previewTreatActive = active
                activity.refreshTreatUi()
            }
        }
    }
    @JavascriptInterface
    fun onTreatEndedWithSession(sessionId: Int) {
        activity.runOnUiThread {
            if (sessionId != activity.treatSessionId) return@runOnUiThread
            activity.previewTreatActive = false
            activity.refreshTreatUi()
        }
    }

    /**
     * Unlike the session variant, this clears any treat without checking treatSessionId.
     */
    @JavascriptInterface
    fun onTreatEnded() {
        activity.runOnUiThread {
            activity.previewTreatActive = false
            activity.refreshTreatUi()
        }
    }

    @JavascriptInterface
    fun onMemoryTrimHint() {
        activity.runOnUiThread {
            activity.previewWebView?.clearCache(false)
        }
    }

    @JavascriptInterface
    fun getFishingStateJson(): String {
        return KuroPrefs.fishingStateToJson(
            KuroPrefs.getFishingState(activity),
            !activity.previewFishingActive,
        ).toString()
    }

    @JavascriptInterface
    fun onFishingStateChanged(json: String) {
        activity.runOnUiThread {
            val state = KuroPrefs.mergeFishingStateFromJson(activity, json)
            val prevActive = activity.previewFishingActive
            activity.previewFishingActive = state.active
            KuroEventBus.previewFishingActive.set(state.active)
            // The preview card is updated only on an active/inactive transition, not on every
            // report.
            if (prevActive != state.active) {
                activity.updatePreviewCardForFishing()
            }
            KuroEventBus.postFishingStateChanged(state, "preview")
            activity.refreshFishingUi(state)
            activity.refreshTreatUi(state)
            if (state.wearCrown) activity.refreshKnittingUi()
        }
    }

    @JavascriptInterface
    fun getKnittingStateJson(): String {
        return KuroPrefs.knittingStateToJson(KuroPrefs.getKnittingState(activity)).toString()
    }

    @JavascriptInterface
    fun onKnittingStateChanged(json: String) {
        activity.runOnUiThread {
            val state = KuroPrefs.mergeKnittingStateFromJson(activity, json)
            KuroEventBus.postKnittingStateChanged(state, "preview")
            activity.refreshKnittingUi(state)
            if (state.wearSantaHat) activity.refreshFishingUi()
        }
    }
}
