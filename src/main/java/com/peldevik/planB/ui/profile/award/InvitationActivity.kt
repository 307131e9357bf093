/*
 * Hosts the invite page, which switches fl_content between a QR-code fragment and a link fragment.
 * Both fragments are built from the same download URL carrying the user's invite code. onCreate
 * reuses a fragment the system restored or adds the QR fragment. onClick on tv_switch swaps the
 * shown fragment with replace and changes the container background to match. currentFragment
 * tracks which of the two cached fragments is shown.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.RetrofitManager

class InvitationActivity:AbsBaseActivity(),View.OnClickListener{
    /**
     * Built when the activity is constructed, so it uses the invite code cached at that moment, or
     * an empty code when there is no user or code.
     */
    private val Qr_Code = RetrofitManager.URL +"/server/sys-manage/apk-download-page?inviteCode=" + (UserManager.user?.inviteCode ?: "")
    private var containView:View? = null
    private var currentFragment: Fragment? = null
    private var qrCodeFragment: InvitationQrCodeFragment? = null
    private var linkFragment: InvitationLinkFragment? = null

    companion object{
        fun start(context: Context){
            context.startActivity(Intent(context, InvitationActivity::class.java))
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_invitation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("邀请")
        containView = findViewById(R.id.ll_contain)
        // After recreation the page the system restored stays in fl_content and is the current one.
        val restored = supportFragmentManager.findFragmentById(R.id.fl_content)
        // When the link page was restored, a new QR fragment is still created but not added, so
        // switching back has a target.
        qrCodeFragment = restored as? InvitationQrCodeFragment ?: InvitationQrCodeFragment.newInstance(Qr_Code,UserManager.user?.userName ?: "",
            UserManager.user?.headImg ?: "")
        linkFragment = restored as? InvitationLinkFragment
        // Matches the restored link page's background, as onClick does when switching to it.
        if (linkFragment != null) containView?.setBackgroundResource(R.drawable.bg_app)
        currentFragment = restored ?: qrCodeFragment
        // Adding only when nothing was restored avoids stacking a second fragment over the one the
        // system put back.
        if (restored == null) supportFragmentManager.beginTransaction().add(R.id.fl_content, currentFragment!!)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_switch) {
            // Compares references, so this tells which of the two cached instances is showing.
            if (currentFragment == qrCodeFragment) {
                // Created on the first switch and reused afterwards.
                if (linkFragment == null) {
                    linkFragment = InvitationLinkFragment.newInstance(Qr_Code)
                }
                currentFragment = linkFragment
                containView?.setBackgroundResource(R.drawable.bg_app)
            } else {
                currentFragment = qrCodeFragment
                containView?.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            }
            // No back-stack entry is added, so Back leaves the activity instead of undoing the
            // switch.
            supportFragmentManager.beginTransaction().replace(R.id.fl_content, currentFragment!!)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        }
    }
}
