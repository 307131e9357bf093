/*
 * Joins a plan from a scanned code. The scan button opens QrCodeScanActivity for a result. The
 * text the scanner sends back in onActivityResult goes to the inherited join, and a blank result
 * gets a toast instead. The other button asks the host activity, if it is a
 * FragmentContentActivity, to swap in JoinFragment for typed codes.
 */
package com.peldevik.planB.ui.join

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.zxing.integration.android.IntentIntegrator
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R

/**
 * 扫码加入计划; 也可切换到输入计划码
 */
class ScanJoinFragment : AbsJoinFragment() {

    override fun getContentLayout(): Int = R.layout.fragment_scan_join

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_scan).setOnClickListener {
            // Starts the scanner from this fragment, so its result returns to this fragment's
            // onActivityResult.
            QrCodeScanActivity.start(this)
        }
        view.findViewById<View>(R.id.tv_input_code).setOnClickListener {
            (activity as? FragmentContentActivity)?.switchFragment(JoinFragment::class.java.name)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QrCodeScanActivity.start uses IntentIntegrator.REQUEST_CODE for both the camera scan and the gallery decode.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // SCAN_RESULT is the extra in which the zxing scanner puts the decoded text.
            val shareCode = data?.getStringExtra("SCAN_RESULT")
            // A missing extra, an empty string or whitespace all count as no code found.
            if (shareCode.isNullOrBlank()) {
                showLongToast("未发现计划码")
            } else {
                join(shareCode)
            }
        }
    }
}
