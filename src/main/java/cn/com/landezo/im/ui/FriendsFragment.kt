/*
 * Contact list screen on top of the EaseUI contact fragment. It adds setters for item and header
 * styling, and passes a clicked contact to an overridable hook after the base click handling.
 */
package cn.com.landezo.im.ui

import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.hyphenate.easeui.domain.EaseUser
import com.hyphenate.easeui.modules.contact.EaseContactListFragment

/**
 * 联系人列表页面
 */
open class FriendsFragment : EaseContactListFragment() {

    fun setItemBackGround(@DrawableRes background: Int) {
        val contactList = contactLayout.getContactList()
        // One drawable resource is loaded twice, so items and section headers get separate
        // Drawable instances of the same background.
        contactList.setItemBackGround(ContextCompat.getDrawable(mContext, background))
        contactList.setHeaderBackGround(ContextCompat.getDrawable(mContext, background))
    }

    fun setItemColor(@ColorRes color: Int) {
        // The resource id is passed to the list as given; it is not resolved to a color here.
        contactLayout.getContactList().setTitleTextColor(color)
    }

    fun setHeadColor(@ColorRes color: Int) {
        contactLayout.getContactList().setHeaderTextColor(color)
    }

    override fun onItemClick(view: View?, position: Int) {
        super.onItemClick(view, position)
        val item = contactLayout.getContactList()?.getItem(position)
        // Positions with no item are skipped, so onFriendClick always receives a non-null
        // EaseUser.
        if (item != null) {
            onFriendClick(item)
        }
    }

    /**
     * Empty by default; subclasses override this to act on the clicked contact.
     */
    protected open fun onFriendClick(friend: EaseUser) {
    }
}
