/*
 * Lets the user choose a lock type and a participant or administrator role, then starts the
 * card-mode or time-mode plan creation activity with those choices. onViewCreated reads
 * "create_type" from the host activity's intent and shows or hides sections to match. For "remote"
 * and "random" it also loads the user's lock list through Retrofit into bluetoothLocks. Clicks
 * update lockType and lockUse and then call checkNeedBleLock, which enables or disables the lock
 * chooser. The chooser opens a wheel over bluetoothLocks and stores the pick in selectedBleLock,
 * which both plan buttons require whenever the mode and role need a Bluetooth lock.
 */
package com.peldevik.planB.ui.creation

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.R
import com.peldevik.planB.plan.CardPlanCreateActivity
import com.peldevik.planB.plan.TimePlanCreateActivity
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.common.BottomSelector
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.user.BluetoothListRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import jsc.kit.wheel.base.WheelItem
import kotlinx.coroutines.launch

class CreationFragment : AbsFragment(), View.OnClickListener {


    private var bleChooseView: View? = null
    var bleNameTextView: TextView? = null
    private var participatorView: View? = null
    private var administratorView: View? = null
    private var passwordOrPictureLockView: View? = null
    private var bleLockView: View? = null



    /**
     * Filled by list() when the response succeeds; it stays empty until then, and the chooser
     * treats an empty list as having no bound locks.
     */
    @JvmField
    var bluetoothLocks: List<BluetoothLock> = listOf()

    /**
     * Set by the wheel callback in onClick; its mac is what gets passed to the plan activities.
     */
    @JvmField
    var selectedBleLock: BluetoothLock? = null

    /**
     * Starts as the picture lock; "random" switches it to the Bluetooth lock in onViewCreated and
     * hides the row that would change it.
     */
    private var lockType = PlanConstant.typeLockPicture

    private var lockUse = "1" // 1参加，2管理者

    /**
     * Drives which sections are shown, whether the lock list is loaded, and whether the plan
     * buttons demand a selected lock.
     */
    private var createTye = "" // "random"/"remote"


    override fun onAttach(context: Context) {
        setTAG("CreationFragment")
        super.onAttach(context)
    }

    companion object {
        /**
         * Stores the title under "arguments_key_title"; nothing in this class reads it back.
         */
        @JvmStatic
        fun newInstance(title: String) =
            CreationFragment().apply {
                arguments = Bundle().apply {
                    putString("arguments_key_title", title)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_creation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)





        bleChooseView = view.findViewById(R.id.ll_ble_choose)
        bleChooseView?.setOnClickListener(this)
        bleNameTextView = view.findViewById(R.id.tv_ble_name)

        // orEmpty turns a missing extra into "", which falls through to the last branch below.
        createTye = activity?.intent?.getStringExtra("create_type").orEmpty()
        // The chooser starts disabled here because lockType starts as the picture lock;
        // checkNeedBleLock enables it once the Bluetooth lock tab is chosen.
        if (createTye == "remote") { // 遥控锁
            setHasOptionsMenu(true)
            list()
            bleChooseView?.isEnabled = false
            bleNameTextView?.text = "——"
        } else if (createTye == "random") { // 盲盒
            lockType = PlanConstant.typeLockBluetoothLock  // 盲盒默认为蓝牙锁
            setHasOptionsMenu(true)
            list()
            view.findViewById<View>(R.id.ll_lock_type).visibility = View.GONE
        } else {
            // Any other create type hides the remote section and the chooser, and never loads the
            // lock list.
            view.findViewById<View>(R.id.ll_remote).visibility = View.GONE
            bleChooseView?.visibility = View.GONE
        }


        view.findViewById<View>(R.id.cv_card_mode).setOnClickListener(this) // 卡片模式
        view.findViewById<View>(R.id.cv_time_mode).setOnClickListener(this) // 时间模式



        passwordOrPictureLockView = view.findViewById(R.id.ll_lock_password_or_picture)
        passwordOrPictureLockView?.setOnClickListener(this)
        bleLockView = view.findViewById(R.id.ll_lock_ble)
        bleLockView?.setOnClickListener(this)

        participatorView = view.findViewById(R.id.tv_participator)
        participatorView?.setOnClickListener(this)

        administratorView = view.findViewById(R.id.tv_administrator)
        administratorView?.setOnClickListener(this)
    }

    /**
     * Shows a progress dialog, requests the current user's locks and replaces bluetoothLocks on
     * success. On a non-success status the old list is kept and a toast shows the message with the
     * status, such as "msg (code 500)". Thrown errors go through httpErrorToDesc. The finally
     * block dismisses the dialog on every path.
     */
    private fun list() {
        lifecycleScope.launch {
            // 显示加载对话框
            val progressDialog = ProgressDialog.show(requireContext(), "加载中", "", true)

            try {
                // 发送网络请求
                val bluetoothLockService: BluetoothLockService = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
                val request = BluetoothListRequest(
                    userId = UserManager.user?.userId
                )
                val response = bluetoothLockService.lockList(request)
                // 处理响应
                if (response.status == HTTP_SUCCESS_CODE) {
                    // A null data field becomes an empty list, so the chooser then reports that no
                    // locks are bound.
                    bluetoothLocks = response.data ?: emptyList()
                } else {
                    val errorMessage = response.message + " (code " + response.status + ")"
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            } finally {
                // 隐藏加载对话框
                progressDialog.dismiss()
            }
        }
    }

    // 蓝牙锁选择：蓝牙锁、远程锁
    private fun checkNeedBleLock() {
        // Branches are checked in order. For example, "remote" with the Bluetooth lock and role
        // "1" reaches the else branch and enables the chooser. "random" with role "2" hits the
        // first branch and disables it.
        when {
            lockUse == "2" -> { // 管理者
                bleChooseView?.isEnabled = false
                bleNameTextView?.text = "——"
            }
            // True unless the type is "random", or the type is "remote" and the Bluetooth lock is
            // chosen.
            createTye != "random" &&
                    (createTye != "remote" || lockType != PlanConstant.typeLockBluetoothLock) -> { // 非盲盒、非远程蓝牙锁
                bleChooseView?.isEnabled = false
                bleNameTextView?.text = "——"
            }
            else -> { // 盲盒或远程蓝牙锁时
                bleChooseView?.isEnabled = true
                // If nothing has been picked yet, the name is null and the "——" placeholder is
                // cleared.
                bleNameTextView?.text = selectedBleLock?.name
            }
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            // A lock must be picked only in role "1" when the type is "random", or when it is
            // "remote" with the Bluetooth lock. Example: "remote" with the picture lock launches
            // directly and passes a null bleLock, because lockType is not the Bluetooth lock.
            R.id.cv_card_mode -> if ((createTye == "random"
                        || createTye == "remote" && lockType == PlanConstant.typeLockBluetoothLock)
                && lockUse == "1" && selectedBleLock == null) {
                showLongToast("必须先选择蓝牙锁")
            }
            else {
                // Role "2" skips the check above, so bleLock can be null here even in the
                // Bluetooth modes.
                CardPlanCreateActivity.start(  requireContext(), createTye,
                    lockType = if (createTye == "random")  PlanConstant.typeLockBluetoothLock  else lockType,
                    lockUse = lockUse,
                    bleLock = if (lockType == PlanConstant.typeLockBluetoothLock) selectedBleLock?.mac else null,
                )
            }
            // Uses the same guard and arguments as card mode but starts the time-based activity.
            R.id.cv_time_mode -> if ((createTye == "random"
                        || createTye == "remote" && lockType == PlanConstant.typeLockBluetoothLock)
                && lockUse == "1" && selectedBleLock == null) {
                showLongToast("必须先选择蓝牙锁")
            } else {
                TimePlanCreateActivity.start(requireContext(), createTye,
                    lockType = if (createTye == "random")  PlanConstant.typeLockBluetoothLock  else lockType,
                    lockUse = lockUse,
                    bleLock = if (lockType == PlanConstant.typeLockBluetoothLock) selectedBleLock?.mac else null,
                )
            }

            // Swaps the highlight to the password/picture tab, then rechecks whether the chooser
            // should stay enabled.
            R.id.ll_lock_password_or_picture -> {
                passwordOrPictureLockView?.setBackgroundResource(R.drawable.rectangle_solid_ffffff_r23)
                bleLockView?.setBackgroundColor(Color.TRANSPARENT)
                lockType = PlanConstant.typeLockPicture
                checkNeedBleLock()
            }
            R.id.ll_lock_ble -> {
                passwordOrPictureLockView?.setBackgroundColor(Color.TRANSPARENT)
                bleLockView?.setBackgroundResource(R.drawable.rectangle_solid_ffffff_r23)
                lockType = PlanConstant.typeLockBluetoothLock
                checkNeedBleLock()
            }

            // Moving the highlight and rechecking keeps the chooser state in line with the new
            // role.
            R.id.tv_participator -> {
                participatorView?.setBackgroundResource(R.drawable.rectangle_solid_ffffff_r23)
                administratorView?.setBackgroundColor(Color.TRANSPARENT)
                lockUse = "1"
                checkNeedBleLock()
            }
            R.id.tv_administrator -> {
                participatorView?.setBackgroundColor(Color.TRANSPARENT)
                administratorView?.setBackgroundResource(R.drawable.rectangle_solid_ffffff_r23)
                lockUse = "2"
                checkNeedBleLock()
            }

            R.id.ll_ble_choose -> {
                // An empty list can also mean the request has not finished yet or has failed.
                if (bluetoothLocks.isEmpty()) {
                    Toast.makeText(requireContext(), "暂无绑定的蓝牙锁", Toast.LENGTH_LONG).show()
                } else {

                    val titles: Array<WheelItem> = arrayOf(WheelItem("设备名称"))
                    // Items are built in list order, so the wheel's index maps straight back into
                    // bluetoothLocks.
                    val items: Array<WheelItem> = Array(bluetoothLocks.size) { index ->
                        val bluetoothLock = bluetoothLocks[index]
                        WheelItem(bluetoothLock.name + when (bluetoothLock.status) {
                            "2" -> "（冻结中）"
                            "4" -> "（绑定中）"
                            else -> ""
                        })
                    }
                    BottomSelector.show(childFragmentManager, titles, items, object : BottomSelector.OnItemsSelectedListener {
                        override fun onItemsSelected(selected1: Int, selected2: Int) {
                            lifecycleScope.launch {
                                // Only the second index is used, because the wheel has a single
                                // title column.
                                val lock = bluetoothLocks[selected2]
                                // Picks whose status is "0", "2" or "4" are refused and the
                                // earlier selection is kept.
                                if (arrayOf("0", "2", "4").contains(lock.status)) {
                                    showLongToast("当前设备不可用，请重新选择")
                                } else {
                                    bleNameTextView?.text = lock.name
                                    selectedBleLock = lock
                                }
                            }
                        }
                    })
                }
            }
        }
    }
}
