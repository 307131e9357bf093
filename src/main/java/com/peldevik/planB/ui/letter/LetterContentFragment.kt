/*
 * Fetches a batch of letters for the current user and shows them as a swipeable card stack, then
 * sends each card's chosen action to the server. receiveLetter first asks the letter service for
 * letter ids, then requests their details. It keeps the loading animation up for at least three
 * seconds and hands the result to showFloat, which builds the adapter. Swiping a card or finishing
 * an action both go through remove, and once the adapter is empty the stack is hidden and another
 * batch is fetched. A card action either opens a plan detail screen, collects text in
 * AnonymousInputActivity and comes back through onActivityResult, asks the user to pick a
 * Bluetooth lock, or calls deal directly, which posts the decision and removes the card.
 */
package com.peldevik.planB.ui.letter

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cn.com.landezo.im.ImHelper

import com.bumptech.glide.Glide
import com.peldevik.planB.R
import com.peldevik.planB.mainFloat.AnonymousInputActivity
import com.peldevik.planB.mainFloat.MainFloatAdapter
import com.peldevik.planB.mainFloat.SlideCardCallBack
import com.peldevik.planB.mainFloat.SlideCardLayoutManager
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.common.BottomSelector
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.user.BluetoothListRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LetterDealRequest
import com.peldevik.planB.web.http.LetterDetailRequest
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc

import jsc.kit.wheel.base.WheelItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Card-stack fragment. loadingJob and the adapter on recyclerView are the shared state that
 * receiveLetter, remove and refresh check before deciding whether to fetch again.
 */
class LetterContentFragment : AbsFragment() {
    companion object {
        private const val TAG = "LetterContentFragment"
        /**
         * Builds the fragment with the title stored under arguments_key_title, so the argument
         * bundle is set before the fragment is attached.
         */
        fun newInstance(title: String): LetterContentFragment {
            return LetterContentFragment().apply {
                arguments = Bundle().apply {
                    putString("arguments_key_title", title)
                }
            }
        }
    }

    /**
     * Hands the companion TAG to the base class as soon as the instance exists.
     */
    init {
        setTAG(TAG)
    }

    /**
     * Last fetch started by receiveLetter. While it is still running, further calls return at
     * once, so visibility changes, taps and an emptied stack cannot start overlapping fetches.
     */
    private var loadingJob: Job? = null

    /**
     * These views are nullable because they are only looked up in onViewCreated. Most uses go
     * through safe calls; the Glide target in receiveLetter uses !! instead.
     */
    private var loadingContent: View? = null
    private var loadingView: ImageView? = null
    private var recyclerView: RecyclerView? = null

    val mock = "{\n" +
            "\t\"code\": 10000,\n" +
            "\t\"data\": [{\n" +
            "\t\t\"age\": 0,\n" +
            "\t\t\"letterId\": \"a2a008ac2832333c527535a49f73b63c\",\n" +
            "\t\t\"letterType\": \"2\",\n" +
            "\t\t\"msg\": \"你好 2\",\n" +
            "\t\t\"multipleFlag\": \"0\",\n" +
            "\t\t\"options\": [{\n" +
            "\t\t\t\"content\": \"1\",\n" +
            "\t\t\t\"letterId\": \"a2a008ac2832333c527535a49f73b63c\",\n" +
            "\t\t\t\"sort\": \"1\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"2\",\n" +
            "\t\t\t\"letterId\": \"a2a008ac2832333c527535a49f73b63c\",\n" +
            "\t\t\t\"sort\": \"2\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"3\",\n" +
            "\t\t\t\"letterId\": \"a2a008ac2832333c527535a49f73b63c\",\n" +
            "\t\t\t\"sort\": \"3\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"4\",\n" +
            "\t\t\t\"letterId\": \"a2a008ac2832333c527535a49f73b63c\",\n" +
            "\t\t\t\"sort\": \"4\"\n" +
            "\t\t}]\n" +
            "\t}, {\n" +
            "\t\t\"age\": 0,\n" +
            "\t\t\"area\": \"nullnull\",\n" +
            "\t\t\"bltFlag\": \"0\",\n" +
            "\t\t\"headImg\": \"http:\\/\\/pic.example\\/740732d279db4752be9f4168c987e5d6\",\n" +
            "\t\t\"hxUserId\": \"cc99c200663e144e27b80a8bf7b29a6a\",\n" +
            "\t\t\"letterId\": \"849f8c885c10569fbeabb6e0d667b9b9\",\n" +
            "\t\t\"letterType\": \"3\",\n" +
            "\t\t\"planInfo\": {\n" +
            "\t\t\t\"changeCountDown\": \"1\",\n" +
            "\t\t\t\"codeType\": \"3\",\n" +
            "\t\t\t\"createDate\": 1715085176000,\n" +
            "\t\t\t\"createUser\": \"cc99c200663e144e27b80a8bf7b29a6a\",\n" +
            "\t\t\t\"createUserRole\": \"2\",\n" +
            "\t\t\t\"endCountDown\": \"1\",\n" +
            "\t\t\t\"forceUnlockFlag\": \"0\",\n" +
            "\t\t\t\"frozenCountDown\": \"1\",\n" +
            "\t\t\t\"frozenStatus\": \"0\",\n" +
            "\t\t\t\"hideCountDown\": \"1\",\n" +
            "\t\t\t\"managerDeleteFlag\": \"0\",\n" +
            "\t\t\t\"planCode\": \"i228thuu\",\n" +
            "\t\t\t\"planInterval\": 259260,\n" +
            "\t\t\t\"planIntervalMax\": 259260,\n" +
            "\t\t\t\"planIntervalMin\": 259260,\n" +
            "\t\t\t\"planLimitTime\": 30,\n" +
            "\t\t\t\"planLimitTimeFlag\": \"1\",\n" +
            "\t\t\t\"planModel\": \"3\",\n" +
            "\t\t\t\"planSectors\": [],\n" +
            "\t\t\t\"planShareCode\": \"HVlKrLuXmvRw\",\n" +
            "\t\t\t\"planType\": \"2\",\n" +
            "\t\t\t\"playerDeleteFlag\": \"0\",\n" +
            "\t\t\t\"playerForceEndCountDown\": 0,\n" +
            "\t\t\t\"propFlag\": \"1\",\n" +
            "\t\t\t\"propNum\": 1,\n" +
            "\t\t\t\"safeLock\": \"0\",\n" +
            "\t\t\t\"showCountDown\": \"1\",\n" +
            "\t\t\t\"showPunish\": \"0\",\n" +
            "\t\t\t\"showTimeType\": \"1\",\n" +
            "\t\t\t\"showType\": \"1\",\n" +
            "\t\t\t\"showTypeRate\": 0,\n" +
            "\t\t\t\"showTypeTimes\": 0,\n" +
            "\t\t\t\"status\": \"0\",\n" +
            "\t\t\t\"temporaryUnlock\": \"0\",\n" +
            "\t\t\t\"unlockLimitRate\": 0,\n" +
            "\t\t\t\"unlockLimitTimes\": 1,\n" +
            "\t\t\t\"unlockPropFlag\": \"0\",\n" +
            "\t\t\t\"unlockPropNum\": 1,\n" +
            "\t\t\t\"unlockPropStatus\": \"0\",\n" +
            "\t\t\t\"unlockPunish\": \"0\",\n" +
            "\t\t\t\"unlockRole\": \"2\",\n" +
            "\t\t\t\"unlockTime\": 0,\n" +
            "\t\t\t\"unlockType\": \"1\"\n" +
            "\t\t},\n" +
            "\t\t\"userId\": \"cc99c200663e144e27b80a8bf7b29a6a\",\n" +
            "\t\t\"userName\": \"0001\",\n" +
            "\t\t\"vipFlag\": \"1\"\n" +
            "\t}, {\n" +
            "\t\t\"age\": 0,\n" +
            "\t\t\"letterId\": \"24889cca29642f76c5f7ee8bfb168de3\",\n" +
            "\t\t\"letterType\": \"2\",\n" +
            "\t\t\"msg\": \"你好\",\n" +
            "\t\t\"multipleFlag\": \"0\",\n" +
            "\t\t\"options\": [{\n" +
            "\t\t\t\"content\": \"1\",\n" +
            "\t\t\t\"letterId\": \"24889cca29642f76c5f7ee8bfb168de3\",\n" +
            "\t\t\t\"sort\": \"1\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"2\",\n" +
            "\t\t\t\"letterId\": \"24889cca29642f76c5f7ee8bfb168de3\",\n" +
            "\t\t\t\"sort\": \"2\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"3\",\n" +
            "\t\t\t\"letterId\": \"24889cca29642f76c5f7ee8bfb168de3\",\n" +
            "\t\t\t\"sort\": \"3\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"4\",\n" +
            "\t\t\t\"letterId\": \"24889cca29642f76c5f7ee8bfb168de3\",\n" +
            "\t\t\t\"sort\": \"4\"\n" +
            "\t\t}]\n" +
            "\t}, {\n" +
            "\t\t\"age\": 11,\n" +
            "\t\t\"area\": \"英国null\",\n" +
            "\t\t\"bltFlag\": \"1\",\n" +
            "\t\t\"gender\": \"2\",\n" +
            "\t\t\"headImg\": \"http:\\/\\/pic.example\\/740732d279db4752be9f4168c987e5d6\",\n" +
            "\t\t\"hxUserId\": \"f07fa8237309c642e17fe2d952951bd7\",\n" +
            "\t\t\"letterId\": \"4b0df563144df17522c41dd79ace3ebb\",\n" +
            "\t\t\"letterRole\": \"2\",\n" +
            "\t\t\"letterType\": \"1\",\n" +
            "\t\t\"msg\": \"xxx\",\n" +
            "\t\t\"userId\": \"f07fa8237309c642e17fe2d952951bd7\",\n" +
            "\t\t\"userName\": \"030\",\n" +
            "\t\t\"vipFlag\": \"1\"\n" +
            "\t}, {\n" +
            "\t\t\"age\": 0,\n" +
            "\t\t\"letterId\": \"be6b31b7286439b98a6d7652c3da5e28\",\n" +
            "\t\t\"letterType\": \"2\",\n" +
            "\t\t\"msg\": \"你好\",\n" +
            "\t\t\"multipleFlag\": \"0\",\n" +
            "\t\t\"options\": [{\n" +
            "\t\t\t\"content\": \"1\",\n" +
            "\t\t\t\"letterId\": \"be6b31b7286439b98a6d7652c3da5e28\",\n" +
            "\t\t\t\"sort\": \"1\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"2\",\n" +
            "\t\t\t\"letterId\": \"be6b31b7286439b98a6d7652c3da5e28\",\n" +
            "\t\t\t\"sort\": \"2\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"3\",\n" +
            "\t\t\t\"letterId\": \"be6b31b7286439b98a6d7652c3da5e28\",\n" +
            "\t\t\t\"sort\": \"3\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"4\",\n" +
            "\t\t\t\"letterId\": \"be6b31b7286439b98a6d7652c3da5e28\",\n" +
            "\t\t\t\"sort\": \"4\"\n" +
            "\t\t}]\n" +
            "\t}, {\n" +
            "\t\t\"age\": 0,\n" +
            "\t\t\"letterId\": \"4d0c3f9ac4ee17e9bd8057a99ab83cb1\",\n" +
            "\t\t\"letterType\": \"2\",\n" +
            "\t\t\"msg\": \"你好 2\",\n" +
            "\t\t\"multipleFlag\": \"0\",\n" +
            "\t\t\"options\": [{\n" +
            "\t\t\t\"content\": \"1\",\n" +
            "\t\t\t\"letterId\": \"4d0c3f9ac4ee17e9bd8057a99ab83cb1\",\n" +
            "\t\t\t\"sort\": \"1\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"2\",\n" +
            "\t\t\t\"letterId\": \"4d0c3f9ac4ee17e9bd8057a99ab83cb1\",\n" +
            "\t\t\t\"sort\": \"2\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"3\",\n" +
            "\t\t\t\"letterId\": \"4d0c3f9ac4ee17e9bd8057a99ab83cb1\",\n" +
            "\t\t\t\"sort\": \"3\"\n" +
            "\t\t}, {\n" +
            "\t\t\t\"content\": \"4\",\n" +
            "\t\t\t\"letterId\": \"4d0c3f9ac4ee17e9bd8057a99ab83cb1\",\n" +
            "\t\t\t\"sort\": \"4\"\n" +
            "\t\t}]\n" +
            "\t}],\n" +
            "\t\"msg\": \"操作成功\",\n" +
            "\t\"time\": \"2024-05-13 16:58:30\"\n" +
            "}"

    override fun getContentLayout(): Int {
        return R.layout.fragment_letter_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping the loading area retries, but refresh only fetches when no cards are showing.
        loadingContent = view.findViewById(R.id.fl_letter_loading)
        loadingContent?.setOnClickListener {
            refresh()
        }
        loadingView = view.findViewById(R.id.iv_letter_loading)
        // The animation stays hidden until receiveLetter makes it visible for a fetch.
        loadingView?.visibility = View.GONE
        recyclerView = view.findViewById(R.id.rv_float)

        // The custom layout manager stacks the cards. SlideCardCallBack, attached through
        // ItemTouchHelper, handles swipes and reports the swiped position, which is dropped
        // through remove in the same way as a finished action.
        recyclerView?.setLayoutManager(SlideCardLayoutManager())//设置布局管理器
        val cardCallback = SlideCardCallBack()
        cardCallback.setOnCurrentDataListener { position ->
            remove(position)
        }
        val itemTouchHelper =
            ItemTouchHelper(cardCallback) //实例化ItemTouchHelper对象
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // The first fetch starts as soon as the view exists, without waiting for a refresh.
        receiveLetter()
    }

    /**
     * Shared exit path for swipes and successful deals. Only a MainFloatAdapter is handled. When
     * its last card goes, the list is hidden and a new batch is requested, which receiveLetter
     * ignores if a fetch is already running.
     */
    private fun remove(position: Int) {
        val adapter = (recyclerView?.adapter);
        if (adapter is MainFloatAdapter) {
            adapter.remove(position)
            if (adapter.isEmpty()) {
                recyclerView?.visibility = View.GONE
                receiveLetter()
            }
        }
    }

    /**
     * Coming back into view runs refresh, which fetches only if the stack is missing or empty, so
     * cards already on screen are kept.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
        }
    }

    /**
     * Fetches in two steps. The receive call returns letter summaries whose ids are collected,
     * then the detail call returns the full LetterItem list that showFloat displays.
     */
    private fun receiveLetter() {
        // A null job means nothing has started yet. A job that has completed may be replaced by a
        // new one.
        if (loadingJob != null && !loadingJob?.isCompleted!!) {
            return
        }
        loadingJob = lifecycleScope.launch {
            loadingView?.visibility = View.VISIBLE
            // Glide plays the receiving image in loadingView. The !! relies on onViewCreated
            // having already looked the view up.
            Glide.with(this@LetterContentFragment).load(R.drawable.img_receive_letter).into(loadingView!!)
            // This start time drives the three-second minimum, applied on both server-error paths
            // and on success so the animation does not just flash. For example, a 1200 ms round
            // trip is followed by an 1800 ms delay, while a 4000 ms one gets none.
            val beginTime = System.currentTimeMillis()
            try {

                val service = RetrofitManager.createService(
                    RetrofitManager.URL,
                    LetterService::class.java
                )
                // Without a logged-in user the request still goes out, with an empty id.
                val userId = UserManager.user?.userId ?: ""
                val result = service.receive(
                    LetterRequest(userId)
                )
                // A non-success status shows the server message after the minimum wait and stops,
                // so the detail step is never attempted.
                if (result.status != HTTP_SUCCESS_CODE) {
                    val waitTime = System.currentTimeMillis() - beginTime
                    if (waitTime < 3000) {
                        delay(3000 - waitTime)
                    }
                    Toast.makeText(requireActivity(), result.message, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val letterList = ArrayList<String>()
                // A null or empty data list leaves letterList empty, and the detail request is
                // still sent with no ids.
                if (result.data != null && result.data!!.isNotEmpty()) {
                    for (letter in result.data!!) {
                        letterList.add(letter.letterId)
                    }
                }
                val detailUserId = UserManager.user?.userId ?: ""
                val detail = LetterDetailRequest(detailUserId, letterList)
                val detailResult = service.detail(detail)
                // Same handling as the receive step: wait out the minimum, show the server
                // message, and leave the current stack untouched.
                if (detailResult.status != HTTP_SUCCESS_CODE) {
                    val waitTime = System.currentTimeMillis() - beginTime
                    if (waitTime < 3000) {
                        delay(3000 - waitTime)
                    }
                    Toast.makeText(requireActivity(), detailResult.message, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val waitTime = System.currentTimeMillis() - beginTime
                if (waitTime < 3000) {
                    delay(3000 - waitTime)
                }
                // A null data list becomes an empty one, which showFloat ignores, so the stack's
                // current visibility stays as it is.
                showFloat(detailResult.data ?: ArrayList())
            } catch (err: Exception) {
                Toast.makeText(activity, httpErrorToDesc(err), Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every exit, including the early returns, so the animation never stays
                // visible after a fetch ends.
                loadingView?.visibility = View.GONE
            }
        }
    }

    /**
     * Posts the user's decision on one letter. dataType is the letter's type, position is the card
     * to drop, type is the action code from the adapter, msg is the text, and mac is the chosen
     * lock's address for lock-based requests. The card stays if the server rejects the call; only
     * success removes it.
     */
    private suspend fun deal(
        dataType: Int,
        position: Int,
        letterId: String,
        type: String,
        msg: String?,
        mac: String? = null
    ) {
        // The modal dialog blocks further taps until the request ends. The finally block dismisses
        // it on every path, including the early return.
        val progressDialog =
            ProgressDialog.show(requireContext(), "加载中", "", true)
        try {
            val service = RetrofitManager.createService(
                RetrofitManager.URL,
                LetterService::class.java
            )
            val userId = UserManager.user?.userId ?: ""
            val result = service.deal(
                LetterDealRequest(userId, letterId, type, msg, mac)
            )
            if (result.status != HTTP_SUCCESS_CODE) {
                Toast.makeText(requireContext(), result.message, Toast.LENGTH_LONG).show()
                return
            }
            if (dataType == 1) {
                // For letter type 1 the same text is also sent as an IM message to the hxUserId in
                // the response; a missing id becomes an empty string.
                ImHelper.sendMessage(msg ?: "", result.data?.hxUserId ?: "")
            }
            // Removing the card after success may start a new fetch if this was the last card.
            remove(position)
            Toast.makeText(requireContext(), "操作成功", Toast.LENGTH_LONG).show()
        } catch (err: Exception) {
            Toast.makeText(requireContext(), httpErrorToDesc(err), Toast.LENGTH_LONG).show()
        } finally {
            progressDialog.dismiss()
        }

    }

    /**
     * Builds a fresh adapter for each batch. The click lambda receives the card position, an
     * action type string and optional text, then picks a path by letterType: 3 for plan letters, 1
     * for letters answered with free text, and anything else goes straight to deal.
     */
    private fun showFloat(list: List<LetterItem>) {
        // An empty batch changes nothing, so the stack stays hidden if remove hid it.
        if (list.isEmpty()) {
            return
        }
        recyclerView?.visibility = View.VISIBLE
        // The lambda reads from this copy by position, so each position must follow the order of
        // list.
        val items = list.toMutableList()
        val adapter = MainFloatAdapter(items) { position: Int, type: String, msg: String? ->
            val data = items[position]
            if (data.letterType == 3) {
                // The [detail] action only opens the plan screen and posts nothing.
                if (type == "[detail]") {
                    // A createUserRole of "1" maps to role 21; any other value, or missing
                    // planInfo, maps to 22.
                    val role = if (data.planInfo?.createUserRole == "1") {
                        21
                    } else {
                        22
                    }
                    // A planType of "1" opens the card-mode screen; any other value, including
                    // null, opens the time-mode screen. Both are started with msg and the
                    // show-only flag set.
                    if (data.planInfo?.planType == "1") {
                        CardModeDetailActivity.start(
                            requireContext(),
                            null,
                            msg ?: "",
                            "random",
                            role,
                            true
                        )
                    } else {
                        TimeModeDetailActivity.start(
                            requireContext(),
                            null,
                            msg ?: "",
                            "random",
                            role,
                            onlyShow = true
                        )
                    }
                } else if (data.planInfo?.createUserRole == "1") {
                    // When the plan creator's role is "1" the decision is posted straight away;
                    // otherwise a lock must be chosen first.
                    lifecycleScope.launch {
                        deal(data.letterType, position, data.letterId, type, msg)
                    }
                } else {
                    // Other creator roles need a Bluetooth lock. The user's lock list is fetched
                    // and shown in a bottom selector, and the chosen lock's mac is passed to deal.
                    lifecycleScope.launch {
                        val progressDialog =
                            ProgressDialog.show(requireContext(), "加载中", "", true)
                        try {
                            val service = RetrofitManager.createService(
                                RetrofitManager.URL,
                                BluetoothLockService::class.java
                            )
                            val bluetoothListResponse = service.lockList(
                                BluetoothListRequest(
                                    userId = UserManager.user?.userId
                                )
                            )
                            val lockList = bluetoothListResponse.data
                            // With no locks the user is told to bind one first, and nothing is
                            // posted.
                            if (lockList != null && lockList.isNotEmpty()) {
                                // A single header column; the picker's second index selects from
                                // bottomItems.
                                val topItems = arrayOf(
                                    WheelItem("设备名称"),
                                )
                                // Labels are built in lockList order, so index2 maps straight back
                                // to the same lock. Statuses "2" and "4" get a suffix; any other
                                // status shows the bare name.
                                val bottomItems =
                                    Array(lockList.size) { index ->
                                        val item = lockList[index]
                                        WheelItem(
                                            item.name + when (item.status) {
                                                "2" -> {
                                                    "（冻结中）"
                                                }

                                                "4" -> {
                                                    "（绑定中）"
                                                }

                                                else -> {
                                                    ""
                                                }
                                            }
                                        )
                                    }
                                BottomSelector.show(
                                    childFragmentManager,
                                    topItems,
                                    bottomItems,
                                    object : BottomSelector.OnItemsSelectedListener {
                                        override fun onItemsSelected(index1: Int, index2: Int) {
                                            lifecycleScope.launch {
                                                // bluetoothListResponse is captured from the outer
                                                // call, so the choice is checked against the list as
                                                // it was when the picker opened.
                                                val lockInfo = bluetoothListResponse.data!![index2]
                                                // Statuses "0", "2" and "4" are refused and the
                                                // picker is not reopened; any other status goes on
                                                // to deal with that lock's mac.
                                                if (arrayOf("0", "2", "4").contains(lockInfo.status)) {
                                                    showLongToast("当前设备不可用，请重新选择")
                                                } else {
                                                    deal(
                                                        data.letterType,
                                                        position,
                                                        data.letterId,
                                                        type,
                                                        msg,
                                                        lockInfo.mac
                                                    )
                                                }
                                            }
                                        }
                                    }
                                )
                            } else {
                                showLongToast("必须先绑定蓝牙锁后，才能申请加入计划")
                            }

                        } catch (err: Exception) {
                            Toast.makeText(requireContext(), httpErrorToDesc(err), Toast.LENGTH_LONG)
                                .show()
                        } finally {
                            // Dismissed once the list is fetched and the picker is shown, before
                            // any selection is made; deal then shows its own dialog.
                            progressDialog.dismiss()
                        }
                    }
                }
            } else if (data.letterType == 1) {
                // Free-text letters collect input in AnonymousInputActivity. Request code 2018 is
                // matched in onActivityResult, which posts the text with type "1".
                AnonymousInputActivity.start(
                    this@LetterContentFragment,
                    position,
                    data.letterId,
                    2018
                )
            } else {
                // Every other letter type posts the adapter's type and msg directly.
                lifecycleScope.launch {
                    deal(data.letterType, position, data.letterId, type, msg)
                }
            }
        }
        recyclerView?.adapter = adapter
    }

    /**
     * Fetches only when no adapter has been set or the current MainFloatAdapter has no cards left;
     * an adapter of any other type never triggers a fetch.
     */
    override fun refresh() {
        val adapter = recyclerView?.adapter
        if (adapter == null) {
            receiveLetter()
        } else {
            if (adapter is MainFloatAdapter) {
                if (adapter.isEmpty()) {
                    receiveLetter()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request 2018 with RESULT_OK are handled; cancelling the input leaves
        // the card in place.
        if (requestCode == 2018 && resultCode == Activity.RESULT_OK) {
            val input = data?.getStringExtra("input")
            // Missing or blank input is refused, and nothing is posted.
            if (data == null || input == null || input.isBlank()) {
                showLongToast("必须输入内容")
                return
            }
            lifecycleScope.launch {
                // Replays the card's position and letterId from the result extras; missing values
                // fall back to 0 and an empty id. A dataType of 1 makes deal also send the text as
                // an IM message.
                deal(1, data.getIntExtra("position", 0), data.getStringExtra("letterId") ?: "", "1", input)
            }
        }
    }
}
