/*
 * Drives MainActivity through Robolectric. setUp clears the bus flags the screen reads and builds
 * the activity up to resumed, and tearDown destroys it so it leaves the bus. Widgets are found by
 * walking the decor view for text that starts with a translated string. The WebView's shadow
 * records the loaded URL, the last evaluated script and the "KuroBridge" object, so tests play the
 * page's side by calling bridge methods and idling the main looper before asserting.
 */
package com.elbezo.pet

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The screen's jobs, driven through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters re-read the controller, so they follow the new activity after a test replaces it.
     */
    private val activity get() = controller.get()
    private val web get() = shadowOf(activity.previewWebView)
    private val bridge get() = web.getJavascriptInterface("KuroBridge") as PreviewJsBridge
    /**
     * Holds only the most recent script, so each assertion checks the last call sent.
     */
    private val lastJs get() = web.lastEvaluatedJavascript

    @Before
    fun setUp() {
        KuroEventBus.privacyActive.set(false)
        KuroEventBus.previewFishingActive.set(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun t(key: String) = KuroI18n.t(activity, key)

    /** Robolectric's WebView finishes no load by itself: have it finish one of the app's page. */
    private fun finishLoad() {
        web.performSuccessfulPageLoadClientCallbacks()
        activity.previewWebView!!.loadUrl(web.lastLoadedUrl)
        // Runs anything the load callbacks posted to the main looper before the test goes on.
        idle()
    }

    /**
     * Collects leaf views only; Switch, Button and TextView have no children, so they all appear.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Matches a prefix so labels with counts appended, such as the feed button's " ×2", are found.
     * first throws when nothing matches, which is why bare view(...) calls act as assertions.
     */
    private fun view(text: String): TextView = views().filterIsInstance<TextView>().first { it.text.startsWith(text) }

    /**
     * The cast fails if the text belongs to a view that is not a Switch.
     */
    private fun switch(key: String) = view(t(key)) as Switch

    /**
     * Builds the exact guarded call text that MainActivity evaluates.
     */
    private fun js(call: String) = "window.KuroAndroid && window.KuroAndroid.$call;"

    @Test
    fun openingTheAppServesTheStandInPageAndSendsTheSettingsOnceLoaded() {
        val url = web.lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/preview.html", url)
        // A minimal request, so the client's interception can be called directly without a real
        // load.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = web.webViewClient.shouldInterceptRequest(activity.previewWebView!!, request)!!
        assertEquals("text/html", response.mimeType)
        assertEquals(activity.assets.open("preview.html").readBytes().toList(), response.data.readBytes().toList())
        val loading = view(t("waking"))
        // Nothing has been evaluated yet, because settings are only sent once the page is ready.
        assertNull(lastJs)

        finishLoad()

        assertEquals(View.GONE, loading.visibility)
        assertEquals(js("applySettings(${KuroPrefs.toJsJson(activity)})"), lastJs)
    }

    @Test
    fun feedingATreatUsesOneAndOnlyTheCurrentSessionEndsIt() {
        finishLoad()
        // Salmon starts with 2 in stock, so the feed button reads the start text followed by "
        // ×2".
        view(t("treat_salmon")).performClick()
        val feed = view(t("btn_feed_start"))
        assertEquals("${t("btn_feed_start")} ×2", feed.text)

        // Feeding spends one salmon (2 to 1), leaves chicken at 2, and sends session 1.
        feed.performClick()
        val state = KuroPrefs.getFishingState(activity)
        assertEquals(1, state.treatSalmon)
        assertEquals(2, state.treatChicken)
        assertEquals(js("startTreat(\"salmon\", 1)"), lastJs)
        assertEquals(t("btn_feed_stop"), feed.text)
        view(t("preview_treat_hint"))

        // Signals carrying session 0 do not match the running treat, which stays active.
        bridge.onTreatSyncActive(false, 0)
        bridge.onTreatEndedWithSession(0)
        idle()
        assertTrue(activity.previewTreatActive)
        assertEquals(t("btn_feed_stop"), feed.text)
        // A reload restarts the running treat.
        finishLoad()
        assertEquals(js("startTreat(\"salmon\", 1)"), lastJs)

        // The matching session ends the treat, and the button shows the remaining stock of 1.
        bridge.onTreatEndedWithSession(1)
        idle()
        assertFalse(activity.previewTreatActive)
        assertEquals("${t("btn_feed_start")} ×1", feed.text)

        // Session 2 uses the last salmon; stopping it then shows the empty text, since stock is
        // now 0.
        feed.performClick()
        assertEquals(js("startTreat(\"salmon\", 2)"), lastJs)
        feed.performClick()
        assertEquals(js("stopTreat()"), lastJs)
        assertFalse(activity.previewTreatActive)
        assertEquals(t("btn_feed_empty"), feed.text)
    }

    @Test
    fun feedingIsRefusedWithNoStockAndForTheBigFish() {
        // The screen does not watch storage, so refreshTreatUi is called to show the empty stock.
        KuroPrefs.saveFishingState(activity, KuroFishingState(treatChicken = 0))
        activity.refreshTreatUi()
        val feed = view(t("btn_feed_empty"))
        feed.performClick()
        assertEquals(t("toast_treat_empty"), ShadowToast.getTextOfLatestToast())

        // With stock restored to the default 2, the breed alone causes the refusal, and the
        // session id stays 0.
        KuroPrefs.setBreed(activity, "dafeiyu")
        KuroPrefs.saveFishingState(activity, KuroFishingState())
        feed.performClick()
        assertEquals(t("toast_treat_dafeiyu"), ShadowToast.getTextOfLatestToast())
        assertEquals(2, KuroPrefs.getFishingState(activity).treatChicken)
        assertFalse(activity.previewTreatActive)
        assertEquals(0, activity.treatSessionId)
    }

    @Test
    fun fishingInThePreviewMergesTheStateAndRestartsAfterAReload() {
        finishLoad()
        val button = view(t("btn_fishing_start"))
        // The privacy flag is set directly on the bus, so the start is refused without any event.
        KuroEventBus.privacyActive.set(true)
        button.performClick()
        assertEquals(t("toast_fishing_privacy"), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.previewFishingActive)
        KuroEventBus.privacyActive.set(false)

        button.performClick()
        assertEquals(js("startFishing()"), lastJs)
        assertTrue(KuroEventBus.previewFishingActive.get())
        assertEquals(t("btn_fishing_stop"), button.text)

        // The state from the bridge is merged into storage, and both the casts label and the feed
        // stock show the merged values.
        bridge.onFishingStateChanged("""{"active":true,"ruleMode":"focus","fishingCasts":3,"treatBag":{"chicken":4}}""")
        idle()
        val saved = KuroPrefs.getFishingState(activity)
        assertEquals(3, saved.fishingCasts)
        assertEquals(4, saved.treatChicken)
        view(t("fishing_casts_fmt").format(3))
        view("${t("btn_feed_start")} ×4")
        assertTrue(activity.previewFishingActive)

        finishLoad()
        assertEquals(js("startFishing()"), lastJs)

        button.performClick()
        assertEquals(js("stopFishing()"), lastJs)
        assertFalse(KuroEventBus.previewFishingActive.get())
        assertEquals(t("btn_fishing_start"), button.text)

        // Closing the screen mid-fishing ends the preview's fishing.
        button.performClick()
        controller.pause().stop().destroy()
        assertFalse(KuroEventBus.isAnyFishingActive())
        // A fresh activity, so tearDown has a live controller to pause and destroy.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun knittingUnlocksTheSantaHatAndTheHatAndCrownTakeEachOtherOff() {
        finishLoad()
        val hat = switch("sw_santa_hat_title")
        // 5399 seconds leaves the hat locked, while 5400 unlocks it.
        bridge.onKnittingStateChanged("""{"totalSeconds":5399}""")
        idle()
        assertEquals(5399.0, KuroPrefs.getKnittingState(activity).totalSeconds, 0.0)
        assertFalse(hat.isEnabled)
        bridge.onKnittingStateChanged("""{"totalSeconds":5400}""")
        idle()
        assertTrue(hat.isEnabled)

        // Starts with the crown on, so putting on the hat must take it off and resync the page.
        KuroPrefs.saveFishingState(activity, KuroFishingState(crownUnlocked = true, wearCrown = true))
        activity.refreshFishingUi()
        val crown = switch("sw_crown_title")
        hat.performClick()
        assertTrue(KuroPrefs.getKnittingState(activity).wearSantaHat)
        assertFalse(KuroPrefs.getFishingState(activity).wearCrown)
        assertFalse(crown.isChecked)
        assertTrue(lastJs!!.contains("\"wearSantaHat\":true"))

        crown.performClick()
        assertTrue(KuroPrefs.getFishingState(activity).wearCrown)
        assertFalse(KuroPrefs.getKnittingState(activity).wearSantaHat)
        assertFalse(hat.isChecked)
    }

    @Test
    fun fishingTogglesSaveAndResyncThePage() {
        finishLoad()
        // The rule switch starts with the casual text; after the click, the typing label shows
        // progress 0 of 500.
        switch("fishing_rule_casual").performClick()
        assertEquals("focus", KuroPrefs.getFishingState(activity).ruleMode)
        view(t("fishing_typing_prog_fmt").format(0, 500))
        switch("fishing_mode_auto").performClick()
        assertEquals("manual", KuroPrefs.getFishingState(activity).playMode)
        assertEquals(t("fishing_mode_manual"), switch("fishing_mode_manual").text)
        assertTrue(lastJs!!.contains("\"playMode\":\"manual\""))

        // The gold rod stays disabled until the stored state unlocks it and the UI is refreshed.
        val goldRod = switch("sw_gold_rod_title")
        assertFalse(goldRod.isEnabled)
        KuroPrefs.saveFishingState(activity, KuroFishingState(goldRodUnlocked = true))
        activity.refreshFishingUi()
        assertTrue(goldRod.isEnabled)
        goldRod.performClick()
        assertTrue(KuroPrefs.getFishingState(activity).useGoldRod)
    }

    @Test
    fun memoryTrimHintClearsTheWebViewCache() {
        bridge.onMemoryTrimHint()
        idle()
        assertTrue(web.wasClearCacheCalled())
    }

    @Test
    fun busEventsReachThePageAndTheScreen() {
        finishLoad()
        assertTrue(KuroEventBus.isAnyPetVisible())
        // A typing burst reaches the page as an onTypingBurst call.
        KuroEventBus.postTypingBurst(3, "space")
        idle()
        assertEquals(js("onTypingBurst(3, \"space\")"), lastJs)

        KuroPrefs.setRenderMode(activity, "3d")
        KuroEventBus.postSettingsChanged()
        idle()
        assertEquals(js("applySettings(${KuroPrefs.toJsJson(activity)})"), lastJs)
        KuroEventBus.postPrivacyChanged(true)
        idle()
        assertTrue(lastJs!!.contains("\"privacyMode\":true"))
        // Cleared directly, so no further event is posted.
        KuroEventBus.privacyActive.set(false)

        // The "preview" state with 9 casts is ignored, so the label keeps showing 7.
        KuroEventBus.postFishingStateChanged(KuroFishingState(ruleMode = "focus", fishingCasts = 7), "overlay")
        KuroEventBus.postFishingStateChanged(KuroFishingState(ruleMode = "focus", fishingCasts = 9), "preview")
        idle()
        view(t("fishing_casts_fmt").format(7))
        KuroEventBus.postKnittingStateChanged(KuroKnittingState(santaHatUnlocked = true), "overlay")
        idle()
        assertTrue(switch("sw_santa_hat_title").isEnabled)

        // Pausing the only visible screen hides the pet; resuming again leaves tearDown a resumed
        // activity to pause.
        controller.pause()
        assertFalse(KuroEventBus.isAnyPetVisible())
        controller.resume()
    }
}
