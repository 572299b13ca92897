/*
 * Holds an immutable snapshot of the fishing mode settings, typing progress, cast and catch
 * counters, treat stock, crown and gold-rod flags and dex tallies, with defaults for a fresh
 * state. Keys per cast and the starting cast count default to constants from KuroPrefs. Every
 * field is a val, so any change needs a new instance, such as one made with the generated copy.
 */
package com.elbezo.pet

/** 釣魚狀態快照。 */
data class KuroFishingState(
    val active: Boolean = false,
    val ruleMode: String = "casual",
    val playMode: String = "companion",
    val reelMode: String = "bar",
    val sceneId: String = "boat",
    val typingCountEnabled: Boolean = false,
    val keysPerCast: Int = KuroPrefs.KEYS_PER_FISHING_CAST,
    val typingProgress: Int = 0,
    val typingTotalKeys: Int = 0,
    val fishingCasts: Int = KuroPrefs.INITIAL_FISHING_CASTS,
    val caughtCount: Int = 0,
    val perfectCount: Int = 0,
    val luckyCastsLeft: Int = 0,
    val treatChicken: Int = 2,
    val treatSalmon: Int = 2,
    val treatLobster: Int = 2,
    val crownUnlocked: Boolean = false,
    val wearCrown: Boolean = false,
    val goldRodUnlocked: Boolean = false,
    val useGoldRod: Boolean = false,
    val dexDrumstick: Int = 0,
    val dexSalmon: Int = 0,
    val dexLobster: Int = 0,
    val dexCrown: Int = 0,
) {
    /**
     * Maps a treat flavor to its stock. "salmon" and "lobster" read their own counts, and any
     * other string, including an unknown one, reads the chicken count.
     */
    fun treatStock(flavor: String): Int =
        when (flavor) {
            "salmon" -> treatSalmon
            "lobster" -> treatLobster
            else -> treatChicken
        }
}
