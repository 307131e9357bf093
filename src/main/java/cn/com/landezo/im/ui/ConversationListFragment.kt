/*
 * Conversation list screen built on the EaseUI list fragment. It binds the list layout and swipe
 * refresh view and routes every list callback back to itself. It reloads the list from the chat
 * SDK's local conversations. If no local conversations exist on first load, it fetches them from
 * the server behind a progress dialog first. EventBus events for conversation changes, received
 * messages, read messages and user changes all lead to refresh, which goes through onRefresh. The
 * EventBus registration made in onViewCreated is undone in onDestroyView.
 */
package cn.com.landezo.im.ui

import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import cn.com.landezo.im.ImHelper

import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.R
import com.hyphenate.easeui.manager.EaseSystemMsgManager
import com.hyphenate.easeui.modules.conversation.EaseConversationListFragment
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.widget.EaseImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 会话列表页面
 */
open class ConversationListFragment : EaseConversationListFragment(), EaseDefaultConversationDelegate.OnItemDeleteListener {
    /**
     * 会话控件
     */
    private var mEaseConversationListLayout: EaseConversationListLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The casts require these ids to exist in the inflated layout. llRoot and srlRefresh are
        // fields inherited from the base fragment.
        llRoot = findViewById(R.id.ll_root) as LinearLayout?
        srlRefresh = findViewById(R.id.srl_refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout?
        mEaseConversationListLayout = findViewById(R.id.list_conversation) as EaseConversationListLayout?
        mEaseConversationListLayout?.init()
        //如果要显示默认的item更多按钮，需设置此属性为true，否则没有更多按钮
        mEaseConversationListLayout?.showItemDefaultMenu(false)

    }


    override fun initListener() {
        // Every listener points back at this fragment. If the layout was not found, these calls
        // are skipped silently, but srlRefresh is still dereferenced directly.
        mEaseConversationListLayout?.setOnItemClickListener(this)
        mEaseConversationListLayout?.setOnItemDeleteListener(this)
        mEaseConversationListLayout?.setOnPopupMenuItemClickListener(this)
        mEaseConversationListLayout?.setOnPopupMenuPreShowListener(this)
        mEaseConversationListLayout?.setOnConversationLoadListener(this)
        mEaseConversationListLayout?.setOnConversationChangeListener(this)
        srlRefresh.setOnRefreshListener(this)
    }

    override fun initData() {
        // A server fetch runs only when the SDK's local conversation map is empty; otherwise the
        // list loads from local data straight away.
        if (getAllConversations().isEmpty()) {
            val loadProgressDialog = ProgressDialog.show(requireContext(), "", "同步数据")
            EMClient.getInstance().chatManager().asyncFetchConversationsFromServer(
                object : EMValueCallBack<MutableMap<String, EMConversation>> {
                // The callback can arrive off the UI thread, so dismissing the dialog is posted
                // through the host activity. If the fragment is detached, activity is null and the
                // dismiss is skipped.
                override fun onSuccess(value: MutableMap<String, EMConversation>) {
                   for ((key, conversation) in value) {

                   }
                    val hostActivity = activity
                    if (hostActivity != null) {
                        hostActivity.runOnUiThread { loadProgressDialog.dismiss() }
                    }
                    mEaseConversationListLayout?.loadDefaultData()
                }

                // On failure the dialog is closed and a long toast shows the SDK's error message
                // together with its numeric code.
                override fun onError(error: Int, errorMsg: String?) {
                    val hostActivity = activity
                    if (hostActivity != null) {
                        hostActivity.runOnUiThread {
                            loadProgressDialog.dismiss()
                            Toast.makeText(activity,
                                "同步列表出错："+ errorMsg + "，code：" +  error,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                }
            })
        } else {
            mEaseConversationListLayout?.loadDefaultData()
        }
    }


    fun getAllConversations(): MutableMap<String, EMConversation> {
        return EMClient.getInstance().chatManager().allConversations
    }

    fun deleteConversations(userId: String, position: Int) {
        // The second argument, true, also deletes the conversation's stored messages. The row at
        // position is then removed from the layout and the whole list is reloaded.
        EMClient.getInstance().chatManager().deleteConversation(userId, true)
        mEaseConversationListLayout?.deleteConversation(position, mEaseConversationListLayout?.getItem(position))
        refresh()
    }


    fun setAvatarSize(dp: Float) {
        // dip2px turns dp into pixels by screen density; for example, 40dp at density 2.0 gives
        // 80px.
        mEaseConversationListLayout?.setAvatarSize(EaseCommonUtils.dip2px(mContext, dp))
    }

    fun setAvatarShapeRound(dp: Float) {
        mEaseConversationListLayout?.setAvatarShapeType(EaseImageView.ShapeType.RECTANGLE)
        // The corner radius is converted to pixels and truncated to Int, so 5.5dp at density 1.5
        // (8.25px) becomes 8.
        mEaseConversationListLayout?.setAvatarRadius(EaseCommonUtils.dip2px(mContext, dp).toInt())
    }

    fun setTitleTextColor(@ColorRes color: Int) {
        // Takes a color resource id and resolves it to a color value through the context.
        mEaseConversationListLayout?.setTitleTextColor(ContextCompat.getColor(mContext, color))
    }

    fun setTitleTextColor(color: String) {
        // Takes a color string such as "#333333", which is parsed directly.
        mEaseConversationListLayout?.setTitleTextColor(Color.parseColor(color))
    }

    /**
     * 会话加载完成
     * @param data
     */
    override fun loadDataFinish(data: List<EaseConversationInfo>?) {
        super.loadDataFinish(data)
        Log.d("TAG", "loadDataFinish")
    }

    /**
     * item click event
     * @param view
     * @param position
     */
    override fun onItemClick(view: View?, position: Int) {
        // Items whose info is not an EMConversation are ignored after the base click handling.
        // System conversations and chat conversations go to separate hooks.
        super.onItemClick(view, position)
        val info = mEaseConversationListLayout?.getItem(position)?.info
        if (info is EMConversation) {
            if (EaseSystemMsgManager.getInstance().isSystemConversation(info)) {
                onSystemMessageClick()
            } else {
                onChartMessageClick(info)
            }
        }
    }

    /**
     * Empty by default; subclasses override this to open the chat for the clicked conversation.
     */
    protected open fun onChartMessageClick(conversation: EMConversation) {

    }

    /**
     * Empty by default; subclasses override this to react to a click on a system conversation.
     */
    protected open fun onSystemMessageClick() {

    }

    /**
     * Deletes the friend who sent the last message of the conversation.
     * @param view
     * @param position
     */
    override fun onItemDelete(view: View?, position: Int) {
        val info = mEaseConversationListLayout?.getItem(position)?.info
        if (info is EMConversation) {
            // A conversation with no last message has no userName to read, so deleting it does
            // nothing.
            val lastMessage = info.lastMessage
            var userId: String? = null
            if (lastMessage != null) {
                userId = lastMessage.userName
            }
            if (userId != null) {
                deleteFriend(userId, position)
            }
        }
    }

    open fun deleteFriend(userId: String, position: Int) {
        ImHelper.deleteFriend(userId)
    }


    /**
     * menu click event
     * @param item
     * @param position
     * @return
     */
    override fun onMenuItemClick(item: MenuItem?, position: Int): Boolean {
        return super.onMenuItemClick(item, position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ImHelper.ConversationEvent) {
        this.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ImHelper.MessageReceivedEvent) {
        onMessageReceived()
    }

    /**
     * 当收到消息时刷新列表
     */
    protected open fun onMessageReceived() {
        this.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ImHelper.MessageReadEvent) {
        this.refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserChangeEvent(event: ImHelper.UserChangeEvent) {
        refresh()
    }

    fun refresh() {
        // A refresh from code takes the same path as a pull-down refresh.
        onRefresh()
    }

    /**
     * 下拉刷新
     */
    override fun onRefresh() {
        mEaseConversationListLayout?.loadDefaultData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }


}
