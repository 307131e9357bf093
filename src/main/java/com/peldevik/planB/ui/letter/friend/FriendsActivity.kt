/*
 * Lists the user's friends grouped under the first letter of each name's pinyin. Opening the
 * screen, pulling to refresh and returning with RESULT_OK from a chat opened with request code
 * 2018 all go through autoRefresh to onRefresh, which calls loadFriends. loadFriends asks
 * ImFriendManager for all friends, keeps those with status 0, builds sorted letter groups,
 * replaces the adapter's list and stops the refresh animation. A row click opens ChartActivity
 * with that friend's hxUserId and name.
 */
package com.peldevik.planB.ui.letter.friend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hyphenate.easeui.utils.HanziToPinyin
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.web.http.ImFriend
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class FriendsActivity : AbsBaseActivity(), OnRefreshListener {

    companion object {
        fun start(fragment: Fragment) {
            fragment.startActivity(
                Intent(
                    fragment.requireContext(),
                    FriendsActivity::class.java
                )
            )
        }
    }

    /**
     * Both fields are nullable and set in onCreate, and later code reaches them only through safe
     * calls.
     */
    private var adapter: ImFriendAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("好友")

        refreshLayout = findViewById(R.id.refreshLayout)

        val rvPassengers = findViewById<RecyclerView>(R.id.rv_passengers)
        rvPassengers.layoutManager = LinearLayoutManager(this)
        adapter = ImFriendAdapter(this).apply {
            onImFriendClickListener = object : ImFriendAdapter.OnImFriendClickListener {
                override fun onImFriendClick(imFriend: ImFriend) {
                    // 2018 is the request code that onActivityResult checks before it refreshes.
                    ChartActivity.start(
                        this@FriendsActivity,
                        imFriend.hxUserId,
                        imFriend.name ?: "",
                        2018
                    )
                }
            }
        }
        rvPassengers.adapter = adapter

        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.autoRefresh()

    }

    private fun loadFriends() {
        // The map is created fresh on each load, so groups from an earlier refresh never carry
        // over.
        val pinyinFriendMap = mutableMapOf<String, MutableList<ImFriend>>()
        ImFriendManager.loadAllFriends { code, msg, friends ->
            if (code == 0) {
                val friendsBuffer = mutableListOf<ImFriend>()
                friends.filter { it.status == 0 }.forEach { friendsBuffer.add(it) }
                friendsBuffer.forEach {
                    val name = it.name ?: ""
                    // Keys are uppercased so that, for example, pinyin starting with "z" or "Z"
                    // both land in group "Z"; a blank name goes to "-".
                    val pinyin = getFirstLetter(name).uppercase()
                    if (pinyinFriendMap.containsKey(pinyin)) {
                        pinyinFriendMap[pinyin]?.add(it)
                    } else {
                        pinyinFriendMap[pinyin] = mutableListOf(it)
                    }
                }
                val pinyinFriends = mutableListOf<PinyinFriend>()
                pinyinFriendMap.forEach { (pinyin, friends) ->
                    pinyinFriends.add(PinyinFriend(pinyin, friends))
                }
                // Groups are ordered by a plain string compare of the key, so "-" (0x2D) sorts
                // ahead of "A" (0x41).
                if (pinyinFriends.size > 1) {
                    pinyinFriends.sortBy { it.pinyin }
                }
                // The list is cleared and refilled in place because the adapter reads this same
                // list object; notifyDataChanged then redraws all groups.
                adapter?.pinyinFriends?.clear()
                adapter?.pinyinFriends?.addAll(pinyinFriends)
                adapter?.notifyDataChanged()
            } else {
                Toast.makeText(this.applicationContext, msg, Toast.LENGTH_LONG).show()
                finish()
            }
            // This runs on both branches so the refresh indicator stops whether or not the load
            // succeeded.
            refreshLayout?.finishRefresh()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadFriends()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A reload happens only when the chat opened with request code 2018 returns RESULT_OK.
        if (requestCode == 2018 && resultCode == Activity.RESULT_OK) {
            refreshLayout?.autoRefresh()
        }
    }

    /**
     * Blank input maps to "-". Otherwise the first letter of the HanziToPinyin result is returned.
     */
    private fun getFirstLetter(str: String): String {
        return when {
            str.isBlank() -> "-"
            else -> HanziToPinyin.getPinyin(str).take(1)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_friends
    }
}
