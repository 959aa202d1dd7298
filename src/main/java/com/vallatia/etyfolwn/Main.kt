/*
 * Runs a three-reel slot machine screen. On start, Main loads the balance, bid and jackpot pool
 * from the SHARED preferences into a ReasonClass. It connects three RecyclerViews to one endless
 * adapter that cycles through seven images. Each reel gets a ScrollVerticallyClass that keeps it
 * locked until the spin button unlocks it. A click settles the outcome in ReasonClass, saves it
 * and then smooth-scrolls the reels, so getSpinResults must run before the scrolls that depend on
 * it. When a reel goes idle, its listener snaps it to the position from getPosition and locks it
 * again, and the third reel also shows the win message.
 */
package com.vallatia.etyfolwn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import kotlin.system.exitProcess

class Main : AppCompatActivity() {

    private lateinit var recyc1: RecyclerView
    private lateinit var recyc2: RecyclerView
    private lateinit var recyc3: RecyclerView

    /**
     * Holds all game state; the activity only pushes values in and reads decimal strings back.
     */
    private lateinit var rules: ReasonClass

    /**
     * One layout manager per reel, so each reel can be locked and unlocked on its own.
     */
    private lateinit var scrollV1: ScrollVerticallyClass
    private lateinit var scrollV2: ScrollVerticallyClass
    private lateinit var scrollV3: ScrollVerticallyClass
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        rules = ReasonClass()

        // On first launch the defaults are used; afterwards the values come back from the strings
        // written below. No saved "coins" counts as a first launch, since MainActivity may have
        // set "one_launch" already.
        if (getSharedPreferences("SHARED", MODE_PRIVATE).getString("coins", null) == null) {
            rules.setCurrentBalanceCoins(1_000)
            rules.setBid(5)
            rules.setOverWin(100_000)
            getSharedPreferences("SHARED", MODE_PRIVATE)
                .edit().putBoolean("one_launch", false)
                .apply()
        } else {
            // If coins is stored but betty or jack is not, the "" default reaches toInt and throws
            // NumberFormatException.
            rules.setCurrentBalanceCoins(
                getSharedPreferences("SHARED", MODE_PRIVATE)
                    .getString("coins", "")!!.toInt()
            )
            rules.setBid(
                getSharedPreferences("SHARED", MODE_PRIVATE)
                    .getString("betty", "")!!.toInt()
            )
            rules.setOverWin(
                getSharedPreferences("SHARED", MODE_PRIVATE)
                    .getString("jack", "")!!.toInt()
            )
        }

        // One adapter instance serves all three reels; it keeps no per-reel state and only maps
        // positions to images.
        val spin = AdapterSpin()

        recyc1 = findViewById(R.id.spinner1)
        recyc2 = findViewById(R.id.spinner2)
        recyc3 = findViewById(R.id.spinner3)

        recyc1.setHasFixedSize(true)
        recyc2.setHasFixedSize(true)
        recyc3.setHasFixedSize(true)

        // Locked from the start, so the user cannot drag a reel before the first spin.
        scrollV1 = ScrollVerticallyClass(this).apply {
            setScrollEnabled(false)
        }

        recyc1.layoutManager = scrollV1

        scrollV2 = ScrollVerticallyClass(this).apply {
            setScrollEnabled(false)
        }

        recyc2.layoutManager = scrollV2

        scrollV3 = ScrollVerticallyClass(this).apply {
            setScrollEnabled(false)
        }

        recyc3.layoutManager = scrollV3

        recyc1.adapter = spin
        recyc2.adapter = spin
        recyc3.adapter = spin

        // Position 5 binds index 5 % 7 = 5, which is img_6.
        recyc1.scrollToPosition(5)
        recyc2.scrollToPosition(5)
        recyc3.scrollToPosition(5)

        // These are stored as decimal strings, because the else branch above reads them with
        // getString and toInt. Each spin stores them again.
        getSharedPreferences("SHARED", MODE_PRIVATE)
            .edit()
            .putString("coins", rules.getCurrentBalanceCoin())
            .putString("betty", rules.getBid())
            .putString("jack", rules.getOverWin()).apply()

        recyc1.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The jump to getPosition(0), which is in 6..12, pulls the reel back from its far
                // scroll target, so the next spin again has the full distance ahead of it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyc1.scrollToPosition(rules.getPosition(0))
                    scrollV1.setScrollEnabled(false)
                }
            }
        })
        recyc2.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyc2.scrollToPosition(rules.getPosition(1))
                    scrollV2.setScrollEnabled(false)
                }
            }
        })
        recyc3.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyc3.scrollToPosition(rules.getPosition(2))
                    scrollV3.setScrollEnabled(false)
                    // Only the third reel reads the flag. Clearing it keeps the message from
                    // showing again on a later idle event.
                    if (rules.getIsWin()) {
                        Snackbar.make(findViewById(R.id.spinButton), "You win!", Snackbar.LENGTH_LONG).show()
                        rules.setIsWin(false)
                    }
                }
            }
        })

        findViewById<View>(R.id.spinButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // All reels are unlocked before scrolling, and each idle listener locks its own
                // reel again.
                scrollV1.setScrollEnabled(true)
                scrollV2.setScrollEnabled(true)
                scrollV3.setScrollEnabled(true)
                // The outcome is decided and the balance changed here, before any reel moves; the
                // scroll targets below read the new reel values.
                rules.getSpinResults()
                getSharedPreferences("SHARED", MODE_PRIVATE)
                    .edit()
                    .putString("coins", rules.getCurrentBalanceCoin())
                    .putString("betty", rules.getBid())
                    .putString("jack", rules.getOverWin()).apply()
                // The extra rows make each reel travel further than the one before. For reels[0] = 3
                // the target is 8 + 72 = 80, and the same value on reels two and three gives 150
                // and 220. Reel three has the longest run, so it is the one that reports the win.
                recyc1.smoothScrollToPosition(rules.getPosition(0) + 67 + 5)
                // The offsets 72, 142 and 212 all leave remainder 2 modulo 7, so each target shows
                // the image two steps past the one at getPosition. For reel value 3, idle position
                // 8 binds img_2 and target 80 binds img_4.
                recyc2.smoothScrollToPosition(rules.getPosition(1) + 67 + 67 + 8)
                recyc3.smoothScrollToPosition(rules.getPosition(2) + 67 + 67 + 67 + 11)
            }
        })
    }

    /**
     * Back ends the whole process with status 0 and does not call super.
     */
    override fun onBackPressed() {
        val i = Intent(Intent.ACTION_MAIN)
        i.addCategory(Intent.CATEGORY_HOME)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        exitProcess(0)
    }

    private inner class AdapterSpin :
        RecyclerView.Adapter<ItemViewHold>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHold = ItemViewHold(
            LayoutInflater.from(this@Main)
                .inflate(
                    R.layout.item_spin, parent, false
                )
        )

        override fun onBindViewHolder(
            holder: ItemViewHold,
            position: Int
        ) {
            // Positions from 7 on wrap with % 7, and smaller ones are already in range. Position
            // 80 binds index 3, which is img_4.
            holderSetImageResource(
                position = if (position >= 7) {
                    position % 7
                } else {
                    position
                },
                holder
            )
        }

        private fun holderSetImageResource(
            position: Int,
            holder: ItemViewHold
        ) {
            // Only 0..6 reach this point, so every bound item gets one of the seven images.
            when (position) {
                0 -> holder.picture.setImageResource(R.drawable.img_1)
                1 -> holder.picture.setImageResource(R.drawable.img_2)
                2 -> holder.picture.setImageResource(R.drawable.img_3)
                3 -> holder.picture.setImageResource(R.drawable.img_4)
                4 -> holder.picture.setImageResource(R.drawable.img_5)
                5 -> holder.picture.setImageResource(R.drawable.img_6)
                6 -> holder.picture.setImageResource(R.drawable.img_7)
            }
        }

        /**
         * Int.MAX_VALUE items make the list practically endless, so a reel can keep scrolling
         * forward without reaching the end.
         */
        override fun getItemCount(): Int = Int.MAX_VALUE
    }

    private inner class ItemViewHold(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        var picture: ImageView =
            itemView.findViewById(R.id.spin_item)
    }

    public class ReasonClass {
        /**
         * Symbol values 1..7 from the last spin, where 7 is the special symbol.
         */
        private val reels = intArrayOf(1, 1, 1)
        /**
         * Jackpot pool: it grows by the bid on each losing spin and is paid out and set to zero on
         * three sevens.
         */
        private var overWin = 0
        private var award = 0
        private var currentCoins = 0
        private var isWin = false
        private var bid = 0

        /**
         * Math.random() is in [0,1), so the result is 1..7, each equally likely.
         */
        private fun getRandomInt() =
            (Math.random() * 7 + 1).toInt()

        /**
         * Maps symbol values 1..7 to adapter positions 6..12.
         */
        fun getPosition(index: Int) =
            reels[index] + 5

        fun getSpinResults() {
            award = 0
            for (i in reels.indices) reels[i] =
                getRandomInt()
            // Any seven pays by the count of sevens. With bid 5, reels 7,2,7 give two sevens, so
            // award is 50 and coins rise by 50. Three sevens take the whole pool.
            if (reels[0] == 7 || reels[1] == 7 || reels[2] == 7) {
                isWin = true
                var sevens = 0
                for (i in reels) {
                    if (i == 7) {
                        sevens++
                    }
                }
                when (sevens) {
                    1 -> {
                        award = bid * 5
                        currentCoins += award
                    }
                    2 -> {
                        award = bid * 10
                        currentCoins += award
                    }
                    3 -> {
                        award = overWin
                        overWin = 0
                        currentCoins +=
                            award
                    }
                }
            }
            // A triple pays bid times key[value − 1]. With bid 5, reels 3,3,3 pay 5 × 5 = 25.
            // Triple sevens already paid above, and the 1..6 check keeps value 7 from indexing
            // past the six-entry key.
            if (reels[0] == reels[1]
                && reels[1] == reels[2]) {
                isWin = true
                val key: Array<Int> =
                    arrayOf(2, 3, 5, 7, 10, 15)
                if (reels[0] in 1..6) {
                    award =
                        bid * key[reels[0] - 1]
                    currentCoins += award
                }
            }
            // This branch is the exact complement of the two win branches, so a spin either pays
            // or costs the bid, never both, and a win does not deduct the bid. With bid 5 and
            // reels 1,2,3, coins fall by 5 and overWin rises by 5.
            if (reels[0] != 7
                && reels[1] != 7
                && reels[2] != 7
                && (reels[0] != reels[1]
                        || reels[1] != reels[2])) {
                currentCoins -= bid
                overWin += bid
            }
        }

        public fun setCurrentBalanceCoins(coins: Int) {
            currentCoins = coins
        }

        public fun setBid(coin: Int) {
            bid = coin
        }

        public fun setIsWin(isWin: Boolean) {
            this.isWin = isWin
        }

        public fun setOverWin(overw: Int) {
            overWin = overw
        }

        /**
         * The getters return decimal strings, which the activity stores with putString.
         */
        public fun getCurrentBalanceCoin() =
            currentCoins.toString()

        public fun getBid() = bid.toString()

        public fun getIsWin() = isWin

        public fun getOverWin() =
            overWin.toString()
    }

    /**
     * A vertical LinearLayoutManager whose scrolling can be switched off.
     */
    class ScrollVerticallyClass(context: Context) :
        LinearLayoutManager(context) {
        private var isScroll = true

        fun setScrollEnabled(flag: Boolean) {
            isScroll = flag
        }

        /**
         * While this returns false, RecyclerView treats the list as not vertically scrollable, so
         * touch drags on the reel do nothing.
         */
        override fun canScrollVertically(): Boolean {
            return isScroll && super.canScrollVertically()
        }
    }
}
