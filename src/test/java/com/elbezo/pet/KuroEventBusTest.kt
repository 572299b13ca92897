/*
 * Tests KuroEventBus under Robolectric with one recording listener that appends a line to heard
 * for each delivered event. heardNow runs the paused main looper before reading, so assertions see
 * only what was delivered on the main thread. The bus is a global object, so setUp sets every flag
 * the tests touch to false and registers the listener, and tearDown unregisters it; this keeps
 * state from carrying over between tests.
 */
package com.elbezo.pet

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class KuroEventBusTest {
    private val heard = mutableListOf<String>()
    /**
     * Records the delivery thread for taps only, so it can be compared with the main looper's
     * thread.
     */
    private val threads = mutableListOf<Thread>()
    /**
     * Only four callbacks are overridden; any other event reaching this listener leaves no record.
     */
    private val listener = object : KuroPetListener {
        override fun onScreenTap(nx: Float, ny: Float) {
            heard += "tap"
            threads += Thread.currentThread()
        }
        override fun onPrivacyChanged(active: Boolean) { heard += "privacy $active" }
        override fun onImeVisibilityChanged(visible: Boolean) { heard += "ime $visible" }
        override fun onPetVisibilityChanged(visible: Boolean) { heard += "pet $visible" }
    }

    @Before
    fun setUp() {
        with(KuroEventBus) {
            listOf(
                privacyActive, systemImeVisible, inAppImeVisible, imeVisible, overlayRunning,
                overlayHidden, overlayFishingActive, previewFishingActive, mainActivityResumed,
            ).forEach { it.set(false) }
        }
        KuroEventBus.register(listener)
    }

    @After
    fun tearDown() = KuroEventBus.unregister(listener)

    private fun heardNow(): List<String> {
        // Posted events wait in Robolectric's paused main looper until idle runs them; clearing
        // after the copy makes each call return only the events that are new.
        shadowOf(Looper.getMainLooper()).idle()
        return heard.toList().also { heard.clear() }
    }

    @Test
    fun listenersHearOnTheMainThreadOnceEach() {
        // A second registration of the same listener must still give exactly one delivery per
        // event.
        KuroEventBus.register(listener)
        // Posted from a background thread and joined; single() also fails if the tap arrived
        // twice.
        thread { KuroEventBus.postScreenTap(0.5f, 0.5f) }.join()
        assertEquals(listOf("tap"), heardNow())
        assertSame(Looper.getMainLooper().thread, threads.single())
    }

    @Test
    fun privacyPostsOnlyOnAChange() {
        KuroEventBus.postPrivacyChanged(true)
        // The repeated true is not a change, so it produces no event.
        KuroEventBus.postPrivacyChanged(true)
        KuroEventBus.postPrivacyChanged(false)
        assertEquals(listOf("privacy true", "privacy false"), heardNow())
    }

    @Test
    fun theSystemAndInAppImeSignalsMerge() {
        // The merged value is visible when either signal is visible: the system shows it (ime
        // true), the in-app signal adds nothing, the system hides it (the in-app signal still
        // holds it visible), and only the in-app hide gives ime false.
        KuroEventBus.postImeVisibilityChanged(true)
        KuroEventBus.postInAppImeVisibilityChanged(true)
        KuroEventBus.postImeVisibilityChanged(false)
        assertEquals(listOf("ime true"), heardNow())
        KuroEventBus.postInAppImeVisibilityChanged(false)
        assertEquals(listOf("ime false"), heardNow())

        // Leaving the foreground clears the in-app signal before the visibility event.
        KuroEventBus.postInAppImeVisibilityChanged(true)
        heardNow()
        // Pausing the main screen hides the in-app keyboard first, then the pet, and clears the
        // stored in-app flag.
        KuroEventBus.postMainActivityResumedChanged(false)
        assertEquals(listOf("ime false", "pet false"), heardNow())
        assertFalse(KuroEventBus.inAppImeVisible.get())
    }

    @Test
    fun petVisibilityFollowsTheOverlayAndAStoppedOverlayIsNeitherHiddenNorFishing() {
        // Each step flips pet visibility: overlay running gives true, overlay hidden gives false,
        // main screen resumed gives true, paused gives false.
        KuroEventBus.postOverlayStateChanged(true)
        KuroEventBus.postOverlayHiddenChanged(true)
        KuroEventBus.postMainActivityResumedChanged(true)
        KuroEventBus.postMainActivityResumedChanged(false)
        assertEquals(listOf("pet true", "pet false", "pet true", "pet false"), heardNow())

        // Set directly, so no event is posted.
        KuroEventBus.overlayFishingActive.set(true)
        assertTrue(KuroEventBus.isAnyFishingActive())
        // Stopping the overlay clears both its hidden flag and its fishing flag; the only event
        // posted is pet false.
        KuroEventBus.postOverlayStateChanged(false)
        assertFalse(KuroEventBus.overlayHidden.get())
        assertFalse(KuroEventBus.isAnyFishingActive())
        assertEquals(listOf("pet false"), heardNow())
    }
}
