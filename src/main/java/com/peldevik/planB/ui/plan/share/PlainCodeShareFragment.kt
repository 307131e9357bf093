/*
 * Shows a plan share code and copies it to the clipboard on tap. newInstance stores the code and
 * the creator's details in the arguments; onViewCreated reads back only the share code and
 * displays it. Tapping the copy text puts the code on the clipboard as plain text, shows a toast
 * and finishes the host activity.
 */
package com.peldevik.planB.ui.plan.share

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment

/**
 * 分享码
 */
class PlainCodeShareFragment : AbsFragment() {
    companion object {

        @JvmStatic

        fun newInstance(
            share: String,
            createUserName: String,
            createUserAvatar: String,
            planType: String,
            tabIndex: Int
        ): PlainCodeShareFragment {
            val fragment = PlainCodeShareFragment()
            val bundle = Bundle()
            bundle.putString("extra_card_create_share_code", share)
            bundle.putString("extra_card_create_user_name", createUserName)
            bundle.putString("extra_card_create_user_avatar", createUserAvatar)
            bundle.putString("plan_type", planType)
            bundle.putInt("tab_index", tabIndex)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_plain_code_share
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The service is looked up through the application context and may be null, in which case
        // the later setPrimaryClip call is skipped but the toast and finish still run.
        val clipboardManager =
            ContextCompat.getSystemService(requireContext().applicationContext, ClipboardManager::class.java)
        val shareCode = arguments?.getString("extra_card_create_share_code")
        view.findViewById<TextView>(R.id.tv_share_code).text = shareCode

        view.findViewById<TextView>(R.id.tv_copy_number).setOnClickListener {
            // The clip text is the code read when the view was created, which is null if the
            // argument was never set.
            val clipData = ClipData.newPlainText("share-code", shareCode)
            clipboardManager?.setPrimaryClip(clipData)
            Toast.makeText(requireContext(), "复制成功，快去分享吧", Toast.LENGTH_LONG)
                .show()
            // Finishing the host activity ends the share screen right after the copy.
            requireActivity().finish()
        }
    }
}
