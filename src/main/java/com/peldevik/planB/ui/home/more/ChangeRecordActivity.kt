/*
 * Full-screen host that shows the change records of one plan. start() puts the plan id into the
 * intent; onCreate reads it back, using an empty string if it is missing, and passes it to
 * ChangeRecordFragment, which is placed in the shared fragment-content layout.
 */
package com.peldevik.planB.ui.home.more

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class ChangeRecordActivity: AbsBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("记录")

        // The fragment goes into fl_fragment_content, which must exist in the layout returned by
        // getLayoutId.
        val transaction = supportFragmentManager.beginTransaction()
            .replace(
                R.id.fl_fragment_content,
                ChangeRecordFragment.newInstance(intent?.getStringExtra("extra_plan_id") ?: "")
            )
        transaction.commit()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_content
    }

    companion object {
        /**
         * Builds the intent from the calling fragment's context, which throws if that fragment is
         * not attached.
         */
        fun start(fragment: Fragment, planId: String) {
            val intent = Intent(fragment.requireContext(), ChangeRecordActivity::class.java)
            intent.putExtra("extra_plan_id", planId)
            fragment.startActivity(intent)
        }
    }

}
