/*
 * Runs the launcher activity under Robolectric, with a MockWebServer on the port of the app's
 * configured address, and checks which activity it starts next and what it writes to the "SHARED"
 * preferences. Every test goes through launch(), which resolves the launcher intent and builds
 * that activity, and then through started(), which runs main-thread work until some activity has
 * been started. startHost must run before any launch because it sets up the provider, blocks the
 * advertising-id bind and opens the server. The "one_launch" flag and the saved "url" decide
 * whether a launch asks the server at all.
 */
package com.vallatia.etyfolwn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.internal.FacebookInitProvider
import com.yandex.metrica.YandexMetrica
import java.net.URI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app from its launcher intent, as Android does, and follows where it sends the user. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the app reads and writes, so tests can seed it before a launch and
     * check it afterwards.
     */
    private val prefs = app.getSharedPreferences("SHARED", Context.MODE_PRIVATE)
    /**
     * One server per test; a test that shuts it down makes every later request in that test fail
     * to connect.
     */
    private val server = MockWebServer()
    /**
     * Set by launch(), so tests read isFinishing or call methods on the activity that was last
     * launched; reading it before any launch throws.
     */
    private lateinit var launched: Activity

    @Before
    fun startHost() {
        // What Android does at start and Robolectric does not: create the manifest's provider, and
        // refuse a bind to the advertising-id service that this device lacks.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        // Only the port is taken from the app's address string; the app's requests then reach this
        // server.
        server.start(URI(app.getString(R.string.adress)).port)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun launch(): Intent {
        // The !! fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName gives a Class of unknown type, and buildActivity needs an Activity class,
        // hence the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume before the test goes on.
        launched = Robolectric.buildActivity(activity, intent).setup().get()
        return started()
    }

    // The app answers on background threads and comes back through runOnUiThread.
    private fun started(): Intent {
        // A 20-second deadline; each round sleeps 20 ms so background threads can post their work,
        // and idle() then runs it on the main looper.
        val end = System.currentTimeMillis() + 20_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // peek only looks, but this call removes the start, so the next launch() waits for a new
        // one.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun offlineLaunchOpensTheGame() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With the default network inactive, the assertions expect Main, the launcher to finish,
        // and no request to the server.
        shadowOf(cm).setDefaultNetworkActive(false)
        val started = launch()
        assertEquals(Main::class.java.name, started.component!!.className)
        assertTrue(launched.isFinishing)
        assertEquals(0, server.requestCount)

        val game = Robolectric.buildActivity(Main::class.java, started).setup().get()
        val row = game.findViewById<RecyclerView>(R.id.spinner1).getChildAt(0) as ImageView
        // The first visible row of the first reel is expected to show img_6 when the game opens.
        assertEquals(R.drawable.img_6, shadowOf(row.drawable).createdFromResId)
    }

    @Test
    fun firstLaunchOnlineAsksTheServer() {
        // An answer of "0" leads to Main, and "0" itself is saved as the url, which spares later
        // launches the request.
        server.enqueue(MockResponse().setBody("0"))
        val game = launch()
        assertEquals(Main::class.java.name, game.component!!.className)
        // Passes only because the stub keeps the config it was activated with.
        assertEquals(app.getString(R.string.appmetrika), YandexMetrica.config!!.apiKey)
        assertEquals("0", prefs.getString("url", null))
        assertFalse(prefs.getBoolean("one_launch", true))
        // The game then starts with its first-start values.
        Robolectric.buildActivity(Main::class.java, game).setup()
        assertEquals("1000", prefs.getString("coins", null))

        // Clearing the preferences makes the next launch count as a first one again.
        prefs.edit().clear().commit()
        server.enqueue(MockResponse().setBody("https://example.test/offer?a=1"))
        assertEquals(WB::class.java.name, launch().component!!.className)
        assertEquals("https://example.test/offer?a=1", prefs.getString("url", null))
        assertFalse(prefs.getBoolean("one_launch", true))
        // Both answered launches reached the server, one request each.
        assertEquals(2, server.requestCount)

        // An error status is no answer: nothing is saved, and the next launch asks again.
        prefs.edit().clear().commit()
        server.enqueue(MockResponse().setResponseCode(500).setBody("error page"))
        assertEquals(Main::class.java.name, launch().component!!.className)
        assertEquals(null, prefs.getString("url", null))
        assertTrue(prefs.getBoolean("one_launch", true))

        prefs.edit().clear().commit()
        // With the server gone the request fails to connect; the launch still reaches Main, and
        // "one_launch" stays unset, so a later launch would ask again.
        server.shutdown()
        assertEquals(Main::class.java.name, launch().component!!.className)
        assertTrue(prefs.getBoolean("one_launch", true))
    }

    @Test
    fun deepLinkQueryFollowsTheAnswer() {
        // Facebook's servers can't be reached here, so no deferred link comes back: the launcher's
        // own call with a link's query stands for it.
        prefs.edit().putBoolean("one_launch", false).putString("url", "0").commit()
        launch()
        server.enqueue(MockResponse().setBody("https://example.test/offer?a=1"))
        (launched as MainActivity).getInfoFromServer("utm_source=fb")
        assertEquals(WB::class.java.name, started().component!!.className)
        // The query is appended to the answer with "&", and the result is saved as the url.
        assertEquals("https://example.test/offer?a=1&utm_source=fb", prefs.getString("url", null))
    }

    @Test
    fun laterLaunchFollowsTheSavedUrl() {
        // The flag is false and a url is saved, so neither launch below may reach the server.
        prefs.edit().putBoolean("one_launch", false).putString("url", "0").commit()
        assertEquals(Main::class.java.name, launch().component!!.className)
        prefs.edit().putString("url", "https://example.test/offer").commit()
        assertEquals(WB::class.java.name, launch().component!!.className)
        assertEquals(0, server.requestCount)

        // Without a saved url, a launch asks the server again even though "one_launch" is already
        // false.
        prefs.edit().remove("url").commit()
        server.enqueue(MockResponse().setBody("https://example.test/next"))
        assertEquals(WB::class.java.name, launch().component!!.className)
        assertEquals("https://example.test/next", prefs.getString("url", null))
        assertEquals(1, server.requestCount)
    }
}
