/*
 * Keeps the pet's settings in one private SharedPreferences file and hands them to the JS side as
 * one JSON string. Simple getters fall back to a default or a fixed allow-list when the stored
 * value is missing or unknown. Setters clamp or normalize before writing, so reads and writes
 * agree on the same set of values. Fishing, knitting and name-tag data are stored as JSON strings,
 * and each has a parse, sanitize and serialize path so every load and save passes through the same
 * clamps. The setters and merges that put on the fishing crown or the knitting Santa hat take the
 * other one off, so at most one is worn.
 */
package com.elbezo.pet

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONObject

/**
 * 统一的 SharedPreferences 封装：所有可调项的读、写、持久化；
 * 以及 JSON 拼装（toJsJson）与循环品种逻辑。
 */
object KuroPrefs {

    /**
     * Fixed keystroke budget per cast: sanitize always overwrites keysPerCast with this value and
     * holds typingProgress in 0..499, so a stored progress of 750 reads back as 499.
     */
    const val KEYS_PER_FISHING_CAST = 500
    // 初始钓鱼次数
    const val INITIAL_FISHING_CASTS = 5
    /** 累计织作目标秒数（1.5 h） */
    const val KNITTING_TARGET_SECONDS = 90.0 * 60.0  // 5400

    /**
     * Order matters: nextBreed walks this list by index and wraps from the last entry back to the
     * first. Each id is the value getBreed and setBreed store.
     */
    val SKINS: List<KuroSkinOption> = listOf(
        KuroSkinOption("black",         "🐈‍⬛", "小黑猫", 0xFFC8F538.toInt()),
        KuroSkinOption("ragdoll",        "🐱", "布偶猫", 0xFF7AC7FF.toInt()),
        KuroSkinOption("orange-tabby",   "🍊", "大橘猫", 0xFFFFAE42.toInt()),
        KuroSkinOption("calico",         "🌸", "三花猫", 0xFFFF88B5.toInt()),
        KuroSkinOption("tuxedo",         "🐄", "奶牛猫", 0xFFD8E2F0.toInt()),
        KuroSkinOption("siamese",        "🤎", "暹罗猫", 0xFFD4A373.toInt()),
        KuroSkinOption("dafeiyu",        "🐳", "大肥鱼", 0xFF5CC8FF.toInt()),
        KuroSkinOption("naiwa",          "", "奶蛙", 0xFFFFE14D.toInt())
    )

    /**
     * Every key in this object lives in this single private file, so changing the name would make
     * every stored value read as its default.
     */
    private const val PREF_NAME = "elbezo_prefs"
    /**
     * Fishing and knitting states are stored as whole JSON strings under these keys rather than as
     * separate entries, so each save rewrites the entire state.
     */
    private const val KEY_FISHING_STATE = "fishing_state_v1"
    private const val KEY_KNITTING_STATE = "knitting_state_v1"

    /**
     * Fetched on every access rather than kept in a field, so the object holds no Context. In the
     * setters, apply() updates the in-memory values at once and writes to disk in the background.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // —— Language ————————————————————————————————————————————
    fun getLanguage(ctx: Context): String = sp(ctx).getString("language", "auto") ?: "auto"
    /**
     * Stored as given with no validation; getLanguage only substitutes "auto" when the key is
     * absent.
     */
    fun setLanguage(ctx: Context, v: String) { sp(ctx).edit().putString("language", v).apply() }

    // —— Breed ——————————————————————————————————————————————
    fun getBreed(ctx: Context): String = sp(ctx).getString("breed", "black") ?: "black"
    /**
     * Accepts any id, including ones absent from SKINS; nextBreed treats such an id as index -1
     * and moves to the first skin.
     */
    fun setBreed(ctx: Context, v: String) { sp(ctx).edit().putString("breed", v).apply() }

    // —— Render mode: 2d | 3d | 3d-flat ——
    fun getRenderMode(ctx: Context): String = when (sp(ctx).getString("render_mode", "2d")) {
        "2d", "3d", "3d-flat" -> sp(ctx).getString("render_mode", "2d")!!
        else -> "2d"
    }
    /**
     * Anything other than the two 3D variants is stored as "2d", matching the fallback the getter
     * applies on read; "3D" with a capital letter, for instance, is saved as "2d".
     */
    fun setRenderMode(ctx: Context, v: String) {
        val s = if (v == "3d" || v == "3d-flat") v else "2d"
        sp(ctx).edit().putString("render_mode", s).apply()
    }

    // —— Collar：猫猫项圈颜色 ——
    fun getCollarColor(ctx: Context): String {
        // Any value outside the four colors, and a missing key, reads as "none".
        return when (sp(ctx).getString("collar_color", "none")) {
            "red", "blue", "pink", "green" -> sp(ctx).getString("collar_color", "none")!!
            else -> "none"
        }
    }
    fun setCollarColor(ctx: Context, v: String) {
        // Same allow-list as getCollarColor; keep both in step when adding a color, or the new
        // color is saved but read back as "none".
        val allowed = setOf("red", "blue", "pink", "green")
        val s = if (v in allowed) v else "none"
        sp(ctx).edit().putString("collar_color", s).apply()
    }

    /**
     * Holds one JSON object keyed by skin id, and each value carries hidden, name and material.
     */
    private const val PREF_CAT_NAME_TAGS = "cat_name_tags"

    /**
     * Any material outside this set normalizes to "silver".
     */
    private val VALID_TAG_MATERIALS = setOf(
        "silver", "gold", "rose", "cobalt", "obsidian", "cream", "crimson",
    )

    /**
     * Trims the name, collapses each whitespace run to one space, then keeps at most 8 Unicode
     * code points. For example, "  Mi   Mi  " becomes "Mi Mi", and a ten-letter name is cut to its
     * first eight letters.
     */
    private fun normalizeTagName(raw: String): String {
        val t = raw.trim().replace(Regex("\\s+"), " ")
        if (t.isEmpty()) return ""
        val sb = StringBuilder()
        var count = 0
        var i = 0
        while (i < t.length && count < 8) {
            val cp = t.codePointAt(i)
            sb.appendCodePoint(cp)
            // Advances by the code point's char count so a surrogate pair is counted once and
            // never split.
            i += Character.charCount(cp)
            count++
        }
        return sb.toString()
    }

    private fun normalizeTagMaterial(raw: String?): String {
        // Null, blank or unknown materials fall back to "silver". Case is folded with Locale.ROOT,
        // so "GOLD" becomes "gold" whatever the device locale.
        val m = raw?.trim()?.lowercase(Locale.ROOT) ?: "silver"
        return if (m in VALID_TAG_MATERIALS) m else "silver"
    }

    /**
     * Missing or malformed JSON yields an empty object instead of an exception, so a corrupt value
     * only loses tag overrides; the next setNameTagHidden writes a fresh object over it.
     */
    private fun loadCatNameTagsJson(ctx: Context): JSONObject {
        val raw = sp(ctx).getString(PREF_CAT_NAME_TAGS, null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    /**
     * A blank id is treated as "black", and a skin with no stored entry gets a default
     * KuroNameTagEntry. Name and material are normalized on every read, so out-of-range stored
     * values never reach callers.
     */
    fun getCatNameTagEntry(ctx: Context, catId: String): KuroNameTagEntry {
        val id = catId.trim().ifEmpty { "black" }
        val obj = loadCatNameTagsJson(ctx).optJSONObject(id)
            ?: return KuroNameTagEntry()
        val hidden = obj.optBoolean("hidden", false)
        val name = obj.optString("name", "").let { normalizeTagName(it) }
        val material = normalizeTagMaterial(obj.optString("material", "silver"))
        return KuroNameTagEntry(hidden = hidden, name = name, material = material)
    }

    /** Whether the name tag is hidden for this skin. */
    fun isNameTagHidden(ctx: Context, catId: String): Boolean =
        getCatNameTagEntry(ctx, catId).hidden

    /**
     * Read-modify-write of the whole tag object. The entry is rebuilt with only hidden, the
     * normalized name if one existed, and the material, so any other fields in the old entry are
     * dropped.
     */
    fun setNameTagHidden(ctx: Context, catId: String, hidden: Boolean) {
        val id = catId.trim().ifEmpty { "black" }
        // dafeiyu never gets an entry; getCatNameTagsJsonObject also skips it on output.
        if (id == "dafeiyu") return
        val root = loadCatNameTagsJson(ctx)
        val old = root.optJSONObject(id)
        val entry = JSONObject()
        entry.put("hidden", hidden)
        if (old != null && old.has("name")) {
            entry.put("name", normalizeTagName(old.optString("name", "")))
        }
        // old is null when the skin had no entry, and the material then falls back to silver.
        entry.put("material", normalizeTagMaterial(old?.optString("material", "silver")))
        root.put(id, entry)
        sp(ctx).edit().putString(PREF_CAT_NAME_TAGS, root.toString()).apply()
    }

    /** Name tag overrides for `toJsJson` — dafeiyu is skipped. */
    fun getCatNameTagsJsonObject(ctx: Context): JSONObject {
        // Builds a normalized copy for toJsJson: blank ids and dafeiyu are skipped and non-object
        // values are dropped. Each kept entry always has hidden and material, and has a name only
        // when one is stored.
        val src = loadCatNameTagsJson(ctx)
        val out = JSONObject()
        val keys = src.keys()
        while (keys.hasNext()) {
            val id = keys.next().trim()
            if (id.isEmpty() || id == "dafeiyu") continue
            val v = src.optJSONObject(id) ?: continue
            val o = JSONObject()
            o.put("hidden", v.optBoolean("hidden", false))
            if (v.has("name")) o.put("name", normalizeTagName(v.optString("name", "")))
            o.put("material", normalizeTagMaterial(v.optString("material", "silver")))
            out.put(id, o)
        }
        return out
    }

    /** 老物交接 master switch. */
    fun isLaoWuHandoverEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("lao_wu_handover", true)

    fun setLaoWuHandoverEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("lao_wu_handover", v).apply()
    }

    // —— Treat flavor ——
    fun normalizeTreatFlavor(raw: String?): String =
        when (raw) {
            "salmon", "lobster" -> raw!!
            else -> "chicken"
        }

    /**
     * The flavor goes through normalizeTreatFlavor on both read and write, so only chicken, salmon
     * or lobster is ever returned; a stored "tuna" reads as "chicken".
     */
    fun getTreatFlavor(ctx: Context): String =
        normalizeTreatFlavor(sp(ctx).getString("treat_flavor", "chicken"))

    fun setTreatFlavor(ctx: Context, v: String) {
        sp(ctx).edit().putString("treat_flavor", normalizeTreatFlavor(v)).apply()
    }

    /**
     * Two-valued: "focus" and both anti-slack spellings map to "focus"; null, empty and any other
     * value map to "casual".
     */
    private fun normalizeFishingRuleMode(raw: String?, legacyTypingEnabled: Boolean = false): String =
        when (raw) {
            "focus", "anti_slack", "anti-slack" -> "focus"
            else -> "casual"
        }

    /**
     * Central clamp used by parse and serialize, and so by every save. It pins reelMode, sceneId
     * and keysPerCast, derives typingCountEnabled from ruleMode, and floors every counter at zero.
     * It also enforces unlock order: wearing the crown or using the gold rod needs that item
     * unlocked.
     */
    private fun sanitizeFishingState(state: KuroFishingState): KuroFishingState {
        val crownUnlocked = state.crownUnlocked
        // A crown unlock implies a gold-rod unlock, so crownUnlocked=true with
        // goldRodUnlocked=false comes out with both true.
        val goldRodUnlocked = state.goldRodUnlocked || crownUnlocked
        val ruleMode = normalizeFishingRuleMode(state.ruleMode, state.typingCountEnabled)
        return state.copy(
            ruleMode          = ruleMode,
            playMode          = if (state.playMode == "manual") "manual" else "companion",
            reelMode          = "bar",
            sceneId           = "boat",
            typingCountEnabled = ruleMode == "focus",
            keysPerCast       = KEYS_PER_FISHING_CAST,
            typingProgress    = state.typingProgress.coerceIn(0, KEYS_PER_FISHING_CAST - 1),
            typingTotalKeys   = state.typingTotalKeys.coerceAtLeast(0),
            fishingCasts      = state.fishingCasts.coerceAtLeast(0),
            caughtCount       = state.caughtCount.coerceAtLeast(0),
            perfectCount      = state.perfectCount.coerceAtLeast(0),
            luckyCastsLeft    = state.luckyCastsLeft.coerceAtLeast(0),
            treatChicken      = state.treatChicken.coerceAtLeast(0),
            treatSalmon       = state.treatSalmon.coerceAtLeast(0),
            treatLobster      = state.treatLobster.coerceAtLeast(0),
            crownUnlocked     = crownUnlocked,
            wearCrown         = crownUnlocked && state.wearCrown,
            goldRodUnlocked   = goldRodUnlocked,
            useGoldRod        = goldRodUnlocked && state.useGoldRod,
            dexDrumstick      = state.dexDrumstick.coerceAtLeast(0),
            dexSalmon         = state.dexSalmon.coerceAtLeast(0),
            dexLobster        = state.dexLobster.coerceAtLeast(0),
            dexCrown          = state.dexCrown.coerceAtLeast(0),
        )
    }

    /**
     * Reads the keys present in raw and takes every absent one from fallback, so callers pass the
     * current state to merge a partial update. Blank input or any parse error returns the
     * sanitized fallback, and every result goes through sanitizeFishingState.
     */
    fun parseFishingStateJson(raw: String?, fallback: KuroFishingState = KuroFishingState()): KuroFishingState {
        if (raw.isNullOrBlank()) return sanitizeFishingState(fallback)
        return try {
            val j = JSONObject(raw)
            val treatBag      = j.optJSONObject("treatBag")
            val ingredients   = j.optJSONObject("ingredients")
            val dexCounts     = j.optJSONObject("dexCounts")
            // Staged ingredient counts are added to the treat bag below. For example, treatBag
            // chicken 3 plus ingredients chicken 2 parses to treatChicken 5.
            val stagedChicken = ingredients?.optInt("chicken", 0)?.coerceAtLeast(0) ?: 0
            val stagedSalmon  = ingredients?.optInt("salmon", 0)?.coerceAtLeast(0) ?: 0
            val stagedLobster = ingredients?.optInt("lobster", 0)?.coerceAtLeast(0) ?: 0
            val crownUnlocked = j.optBoolean("crownUnlocked", fallback.crownUnlocked)
            val goldRodUnlocked = j.optBoolean("goldRodUnlocked", fallback.goldRodUnlocked) || crownUnlocked
            // When the rod is unlocked and the JSON has no useGoldRod key, the rod is switched on
            // rather than taken from fallback. Without an unlock it is always off.
            val useGoldRod = if (goldRodUnlocked) {
                if (j.has("useGoldRod")) j.optBoolean("useGoldRod", true) else true
            } else {
                false
            }
            // An explicit ruleMode overrides fallback, even an empty string, which becomes
            // "casual"; only a missing key keeps fallback's mode.
            val ruleMode = if (j.has("ruleMode")) {
                normalizeFishingRuleMode(j.optString("ruleMode", ""))
            } else {
                normalizeFishingRuleMode(fallback.ruleMode)
            }
            sanitizeFishingState(
                KuroFishingState(
                    active            = j.optBoolean("active", false),
                    ruleMode          = ruleMode,
                    playMode          = j.optString("playMode", fallback.playMode),
                    reelMode          = "bar",
                    sceneId           = "boat",
                    typingCountEnabled = ruleMode == "focus",
                    keysPerCast       = KEYS_PER_FISHING_CAST,
                    typingProgress    = j.optInt("typingProgress", fallback.typingProgress),
                typingTotalKeys   = j.optInt("typingTotalKeys", fallback.typingTotalKeys),
                fishingCasts      = j.optInt("fishingCasts", fallback.fishingCasts),
                caughtCount       = j.optInt("caughtCount", fallback.caughtCount),
                perfectCount      = j.optInt("perfectCount", fallback.perfectCount),
                luckyCastsLeft    = j.optInt("luckyCastsLeft", fallback.luckyCastsLeft),
                treatChicken      = (treatBag?.optInt("chicken", fallback.treatChicken) ?: fallback.treatChicken) + stagedChicken,
                treatSalmon       = (treatBag?.optInt("salmon", fallback.treatSalmon) ?: fallback.treatSalmon) + stagedSalmon,
                treatLobster      = (treatBag?.optInt("lobster", fallback.treatLobster) ?: fallback.treatLobster) + stagedLobster,
                crownUnlocked     = crownUnlocked,
                wearCrown         = crownUnlocked && j.optBoolean("wearCrown", fallback.wearCrown),
                goldRodUnlocked   = goldRodUnlocked,
                useGoldRod        = useGoldRod,
                dexDrumstick      = dexCounts?.optInt("drumstick", fallback.dexDrumstick) ?: fallback.dexDrumstick,
                dexSalmon         = dexCounts?.optInt("salmon", fallback.dexSalmon) ?: fallback.dexSalmon,
                dexLobster        = dexCounts?.optInt("lobster", fallback.dexLobster) ?: fallback.dexLobster,
                dexCrown          = dexCounts?.optInt("crown", fallback.dexCrown) ?: fallback.dexCrown,
                ),
            )
        } catch (_: Throwable) {
            // Any exception, such as invalid JSON or a non-object root, discards the whole input
            // and keeps fallback.
            sanitizeFishingState(fallback)
        }
    }

    /**
     * Serializes a sanitized copy, so the JSON never carries values the parser would change.
     * forceInactive writes active=false without altering the caller's state object.
     */
    fun fishingStateToJson(state: KuroFishingState, forceInactive: Boolean = false): JSONObject {
        val safe = sanitizeFishingState(state)
        return JSONObject().apply {
            put("active", if (forceInactive) false else safe.active)
            put("ruleMode", safe.ruleMode)
            put("playMode", safe.playMode)
            put("reelMode", "bar")
            put("sceneId", "boat")
            put("typingCountEnabled", safe.typingCountEnabled)
            put("keysPerCast", KEYS_PER_FISHING_CAST)
            put("typingProgress", safe.typingProgress)
            put("typingTotalKeys", safe.typingTotalKeys)
            put("fishingCasts", safe.fishingCasts)
            put("caughtCount", safe.caughtCount)
            put("perfectCount", safe.perfectCount)
            put("luckyCastsLeft", safe.luckyCastsLeft)
            // Always zero, because parsing already added staged ingredients to treatBag. Non-zero
            // values here would be added a second time on the next parse.
            put("ingredients", JSONObject().apply {
                put("chicken", 0)
                put("salmon", 0)
                put("lobster", 0)
            })
            put("treatBag", JSONObject().apply {
                put("chicken", safe.treatChicken)
                put("salmon", safe.treatSalmon)
                put("lobster", safe.treatLobster)
            })
            put("crownUnlocked", safe.crownUnlocked)
            put("wearCrown", safe.wearCrown)
            put("goldRodUnlocked", safe.goldRodUnlocked)
            put("useGoldRod", safe.useGoldRod)
            put("dexCounts", JSONObject().apply {
                put("drumstick", safe.dexDrumstick)
                put("salmon",   safe.dexSalmon)
                put("lobster",  safe.dexLobster)
                put("crown",    safe.dexCrown)
            })
        }
    }

    /**
     * Reads always report active=false whatever is stored. Because saveFishingState also forces it
     * off, active is never restored from preferences.
     */
    fun getFishingState(ctx: Context): KuroFishingState =
        parseFishingStateJson(sp(ctx).getString(KEY_FISHING_STATE, null))
            .copy(active = false)

    fun saveFishingState(ctx: Context, state: KuroFishingState) {
        // forceInactive keeps the stored copy inactive, matching what getFishingState returns.
        val stored = fishingStateToJson(state, forceInactive = true).toString()
        sp(ctx).edit().putString(KEY_FISHING_STATE, stored).apply()
    }

    /** 把传入的 JSON 合并进已存的钓鱼状态并保存；戴上皇冠时摘下圣诞帽。 */
    fun mergeFishingStateFromJson(ctx: Context, jsonStr: String): KuroFishingState {
        // The stored state serves as fallback, so keys missing from jsonStr keep their saved
        // values.
        val previous = getFishingState(ctx)
        val merged = parseFishingStateJson(jsonStr, previous)
        saveFishingState(ctx, merged)
        // Only a change from not wearing to wearing the crown takes off the Santa hat; sending
        // wearCrown=true when the crown is already worn leaves the knitting state alone.
        if (merged.wearCrown && !previous.wearCrown) {
            getKnittingState(ctx)
                .takeIf { it.wearSantaHat }
                ?.let { saveKnittingState(ctx, it.copy(wearSantaHat = false)) }
        }
        return merged
    }

    fun setFishingPlayMode(ctx: Context, mode: String): KuroFishingState {
        // Any mode other than "manual" is stored as "companion".
        val next = getFishingState(ctx).copy(playMode = if (mode == "manual") "manual" else "companion")
        saveFishingState(ctx, next)
        return next
    }

    fun setFishingRuleMode(ctx: Context, mode: String): KuroFishingState {
        // typingCountEnabled is set together with ruleMode, so the copy already matches what
        // sanitize would derive.
        val ruleMode = normalizeFishingRuleMode(mode)
        val next = getFishingState(ctx).copy(
            ruleMode = ruleMode,
            typingCountEnabled = ruleMode == "focus",
        )
        saveFishingState(ctx, next)
        return next
    }

    /**
     * Alias: enabled maps to focus and disabled to casual, so there is no separate typing-count
     * flag.
     */
    fun setFishingTypingCountEnabled(ctx: Context, enabled: Boolean): KuroFishingState =
        setFishingRuleMode(ctx, if (enabled) "focus" else "casual")

    fun setFishingWearCrown(ctx: Context, wear: Boolean): KuroFishingState {
        val prev = getFishingState(ctx)
        // Wearing is granted only when the crown is unlocked; asking to wear a locked crown saves
        // wearCrown=false.
        val next = prev.copy(wearCrown = prev.crownUnlocked && wear)
        saveFishingState(ctx, next)
        // Checks next rather than the request, so a refused wear leaves the Santa hat alone.
        if (next.wearCrown) {
            getKnittingState(ctx)
                .takeIf { it.wearSantaHat }
                ?.let { saveKnittingState(ctx, it.copy(wearSantaHat = false)) }
        }
        return next
    }

    fun setFishingUseGoldRod(ctx: Context, use: Boolean): KuroFishingState {
        val prev = getFishingState(ctx)
        // Without an unlocked gold rod, the saved useGoldRod is false whatever was asked.
        val next = prev.copy(useGoldRod = prev.goldRodUnlocked && use)
        saveFishingState(ctx, next)
        return next
    }

    // —— Consume one treat of the given flavor for feeding ——
    fun consumeTreatForFeeding(ctx: Context, flavor: String): Pair<Boolean, KuroFishingState> {
        // Unknown flavors are treated as chicken.
        val f = normalizeTreatFlavor(flavor)
        val st = getFishingState(ctx)
        // With no stock, nothing is saved and the loaded state is returned with false.
        if (st.treatStock(f) < 1) return false to st
        // Only the chosen flavor drops by one; the zero floor matches sanitize.
        val next: KuroFishingState = when (f) {
            "salmon" -> st.copy(treatSalmon = (st.treatSalmon - 1).coerceAtLeast(0))
            "lobster" -> st.copy(treatLobster = (st.treatLobster - 1).coerceAtLeast(0))
            else -> st.copy(treatChicken = (st.treatChicken - 1).coerceAtLeast(0))
        }
        saveFishingState(ctx, next)
        return true to next
    }

    /**
     * Non-positive, NaN or infinite totals become 0.0, and totals are capped at 99 targets. The
     * unlock is sticky: a hat already unlocked stays unlocked even below target. Wearing the hat
     * and dismissing its bubble both need the unlock; a total of 5400.0 unlocks it, 5399.0 alone
     * does not.
     */
    private fun sanitizeKnittingState(state: KuroKnittingState): KuroKnittingState {
        val total = state.totalSeconds.takeIf { it > 0 && it.isFinite() }
            ?.coerceAtMost(KNITTING_TARGET_SECONDS * 99) ?: 0.0
        val unlocked = state.santaHatUnlocked || total >= KNITTING_TARGET_SECONDS
        return state.copy(
            totalSeconds           = total,
            santaHatUnlocked       = unlocked,
            wearSantaHat           = unlocked && state.wearSantaHat,
            santaHatBubbleDismissed = unlocked && state.santaHatBubbleDismissed,
            sessionsCount          = state.sessionsCount.coerceAtLeast(0),
        )
    }

    /**
     * Merges instead of replacing. totalSeconds and sessionsCount take the larger of fallback and
     * incoming, and the unlock and bubble flags are OR-ed, so an update can never lower progress
     * or relock the hat. enabled and wearSantaHat change only when their keys are present.
     */
    fun parseKnittingStateJson(raw: String?, fallback: KuroKnittingState = KuroKnittingState()): KuroKnittingState {
        if (raw.isNullOrBlank()) return sanitizeKnittingState(fallback)
        return try {
            val j = JSONObject(raw)
            val incomingTotal = if (j.has("totalSeconds")) {
                j.optDouble("totalSeconds", fallback.totalSeconds)
            } else {
                fallback.totalSeconds
            }.takeIf { it.isFinite() && it > 0 } ?: 0.0
            // Example: a fallback of 6000 with an incoming 3000 keeps 6000, while an incoming 7000
            // raises the total to 7000.
            val total = maxOf(fallback.totalSeconds, incomingTotal)
            val unlockedFlag =
                fallback.santaHatUnlocked || j.optBoolean("santaHatUnlocked", false) ||
                    total >= KNITTING_TARGET_SECONDS
            sanitizeKnittingState(
                KuroKnittingState(
                    enabled = if (j.has("enabled")) j.optBoolean("enabled", fallback.enabled) else fallback.enabled,
                    totalSeconds = total,
                    santaHatUnlocked = unlockedFlag,
                    wearSantaHat = if (j.has("wearSantaHat")) j.optBoolean("wearSantaHat", fallback.wearSantaHat) else fallback.wearSantaHat,
                    santaHatBubbleDismissed = fallback.santaHatBubbleDismissed || j.optBoolean("santaHatBubbleDismissed", false),
                    sessionsCount = maxOf(
                        fallback.sessionsCount,
                        if (j.has("sessionsCount")) j.optInt("sessionsCount", fallback.sessionsCount).coerceAtLeast(0)
                        else fallback.sessionsCount,
                    ),
                )
            )
        } catch (_: Throwable) {
            // Malformed input leaves fallback as the result.
            sanitizeKnittingState(fallback)
        }
    }

    /**
     * Writes a sanitized copy, so stored totals are already clamped and the flags agree with the
     * unlock.
     */
    fun knittingStateToJson(state: KuroKnittingState): JSONObject {
        val safe = sanitizeKnittingState(state)
        return JSONObject().apply {
            put("enabled", safe.enabled)
            put("totalSeconds", safe.totalSeconds)
            put("santaHatUnlocked", safe.santaHatUnlocked)
            put("wearSantaHat", safe.wearSantaHat)
            put("santaHatBubbleDismissed", safe.santaHatBubbleDismissed)
            put("sessionsCount", safe.sessionsCount)
        }
    }

    /**
     * With nothing stored, this yields a sanitized default KuroKnittingState.
     */
    fun getKnittingState(ctx: Context): KuroKnittingState =
        parseKnittingStateJson(sp(ctx).getString(KEY_KNITTING_STATE, null))

    fun saveKnittingState(ctx: Context, state: KuroKnittingState) {
        sp(ctx).edit().putString(KEY_KNITTING_STATE, knittingStateToJson(state).toString()).apply()
    }

    /**
     * The saved state is the fallback, so the merge can only raise stored progress.
     */
    fun mergeKnittingStateFromJson(ctx: Context, rawJson: String): KuroKnittingState {
        val merged = parseKnittingStateJson(rawJson, getKnittingState(ctx))
        saveKnittingState(ctx, merged)
        // Unlike the fishing merge, any merged state that wears the hat clears the crown, even if
        // the hat was already on.
        if (merged.wearSantaHat) {
            getFishingState(ctx)
                .takeIf { it.wearCrown }
                ?.let { saveFishingState(ctx, it.copy(wearCrown = false)) }
        }
        return merged
    }

    fun setKnittingWearSantaHat(ctx: Context, wear: Boolean): KuroKnittingState {
        val prev = getKnittingState(ctx)
        // A locked hat cannot be put on; the request then saves wearSantaHat=false.
        val next = prev.copy(wearSantaHat = prev.santaHatUnlocked && wear)
        saveKnittingState(ctx, next)
        // Putting the hat on takes the crown off.
        if (next.wearSantaHat) {
            getFishingState(ctx)
                .takeIf { it.wearCrown }
                ?.let { saveFishingState(ctx, it.copy(wearCrown = false)) }
        }
        return next
    }

    // —— Keyboard layout ————————————————————————————————————
    fun getLayout(ctx: Context): String =
        when (sp(ctx).getString("layout", "65")) {
            "65", "98", "108", "macbook" -> sp(ctx).getString("layout", "65")!!
            else -> "65"
        }
    fun setLayout(ctx: Context, v: String) {
        // Same allow-list as getLayout; unknown layouts are stored as "65".
        val allowed = setOf("65", "98", "108", "macbook")
        val s = if (v in allowed) v else "65"
        sp(ctx).edit().putString("layout", s).apply()
    }

    // —— Keyboard orientation ——————————————————————————————
    fun getOrientation(ctx: Context): String =
        sp(ctx).getString("orientation", "cat") ?: "cat"
    /**
     * Stored without validation; getOrientation defaults to "cat" only when the key is absent.
     */
    fun setOrientation(ctx: Context, v: String) {
        sp(ctx).edit().putString("orientation", v).apply()
    }

    // —— Scale ——————————————————————————————————————————————
    fun getScale(ctx: Context): Float =
        sp(ctx).getFloat("scale", 0.78f).coerceIn(0.35f, 1.4f)
    /**
     * Clamped to 0.35..1.4 on write and again on read, so 2.0 is saved as 1.4.
     */
    fun setScale(ctx: Context, v: Float) {
        sp(ctx).edit().putFloat("scale", v.coerceIn(0.35f, 1.4f)).apply()
    }

    // —— Opacity ————————————————————————————————————————————
    fun getOpacity(ctx: Context): Float =
        sp(ctx).getFloat("opacity", 1f).coerceIn(0.2f, 1f)
    /**
     * Opacity never drops below 0.2 on either path, so 0.05 is saved as 0.2.
     */
    fun setOpacity(ctx: Context, v: Float) {
        sp(ctx).edit().putFloat("opacity", v.coerceIn(0.2f, 1f)).apply()
    }

    // —— Show bubbles ————————————————————————————————————————
    fun isShowKeyBubbles(ctx: Context): Boolean =
        sp(ctx).getBoolean("show_bubbles", true)
    fun setShowKeyBubbles(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("show_bubbles", v).apply()
    }

    // —— Show mouse ——————————————————————————————————————————
    fun isShowMouse(ctx: Context): Boolean =
        sp(ctx).getBoolean("show_mouse", true)
    fun setShowMouse(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("show_mouse", v).apply()
    }

    // —— Sound ——————————————————————————————————————————————
    fun isSoundEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("sound_enabled", true)
    fun setSoundEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("sound_enabled", v).apply()
    }

    // —— Typing clack (separate from main sound) ——
    fun isTypingSoundEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("typing_sound_enabled", false)
    /**
     * Off by default and independent of sound_enabled; toJsJson still sends it as false when
     * audioMuted is passed.
     */
    fun setTypingSoundEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("typing_sound_enabled", v).apply()
    }

    // —— Privacy guard ——————————————————————————————————————
    fun isPrivacyGuardEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("privacy_guard", true)
    /**
     * On by default; toJsJson reports privacyMode only when the caller also passes
     * privacyActive=true.
     */
    fun setPrivacyGuardEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("privacy_guard", v).apply()
    }

    // —— Touch through locked ————————————————————————————————
    fun isTouchThroughLocked(ctx: Context): Boolean =
        sp(ctx).getBoolean("touch_through", false)
    fun setTouchThroughLocked(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("touch_through", v).apply()
    }

    // —— Headphones ———————————————————————
    fun isHeadphonesEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("headphones", false)
    fun setHeadphonesEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("headphones", v).apply()
    }

    // —— Gamepad："auto"｜"on"｜"off" ——
    fun getGamepadMode(ctx: Context): String {
        // Any stored value other than "on" or "off" reads as "auto".
        val v = sp(ctx).getString("gamepad_mode", "auto") ?: "auto"
        return if (v == "on" || v == "off") v else "auto"
    }
    fun setGamepadMode(ctx: Context, v: String) {
        val s = if (v == "on" || v == "off") v else "auto"
        sp(ctx).edit().putString("gamepad_mode", s).apply()
    }

    // —— Tablet mode ————
    fun isTabletEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean("tablet_mode", false)
    /**
     * Stored as a Boolean but sent to JS as the string "on" or "off".
     */
    fun setTabletEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean("tablet_mode", v).apply()
    }

    // —— Tail key mode: smart | edge | off ——
    fun getTailKeyMode(ctx: Context): String =
        when (sp(ctx).getString("tail_key_mode", "smart")) {
            "off", "edge", "smart" -> sp(ctx).getString("tail_key_mode", "smart")!!
            else -> "smart"
        }
    /**
     * Unknown modes are saved as "smart", which is also the getter's fallback.
     */
    fun setTailKeyMode(ctx: Context, v: String) {
        val s = if (v == "edge" || v == "off") v else "smart"
        sp(ctx).edit().putString("tail_key_mode", s).apply()
    }

    // —— FPS cap: 0 or 30 ——
    fun getFpsCap(ctx: Context): Int {
        // Only 30 is kept; every other value, such as 60, reads as 0.
        val v = sp(ctx).getInt("fps_cap", 0)
        return if (v == 30) 30 else 0
    }
    fun setFpsCap(ctx: Context, v: Int) {
        sp(ctx).edit().putInt("fps_cap", if (v == 30) 30 else 0).apply()
    }

    // —— Overlay position ————————————————
    fun getOverlayX(ctx: Context, defaultX: Int): Int = sp(ctx).getInt("overlay_x", defaultX)
    fun getOverlayY(ctx: Context, defaultY: Int): Int = sp(ctx).getInt("overlay_y", defaultY)
    /**
     * Both coordinates are written in one edit, so they are committed together.
     */
    fun setOverlayPos(ctx: Context, x: Int, y: Int) {
        sp(ctx).edit().putInt("overlay_x", x).putInt("overlay_y", y).apply()
    }
    fun clearOverlayPos(ctx: Context) {
        // Removing the keys makes getOverlayX and getOverlayY return the caller's defaults again.
        sp(ctx).edit().remove("overlay_x").remove("overlay_y").apply()
    }

    // —— Breed cycling：当前猫模板 → 下一只 ——————————————————
    fun nextBreed(ctx: Context): String {
        // With the eight skins, "naiwa" is index 7, so (7+1) % 8 = 0 picks "black". An id not in
        // SKINS gives -1 and also moves to the first skin. The new id is saved before it is
        // returned.
        val cur = getBreed(ctx)
        val idx = SKINS.indexOfFirst { it.id == cur }
        val next = SKINS[((idx + 1) % SKINS.size)]
        setBreed(ctx, next.id)
        return next.id
    }

    // —— Build settings JSON for the JS side ——————————————
    fun toJsJson(
        ctx: Context,
        privacyActive: Boolean = false,
        audioMuted: Boolean = false,
        hostRole: String = "preview",
        countTypingKeys: Boolean = true,
    ): String {
        // Every value is read fresh at call time, so the string is a snapshot and must be rebuilt
        // after any setter. The caller's flags gate stored choices: audioMuted forces both sound
        // flags false, privacyMode needs privacyActive and the guard setting, and fishingState is
        // always sent inactive.
        val o = JSONObject().apply {
            put("catBreed",       getBreed(ctx))
            put("renderMode",     getRenderMode(ctx))
            put("collarColor",     getCollarColor(ctx))
            put("catNameTags",     getCatNameTagsJsonObject(ctx))
            put("laoWuHandover",   isLaoWuHandoverEnabled(ctx))
            put("treatFlavor",     getTreatFlavor(ctx))
            put("keyboardLayout",  getLayout(ctx))
            put("keyboardOrientation", getOrientation(ctx))
            put("opacity",        getOpacity(ctx).toDouble())
            put("showKeyBubbles", isShowKeyBubbles(ctx))
            put("soundEnabled",   !audioMuted && isSoundEnabled(ctx))
            put("typingSoundEnabled", !audioMuted && isTypingSoundEnabled(ctx))
            put("audioMuted",     audioMuted)
            put("privacyMode",    privacyActive && isPrivacyGuardEnabled(ctx))
            put("headphones",     isHeadphonesEnabled(ctx))
            put("gamepadMode",    getGamepadMode(ctx))
            put("tabletMode",     if (isTabletEnabled(ctx)) "on" else "off")
            put("tailKeyMode",    getTailKeyMode(ctx))
            put("fpsCap",         getFpsCap(ctx))
            put("showMouse",      isShowMouse(ctx))
            put("language",       getLanguage(ctx))
            put("resolvedLocale", KuroI18n.resolveLocale(ctx))
            put("hostRole",       hostRole)
            put("countTypingKeys", countTypingKeys)
            put("fishingState",   fishingStateToJson(getFishingState(ctx), forceInactive = true))
            put("knittingState",  knittingStateToJson(getKnittingState(ctx)))
        }
        return o.toString()
    }
}
