/*
 * Carries pet-related events from any thread to registered listeners on the main thread, and keeps
 * the shared flags that describe IME, overlay, fishing and foreground state. Each post method may
 * update those flags right away, then queues a main-thread callback to every listener. Privacy and
 * IME changes notify only when their value flips. Pet visibility is recomputed and sent on every
 * overlay or foreground change.
 */
package com.elbezo.pet

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

object KuroEventBus {
    /**
     * Every callback is queued here, even when posted from the main thread, so listeners always
     * run later and in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Registering the same listener twice has no effect. Each loop works on a snapshot, so a
     * listener may unregister itself during a callback.
     */
    private val listeners = CopyOnWriteArraySet<KuroPetListener>()
    /**
     * This is stamped on the caller's thread before the callback is queued. It changes even when
     * no listener is registered.
     */
    @Volatile var lastTypingSignalMs = 0L

    @Volatile var lastPetTouchDownMs: Long = 0L
    @Volatile var lastImeSensorEmitMs = 0L

    fun markPetTouchDown() { lastPetTouchDownMs = System.currentTimeMillis() }

    fun register(listener: KuroPetListener) {
        listeners.add(listener)
    }

    fun unregister(listener: KuroPetListener) {
        listeners.remove(listener)
    }

    fun postTypingBurst(count: Int, kind: String = "char") {
        lastTypingSignalMs = System.currentTimeMillis()
        if (Log.isLoggable("ElbeZo", Log.DEBUG)) {
            Log.d("ElbeZo", "typingBurst kind=$kind count=$count")
        }
        mainHandler.post {
            listeners.forEach { it.onTypingBurst(count, kind) }
        }
    }

    fun postHardwareKey(vk: Int, isDown: Boolean, repeat: Boolean = false) {
        mainHandler.post {
            listeners.forEach { it.onHardwareKey(vk, isDown, repeat) }
        }
    }

    fun postGamepadState(json: String) {
        mainHandler.post {
            listeners.forEach { it.onGamepadState(json) }
        }
    }

    fun postScreenTap(nx: Float, ny: Float) {
        mainHandler.post {
            listeners.forEach { it.onScreenTap(nx, ny) }
        }
    }

    val privacyActive = AtomicBoolean(false)

    fun postPrivacyChanged(active: Boolean) {
        // getAndSet returns the old value, so only a real change is posted. For example, two calls
        // with true send a single true event.
        if (privacyActive.getAndSet(active) != active) {
            mainHandler.post { listeners.forEach { it.onPrivacyChanged(active) } }
        }
    }

    fun postPrivacyTyping() {
        mainHandler.post { listeners.forEach { it.onPrivacyTyping() } }
    }

    /** 系统输入法是否正在显示 */
    val systemImeVisible = AtomicBoolean(false)

    /**
     * App 内输入法是否正在显示。
     * 只在前台时有效，离开前台时会被重置。
     */
    val inAppImeVisible = AtomicBoolean(false)

    /**
     * 输入法可见性的**合流**信号：两者任一为 true 即为 true。
     */
    val imeVisible = AtomicBoolean(false)

    private fun recomputeImeVisibility() {
        // The two sources are merged. If the system IME is true and the in-app IME is false, the
        // result is true. A later in-app true leaves it unchanged, so nothing more is posted.
        val combined = systemImeVisible.get() || inAppImeVisible.get()
        if (imeVisible.getAndSet(combined) != combined) {
            mainHandler.post { listeners.forEach { it.onImeVisibilityChanged(combined) } }
        }
    }

    fun postImeVisibilityChanged(visible: Boolean) {
        systemImeVisible.set(visible)
        recomputeImeVisibility()
    }

    fun postInAppImeVisibilityChanged(visible: Boolean) {
        inAppImeVisible.set(visible)
        recomputeImeVisibility()
    }

    /**
     * 宠物可见性相关状态：
     *   - overlayRunning = 悬浮窗正在运行
     *   - overlayHidden  = 悬浮窗已被隐藏
     *   - mainActivityResumed = 主界面处于前台
     *
     * 悬浮窗运行且未隐藏，或主界面处于前台，即视为至少有一个宠物可见。
     */
    val overlayRunning = AtomicBoolean(false)
    val overlayHidden = AtomicBoolean(false)
    /** 悬浮窗钓鱼是否正在进行 */
    val overlayFishingActive = AtomicBoolean(false)
    val previewFishingActive = AtomicBoolean(false)
    val mainActivityResumed = AtomicBoolean(false)

    /** 无障碍服务是否已连接 */
    val accessibilityConnected = AtomicBoolean(false)

    /**
     * The overlay counts only while it is running and not hidden. The main screen counts whenever
     * it is resumed.
     */
    fun isAnyPetVisible(): Boolean {
        val overlayVisible = overlayRunning.get() && !overlayHidden.get()
        return overlayVisible || mainActivityResumed.get()
    }

    fun isAnyFishingActive(): Boolean =
        overlayFishingActive.get() || previewFishingActive.get()

    fun postOverlayHiddenChanged(hidden: Boolean) {
        overlayHidden.set(hidden)
        notifyPetVisibility()
    }

    fun postMainActivityResumedChanged(resumed: Boolean) {
        mainActivityResumed.set(resumed)
        // Leaving the foreground clears the in-app IME flag first. This can send an IME-hidden
        // event before the visibility event.
        if (!resumed) {
            inAppImeVisible.set(false)
            recomputeImeVisibility()
        }
        notifyPetVisibility()
    }

    private fun notifyPetVisibility() {
        // The value is read at call time and posted every time, even when it is unchanged.
        val v = isAnyPetVisible()
        mainHandler.post { listeners.forEach { it.onPetVisibilityChanged(v) } }
    }

    fun postSettingsChanged() {
        mainHandler.post { listeners.forEach { it.onSettingsChanged() } }
    }

    fun postOverlayStateChanged(running: Boolean) {
        overlayRunning.set(running)
        // A stopped overlay drops its hidden and fishing flags so they do not carry into the next
        // run. previewFishingActive is left alone.
        if (!running) {
            overlayHidden.set(false)
            overlayFishingActive.set(false)
        }
        mainHandler.post { listeners.forEach { it.onOverlayStateChanged(running) } }
        // Listeners get the overlay state event before the pet visibility event that follows it.
        notifyPetVisibility()
    }

    /**
     * These remaining posts store no state here. They only forward their arguments to listeners on
     * the main thread.
     */
    fun postFishingStateChanged(state: KuroFishingState, source: String) {
        mainHandler.post { listeners.forEach { it.onFishingStateChanged(state, source) } }
    }

    fun postOverlayFishingCommand(action: String, arg: String? = null) {
        mainHandler.post { listeners.forEach { it.onOverlayFishingCommand(action, arg) } }
    }

    fun postKnittingStateChanged(state: KuroKnittingState, source: String) {
        mainHandler.post { listeners.forEach { it.onKnittingStateChanged(state, source) } }
    }

    fun postOverlayKnittingCommand(action: String, arg: String? = null) {
        mainHandler.post { listeners.forEach { it.onOverlayKnittingCommand(action, arg) } }
    }
}
