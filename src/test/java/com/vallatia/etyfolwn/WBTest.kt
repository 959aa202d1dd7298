/*
 * Seeds a "url" in the "SHARED" preferences, builds WB under Robolectric and checks its WebView
 * through the shadow. The tests check which address is loaded, the progress bar and WebView
 * visibility before and after a page finishes, and the "URLTwo" value written at that point. They
 * also check how back presses use the WebView's history before the screen closes.
 */
package com.vallatia.etyfolwn

import android.content.Context
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WBTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SHARED", Context.MODE_PRIVATE)

    @Test
    fun loadsTheSavedPageThenTheLastFinishedOne() {
        prefs.edit().putString("url", "https://example.test/offer").commit()
        val screen = Robolectric.buildActivity(WB::class.java).setup().get()
        val web = screen.findViewById<WebView>(R.id.wb)
        val progress = screen.findViewById<View>(R.id.progress_bar)
        // The shadow records the last loadUrl call without loading anything.
        assertEquals("https://example.test/offer", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, progress.visibility)
        assertFalse(web.isShown)

        // No page ever loads here, so the test calls the client's onPageFinished itself.
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.test/step2")
        assertEquals("https://example.test/step2", prefs.getString("URLTwo", null))
        assertEquals(View.GONE, progress.visibility)
        assertTrue(web.isShown)

        val next = Robolectric.buildActivity(WB::class.java).setup().get()
        // The new screen is expected to open the saved "URLTwo" and not the seeded "url".
        assertEquals("https://example.test/step2", shadowOf(next.findViewById<WebView>(R.id.wb)).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        prefs.edit().putString("url", "https://example.test/offer").commit()
        val screen = Robolectric.buildActivity(WB::class.java).setup().get()
        val web = screen.findViewById<WebView>(R.id.wb)
        // The page history as the WebView would record it: the saved page, then one link followed.
        shadowOf(web).pushEntryToHistory("https://example.test/offer")
        // Two entries make canGoBack true for the first back press.
        shadowOf(web).pushEntryToHistory("https://example.test/step2")
        screen.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        // The count stays at 1: this press went back no further, and the screen finishes instead.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(screen.isFinishing)
    }
}
