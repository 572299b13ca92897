/*
 * Builds the main screen in code and keeps three things in step: the values stored through
 * KuroPrefs, the labels and switches on screen, and the preview page in the WebView. A click saves
 * through KuroPrefs, refreshes the affected widgets from the stored state, and then sends the
 * whole settings JSON to the page through syncPreviewJs. Bus events arrive through the
 * KuroPetListener callbacks and take the same refresh-then-sync path. The treat and fishing flags
 * decide what each button reads and which JavaScript call the next click sends. The screen
 * registers with KuroEventBus at the end of onCreate and unregisters in onDestroy.
 */
package com.elbezo.pet

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader

import org.json.JSONObject

/**
 * The main screen: the pet's live preview in a WebView, the treat row, the fishing card and the
 * Santa hat switch. Views are built in code, since R holds no layouts or ids. The preview page
 * talks back through PreviewJsBridge, and PreviewWebViewClient serves it from the app's assets.
 */
class MainActivity : Activity(), KuroPetListener {
    /**
     * These fields are public, and the tests read previewTreatActive, previewFishingActive and
     * treatSessionId directly; evalPreviewJs does nothing while previewWebView is null.
     */
    var previewWebView: WebView? = null
    /**
     * While this is false, syncPreviewJs drops the push without queuing it; because applySettings
     * carries the full settings, the next sync after loading catches the page up.
     */
    var previewReady = false
    var previewTreatActive = false
    /**
     * Raised only after a treat is actually consumed, so the first startTreat sent carries session
     * 1 and refused feeds leave it at 0.
     */
    var treatSessionId = 0
    /**
     * Set together with KuroEventBus.previewFishingActive in onFishingClicked; onDestroy clears
     * only the bus copy.
     */
    var previewFishingActive = false

    private lateinit var hintLabel: TextView
    /**
     * Insertion order keeps chicken, salmon, lobster; refreshTreatUi checks the one entry whose
     * key equals the stored flavor and unchecks the others.
     */
    private val flavorButtons = LinkedHashMap<String, RadioButton>()
    private lateinit var feedButton: Button
    private lateinit var castsLabel: TextView
    private lateinit var typingLabel: TextView
    private lateinit var dexLabel: TextView
    private lateinit var fishingButton: Button
    private lateinit var playModeSwitch: Switch
    private lateinit var ruleModeSwitch: Switch
    private lateinit var goldRodSwitch: Switch
    private lateinit var crownSwitch: Switch
    private lateinit var santaHatSwitch: Switch

    private fun t(key: String): String = KuroI18n.t(this, key)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels; at density 2.0 this is 32 px, which makes the WebView 15 × 32
        // = 480 px tall.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Handed to PreviewWebViewClient; the tests find it hidden once the page has finished
        // loading.
        val loadingLabel = label(root, t("waking"))
        // Maps the /assets/ path on the loader's domain to the app's assets; the URL loaded at the
        // end of onCreate uses the same domain and path so the page is served from there.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        val webView = WebView(this).apply {
            // Needed both for evaluateJavascript calls and for the page to reach the KuroBridge
            // interface.
            settings.javaScriptEnabled = true
            webViewClient = PreviewWebViewClient(assetLoader, this@MainActivity, loadingLabel)
            addJavascriptInterface(PreviewJsBridge(this@MainActivity), "KuroBridge")
        }
        previewWebView = webView
        root.addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, pad * 15))
        hintLabel = label(root, t("preview_hint"))

        val flavors = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each key is used three ways: as the stored flavor value, as the suffix of its "treat_"
        // text key, and as the flavor passed to startTreat.
        for (flavor in listOf("chicken", "salmon", "lobster")) {
            flavorButtons[flavor] = RadioButton(this).apply {
                text = t("treat_$flavor")
                // Saves first so that refreshTreatUi reads the new flavor and the feed button
                // shows that flavor's stock.
                setOnClickListener {
                    KuroPrefs.setTreatFlavor(this@MainActivity, flavor)
                    refreshTreatUi()
                }
                // Inside apply, this is the RadioButton; adding it to the RadioGroup makes the
                // buttons exclusive.
                flavors.addView(this)
            }
        }
        root.addView(flavors)
        feedButton = Button(this).apply { setOnClickListener { onFeedClicked() } }
        root.addView(feedButton)

        // A section title that is never updated, so no reference to it is kept.
        label(root, t("card_fishing"))
        // Left empty here; refreshFishingUi fills these labels before the screen first shows.
        castsLabel = label(root, "")
        typingLabel = label(root, "")
        dexLabel = label(root, "")
        fishingButton = Button(this).apply { setOnClickListener { onFishingClicked() } }
        root.addView(fishingButton)
        // Checked means "manual" and "focus"; these titles start empty because refreshFishingUi
        // sets them from the current mode.
        playModeSwitch = toggle(root, "") { KuroPrefs.setFishingPlayMode(this, if (it) "manual" else "companion") }
        ruleModeSwitch = toggle(root, "") { KuroPrefs.setFishingRuleMode(this, if (it) "focus" else "casual") }
        goldRodSwitch = toggle(root, t("sw_gold_rod_title")) { KuroPrefs.setFishingUseGoldRod(this, it) }
        crownSwitch = toggle(root, t("sw_crown_title")) { KuroPrefs.setFishingWearCrown(this, it) }
        // The hat is stored in knitting state, but toggle refreshes both cards because, as the
        // tests show, putting on the hat takes the crown off, and putting on the crown takes the
        // hat off.
        santaHatSwitch = toggle(root, t("sw_santa_hat_title")) { KuroPrefs.setKnittingWearSantaHat(this, it) }

        setContentView(ScrollView(this).apply { addView(root) })
        // Must follow the creation of every widget, because each refresh writes to lateinit views
        // that would otherwise throw UninitializedPropertyAccessException.
        refreshTreatUi()
        refreshFishingUi()
        refreshKnittingUi()
        updatePreviewCardForFishing()
        // Registering after the widgets are built means a bus callback that refreshes them always
        // finds them in place.
        KuroEventBus.register(this)
        webView.loadUrl("https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/preview.html")
    }

    override fun onResume() {
        super.onResume()
        // The tests show that this resumed flag feeds the bus's pet visibility, and that it clears
        // the in-app keyboard signal when false.
        KuroEventBus.postMainActivityResumedChanged(true)
    }

    override fun onPause() {
        super.onPause()
        KuroEventBus.postMainActivityResumedChanged(false)
    }

    override fun onDestroy() {
        // Unregistering first stops any further bus callback from touching this screen's views.
        KuroEventBus.unregister(this)
        // The preview's fishing ends with the screen.
        if (previewFishingActive) KuroEventBus.previewFishingActive.set(false)
        super.onDestroy()
    }

    /**
     * Creates a TextView, adds it to parent, and returns it so the caller can keep it for later
     * updates.
     */
    private fun label(parent: LinearLayout, text: String): TextView =
        TextView(this).also {
            it.text = text
            parent.addView(it)
        }

    /** A switch that saves through [onToggle], then refreshes both cards and resyncs the page. */
    private fun toggle(parent: LinearLayout, title: String, onToggle: (Boolean) -> Unit): Switch =
        Switch(this).also {
            it.text = title
            // By the time the listener runs, isChecked already holds the new position. Saving
            // comes first so the refreshes read stored values; if a setter refuses, for example on
            // a locked crown, the refresh switches the widget back.
            it.setOnClickListener { _ ->
                onToggle(it.isChecked)
                refreshFishingUi()
                refreshKnittingUi()
                syncPreviewJs()
            }
            parent.addView(it)
        }

    /**
     * Takes a text key rather than the text itself, and translates it through t.
     */
    private fun toast(key: String) {
        Toast.makeText(this, t(key), Toast.LENGTH_SHORT).show()
    }

    /**
     * The result callback is null, so whatever the script returns is ignored.
     */
    fun evalPreviewJs(js: String) {
        previewWebView?.evaluateJavascript(js, null)
    }

    /** Hands the current settings to the page once it has loaded. */
    fun syncPreviewJs() {
        if (!previewReady) return
        // Reads the privacy flag at call time, so onPrivacyChanged needs no argument of its own.
        val json = KuroPrefs.toJsJson(this, privacyActive = KuroEventBus.privacyActive.get())
        // The `window.KuroAndroid &&` guard turns the call into a no-op if the page has not
        // defined that object.
        evalPreviewJs("window.KuroAndroid && window.KuroAndroid.applySettings($json);")
    }

    private fun onFeedClicked() {
        // A click during a treat only stops it; no stock is spent and none is given back.
        if (previewTreatActive) {
            previewTreatActive = false
            evalPreviewJs("window.KuroAndroid && window.KuroAndroid.stopTreat();")
            refreshTreatUi()
            return
        }
        // This breed is refused before any stock is consumed, so the stock, the session id and the
        // active flag all stay unchanged.
        if (KuroPrefs.getBreed(this) == "dafeiyu") return toast("toast_treat_dafeiyu")
        val flavor = KuroPrefs.getTreatFlavor(this)
        // Returns whether a treat was used, plus the resulting state; that state is passed to
        // refreshTreatUi so it is not read from storage a second time.
        val (consumed, state) = KuroPrefs.consumeTreatForFeeding(this, flavor)
        if (!consumed) return toast("toast_treat_empty")
        treatSessionId++
        previewTreatActive = true
        evalPreviewJs(
            "window.KuroAndroid && window.KuroAndroid.startTreat(${JSONObject.quote(flavor)}, $treatSessionId);",
        )
        refreshTreatUi(state)
    }

    /**
     * By default this reads the stored state; bus callbacks pass in the state they received.
     */
    fun refreshTreatUi(state: KuroFishingState = KuroPrefs.getFishingState(this)) {
        val flavor = KuroPrefs.getTreatFlavor(this)
        flavorButtons.forEach { (f, button) -> button.isChecked = f == flavor }
        val stock = state.treatStock(flavor)
        // The active case is checked first, so after the last treat is used the button still reads
        // stop until the treat ends. With stock 2 and no treat running, it reads the start text
        // followed by " ×2".
        feedButton.text = when {
            previewTreatActive -> t("btn_feed_stop")
            stock == 0 -> t("btn_feed_empty")
            else -> "${t("btn_feed_start")} ×$stock"
        }
        hintLabel.text = t(if (previewTreatActive) "preview_treat_hint" else "preview_hint")
    }

    private fun onFishingClicked() {
        // Stopping is always allowed; privacy only blocks starting.
        if (previewFishingActive) {
            previewFishingActive = false
            KuroEventBus.previewFishingActive.set(false)
            evalPreviewJs("window.KuroAndroid && window.KuroAndroid.stopFishing();")
        } else {
            // Returning here skips updatePreviewCardForFishing, so a refused start leaves the
            // button and the hint unchanged.
            if (KuroEventBus.privacyActive.get()) return toast("toast_fishing_privacy")
            previewFishingActive = true
            KuroEventBus.previewFishingActive.set(true)
            evalPreviewJs("window.KuroAndroid && window.KuroAndroid.startFishing();")
        }
        updatePreviewCardForFishing()
    }

    fun refreshFishingUi(state: KuroFishingState = KuroPrefs.getFishingState(this)) {
        // Exact string matches: any value other than "focus" counts as casual, and any value other
        // than "manual" counts as companion.
        val focus = state.ruleMode == "focus"
        val manual = state.playMode == "manual"
        // In focus mode the cast count is formatted in (3 casts gives fishing_casts_fmt filled
        // with 3); in casual mode a fixed text is shown.
        castsLabel.text = if (focus) t("fishing_casts_fmt").format(state.fishingCasts) else t("fishing_casts_casual")
        // The text is always formatted, but it is only visible in focus mode; for example,
        // progress 0 with keysPerCast 500.
        typingLabel.text = t("fishing_typing_prog_fmt").format(state.typingProgress, state.keysPerCast)
        typingLabel.visibility = if (focus) View.VISIBLE else View.GONE
        dexLabel.text = listOf(
            t("fishing_dex_chicken_fmt").format(state.dexDrumstick),
            t("fishing_dex_salmon_fmt").format(state.dexSalmon),
            t("fishing_dex_lobster_fmt").format(state.dexLobster),
        ).joinToString("  ")
        playModeSwitch.text = t(if (manual) "fishing_mode_manual" else "fishing_mode_auto")
        // isChecked set from code does not fire the OnClickListener, so refreshing never saves
        // again or loops.
        playModeSwitch.isChecked = manual
        ruleModeSwitch.text = t(if (focus) "fishing_rule_focus" else "fishing_rule_casual")
        ruleModeSwitch.isChecked = focus
        // A locked item is disabled but still shows its stored checked value.
        goldRodSwitch.isEnabled = state.goldRodUnlocked
        goldRodSwitch.isChecked = state.useGoldRod
        crownSwitch.isEnabled = state.crownUnlocked
        crownSwitch.isChecked = state.wearCrown
    }

    fun updatePreviewCardForFishing() {
        fishingButton.text = t(if (previewFishingActive) "btn_fishing_stop" else "btn_fishing_start")
        // The hint is hidden while the preview is fishing, and shown again when it stops.
        hintLabel.visibility = if (previewFishingActive) View.GONE else View.VISIBLE
    }

    fun refreshKnittingUi(state: KuroKnittingState = KuroPrefs.getKnittingState(this)) {
        santaHatSwitch.isEnabled = state.santaHatUnlocked
        santaHatSwitch.isChecked = state.wearSantaHat
    }

    /**
     * Changes to settings or to privacy resend the whole settings JSON, and only once the page is
     * ready.
     */
    override fun onSettingsChanged() = syncPreviewJs()

    override fun onPrivacyChanged(active: Boolean) = syncPreviewJs()

    /**
     * Typing bursts go straight to the page; nothing is stored, and kind is quoted as a JS string.
     */
    override fun onTypingBurst(count: Int, kind: String) =
        evalPreviewJs("window.KuroAndroid && window.KuroAndroid.onTypingBurst($count, ${JSONObject.quote(kind)});")

    override fun onFishingStateChanged(state: KuroFishingState, source: String) {
        // States whose source is "preview" are skipped; otherwise both cards refresh, because the
        // treat stock lives in the fishing state.
        if (source == "preview") return
        refreshFishingUi(state)
        refreshTreatUi(state)
    }

    override fun onKnittingStateChanged(state: KuroKnittingState, source: String) {
        // As with fishing, states from "preview" leave the hat switch unchanged.
        if (source != "preview") refreshKnittingUi(state)
    }
}
