/*
 * Runs a 45-second countdown in the title bar while showing a planet cloud of random decoy codes
 * and reading random digit strings aloud, then commits the plan and closes. The countdown's
 * onFinish calls the inherited commitPlan with the intent extras and the plan code. The code's
 * length, four or fewer versus more, picks four- or five-digit decoys for both the planets and the
 * speech. Speech loops through the Runnable: each finished utterance schedules run again on
 * mHandler. onDestroy stops the handler, the timer and the speech engine.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.forget.AbsCodeActivity
import java.util.Locale
import java.util.Random
import me.haowen.soulplanet.adapter.PlanetAdapter
import me.haowen.soulplanet.utils.SizeUtils
import me.haowen.soulplanet.view.PlanetView
import me.haowen.soulplanet.view.SoulPlanetsView

class SoulPlanetActivity : AbsCodeActivity(), Runnable {
    private val countDownFormat = "倒计时剩余%02d秒"
    private var timer: CountDownTimer? = null
    /**
     * Countdown length in milliseconds; the initial title shows 45000 / 1000 = 45 seconds before
     * the first tick arrives.
     */
    private val count_down_time: Long = 45000

    private var planCode: String = ""

    companion object {
        private const val TAG = "SoulPlanetActivity"
        fun start(
            context: Context,
            planJoinType: Int,
            lockAgain: Boolean,
            shareCode: String?,
            planCode: String?,
            planId: String?
        ) {
            val intent = Intent(context, SoulPlanetActivity::class.java)
            intent.putExtra("plan_join_type", planJoinType)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_code", planCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(String.format(countDownFormat, (count_down_time / 1000).toInt()))
        // Falls back to "1234" when the extra is missing, which also selects the four-digit decoy
        // length.
        planCode = intent.getStringExtra("plan_code") ?: "1234"

        val shareCode = intent.getStringExtra("share_code") ?: ""
        timer = object : CountDownTimer(count_down_time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                setActivityTitle(String.format(countDownFormat, millisUntilFinished / 1000))
            }

            // Clearing timer makes the cancel in onDestroy a no-op once the countdown has finished
            // on its own.
            override fun onFinish() {
                timer = null
                commitPlan(
                    this@SoulPlanetActivity,
                    intent.getIntExtra("plan_join_type", 0),
                    intent.getBooleanExtra("lock_again", false),
                    shareCode,
                    planCode,
                    intent.getStringExtra("plan_id")
                )
                finish()
            }
        }
        timer?.start()

        val mSoulPlanetsView = findViewById<SoulPlanetsView>(R.id.soulPlanetView)
        val adapter = SoulPlanetsAdapter(planCode.length)
        mSoulPlanetsView.setAdapter(adapter)

        val activity = this
        // Speech is enabled only when the engine initialises and Chinese is reported as available;
        // with any other result the activity runs silently and the countdown still proceeds.
        textToSpeech = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = textToSpeech?.setLanguage(Locale.CHINA)
                if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE) {
                    textToSpeech?.setOnUtteranceProgressListener(object :
                        UtteranceProgressListener() {
                        // Called off the main thread. Posting to mHandler, which is created on the
                        // main thread with the activity, runs the next utterance there 400 ms
                        // later and keeps the loop going.
                        override fun onDone(utteranceId: String?) {
                            mHandler.postDelayed(activity, 400)
                        }

                        override fun onError(utteranceId: String?) {}
                        override fun onStart(utteranceId: String?) {}
                    })
                    mHandler.postDelayed(activity, 400)
                }
            }
        }
    }

    /**
     * Puts a full-width comma after every character, then swaps the last one for a full stop, so
     * "5821" becomes "5，8，2，1。". Callers here always pass four or five characters, so there is
     * always a trailing comma to delete.
     */
    private fun toComma(str: String): String {
        val result = StringBuilder()
        str.forEach {
            result.append(it)
            result.append("，")
        }
        result.delete(result.length -1, result.length)
        result.append("。")
        return result.toString()
    }

    private fun genText():String {
        return if (planCode.length <= 4) {
            // Zero-pads so the spoken string always has exactly four digits; a draw of 42 becomes
            // "0042".
            val randCode = String.format("%04d", Random().nextInt(10000))
            toComma(randCode)
        } else {
            val randCode = String.format("%05d", Random().nextInt(100000))
            toComma(randCode)
        }
    }

    internal val mHandler = Handler()
    private var textToSpeech: TextToSpeech? = null

    override fun run() {
        val toSpeak = genText()
        // QUEUE_FLUSH drops anything still queued. The text doubles as the utterance id, which the
        // progress listener needs before it will report onDone.
        textToSpeech?.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, toSpeak)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending run so the speech loop ends together with the timer and the engine.
        mHandler.removeCallbacksAndMessages(null)
        timer?.cancel()
        textToSpeech?.shutdown()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_soul_planet
    }

    /**
     * Returns true without adding items and without calling the inherited implementation.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Supplies the 50 planets. Every getView call draws fresh random signs, so a rebuilt view
     * shows different numbers.
     */
    class SoulPlanetsAdapter(private val numberLength: Int) : PlanetAdapter() {

        override fun getView(context: Context, position: Int, parent: ViewGroup): View {
            val planetView = PlanetView(context)
            if (numberLength <= 4) {
                val randCode = String.format("%04d", Random().nextInt(10000))
                planetView.setSign(randCode)
            } else {
                val randCode = String.format("%05d", Random().nextInt(100000))
                planetView.setSign(randCode)
            }
            var match = ""
            // The order of the checks decides ties: positions 0 and 36 hit the %12 branch first.
            // Within 0–49 only position 18 reaches the %18 branch, the one case that keeps the
            // shadow and reuses its star color 0xFBD8D8 for the match text.
            var starColor = if (position % 2 == 0) 0xFBD8D8 else 0xC1F1F2
            var hasHaoHua = true
            if (position % 12 == 0) {
                match = "最活跃"
                starColor = 0xFFFFFF
                hasHaoHua = false
            } else if (position % 20 == 0) {
                match = "最匹配"
                starColor = 0x58B4AC
                hasHaoHua = false
            } else if (position % 33 == 0) {
                match = "最新人"
                starColor = 0x9485D8
                hasHaoHua = false
            } else if (position % 18 == 0) {
                match = "最闪耀"
            } else {
                match = "描述"
                hasHaoHua = false
            }
            planetView.setStarColor(starColor)
            planetView.setHasShadow(hasHaoHua)
            // The match label is twice the position, so percentages run from 0% to 98%.
            planetView.setMatch("${position * 2}%", match)
            if (hasHaoHua) {
                planetView.setMatchColor(starColor)
            } else {
                planetView.setMatchColor(0xFFFFFF)
            }
            // Each planet is 50 by 85 dp with 20 dp of top padding, converted to pixels for this
            // context.
            val w = SizeUtils.dp2px(context, 50f)
            val h = SizeUtils.dp2px(context, 85f)
            val pt = SizeUtils.dp2px(context, 20f)
            val layout = ViewGroup.LayoutParams(w, h)
            planetView.setPadding(0, pt, 0, 0)
            planetView.setLayoutParams(layout)
            return planetView
        }

        override fun getPopularity(position: Int): Int {
            // Popularity cycles from 0 through 9 across positions.
            return position % 10
        }

        override fun onThemeColorChanged(view: View, themeColor: Int) {

        }

        override fun getCount(): Int {
            return 50
        }

        override fun getItem(position: Int): Any? {
            return null
        }
    }
}
