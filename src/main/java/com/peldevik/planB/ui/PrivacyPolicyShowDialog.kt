/*
 * Consent dialog whose body text embeds two clickable titles, each opening a WebViewActivity on a
 * path under RetrofitManager.URL. The agree and disagree buttons both dismiss the dialog first and
 * then report the choice to the host, which onAttach captures as the listener. The dialog can only
 * be built while an activity is attached.
 */
package com.peldevik.planB.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.peldevik.planB.R
import com.peldevik.planB.web.WebViewActivity
import com.peldevik.planB.web.http.RetrofitManager

class PrivacyPolicyShowDialog : DialogFragment() {
    interface OnAgreementClickListener {
        fun onAgreementClick(agree: Boolean)
    }

    private var onAgreementClickListener: OnAgreementClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnAgreementClickListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        onAgreementClickListener = context as OnAgreementClickListener
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The return inside let leaves the method with the dialog, so the run branch is reached
        // only when activity is null.
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            // The parent is null because the AlertDialog supplies the container through setView.
            val view = inflater.inflate(R.layout.dialog_privacy_policy_show, null)
            view.findViewById<View>(R.id.tv_agree).setOnClickListener {
                dismiss()
                onAgreementClickListener?.onAgreementClick(true)
            }
            view.findViewById<View>(R.id.tv_disagree).setOnClickListener {
                dismiss()
                onAgreementClickListener?.onAgreementClick(false)
            }
            val tvContent = view.findViewById<TextView>(R.id.tv_content)
            //设置点击事件生效
            tvContent.movementMethod = LinkMovementMethod.getInstance()

            // Pieces are appended in order: intro text, user-agreement title, connector, privacy
            // title, closing text. This keeps each span on its own bracketed title only.
            val clickableHtmlBuilder = SpannableStringBuilder()
            clickableHtmlBuilder.append("请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供临时通讯、内容分享等服务，我们需要收集你的设备信息，操作日志等个人信息。你可以在“设置”中查看、变更、删除个人信息并管理你的授权。你可阅读")

            // 用户协议点击
            val userAgreement = SpannableString("《用户协议》")
            val userAgreementClickSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(
                        requireActivity(),
                        "",
                        RetrofitManager.URL + "/server/sys-manage/user-agreement"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the default link styling from super and replaces only the text color
                    // with a fixed value.
                    ds.color = Color.parseColor("#007AFF")
                }
            }
            // The span covers the whole title, from 0 to its length, and appending the
            // SpannableString carries the span into the builder.
            userAgreement.setSpan(
                userAgreementClickSpan, 0, userAgreement.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            clickableHtmlBuilder.append(userAgreement)
            clickableHtmlBuilder.append("及")

            // 隐私政策点击
            val privacyAgreement = SpannableString("《隐私政策》")
            val privacyAgreementClickSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.start(
                        requireActivity(),
                        "",
                        RetrofitManager.URL + "/server/sys-manage/privacy-policy"
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#007AFF")
                }
            }
            privacyAgreement.setSpan(
                privacyAgreementClickSpan, 0, privacyAgreement.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            clickableHtmlBuilder.append(privacyAgreement)
            clickableHtmlBuilder.append("了解详细信息。如你同意，请点击“同意”并开始接受我们的服务。")
            // The transparent highlight hides the background that LinkMovementMethod draws behind
            // a tapped link.
            tvContent.highlightColor = Color.TRANSPARENT
            tvContent.text = clickableHtmlBuilder
            builder.setView(view)
            val dialog = builder.create()
            // Tapping outside the dialog does not close it, so the choice normally comes through
            // the two buttons.
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        } ?: kotlin.run {
            throw IllegalStateException("Activity cannot be null")
        }
    }
}
