package com.elbezo.pet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, its host here, and prints what the main screen shows. It asserts
 * nothing and is not a test: run it with `mvn -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(controller.get().previewWebView)
        // Robolectric's WebView loads nothing by itself: have it finish loads as a real one would,
        // then load the page the app asked for again.
        webView.performSuccessfulPageLoadClientCallbacks()
        controller.get().previewWebView!!.loadUrl(webView.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        println("== ElbeZo main screen ==")
        printTexts(controller.get().window.decorView)
        println("page: ${webView.lastLoadedUrl}")
        println("last JavaScript sent to the page: ${webView.lastEvaluatedJavascript}")
        controller.pause().stop().destroy()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is CompoundButton -> println("[${view.text}] enabled=${view.isEnabled} checked=${view.isChecked}")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
