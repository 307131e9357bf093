/*
 * Shows one friend's profile. start() passes the friend's user id as an extra, onCreate asks a
 * FriendViewModel to fetch that user, and the LiveData result either closes the screen with a
 * toast (null) or goes to init. init first brings the local IM user record in line with the
 * fetched name and avatar. It then loads the avatar with Glide and renders the rest of the profile
 * through a Compose UserProfile.
 */
package com.peldevik.planB.ui.letter.friend

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import cn.com.landezo.im.ImHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.common.UserProfile
import com.peldevik.planB.user.User

class FriendDetailActivity : AbsBaseActivity() {

    companion object {
        private const val TAG = "FriendDetailActivity"

        fun start(fragment: Fragment, friendUserId: String) {
            // The extra key must match the one read in onCreate; when the extra is missing there,
            // the id falls back to an empty string.
            val intent = Intent(fragment.requireContext(), FriendDetailActivity::class.java).apply {
                putExtra("friend_user_id", friendUserId)
            }
            fragment.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("")

        val friendUserId = intent.getStringExtra("friend_user_id") ?: ""
        val friendViewModel = FriendViewModel()
        // The observer is registered before loadFriend is called so the result is not missed;
        // every failure path in FriendViewModel posts null, which lands in the toast-and-finish
        // branch.
        friendViewModel.friendInfo.observe(this) {
            if (it == null) {
                Toast.makeText(this, "暂时无法加载", Toast.LENGTH_LONG).show()
                finish()
            } else {
                init(it)
            }

        }
        friendViewModel.loadFriend(friendUserId)
    }

    private fun init(friend: User) {
        friend.userId?.let {
            // The local record is rewritten only when one exists and its nickname or avatar
            // differs, so an unchanged friend or an unknown id causes no update call.
            val localUser = ImHelper.loadUserInfo(it)
            if (localUser != null &&
                (localUser.nickName != friend.userName || localUser.avatar != friend.headImg)
            ) {
                localUser.nickName = friend.userName
                localUser.avatar = friend.headImg
                ImHelper.updateUserInfo(localUser)
            }
        }
        val headerView = findViewById<ImageView>(R.id.tv_friend_avatar)
        // The corner radius here is a fixed 300 pixels, whereas the list rows convert a dp value.
        Glide.with(this).load(friend.headImg)
            .placeholder(R.drawable.ic_letter_avatar_default)
            .error(R.drawable.ic_letter_avatar_default)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(300)))
            .into(headerView)

        val composeView = findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            // isVip treats a null vipDays as 0, so only a positive count shows VIP; a vipLogo of 1
            // picks the lock icon and any other value, null included, picks the crown; blt is true
            // only for the exact string "1".
            UserProfile(
                Modifier,
                name = friend.userName ?: "",
                isVip = ((friend.vipDays ?: 0) > 0),
                vipIcon = (if (friend.vipLogo == 1) R.drawable.ic_vip_lock else R.drawable.ic_vip_crown),
                blt = (friend.bltFlag == "1"),
                gender = friend.gender,
                age = friend.age,
                role = friend.role,
                sexOrientation = friend.sexOrientation
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.friend_detail_activity
    }
}
