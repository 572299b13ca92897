/*
 * Defines the callback set for pet events, with every method given an empty default body so an
 * implementer overrides only the ones it needs.
 */
package com.elbezo.pet

interface KuroPetListener {
    fun onSettingsChanged() {}
    fun onPrivacyChanged(active: Boolean) {}
    fun onPetVisibilityChanged(visible: Boolean) {}
    fun onHardwareKey(vk: Int, isDown: Boolean, repeat: Boolean) {}
    fun onGamepadState(json: String) {}
    fun onScreenTap(nx: Float, ny: Float) {}
    fun onPrivacyTyping() {}
    fun onTypingBurst(count: Int, kind: String) {}
    fun onOverlayStateChanged(running: Boolean) {}
    fun onImeVisibilityChanged(visible: Boolean) {}
    fun onFishingStateChanged(state: KuroFishingState, source: String) {}
    fun onKnittingStateChanged(state: KuroKnittingState, source: String) {}
    /**
     * arg defaults to null, so a command can be sent with just its action.
     */
    fun onOverlayFishingCommand(action: String, arg: String? = null) {}
    fun onOverlayKnittingCommand(action: String, arg: String? = null) {}
}
