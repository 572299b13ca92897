package com.elbezo.pet

/** 吊牌單格狀態：暗/亮、標籤底字與材質。 */
data class KuroNameTagEntry(
    val hidden: Boolean = false,
    val name: String = "",
    val material: String = "silver",
)
