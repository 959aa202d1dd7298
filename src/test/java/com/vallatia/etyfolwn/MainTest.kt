/*
 * Builds Main under Robolectric to check three things: the "coins", "betty" and "jack" strings are
 * saved on a first start and restored later; clicking spin turns the three reels until a win shows
 * a Snackbar; and Main.ReasonClass pays out by fixed rules over many draws. The reels scroll, and
 * the Snackbar appears, through posted main-thread work, so the spin test moves the main looper's
 * clock by hand. ReasonClass is driven directly, without any activity.
 */
package com.vallatia.etyfolwn

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SHARED", Context.MODE_PRIVATE)

    /**
     * Missing keys come back as null, always in the order coins, betty, jack.
     */
    private fun saved() = listOf("coins", "betty", "jack").map { prefs.getString(it, null) }

    @Test
    fun firstStartSavesTheDefaultsAndLaterStartsRestoreThem() {
        Robolectric.buildActivity(Main::class.java).setup()
        assertEquals(listOf("1000", "5", "100000"), saved())

        // commit() writes synchronously, so the next Main reads these values and not the defaults.
        prefs.edit().putString("coins", "42").putString("betty", "3").putString("jack", "7").commit()
        Robolectric.buildActivity(Main::class.java).setup()
        assertEquals(listOf("42", "3", "7"), saved())
    }

    @Test
    fun spinTurnsTheReelsUntilAWinShowsTheSnackbar() {
        val game = Robolectric.buildActivity(Main::class.java).setup().get()
        val reels = listOf(R.id.spinner1, R.id.spinner2, R.id.spinner3).map { game.findViewById<RecyclerView>(it) }
        var message: TextView? = null
        var spins = 0
        // At most 50 clicks; if none of them wins, message stays null and the !! below fails the
        // test.
        while (message == null && spins++ < 50) {
            game.findViewById<View>(R.id.spinButton).performClick()
            // Short steps: the Snackbar leaves again after its LENGTH_LONG.
            for (step in 1..100) {
                // Each spin gets up to 100 steps of 100 ms; the wait ends when the third reel
                // stops scrolling.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (reels[2].scrollState == RecyclerView.SCROLL_STATE_IDLE) break
            }
            // Each reel comes to rest on the row of its drawn value, 1..7 at positions 6..12.
            reels.forEach {
                assertTrue((it.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() in 6..12)
            }
            // Gives null until a Snackbar has been shown, which keeps the loop spinning.
            message = game.findViewById(com.google.android.material.R.id.snackbar_text)
        }
        assertEquals("You win!", message!!.text.toString())
        // The spins are saved, so a restart goes on from them and not from the first-start values.
        assertNotEquals(listOf("1000", "5", "100000"), saved())
        // The rows 6..12 where the values 1..7 rest show seven different images.
        @Suppress("UNCHECKED_CAST")
        val adapter = reels[0].adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each row is bound into a fresh holder, because the reel has laid out only the rows on
        // screen.
        val shown = (6..12).map { row ->
            val holder = adapter.createViewHolder(reels[0], 0).also { adapter.bindViewHolder(it, row) }
            shadowOf((holder.itemView as ImageView).drawable).createdFromResId
        }
        // Seven distinct resource ids, one for each value 1..7.
        assertEquals(7, shown.toSet().size)
    }

    @Test
    fun reasonClassPaysByItsRules() {
        val rules = Main.ReasonClass()
        rules.setCurrentBalanceCoins(1_000)
        rules.setBid(5)
        // The same balance, bid and pool as the first-start defaults above.
        rules.setOverWin(100_000)
        val seen = mutableSetOf<String>()
        repeat(20_000) {
            // Read before the spin, so the expected figures below come from the state before the
            // draw.
            val coins = rules.getCurrentBalanceCoin().toInt()
            val pool = rules.getOverWin().toInt()
            rules.getSpinResults()
            // Subtracting 5 turns positions 6..12 into the drawn values 1..7.
            val drawn = (0..2).map { rules.getPosition(it) - 5 }
            val sevens = drawn.count { it == 7 }
            // Cases are tried in order, so three sevens never reach the table, which holds only
            // values 1..6. Examples with 1000 coins and a bid of 5: two sevens give 1000 + 5*5*2 =
            // 1050, three 3s give 1000 + 5*5 = 1025, and a loss gives 995 while the pool grows by
            // 5.
            val (outcome, expected) = when {
                // Three sevens pay the whole pool and reset it to 0.
                sevens == 3 -> "pool" to listOf(coins + pool, 0)
                sevens > 0 -> "$sevens sevens" to listOf(coins + 5 * 5 * sevens, pool)
                drawn.toSet().size == 1 -> "three ${drawn[0]}" to
                    listOf(coins + 5 * listOf(2, 3, 5, 7, 10, 15)[drawn[0] - 1], pool)
                else -> "loss" to listOf(coins - 5, pool + 5)
            }
            assertEquals(outcome, expected, listOf(rules.getCurrentBalanceCoin(), rules.getOverWin()).map { it.toInt() })
            assertEquals(outcome, outcome != "loss", rules.getIsWin())
            // The test clears the win flag itself, so each round's check reflects that spin alone.
            rules.setIsWin(false)
            seen += outcome
        }
        // Ten outcomes: the pool, one or two sevens, three of each value 1..6, and a loss.
        assertEquals(10, seen.size)
    }
}
