package com.peldevik.planB.ui.profile.notice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager

class NoticeActivity : ComponentActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, NoticeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no signed-in user the query still runs, using an empty id.
        val id = UserManager.user?.userId ?: ""
        setContent {
            MyNoticeContent(userId = id)
        }
    }
}
