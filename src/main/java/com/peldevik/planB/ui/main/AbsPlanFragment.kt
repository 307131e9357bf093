/*
 * One plan page in the home pager, shared by the manager and participant tabs and told apart by
 * isAdminPage. The pager sets item through initSmartFragmentData before the view exists.
 * onViewCreated wires the shared buttons and calls showItem. showItem clears the content, lets the
 * subclass inflate its layout and fill the action-view fields, then calls the handler for the
 * plan's status. While the status is "1" and the page is resumed, a main-thread ticker reruns
 * onPlanDoing every second. Most server actions go through doPlanAction, which reloads the plan,
 * redraws the page and posts EventBus events for the other screens.
 */
package com.peldevik.planB.ui.main

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.annotations.SerializedName
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.OnBottomPickListener
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.home.PicturePlanShowFragment
import com.peldevik.planB.ui.home.more.AbsInfoFragment
import com.peldevik.planB.ui.home.more.ChangeRecordActivity
import com.peldevik.planB.ui.home.more.ChangeRecordRefreshEvent
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.ui.home.more.InfoCardFragment
import com.peldevik.planB.ui.home.more.InfoTimeFragment
import com.peldevik.planB.ui.main.apply.ApplyActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.FriendAddRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import com.smart.adapter.interf.SmartFragmentImpl
import jsc.kit.wheel.base.WheelItem
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * One plan page of the home pager. The subclass draws the plan (card or time) into contentView;
 * this class holds the tools every plan has: overview, change log, chat, unlock, delete and
 * temporary unlock, lock and relock, and the drift-plan exposure and applicants.
 */
abstract class AbsPlanFragment : Fragment(), View.OnClickListener, SmartFragmentImpl<BasePlanModel> {

    /**
     * Set by initSmartFragmentData before onViewCreated reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var item: BasePlanModel
    var contentView: ViewGroup? = null
    /**
     * These action fields are filled by the subclass in queryPlanDetailView and set to null by
     * showItem before each redraw. The status handlers use ?. on them, so a view missing from the
     * subclass layout is simply skipped.
     */
    var actionButtonView: View? = null
    var timePlanDatetimeTextView: TextView? = null
    var actionButton: TextView? = null
    var action2ButtonView: View? = null
    var actionButton2: View? = null
    var actionButton2Indicate: View? = null
    var planDescTextView: TextView? = null
    var lockedTimeTextView: TextView? = null
    /**
     * Set in onCreate from the parent fragment's type. It chooses the manager or participant
     * endpoints, labels and tools throughout.
     */
    var isAdminPage: Boolean = false
    /**
     * Each page instance builds its own PlanService.
     */
    val service: PlanService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    // When item was loaded; countdowns from the server run from here
    var currentTime: Long = System.currentTimeMillis()

    private var adminView: ViewGroup? = null
    private var infoView: View? = null
    /**
     * The ticker posts on the main thread so that tick can touch views directly.
     */
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // tick reschedules itself only while the view exists and the plan is running, so a
            // status change or a destroyed view ends the loop on its own.
            if (view != null && item.status == "1") {
                onPlanDoing(item)
                ticker.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Resets the countdown baseline: the server's countDown is taken as true at this moment.
     */
    override fun initSmartFragmentData(bean: BasePlanModel) {
        item = bean
        currentTime = System.currentTimeMillis()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // parentFragment is already known in onCreate, so isAdminPage is set before any view code
        // runs.
        isAdminPage = parentFragment is MainTabAdminFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentView = view.findViewById(R.id.fl_plan_content)
        adminView = view.findViewById(R.id.fl_plan_admin)
        infoView = view.findViewById(R.id.fl_plan_info)
        for (id in intArrayOf(R.id.tv_plan_info, R.id.tv_plan_record, R.id.tv_plan_chat, R.id.tv_plan_unlock, R.id.tv_plan_more)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        // Needs item already set, which the pager does through initSmartFragmentData.
        showItem(item)
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps one tick pending rather than two. Posting without a delay redraws
        // the countdown as soon as the page comes back.
        ticker.removeCallbacks(tick)
        ticker.post(tick)
    }

    override fun onPause() {
        super.onPause()
        ticker.removeCallbacks(tick)
    }

    /**
     * Draws the page anew for the plan's status: 1 running, 7 temporarily unlocked, 3 unlocked by
     * the manager, 0 waiting to be joined or locked, anything else ended.
     */
    private fun showItem(plan: BasePlanModel) {
        // Does nothing when the view is gone, e.g. after a late network reply.
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_plan_name).text = "${queryPlanName()}（${plan.statusCN ?: ""}）"
        root.findViewById<TextView>(R.id.tv_plan_member).text =
            if (isAdminPage) "使用者：${plan.playerName ?: "未加入"}" else "管理者：${plan.managerName ?: "无"}"
        root.findViewById<TextView>(R.id.tv_plan_unlock).text = if (isAdminPage) "开锁" else "道具开锁"
        contentView?.removeAllViews()
        adminView?.removeAllViews()
        // Clears the old views so the handlers below never touch views from the last drawing;
        // queryPlanDetailView fills them again.
        actionButtonView = null; actionButton = null; action2ButtonView = null; actionButton2 = null
        actionButton2Indicate = null; timePlanDatetimeTextView = null
        // The subclass must inflate before the status switch, because the handlers configure the
        // views it has just provided.
        queryPlanDetailView(plan)
        when (plan.status) {
            "1" -> onPlanDoing(plan)
            "7" -> onPreUnlock(plan)
            "3" -> onUnlockByAdmin(plan)
            "0" -> onPlanWaiting(plan)
            else -> onPlanDone(plan)
        }
        // Cancels any pending tick and restarts it only for a running plan on a resumed page. The
        // 1-second delay is there because the handler above has just drawn the current value.
        ticker.removeCallbacks(tick)
        if (plan.status == "1" && isResumed) ticker.postDelayed(tick, 1000)
    }

    open fun onPlanDoing(plan: BasePlanModel) {
        // showItem empties adminView before each drawing, so the manager's tool row is added once
        // per drawing and not on every tick.
        if (isAdminPage && adminView?.childCount == 0) {
            adminView?.addView(queryAction2View(adminView!!))
        }
        view?.findViewById<View>(R.id.tv_lock_again)?.visibility = View.GONE
        doingAction(plan)
    }

    open fun onPlanDone(plan: BasePlanModel) {
        adminView?.removeAllViews()
    }

    open fun onPreUnlock(plan: BasePlanModel) {
        showPlanUnlock(plan)
    }

    open fun onUnlockByAdmin(plan: BasePlanModel) {
        showPlanUnlock(plan)
    }

    /**
     * Waiting plan: the manager of a drift plan exposes it and reads its applicants; a joined
     * user locks it.
     */
    private fun onPlanWaiting(plan: BasePlanModel) {
        actionButtonView?.visibility = View.VISIBLE
        actionButton?.visibility = View.VISIBLE
        if (isAdminPage) {
            // Plan models "1" and "2" hide the action frame for the manager. Any other model gets
            // the expose button plus the applicants button.
            if (plan.planModel != "1" && plan.planModel != "2") {
                actionButton?.text = if (plan.exposureFlag == "1") "已曝光" else "曝光"
                // The button is disabled once exposureFlag is "1", so a plan is not exposed twice
                // from here.
                actionButton?.isEnabled = plan.exposureFlag != "1"
                action2ButtonView?.visibility = View.VISIBLE
                actionButton2?.visibility = View.VISIBLE
                // The indicator on the applicants button shows only when applicantFlag is "1".
                actionButton2Indicate?.visibility = if (plan.applicantFlag == "1") View.VISIBLE else View.GONE
            } else {
                actionButtonView?.visibility = View.GONE
            }
        } else {
            actionButton?.text = "上锁"
        }
    }

    /**
     * The plan is open (ended, or unlocked for now): the user may lock it again.
     */
    fun showPlanUnlock(plan: BasePlanModel) {
        // Only a participant sees the relock button, and only for statuses "7", "2" or "3".
        view?.findViewById<View>(R.id.tv_lock_again)?.visibility =
            if (!isAdminPage && (plan.status == "7" || plan.status == "2" || plan.status == "3")) View.VISIBLE else View.GONE
    }

    fun refreshItem(plan: BasePlanModel) {
        // requireParentFragment throws if this page has no parent fragment.
        lifecycleScope.launch { refreshItemAction(requireParentFragment(), plan) }
    }

    /**
     * Loads the plan again and redraws the page with it.
     */
    suspend fun refreshItemSuspend(plan: BasePlanModel) {
        // When no user is logged in, the request is sent with an empty user id.
        val request = com.peldevik.planB.web.http.UserPlanRequest(plan.planId, UserManager.user?.userId ?: "")
        val resp = if (isAdminPage) service.adminHome(request) else service.participatorHome(request)
        val data = resp.data
        // A success with null data changes nothing and shows no toast; only a failing status shows
        // a message.
        if (resp.status == HTTP_SUCCESS_CODE && data != null) {
            item.copy(data)
            currentTime = System.currentTimeMillis()
            showItem(item)
            // Posted after the redraw, so listeners receive the updated item.
            EventBus.getDefault().post(OnPlanModifyEvent(item))
        } else if (resp.status != HTTP_SUCCESS_CODE) {
            showLongToast("${resp.message} (code ${resp.status})")
        }
    }

    fun showLongToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }

    fun showError(t: Throwable) {
        showLongToast(httpErrorToDesc(t))
    }

    /**
     * Runs one plan action; on success the page reloads and the change log is told to.
     */
    fun doPlanAction(plan: BasePlanModel, action: suspend () -> BaseResponse) {
        lifecycleScope.launch {
            // The dialog opens before the request. The finally block closes it whether the action
            // succeeds, fails or throws.
            val dialog = ProgressDialog.show(activity, "", "请求中", true)
            try {
                val resp = action()
                if (resp.status == HTTP_SUCCESS_CODE) {
                    showLongToast("操作成功")
                    EventBus.getDefault().post(ChangeRecordRefreshEvent())
                    // The reload runs inside the same try, so its errors are also shown by
                    // showError.
                    refreshItemSuspend(plan)
                } else {
                    showLongToast("${resp.message} (code ${resp.status})")
                }
            } catch (e: Exception) {
                showError(e)
            } finally {
                dialog.dismiss()
            }
        }
    }

    suspend fun deletePlan(item: BasePlanModel) {
        val request = ChangeRecordViewModel.RecordRequest(item.planId, null, UserManager.user?.userId)
        // Picks the manager or participant delete endpoint. The middle field of RecordRequest is
        // null because delete has no amount.
        val resp = if (isAdminPage) service.adminDeletePlan(request) else service.participatorDeletePlan(request)
        afterDelete(item, resp)
    }

    suspend fun cancelAndDelete(item: BasePlanModel) {
        val request = ChangeRecordViewModel.RecordRequest(item.planId, null, UserManager.user?.userId)
        // The plan is cancelled first. When the cancel fails, the toast shows and the delete is
        // never sent.
        val cancel = if (isAdminPage) service.adminCancelPlan(request) else service.participatorCancelPlan(request)
        if (cancel.status != HTTP_SUCCESS_CODE) {
            showLongToast("${cancel.message} (code ${cancel.status})")
            return
        }
        deletePlan(item)
    }

    private fun afterDelete(item: BasePlanModel, resp: BaseResponse) {
        if (resp.status == HTTP_SUCCESS_CODE) {
            showLongToast("已删除")
            // OnPlanRemoveEvent lets other listeners drop the deleted plan, which the toast does
            // not do.
            EventBus.getDefault().post(OnPlanRemoveEvent(item))
        } else {
            showLongToast("${resp.message} (code ${resp.status})")
        }
    }

    private fun lockAgain() {
        // codeType "2" goes through the photo screen and returns via REQ_CODE_RELOCK. "3" relocks
        // directly on the server. Any other value opens the random-number screen, which returns no
        // result here. The true argument marks a relock.
        when (item.codeType) {
            "2" -> PictureTakeActivity.start(this, 2, item.planShareCode ?: "", true, item.planId, REQ_CODE_RELOCK)
            "3" -> doPlanAction(item) { relockPlan(item) }
            else -> RandomNumberActivity.start(requireContext(), 2, item.planShareCode ?: "", true, item.planId)
        }
    }

    private fun lock() {
        // Same three routes as lockAgain, but with false and REQ_CODE_LOCK. For codeType "3" the
        // plan is locked on the server, with the MAC of the user's Bluetooth device when one is
        // set.
        when (item.codeType) {
            "2" -> PictureTakeActivity.start(this, 2, item.planShareCode ?: "", false, item.planId, REQ_CODE_LOCK)
            "3" -> doPlanAction(item) {
                service.lockPlan(PlanCommonRequest(null, item.planId, UserManager.user?.userId, item.userBlt?.mac))
            }
            else -> RandomNumberActivity.start(requireContext(), 2, item.planShareCode ?: "", false, item.planId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled photo screen returns something other than RESULT_OK and sends nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQ_CODE_LOCK -> doPlanAction(item) { lockFromResult(data) }
            REQ_CODE_RELOCK -> doPlanAction(item) { relockFromResult(data) }
        }
    }

    /**
     * Toggles the info frame. Each time it opens, a new card or time info fragment is built from
     * planType.
     */
    private fun showInfo() {
        val frame = infoView ?: return
        if (frame.visibility == View.VISIBLE) {
            frame.visibility = View.GONE
            return
        }
        frame.visibility = View.VISIBLE
        val info: AbsInfoFragment = if (item.planType == "1") InfoCardFragment.newInstance(item.planId, isAdminPage)
        else InfoTimeFragment.newInstance(item.planId, isAdminPage)
        // commitNow attaches the fragment at once, so obtainPlanInfo below runs on an attached
        // fragment.
        childFragmentManager.beginTransaction().replace(R.id.fl_plan_info, info).commitNow()
        info.obtainPlanInfo()
    }

    private fun openChat() {
        // The chat peer is the other side of the plan: the player for the manager, the manager for
        // the player.
        val peerId = if (isAdminPage) item.playerId else item.managerId
        val peerName = if (isAdminPage) item.playerName else item.managerName
        if (peerId.isNullOrBlank()) {
            showLongToast(if (isAdminPage) "暂无使用者" else "暂无管理者")
            return
        }
        val progressDialog = ProgressDialog.show(activity, "", "请求中", true)
        // Sends addFriend with both ids before opening the chat; ChartClickCallback receives the
        // progress dialog, this page, the peer id and the peer name.
        RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
            .addFriend(FriendAddRequest(item.playerId ?: "", item.managerId ?: ""))
            .enqueue(ChartClickCallback(progressDialog, this, peerId, peerName ?: ""))
    }

    /**
     * Subclasses call super first and then handle their own ids, so both run for a shared id such
     * as btn_action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_plan_info -> showInfo()
            R.id.tv_plan_record -> ChangeRecordActivity.start(this, item.planId)
            R.id.tv_plan_chat -> openChat()
            R.id.tv_plan_unlock -> AlertDialog.Builder(requireContext())
                .setMessage(if (isAdminPage) "确定开锁并结束计划？" else "确定使用道具钥匙开锁？")
                .setPositiveButton(android.R.string.ok) { _, _ -> doPlanAction(item) { unlockPermanentAction(item) } }
                .setNegativeButton(android.R.string.cancel, null)
                .create().show()
            R.id.tv_plan_more -> PlanActionDialog.show(childFragmentManager, object : OnBottomPickListener {
                override fun onBottomPick(position: Int) {
                    // Item 0 removes the plan: statuses "0", "1" and "7" go to removePlanAction,
                    // and any other status goes to bottomPickDelete. Every other item asks for a
                    // temporary unlock.
                    if (position == 0) {
                        lifecycleScope.launch {
                            if (item.status == "0" || item.status == "1" || item.status == "7") removePlanAction() else bottomPickDelete()
                        }
                    } else {
                        doPlanAction(item) { unlockTemporaryInternal(item) }
                    }
                }
            })
            R.id.tv_lock_again -> lockAgain()
            // The first match wins. A waiting plan ("0") is exposed on the manager page or locked
            // on the participant page. For other statuses planCodeType decides: "2" shows the
            // picture code, "3" opens the lock list, and any other value does nothing.
            R.id.btn_action -> when {
                item.status == "0" && isAdminPage -> lifecycleScope.launch {
                    exposeRandomPlan()
                    EventBus.getDefault().post(OnPlanModifyDirectEvent(item))
                }
                item.status == "0" -> lock()
                item.planCodeType == "2" -> PicturePlanShowFragment.show(item.planUserCode ?: "", childFragmentManager)
                item.planCodeType == "3" -> LockListActivity.start(this)
            }
            // Uses planId when the plan has no planCode.
            R.id.btn_action_2 -> ApplyActivity.start(this, item.planCode ?: item.planId, item.planId)
        }
    }

    abstract fun queryPlanDetailView(plan: BasePlanModel)

    abstract fun queryAction2View(root: ViewGroup): View

    abstract fun queryPlanName(): String

    abstract fun doingAction(plan: BasePlanModel)

    class RefreshEvent

    class CardPickupResponse : BaseResponse() {
        var data: Data? = null

        data class Data(var cardMsg: String?, var card: String?)
    }

    /**
     * data: seconds left of the plan's count-down.
     */
    class TimeShowResponse : BaseResponse() {
        /**
         * A null data means the reply carried no count-down.
         */
        var data: Long? = null
    }

    /**
     * num is sent under the JSON name "num".
     */
    data class IncreaseOpportunityRequest(val planId: String, @SerializedName("num") val num: Int)

    companion object {
        const val TYPE_SHOW_ALWAYS = "1"
        const val TYPE_SHOW_LIMIT_COUNT = "2"
        const val TYPE_SHOW_LIMIT_FREQUENCY = "3"
        private const val REQ_CODE_LOCK = 3001
        private const val REQ_CODE_RELOCK = 3002

        /**
         * Builds 31 items, 00天 to 30天, so each index equals its day count.
         */
        fun initDayItems(): Array<WheelItem> = Array(31) { WheelItem(String.format("%02d天", it)) }

        /**
         * 00时 through freeType时.
         */
        fun initHourItems(freeType: Int): Array<WheelItem> = Array(freeType + 1) { WheelItem(String.format("%02d时", it)) }

        /**
         * freeType分 through 59分.
         */
        fun initMinuteItems(freeType: Int): Array<WheelItem> = Array(60 - freeType) { WheelItem(String.format("%02d分", it + freeType)) }
    }
}
