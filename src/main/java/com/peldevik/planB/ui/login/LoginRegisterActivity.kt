/*
 * Entry screen that sends the user to phone login or registration and also acts as a relay into
 * MainActivity. A launch carrying the to-main flag skips the screen, opens MainActivity with the
 * new-user value and finishes.
 */
package com.peldevik.planB.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class LoginRegisterActivity : AbsBaseActivity(), View.OnClickListener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginRegisterActivity::class.java))
        }

        const val FLAG_TO_MAIN = "flag_to_main"

        /**
         * Called after a successful login or registration. CLEAR_TOP removes activities stacked
         * above an existing instance of this screen, and the relay logic below then opens
         * MainActivity from the trimmed stack.
         */
        fun startToMain(context: Context, newUser: Boolean = false) {
            val intent = Intent(context, LoginRegisterActivity::class.java)
            intent.putExtra(FLAG_TO_MAIN, true)
            intent.putExtra("new_user", newUser)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.alpha_in, R.anim.hold)
        super.onCreate(savedInstanceState)

        setActivityTitle("登录/注册")

        // Without the flag the screen stays open and waits for button clicks. When the new_user
        // extra is absent it defaults to false.
        if (intent.getBooleanExtra(FLAG_TO_MAIN, false)) {
            MainActivity.start(this, false, intent.getBooleanExtra("new_user", false))
            finish()
        }
    }


    /**
     * Applies the same relay when an existing instance receives the intent instead of being
     * recreated.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(FLAG_TO_MAIN, false)) {
            MainActivity.start(this, false, intent.getBooleanExtra("new_user", false))
            finish()
        }
    }

    /**
     * Any view id other than the two buttons is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_login -> {
                LoginPhoneActivity.start(this)
            }
            R.id.btn_register -> {
                UserRegisterActivity.start(this)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_login_register

}
