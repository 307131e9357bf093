/*
 * Shows a plan's share code inside the R.id.ll_share_number container in one of two fragment
 * forms: a QR-code fragment at first, and a plain-code fragment after a toggle. The start function
 * packs seven values into intent extras, and onCreate reads them back, using empty strings, false
 * or 0 when one is missing. onCreate adds the QR fragment only on a fresh launch. After
 * re-creation, it works out the current form from the fragment the manager restored. Each tap on
 * tv_switch flips showPlainCode, updates the label and replaces the container's fragment with a
 * new one built from the same fields.
 */
package com.peldevik.planB.ui.plan.share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class SharePlanNumberActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * These fields are filled once from the intent in onCreate and then reused by onClick every
     * time it builds a fresh fragment.
     */
    private var shareCode: String = ""
    private var createUserName: String = ""
    private var createUserAvatar: String = ""
    private var tabIndex: Int = 0
    private var planType: String = ""
    private var switchTextView: TextView? = null

    /**
     * True while the plain-code fragment is showing. It must stay in step with the fragment in
     * ll_share_number and with the switch label, or a tap would swap to the form already on
     * screen.
     */
    private var showPlainCode = false
    private var mFragmentManager: FragmentManager? = null
    private var createUserVip = false
    private var lockType: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_share_plan_number
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("计划码")

        switchTextView = findViewById(R.id.tv_switch)

        // These keys must match those written by start. A missing string extra becomes an empty
        // string, not null.
        shareCode = intent.getStringExtra("extra_card_create_share_code") ?: ""
        createUserName = intent.getStringExtra("extra_card_create_user_name") ?: ""
        createUserAvatar = intent.getStringExtra("extra_card_create_user_avatar") ?: ""

        createUserVip =
            intent.getBooleanExtra("create_user_vip", false)
        planType = intent.getStringExtra("plan_type") ?: ""
        lockType = intent.getIntExtra("lock_type", 0)
        tabIndex = intent.getIntExtra("tab_index", 0)

        mFragmentManager = supportFragmentManager
        // Re-created (e.g. on rotation), the activity keeps the fragment the manager restored, and
        // the flag and the label follow it.
        showPlainCode = mFragmentManager?.findFragmentById(R.id.ll_share_number) is PlainCodeShareFragment
        if (showPlainCode) switchTextView?.text = "切换二维码"
        // Only a fresh launch adds the QR fragment. After re-creation the manager has already
        // restored one, and adding another would place a second fragment in the same container.
        if (savedInstanceState == null) mFragmentManager?.let {
            val transaction: FragmentTransaction? =
                it.beginTransaction()
                    ?.add(
                        R.id.ll_share_number,
                        QrCodeShareFragment.newInstance(
                            shareCode,
                            createUserName,
                            createUserAvatar,
                            createUserVip,
                            planType,
                            lockType,
                            tabIndex
                        )
                    )
                    ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction?.commit()
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_switch) {
            // The flag flips before branching, so the branch below builds the form being switched
            // to: a false flag becomes true and the plain code is shown.
            showPlainCode = !showPlainCode
            val transaction = mFragmentManager?.beginTransaction()

            if (showPlainCode) {
                switchTextView?.text = "切换二维码"
                // replace is used instead of add, so the container always holds one fragment. The
                // plain-code fragment does not receive the vip flag or the lock type.
                transaction?.replace(
                    R.id.ll_share_number,
                    PlainCodeShareFragment.newInstance(
                        shareCode,
                        createUserName,
                        createUserAvatar,
                        planType,
                        tabIndex
                    )
                )
            } else {
                switchTextView?.text = "切换计划码"
                transaction?.replace(
                    R.id.ll_share_number,
                    QrCodeShareFragment.newInstance(
                        shareCode,
                        createUserName,
                        createUserAvatar,
                        createUserVip,
                        planType,
                        lockType,
                        tabIndex
                    )
                )
            }
            // The fade transition and the commit apply to both branches.
            transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commit()
        }
    }


    companion object {
        private const val TAG = "SharePlanNumberActivity"

        /**
         * Each argument travels as an intent extra under the key that onCreate reads back.
         */
        fun start(
            context: Context,
            shareCode: String,
            createUserName: String,
            createUserAvatar: String,
            createUserVip: Boolean,
            planType: String,
            lockType: Int,
            tabIndex: Int
        ) {
            val intent = Intent(context, SharePlanNumberActivity::class.java)
            intent.putExtra(
                "extra_card_create_share_code",
                shareCode
            )
            intent.putExtra(
                "extra_card_create_user_name",
                createUserName
            )
            intent.putExtra(
                "extra_card_create_user_avatar",
                createUserAvatar
            )
            intent.putExtra(
                "create_user_vip",
                createUserVip
            )
            intent.putExtra("plan_type", planType)
            intent.putExtra("lock_type", lockType)
            intent.putExtra("tab_index", tabIndex)
            context.startActivity(intent)
        }
    }


}
