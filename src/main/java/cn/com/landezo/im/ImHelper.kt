package cn.com.landezo.im

import android.content.Context
import android.os.Handler
import android.os.Looper

import cn.com.landezo.im.database.DatabaseHelper
import cn.com.landezo.im.user.ImUser

import com.hyphenate.EMCallBack
import com.hyphenate.EMMessageListener
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMUserInfo
import com.peldevik.planB.ui.letter.friend.ImFriendManager

import org.greenrobot.eventbus.EventBus

/**
 * The app's entry to the IM SDK: session, text messages, and the local cache of IM user profiles
 * (nickname, avatar, ext) kept in [DatabaseHelper]. Callbacks are delivered on the main thread.
 */
object ImHelper {

    class MessageReadEvent(val count: Int)
    class UserChangeEvent
    class ConversationEvent
    class MessageReceivedEvent

    private val mainHandler = Handler(Looper.getMainLooper())
    private var database: DatabaseHelper? = null

    private val messageListener = EMMessageListener {
        EventBus.getDefault().post(MessageReceivedEvent())
    }

    fun init(context: Context) {
        EMClient.getInstance().init(context.applicationContext)
        EMClient.getInstance().chatManager().removeMessageListener(messageListener)
        EMClient.getInstance().chatManager().addMessageListener(messageListener)
        if (database == null) {
            database = DatabaseHelper.getInstance(context.applicationContext)
        }
    }

    /** status 0: logged in (also when this account is logged in already). */
    fun login(userId: String, password: String, callback: (status: Int, msg: String?) -> Unit) {
        val client = EMClient.getInstance()
        if (client.isLoggedInBefore && client.currentUser == userId) {
            mainHandler.post { callback(0, null) }
            return
        }
        client.login(userId, password, object : EMCallBack {
            override fun onSuccess() {
                mainHandler.post { callback(0, null) }
            }

            override fun onError(code: Int, error: String?) {
                mainHandler.post { callback(code, error) }
            }
        })
    }

    fun logout(callback: (code: Int, msg: String?) -> Unit) {
        EMClient.getInstance().logout(true, object : EMCallBack {
            override fun onSuccess() {
                mainHandler.post { callback(0, null) }
            }

            override fun onError(code: Int, error: String?) {
                mainHandler.post { callback(code, error) }
            }
        })
    }

    /**
     * The cached profile, or null. A missing or week-old entry is fetched again from the IM server;
     * when it arrives it is stored and UserChangeEvent is posted.
     */
    fun loadUserInfo(userId: String): ImUser? {
        val db = database ?: return null
        val user = db.findUser(userId)
        if (user == null || System.currentTimeMillis() - user.lastUpdateTime > ImUser.database_user_cache_duration) {
            EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(arrayOf(userId),
                object : EMValueCallBack<Map<String, EMUserInfo>> {
                    override fun onSuccess(value: Map<String, EMUserInfo>?) {
                        val info = value?.get(userId) ?: return
                        db.saveUser(ImUser(userId, info.nickname ?: "", info.avatarUrl ?: "", info.ext ?: ""))
                        EventBus.getDefault().post(UserChangeEvent())
                    }

                    override fun onError(error: Int, errorMsg: String?) {}
                })
        }
        return user
    }

    fun updateUserInfo(user: ImUser) {
        database?.saveUser(user)
        EventBus.getDefault().post(UserChangeEvent())
    }

    /** Stores the own profile locally and on the IM server, where peers fetch it. */
    fun updateSelfInfo(userId: String, nickName: String, avatar: String, ext: String) {
        updateUserInfo(ImUser(userId, nickName, avatar, ext))
        val info = EMUserInfo()
        info.nickname = nickName
        info.avatarUrl = avatar
        info.ext = ext
        EMClient.getInstance().userInfoManager().updateOwnInfo(info, null)
    }

    fun sendMessage(text: String, to: String) {
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(text, to))
        EventBus.getDefault().post(ConversationEvent())
    }

    /** Removes the friend on the server, then the conversation with them. */
    fun deleteFriend(userId: String) {
        ImFriendManager.deleteFriend(userId) { code, _ ->
            if (code == 0) {
                EMClient.getInstance().chatManager().deleteConversation(userId, true)
                EventBus.getDefault().post(ConversationEvent())
            }
        }
    }

    fun release() {
        EMClient.getInstance().chatManager().removeMessageListener(messageListener)
        if (database != null) {
            database = null
            DatabaseHelper.release()
        }
    }

    fun dp2px(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
