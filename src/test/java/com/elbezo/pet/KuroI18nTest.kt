/*
 * Checks how KuroI18n picks texts: a saved language is used as it stands for locale resolution,
 * and "auto" follows the JVM default locale. Unsupported languages resolve or fall back to
 * English, and an unknown key comes back unchanged. Tests change Locale.getDefault, so tearDown
 * restores the value captured at construction.
 */
package com.elbezo.pet

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KuroI18nTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test object is built, before any test body changes the default.
     */
    private val systemLocale = Locale.getDefault()

    @After
    fun tearDown() = Locale.setDefault(systemLocale)

    @Test
    fun textsFollowTheSavedLanguageAndAutoFollowsTheSystem() {
        KuroPrefs.setLanguage(ctx, "ja-JP")
        assertEquals("🍖 おやつをあげる", KuroI18n.t(ctx, "btn_feed_start"))
        // With "auto", the next lookup follows the default locale that was just set.
        KuroPrefs.setLanguage(ctx, "auto")
        Locale.setDefault(Locale.GERMANY)
        assertEquals("🍖 Füttern", KuroI18n.t(ctx, "btn_feed_start"))
    }

    @Test
    fun resolveLocalePicksTheChineseScriptAndRegionAndFallsBack() {
        // Region or script decides the Chinese variant. Hant, HK and MO give zh-TW, and so does TW
        // even with Hans; SG without Hant and plain zh give zh-CN. Other languages map to one
        // regional variant, and an unsupported language gives en-US.
        val cases = mapOf(
            "zh-Hant-SG" to "zh-TW", "zh-HK" to "zh-TW", "zh-Hans-TW" to "zh-TW", "zh-MO" to "zh-TW",
            "zh-SG" to "zh-CN", "zh" to "zh-CN", "pt-PT" to "pt-BR", "es-MX" to "es-ES", "ko" to "ko-KR",
            "fr-FR" to "en-US",
        )
        for ((tag, expected) in cases) {
            Locale.setDefault(Locale.forLanguageTag(tag))
            // The tag is the assertion message, so a failure names the case that broke.
            assertEquals(tag, expected, KuroI18n.resolveLocale(ctx))
        }
        // A language saved explicitly comes back as it stands, even one that automatic resolution
        // would have mapped to en-US.
        KuroPrefs.setLanguage(ctx, "fr-FR")
        assertEquals("fr-FR", KuroI18n.resolveLocale(ctx))
    }

    @Test
    fun tFallsBackToEnglishThenToTheKey() {
        // fr-FR has no texts of its own, so the English text is used; a key found nowhere is
        // returned unchanged.
        KuroPrefs.setLanguage(ctx, "fr-FR")
        assertEquals("🍖 Feed Treat", KuroI18n.t(ctx, "btn_feed_start"))
        assertEquals("nope", KuroI18n.t(ctx, "nope"))
    }

    @Test
    fun theSubtitleCarriesTheManifestVersion() {
        KuroPrefs.setLanguage(ctx, "en-US")
        assertEquals("v5.2.1 · Transparent Typing Overlay Pet · Open Source", KuroI18n.t(ctx, "subtitle"))
    }
}
