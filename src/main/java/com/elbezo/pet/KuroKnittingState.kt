/*
 * Holds an immutable snapshot of the knitting toggle, total seconds, session count and Santa hat
 * flags.
 */
package com.elbezo.pet

data class KuroKnittingState(
    val enabled: Boolean = true,
    val totalSeconds: Double = 0.0,
    val santaHatUnlocked: Boolean = false,
    val wearSantaHat: Boolean = false,
    val santaHatBubbleDismissed: Boolean = false,
    val sessionsCount: Int = 0,
)
