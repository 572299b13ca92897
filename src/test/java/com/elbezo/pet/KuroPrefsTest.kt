/*
 * Tests KuroPrefs on Robolectric's SharedPreferences. Values stored through setters come back
 * through toJsJson, and allow-lists and clamps hold both on write and on read. Name tags are
 * normalized per skin, and the fishing and knitting state JSON is merged, clamped and serialized
 * back. raw opens the same preference file that KuroPrefs reads, so tests can plant values that
 * bypass every setter.
 */
package com.elbezo.pet

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KuroPrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val raw = ctx.getSharedPreferences("elbezo_prefs", Context.MODE_PRIVATE)

    /**
     * Parses toJsJson's string so fields can be asserted one by one; both flags default to false.
     */
    private fun jsJson(privacyActive: Boolean = false, audioMuted: Boolean = false) =
        JSONObject(KuroPrefs.toJsJson(ctx, privacyActive = privacyActive, audioMuted = audioMuted))

    @Test
    fun storedChoicesComeBackThroughToJsJson() {
        KuroPrefs.setBreed(ctx, "calico")
        KuroPrefs.setRenderMode(ctx, "3d-flat")
        KuroPrefs.setCollarColor(ctx, "pink")
        KuroPrefs.setLayout(ctx, "macbook")
        KuroPrefs.setOrientation(ctx, "viewer")
        KuroPrefs.setOpacity(ctx, 0.5f)
        KuroPrefs.setGamepadMode(ctx, "on")
        KuroPrefs.setTailKeyMode(ctx, "edge")
        KuroPrefs.setFpsCap(ctx, 30)
        KuroPrefs.setHeadphonesEnabled(ctx, true)
        KuroPrefs.setTreatFlavor(ctx, "lobster")
        KuroPrefs.setLanguage(ctx, "de-DE")
        KuroPrefs.setNameTagHidden(ctx, "calico", true)
        val o = jsJson()
        assertEquals("calico", o.getString("catBreed"))
        assertEquals("3d-flat", o.getString("renderMode"))
        assertEquals("pink", o.getString("collarColor"))
        assertEquals("macbook", o.getString("keyboardLayout"))
        assertEquals("viewer", o.getString("keyboardOrientation"))
        assertEquals(0.5, o.getDouble("opacity"), 1e-6)
        assertEquals("on", o.getString("gamepadMode"))
        assertEquals("edge", o.getString("tailKeyMode"))
        assertEquals(30, o.getInt("fpsCap"))
        assertTrue(o.getBoolean("headphones"))
        assertEquals("lobster", o.getString("treatFlavor"))
        assertEquals("de-DE", o.getString("resolvedLocale"))
        // Hidden name tags are nested per skin under catNameTags.
        assertTrue(o.getJSONObject("catNameTags").getJSONObject("calico").getBoolean("hidden"))
    }

    @Test
    fun settersAndGettersHoldToTheirAllowListsAndClamps() {
        // Every value here falls outside its allow-list or range: "3D" differs in case from the
        // accepted value, 60 is not an accepted fps cap, and scale and opacity fall outside their
        // bounds. The getters then return the fallback or the clamped bound.
        KuroPrefs.setRenderMode(ctx, "3D")
        KuroPrefs.setCollarColor(ctx, "purple")
        KuroPrefs.setLayout(ctx, "60")
        KuroPrefs.setTailKeyMode(ctx, "always")
        KuroPrefs.setGamepadMode(ctx, "yes")
        KuroPrefs.setFpsCap(ctx, 60)
        KuroPrefs.setScale(ctx, 2f)
        KuroPrefs.setOpacity(ctx, 0.05f)
        KuroPrefs.setTreatFlavor(ctx, "tuna")
        assertEquals("2d", KuroPrefs.getRenderMode(ctx))
        assertEquals("none", KuroPrefs.getCollarColor(ctx))
        assertEquals("65", KuroPrefs.getLayout(ctx))
        assertEquals("smart", KuroPrefs.getTailKeyMode(ctx))
        assertEquals("auto", KuroPrefs.getGamepadMode(ctx))
        assertEquals(0, KuroPrefs.getFpsCap(ctx))
        assertEquals(1.4f, KuroPrefs.getScale(ctx))
        assertEquals(0.2f, KuroPrefs.getOpacity(ctx))
        assertEquals("chicken", KuroPrefs.getTreatFlavor(ctx))
        // Scale clamps at both ends: 2 reads 1.4 and 0.1 reads 0.35. "off" is a value that
        // tailKeyMode accepts.
        KuroPrefs.setScale(ctx, 0.1f)
        KuroPrefs.setTailKeyMode(ctx, "off")
        assertEquals(0.35f, KuroPrefs.getScale(ctx))
        assertEquals("off", KuroPrefs.getTailKeyMode(ctx))

        // Values stored outside the setters read as the fallback.
        raw.edit().putString("render_mode", "4d").putString("collar_color", "gold").putString("layout", "75")
            .putString("tail_key_mode", "x").putString("gamepad_mode", "x").putInt("fps_cap", 45)
            .putString("treat_flavor", "tuna").putFloat("scale", 9f).putFloat("opacity", 0f).commit()
        assertEquals("2d", KuroPrefs.getRenderMode(ctx))
        assertEquals("none", KuroPrefs.getCollarColor(ctx))
        assertEquals("65", KuroPrefs.getLayout(ctx))
        assertEquals("smart", KuroPrefs.getTailKeyMode(ctx))
        assertEquals("auto", KuroPrefs.getGamepadMode(ctx))
        assertEquals(0, KuroPrefs.getFpsCap(ctx))
        assertEquals("chicken", KuroPrefs.getTreatFlavor(ctx))
        assertEquals(1.4f, KuroPrefs.getScale(ctx))
        assertEquals(0.2f, KuroPrefs.getOpacity(ctx))
    }

    @Test
    fun toJsJsonGatesStoredChoicesByTheCallersFlags() {
        // An active privacy flag leaves sound on; only audioMuted turns both sound flags off.
        KuroPrefs.setTypingSoundEnabled(ctx, true)
        KuroPrefs.setTabletEnabled(ctx, true)
        var o = jsJson(privacyActive = true)
        assertTrue(o.getBoolean("soundEnabled") && o.getBoolean("typingSoundEnabled"))
        assertTrue(o.getBoolean("privacyMode"))
        assertEquals("on", o.getString("tabletMode"))
        // The fishing state sent to the page is reported as not active.
        assertFalse(o.getJSONObject("fishingState").getBoolean("active"))

        o = jsJson(audioMuted = true)
        assertFalse(o.getBoolean("soundEnabled") || o.getBoolean("typingSoundEnabled"))
        assertTrue(o.getBoolean("audioMuted"))
        assertFalse(o.getBoolean("privacyMode"))

        // With the privacy guard off, privacyMode stays false even when the caller says privacy is
        // active.
        KuroPrefs.setPrivacyGuardEnabled(ctx, false)
        KuroPrefs.setTabletEnabled(ctx, false)
        o = jsJson(privacyActive = true)
        assertFalse(o.getBoolean("privacyMode"))
        assertEquals("off", o.getString("tabletMode"))
    }

    @Test
    fun nameTagsHideAndShowPerSkin() {
        KuroPrefs.setNameTagHidden(ctx, "calico", true)
        assertTrue(KuroPrefs.isNameTagHidden(ctx, "calico"))
        assertFalse(KuroPrefs.isNameTagHidden(ctx, "ragdoll"))
        KuroPrefs.setNameTagHidden(ctx, "calico", false)
        assertFalse(KuroPrefs.isNameTagHidden(ctx, "calico"))
    }

    @Test
    fun nameTagsNormalizeNamesAndMaterialsAndNeverKeepTheBigFish() {
        // Planted raw so the read side must normalize it. Names are trimmed with runs of spaces
        // collapsed ("  Mi   Mi  " to "Mi Mi"), a material is trimmed and lowercased (" GOLD " to
        // "gold"), names are cut to 8 characters, and "wood" falls back to the default material.
        raw.edit().putString(
            "cat_name_tags",
            """{"calico":{"name":"  Mi   Mi  ","material":" GOLD "},"ragdoll":{"name":"ABCDEFGHIJ","material":"wood"},
               "tuxedo":{"name":"😺😺😺😺😺😺😺😺😺"},"dafeiyu":{"hidden":true}}""",
        ).commit()
        assertEquals(KuroNameTagEntry(name = "Mi Mi", material = "gold"), KuroPrefs.getCatNameTagEntry(ctx, "calico"))
        assertEquals(KuroNameTagEntry(name = "ABCDEFGH"), KuroPrefs.getCatNameTagEntry(ctx, "ragdoll"))
        // The limit counts whole emoji, not UTF-16 units, so nine cat faces become eight.
        assertEquals("😺".repeat(8), KuroPrefs.getCatNameTagEntry(ctx, "tuxedo").name)
        // This skin's entry is never returned, even when it is stored.
        assertFalse(KuroPrefs.getCatNameTagsJsonObject(ctx).has("dafeiyu"))

        KuroPrefs.setNameTagHidden(ctx, "calico", true)
        assertEquals(KuroNameTagEntry(true, "Mi Mi", "gold"), KuroPrefs.getCatNameTagEntry(ctx, "calico"))
        raw.edit().remove("cat_name_tags").commit()
        // Setting a tag on this skin writes nothing at all, so the key stays absent.
        KuroPrefs.setNameTagHidden(ctx, "dafeiyu", true)
        assertEquals(null, raw.getString("cat_name_tags", null))

        // Corrupt JSON reads as an empty entry, and a later setter still succeeds over it.
        raw.edit().putString("cat_name_tags", "{corrupt").commit()
        assertEquals(KuroNameTagEntry(), KuroPrefs.getCatNameTagEntry(ctx, "calico"))
        KuroPrefs.setNameTagHidden(ctx, "calico", true)
        assertTrue(KuroPrefs.isNameTagHidden(ctx, "calico"))
    }

    @Test
    fun nextBreedWalksTheSkinsAndWraps() {
        // Starting from the default skin, each call advances one id; after SKINS.size calls the
        // walk has wrapped back to "black". An unknown breed restarts the walk at "black".
        val walked = List(KuroPrefs.SKINS.size) { KuroPrefs.nextBreed(ctx) }
        assertEquals(KuroPrefs.SKINS.map { it.id }.drop(1) + "black", walked)
        assertEquals("black", KuroPrefs.getBreed(ctx))
        KuroPrefs.setBreed(ctx, "lion")
        assertEquals("black", KuroPrefs.nextBreed(ctx))
    }

    @Test
    fun fishingJsonMergesOverTheFallbackAndAddsStagedIngredientsOnce() {
        // Keys present in the JSON override the fallback, and absent keys keep it. Ingredients are
        // added on top of the treat bag: chicken 3 + 2 = 5. The negative lobster amount leaves
        // lobster at 2.
        val fallback = KuroFishingState(caughtCount = 4, treatSalmon = 7, ruleMode = "focus")
        val parsed = KuroPrefs.parseFishingStateJson(
            """{"fishingCasts":2,"treatBag":{"chicken":3},"ingredients":{"chicken":2,"lobster":-4}}""",
            fallback,
        )
        assertEquals(2, parsed.fishingCasts)
        assertEquals(4, parsed.caughtCount)
        assertEquals(7, parsed.treatSalmon)
        assertEquals(5, parsed.treatChicken)
        assertEquals(2, parsed.treatLobster)
        assertEquals("focus", parsed.ruleMode)
        // Serializing and parsing again gives an equal state, so the staged ingredients are not
        // added a second time.
        val again = KuroPrefs.parseFishingStateJson(KuroPrefs.fishingStateToJson(parsed).toString())
        assertEquals(parsed, again)

        // Unparseable text returns the fallback, except that typingCountEnabled reads true; a JSON
        // array is not accepted as state either.
        assertEquals(fallback.copy(typingCountEnabled = true), KuroPrefs.parseFishingStateJson("{oops", fallback))
        assertEquals(9, KuroPrefs.parseFishingStateJson("[1]", KuroFishingState(fishingCasts = 9)).fishingCasts)
    }

    @Test
    fun fishingStateIsClampedAndTheRuleModeNormalized() {
        // typingProgress 750 is held below keysPerCast and ends at 499. Negative casts become 0,
        // keysPerCast 10 is raised to 500, and an unknown play mode becomes companion.
        val s = KuroPrefs.parseFishingStateJson(
            """{"typingProgress":750,"fishingCasts":-3,"keysPerCast":10,"playMode":"weird","ruleMode":"anti-slack"}""",
        )
        assertEquals(499, s.typingProgress)
        assertEquals(0, s.fishingCasts)
        assertEquals(500, s.keysPerCast)
        assertEquals("companion", s.playMode)
        // Both the hyphen and the underscore spellings map to focus.
        assertEquals("focus", s.ruleMode)
        assertTrue(s.typingCountEnabled)
        assertEquals("focus", KuroPrefs.parseFishingStateJson("""{"ruleMode":"anti_slack"}""").ruleMode)
        val focus = KuroFishingState(ruleMode = "focus")
        // An empty ruleMode becomes casual even over a focus fallback, and serializing an unknown
        // mode writes casual.
        assertEquals("casual", KuroPrefs.parseFishingStateJson("""{"ruleMode":""}""", focus).ruleMode)
        assertEquals("casual", KuroPrefs.fishingStateToJson(KuroFishingState(ruleMode = "x")).getString("ruleMode"))
    }

    @Test
    fun theCrownImpliesTheGoldRodWhichIsOnByDefaultOnceUnlocked() {
        // An unlocked crown implies an unlocked gold rod, which is then in use unless useGoldRod
        // is explicitly false; locked items can be neither used nor worn.
        val crowned = KuroPrefs.parseFishingStateJson("""{"crownUnlocked":true}""")
        assertTrue(crowned.goldRodUnlocked && crowned.useGoldRod)
        assertTrue(KuroPrefs.fishingStateToJson(KuroFishingState(crownUnlocked = true)).getBoolean("goldRodUnlocked"))
        assertFalse(KuroPrefs.parseFishingStateJson("""{"goldRodUnlocked":true,"useGoldRod":false}""").useGoldRod)
        val locked = KuroPrefs.parseFishingStateJson("""{"useGoldRod":true,"wearCrown":true}""")
        assertFalse(locked.useGoldRod || locked.wearCrown)
    }

    @Test
    fun lockedItemsAndEmptyStockAreRefused() {
        // Setters for locked items return the state with the item still off.
        assertFalse(KuroPrefs.setFishingWearCrown(ctx, true).wearCrown)
        assertFalse(KuroPrefs.setFishingUseGoldRod(ctx, true).useGoldRod)
        assertFalse(KuroPrefs.setKnittingWearSantaHat(ctx, true).wearSantaHat)

        // An unknown flavor is spent as chicken, which takes the default chicken stock from 2 to
        // 1.
        val (used, afterTuna) = KuroPrefs.consumeTreatForFeeding(ctx, "tuna")
        assertTrue(used)
        assertEquals(1, afterTuna.treatChicken)
        KuroPrefs.saveFishingState(ctx, KuroFishingState(treatLobster = 0))
        // An empty stock is refused, and the returned state equals the stored one.
        val (refused, state) = KuroPrefs.consumeTreatForFeeding(ctx, "lobster")
        assertFalse(refused)
        assertEquals(KuroPrefs.getFishingState(ctx), state)
    }

    @Test
    fun wearingTheCrownByMergeTakesTheHatOffOnlyWhenPutOn() {
        KuroPrefs.saveFishingState(ctx, KuroFishingState(crownUnlocked = true))
        KuroPrefs.saveKnittingState(ctx, KuroKnittingState(santaHatUnlocked = true, wearSantaHat = true))
        // The merge puts the crown on, which takes off the hat.
        KuroPrefs.mergeFishingStateFromJson(ctx, """{"wearCrown":true}""")
        assertFalse(KuroPrefs.getKnittingState(ctx).wearSantaHat)

        KuroPrefs.saveKnittingState(ctx, KuroKnittingState(santaHatUnlocked = true, wearSantaHat = true))
        // The crown is already on from the previous merge, so this merge changes nothing and the
        // hat stays on; the knitting merge that follows puts the hat on and takes the crown off.
        KuroPrefs.mergeFishingStateFromJson(ctx, """{"wearCrown":true}""")
        assertTrue(KuroPrefs.getKnittingState(ctx).wearSantaHat)
        KuroPrefs.mergeKnittingStateFromJson(ctx, """{"wearSantaHat":true}""")
        assertFalse(KuroPrefs.getFishingState(ctx).wearCrown)
    }

    @Test
    fun knittingMergesNeverLowerProgressOrRelockAndRejectBadTotals() {
        val fallback = KuroKnittingState(totalSeconds = 6000.0, santaHatUnlocked = true, sessionsCount = 4)
        // Every incoming value is lower than the fallback, so the merge keeps the fallback whole;
        // a higher total, 7000 over 6000, is taken.
        val merged = KuroPrefs.parseKnittingStateJson(
            """{"totalSeconds":3000,"santaHatUnlocked":false,"sessionsCount":1}""",
            fallback,
        )
        assertEquals(fallback, merged)
        assertEquals(7000.0, KuroPrefs.parseKnittingStateJson("""{"totalSeconds":7000}""", fallback).totalSeconds, 0.0)

        // Negative and NaN totals read as 0.
        assertEquals(0.0, KuroPrefs.parseKnittingStateJson("""{"totalSeconds":-5}""").totalSeconds, 0.0)
        assertEquals(0.0, KuroPrefs.parseKnittingStateJson("""{"totalSeconds":"NaN"}""").totalSeconds, 0.0)
        // Serializing also writes NaN as 0 and drops wearSantaHat, because the hat is not
        // unlocked.
        val nan = KuroPrefs.knittingStateToJson(KuroKnittingState(totalSeconds = Double.NaN, wearSantaHat = true))
        assertEquals(0.0, nan.getDouble("totalSeconds"), 0.0)
        assertFalse(nan.getBoolean("wearSantaHat"))
    }
}
