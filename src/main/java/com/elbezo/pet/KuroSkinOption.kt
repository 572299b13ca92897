package com.elbezo.pet

/** 宠物皮肤。 */
data class KuroSkinOption(
    val id: String,
    val emoji: String,
    val name: String,
    val accentHex: Int,
)
