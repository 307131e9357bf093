/*
 * Shows the signed-in user's profile page and lets the user buy prop keys, open related screens
 * and copy their user ID. On view creation the cached `UserManager.user` is drawn at once; each
 * time the fragment resumes or is unhidden, a fresh user is fetched and stored, pushed to
 * `ImHelper`, and redrawn through the `show*` helpers. Buying follows a fixed chain: the goods
 * list dialog calls `pay`, which creates a server order and hands its order string to `aliPay`.
 * `aliPay` runs the Alipay SDK off the main thread and posts the outcome to `orderHandler`, which
 * starts `queryPayResult` to poll the server for the final order state.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.com.landezo.im.ImHelper
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonParser
import com.peldevik.planB.R
import com.peldevik.planB.profile.InvitationActivity
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.common.OnBottomPickListener
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.ui.profile.course.CourseActivity
import com.peldevik.planB.ui.profile.notice.NoticeActivity
import com.peldevik.planB.ui.profile.vip.VipAbout2Activity
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.Utils
import com.peldevik.planB.utils.ali.PayResult
import com.peldevik.planB.web.http.GoodsQueryRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.OrderRequest
import com.peldevik.planB.web.http.OrderService
import com.peldevik.planB.web.http.PayQueryRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click and long-click listener, so every clickable row below routes through
 * `onClick` or `onLongClick` by view id.
 */
class ProfileFragment2 : AbsFragment(), View.OnClickListener, View.OnLongClickListener {

    /**
     * View references stay null until `onViewCreated` fills them; every later use goes through
     * `?.`, so a view missing from the layout turns its update into a no-op.
     */
    private var nickNameTextView: TextView? = null
    private var genderImageView: ImageView? = null
    private var ageTextView: TextView? = null
    private var cityTextView: TextView? = null
    private var idTextView: TextView? = null
    private var roleImageView: ImageView? = null
    private var orientationImageView: ImageView? = null
    private var vipStatusTextView: TextView? = null
    private var vipIconTextView: ImageView? = null
    private var vipStatusView: View? = null
    private var propBuyView: View? = null
    private var propBuyLineView: View? = null
    private var copyView: View? = null
    private var noticeIndicateTextView : TextView? = null
    private var adminBarView : View? = null
    private var avatarImageView : ImageView? = null

    companion object {
        @JvmStatic
        fun newInstance(title: String): ProfileFragment2 {
            return ProfileFragment2().apply {
                arguments = Bundle().apply {
                    putString("arguments_key_title", title)
                }
            }
        }
    }

    /**
     * Created in `onViewCreated` from `view_copy` and shown by a long press on the ID text.
     */
    private var copyPopupWindow: PopupWindow? = null
    private var lockListView : TextView? = null
    private var propView: View? = null

    override fun onAttach(context: Context) {
        // Sets the inherited log tag before the base attach, so `Log.d` in the payment handler
        // writes under this tag.
        TAG = "ProfileFragment"
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that `onCreateOptionsMenu` below is called and the settings menu appears.
        setHasOptionsMenu(true)

        nickNameTextView = view.findViewById(R.id.nameTextView)
        genderImageView = view.findViewById(R.id.iv_gender)
        ageTextView = view.findViewById(R.id.ageTextView)
        cityTextView = view.findViewById(R.id.cityTextView)
        // The ID text gets a long-click listener instead of a click listener; `onLongClick` shows
        // the copy popup.
        idTextView = view.findViewById<TextView?>(R.id.idTextView)?.also{
            it.setOnLongClickListener(this)
        }

        copyView = (LayoutInflater.from(requireContext()).inflate(R.layout.view_copy, null, false))
        copyPopupWindow = PopupWindow(copyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val clipboard = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
        copyView?.setOnClickListener {
            // Reads the user code when the popup is tapped, not when it is built, so the copied ID
            // follows the latest user stored by `obtainUserInfo`.
            val clip = ClipData.newPlainText("user-id", UserManager.user?.userCode)
            clipboard?.setPrimaryClip(clip)

            copyPopupWindow?.dismiss()
        }
        // Giving the popup a background together with outside-touchable lets a touch outside the
        // popup dismiss it.
        copyPopupWindow?.setBackgroundDrawable(BitmapDrawable());
        copyPopupWindow?.setOutsideTouchable(true);

        propBuyLineView = view.findViewById(R.id.fl_prop_buy)
        roleImageView = view.findViewById(R.id.roleImageView)
        orientationImageView = view.findViewById(R.id.orientationImageView)
        vipStatusTextView = view.findViewById(R.id.vipStatusTextView)
        vipIconTextView = view.findViewById(R.id.iv_vip_icon)
        noticeIndicateTextView = view.findViewById(R.id.tv_notice_indicate)
        adminBarView = view.findViewById(R.id.ll_admin_bar)
        propView?.setOnClickListener(this)
        lockListView = view.findViewById(R.id.ll_lock_list)
        view.findViewById<View>(R.id.fl_lock_list).setOnClickListener(this)
        vipStatusView = view.findViewById<View?>(R.id.ll_vip_status)?.also {
            it.setOnClickListener(this)
        }
        propBuyView = view.findViewById<View?>(R.id.ll_prop_buy)?.also {
            it.setOnClickListener(this)
        }
        view.findViewById<View>(R.id.fl_device_buy)?.setOnClickListener(this)
        view.findViewById<View>(R.id.ll_announcement)?.setOnClickListener(this)
        view.findViewById<View?>(R.id.tv_profile_course)?.setOnClickListener(this)
        view.findViewById<View>(R.id.tv_message)?.setOnClickListener(this)
        view.findViewById<View?>(R.id.tv_invitation)?.setOnClickListener(this)
        view.findViewById<View?>(R.id.v_profile_modify)?.setOnClickListener(this)
        avatarImageView = view.findViewById<ImageView?>(R.id.iv_avatar)?.also {
            it.setOnClickListener(this)
        }

        // Precondition: a user must already be stored, or `!!` throws. The view is drawn from this
        // cached copy first, and `onResume` then replaces it with server data.
        showUserInfo(UserManager.user!!)
    }

    /**
     * Fans one `User` out to independent helpers; each one sets its own views and hides them when
     * the field has no known value, so calling it again fully redraws the header.
     */
    private fun showUserInfo(user: User) {
        //头像
        showAvatar(user)
        //昵称
        showName(user)
        //VIP
        showVip(user)
        //锁
        showLock(user)
        //性别
        showGender(user)
        //年龄
        showAge(user)
        //角色
        showRole(user)
        //取向
        showOrientation(user)
        //ID
        showId(user)
        //城市
        showCity(user)
    }

    private fun showAvatar(user: User) {
        // Loads the remote head image with 6 dp rounded corners, converted to pixels, and falls
        // back to the launcher icon while loading or on error.
        avatarImageView?.also { imageView->
            Glide.with(this)
                .load(user.headImg)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(Utils.dpToPx(requireContext(), 6f))))
                .into(imageView)
        }
    }

    private fun showName(user: User) {
        nickNameTextView?.text = user.userName
    }

    private fun showVip(user: User) {
        // A null `vipDays` counts as 0, so only a positive day count marks the user as a member
        // and shows the icon, expiry text and admin bar.
        if ((user.vipDays ?: 0) > 0) {
            val vipLogo = user.vipLogo
            // Only `vipLogo` equal to 1 picks the lock badge; null or any other value shows the
            // crown.
            if (vipLogo != null && vipLogo == 1) {
                vipIconTextView?.setImageResource(R.drawable.ic_vip_lock)
            } else {
                vipIconTextView?.setImageResource(R.drawable.ic_vip_crown)
            }
            vipIconTextView?.visibility = View.VISIBLE
            // Both callers pass `UserManager.user`, so reading `vipDate` from the manager matches
            // the parameter; a null date formats today in the device's long date style.
            vipStatusTextView?.text = "会员将于${DateFormat.getLongDateFormat(requireContext()).format(Date(UserManager.user?.vipDate ?: System.currentTimeMillis()))}到期"
            nickNameTextView?.setTextColor(Color.parseColor("#FF1F1F"))
            adminBarView?.visibility = View.VISIBLE
        } else {
            adminBarView?.visibility = View.GONE
            vipIconTextView?.visibility = View.GONE
            nickNameTextView?.setTextColor(Color.parseColor("#030303"))
        }
    }

    private fun showLock(user: User) {
        // Only the exact string "1" shows the lock icon, and the view is looked up by id on every
        // call because no field holds it.
        if (user.bltFlag == "1") {
            view?.findViewById<View>(R.id.iv_ble_lock)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.iv_ble_lock)?.visibility = View.GONE
        }
    }

    /**
     * The `when` yields a drawable id and sets the badge background as a side effect; the four
     * known codes map to two backgrounds. Any other value becomes 0, which hides the view.
     */
    private fun showGender(user: User) {
        (when (user.gender) {
            "1" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_a2e8ff_r3)
                R.drawable.ic_gender_male_white
            }
            "2" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_ffbcc1_r3)
                R.drawable.ic_gender_female_white
                }
            "3"-> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_a2e8ff_r3)
                R.drawable.ic_gender_to_male_white
            }
            "4" -> {
                genderImageView?.setBackgroundResource(R.drawable.rectangle_solid_ffbcc1_r3)
                R.drawable.ic_gender_to_female_white
            }
            else -> null
        } ?: 0).let {
            if (it != 0) {
                genderImageView?.setImageResource(it)
                genderImageView?.visibility = View.VISIBLE
            } else {
                genderImageView?.visibility = View.GONE
            }
        }
    }

    private fun showAge(user: User) {
        // `%02d` pads to two digits, so an age of 7 shows as "07" and 25 stays "25".
        ageTextView?.text = String.format(Locale.getDefault(), "年龄：%02d", user.age)
    }

    private fun showRole(user: User) {
        // Role codes "1" to "5" each pick an icon; any other value, or null, falls to `run` and
        // hides the view.
        when (user.role) {
            "1" -> R.drawable.ic_profile_role_s
            "2" -> R.drawable.ic_profile_role_m
            "3" -> R.drawable.ic_profile_role_dom
            "4" -> R.drawable.ic_profile_role_sub
            "5" -> R.drawable.ic_profile_role_switch
            else -> null
        }?.also {
            roleImageView?.setImageResource(it)
            roleImageView?.visibility = View.VISIBLE
        }?: run {
            roleImageView?.visibility = View.GONE
        }
    }

    private fun showOrientation(user: User) {
        //性取向
        if (user.sexOrientation == "1") {
            // Code "1" is hidden the same way as an unknown code, so only "2" to "5" ever show an
            // icon.
            orientationImageView?.visibility = View.GONE
        } else {
            when (user.sexOrientation) {
                "2" -> R.drawable.ic_profile_orientation_opposite
                "3" -> R.drawable.ic_profile_orientation_m
                "4" -> R.drawable.ic_profile_orientation_f
                "5" -> R.drawable.ic_profile_orientation_b
                else -> null
            }?.also {
                orientationImageView?.setImageResource(it)
                orientationImageView?.visibility = View.VISIBLE
            }?: run {
                orientationImageView?.visibility = View.GONE
            }
        }
    }

    private fun showId(user: User) {
        //ID
        idTextView?.text = "ID：${user.userCode}"
    }

    private fun showCity(user: User) {
        //城市
        val country = user.country
        // For the one country value tested here, the region shown is the stored `area` rather than
        // the country; otherwise the country name is shown, or nothing when it is null.
        if (country == "中国") {
            cityTextView?.text = "地区：${UserManager.user?.area ?: ""}"
        } else {
            cityTextView?.text = "地区：${country ?: ""}"
        }
    }

    override fun onResume() {
        super.onResume()

        // Refetches on every resume, so edits made in the settings, avatar or profile screens
        // appear when the user returns here.
        obtainUserInfo()
    }

    private fun obtainUserInfo() {
        // Asynchronous Retrofit call whose callback runs on the main thread. An HTTP error, a
        // non-success status or a null `data` leaves the screen unchanged.
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            .info(UserIdRequest(UserManager.user?.userId))
            .enqueue(object : Callback<SplashActivity.UserInfoResponse> {
                override fun onResponse(call: Call<SplashActivity.UserInfoResponse>, response: Response<SplashActivity.UserInfoResponse>) {
                    if (response.isSuccessful) {
                        // Assumes a successful HTTP response always carries a body, and throws
                        // otherwise.
                        val body = response.body()!!
                        if (body.status == HTTP_SUCCESS_CODE) {
                            body.data?.also { user ->

                                if (user.noticeFlag == "1") {
                                    noticeIndicateTextView?.visibility = View.VISIBLE
                                } else {
                                    noticeIndicateTextView?.visibility = View.GONE
                                }

                                // The user is stored before `ImHelper.updateSelfInfo`, so the IM
                                // profile reads the new account, name, avatar and the VIP flag
                                // string chosen by `vipDays > 0`.
                                UserManager.user = user
                                ImHelper.updateSelfInfo(UserManager.user?.imUser?.account ?: "", UserManager.user?.userName ?: "", UserManager.user?.headImg ?: "", if ((UserManager.user?.vipDays ?: 0) > 0) "101" else "0")

                                // A reply that comes after the fragment has left its screen
                                // updates only the stored user.
                                if (isAdded) showUserInfo(user)
                            }
                        }
                    }
                }

                // A network failure is ignored, and the previously drawn data stays.
                override fun onFailure(call: Call<SplashActivity.UserInfoResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Show and hide transactions do not call `onResume`, so becoming visible again needs its own
     * refresh here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            obtainUserInfo()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_settings, menu)
    }

    /**
     * Any menu item opens settings, because the item id is not checked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        SettingsActivity.start(this)

        return super.onOptionsItemSelected(item)
    }

    /**
     * Bound to the main looper, so the payment result posted from the IO thread in `aliPay` is
     * handled where toasts and the loading dialog can be used; only `what == 0` is acted on.
     */
    private val orderHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    // `obj` is the map returned by `PayTask.payV2`, wrapped in `PayResult` to read
                    // its status, result and memo.
                    val result = PayResult(msg.obj as Map<String?, String?>)
                    Log.d(TAG, "支付结果：$result")
                    // Only resultStatus "9000" goes on to ask the server, which gives the final
                    // word; any other status just shows the SDK memo.
                    if (result.resultStatus == "9000") {
                        val parse = JsonParser().parse(result.result)
                        // The order number sent to the server is read from the nested
                        // `alipay_trade_app_pay_response.out_trade_no` field of the SDK result
                        // JSON.
                        val tradeNo = parse.asJsonObject.getAsJsonObject("alipay_trade_app_pay_response").get("out_trade_no").asString

                        queryPayResult(tradeNo)
                    } else {
                        Toast.makeText(requireContext(), result.memo, Toast.LENGTH_LONG).show()
                    }
                }
                else -> {}
            }
        }
    }

    private fun queryPayResult(tradeNo: String) {
        // The loading dialog stays open for the whole poll and is closed only in the `finally`
        // below.
        val di = showLoading()
        lifecycleScope.launch {
            // Declared locally so each round builds the service and calls the suspend
            // `queryPayResult` for the same trade number.
            suspend fun queryPay() = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                .queryPayResult(PayQueryRequest(tradeNo))

            let {
                try {
                    // at most three queries; only a pending order waits before the next one
                    var repeat = 1
                    while (true) {
                        // `repeat` takes the values 2, 3 and 4 across the three rounds; the check
                        // after round three sees 4 > 3 and exits.
                        repeat++
                        val response = queryPay()
                        if (response.status == HTTP_SUCCESS_CODE) {
                            // Order status -1 fails with the server message, 0 is still pending
                            // and waits 3 s, and 1 succeeds; any other status, or a non-success
                            // reply, goes straight to the next round without waiting.
                            when (response.data?.status) {
                                -1 -> {
                                    Toast.makeText(requireContext(), response.message ?: "支付失败", Toast.LENGTH_LONG).show()
                                    return@launch
                                }
                                0 -> delay(3000)
                                1 -> {
                                    Toast.makeText(requireContext(), "支付成功", Toast.LENGTH_LONG).show()
                                    // After success the user is refetched so that `propNum` and
                                    // VIP data are current; it is only stored, and the screen is
                                    // redrawn on the next `obtainUserInfo`.
                                    val userResponse = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                                        .doInfo(UserIdRequest(UserManager.user?.userId))
                                    if (userResponse.status == HTTP_SUCCESS_CODE) {
                                        UserManager.user = userResponse.data
                                    }
                                    return@launch
                                }
                            }
                        }
                        if (repeat > 3) {
                            break
                        }
                    }

                    // Reached only after three rounds without a final status of -1 or 1.
                    Toast.makeText(requireContext(), "支付结果未知", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                } finally {
                    // Runs on every exit from the `try`, including both `return@launch` paths, so
                    // the loading dialog is always dismissed.
                    di.dismiss()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun aliPay(orderInfo: String) = withContext(Dispatchers.IO) {
        val alipay = PayTask(requireActivity())
        val result = alipay.payV2(orderInfo, true)

        orderHandler.sendMessage(Message().also {
            it.what = 0
            it.obj = result
        })
    }

    private fun pay(code: String) {
        // Runs in the fragment's lifecycle scope; a network or server error is shown as a toast,
        // and payment starts only after a successful order response.
        lifecycleScope.launch {
            try {
                val response = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                    .send(OrderRequest(code, UserManager.user?.userId ?: ""))
                if (response.status == HTTP_SUCCESS_CODE) {
                    // The order response data is the order string that the Alipay SDK needs to
                    // start payment.
                    aliPay(response.data)
                } else {
                    Toast.makeText(requireContext(), response.message ?: "未知错误", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onClick(v: View?) {
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        when (v?.id) {
            R.id.ll_vip_status -> {
                VipAbout2Activity.start(this)
            }
            R.id.ll_announcement -> {
                NoticeActivity.start(requireContext())
            }
            R.id.ll_prop_buy -> {
                // Loads the goods list inside a coroutine and shows the loading dialog until the
                // picker opens or an error toast is shown.
                lifecycleScope.launch {
                    let {
                        val di = showLoading()
                        try {
                            val service = RetrofitManager.createService(RetrofitManager.URL, OrderService::class.java)
                            val response = service.queryGoodsList(GoodsQueryRequest(2))
                            if (response.status == HTTP_SUCCESS_CODE) {
                                val builder = AlertDialog.Builder(requireContext())
                                // Items are shown in ascending `sort` order, and the dialog index
                                // maps back into this same sorted list when paying.
                                val list = response.data.sortedBy { it.sort }
                                val array = arrayOfNulls<String>(list.size)
                                for (index in list.indices) {
                                    array[index] = "${list[index].subject}（¥${list[index].price}）"
                                }
                                // The title shows the user's remaining prop keys, or 0 when
                                // `propNum` is null.
                                builder.setTitle("道具钥匙（当前剩余：${UserManager.user?.propNum ?: 0}把）")
                                builder.setItems(array) { dialog: DialogInterface?, index: Int ->
                                    dialog?.dismiss()

                                    // The picker is dismissed first, then the chosen item's
                                    // `subjectCode` starts a new order.
                                    pay(list[index].subjectCode)
                                }
                                builder.create().show()
                            } else {
                                Toast.makeText(requireContext(), response.message ?: "未知错误", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                        } finally {
                            di.dismiss()
                        }
                    }
                }
            }
            R.id.fl_lock_list -> {
                LockListActivity.start(this)
            }
            R.id.fl_device_buy -> {
                // The bottom dialog reports a choice index: 0 and 1 each open a different external
                // product page, and other values are ignored.
                ProductBuyDialog.newInstance().also {
                    it.onBottomPickListener = (object :
                        OnBottomPickListener {
                        override fun onBottomPick(from: Int) {
                            when (from) {
                                0 -> {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://item.taobao.com/item.htm?id=642907537467")))
                                }
                                1 -> {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://item.taobao.com/item.htm?id=640409541504")))
                                }
                            }
                        }
                    })
                }.show(parentFragmentManager, "d_buy")
            }
            R.id.tv_profile_course -> {
                startActivity(Intent(requireContext(), CourseActivity::class.java))
            }
            R.id.tv_invitation -> {
                InvitationActivity.start(this)
            }
            R.id.iv_avatar -> {
                // Request code 20000 is the one `onActivityResult` matches to show the new avatar
                // file.
                AvatarActivity.start(this, UserManager.user?.headImg, 20000)
            }
            R.id.v_profile_modify -> {
                // Request code 1000 has no branch in `onActivityResult`; changed profile data
                // appears through the refetch in `onResume`.
                ProfileModifyActivity.start(this, 1000)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for the avatar request is handled, and a missing `avatar_file` extra
        // leaves the current image in place.
        if (requestCode == 20000 && resultCode == Activity.RESULT_OK) {
            // Shows the local file right away, with the same placeholder and rounded corners as
            // `showAvatar`, without waiting for the server copy.
            data?.getStringExtra("avatar_file")?.also { localFile->
                avatarImageView?.also { imageView->
                    Glide.with(this)
                        .load(localFile)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(Utils.dpToPx(requireContext(), 6f))))
                        .into(imageView)
                }
            }
        }
    }

    override fun onLongClick(v: View?): Boolean {
        // Returns true only for the ID text, which consumes the long press; other views return
        // false and are not handled here.
        return when (v?.id) {
            R.id.idTextView -> {
                copyPopupWindow?.let {
                    // A long press while the popup is already open does nothing.
                    if (!it.isShowing) {
                        idTextView?.let {
                            val location = IntArray(2)
                            it.getLocationInWindow(location)
                            // Offsets are raw pixels from the window position: an ID view at x=100
                            // with width 200 gives left 100 + 100 − 56 = 144, and y=300 gives top
                            // 300 − 88 = 212, above the text.
                            val popWindowLeft = location[0] + it.width / 2f - 56f;
                            val popWindowTop = location[1] - 88;

                            copyPopupWindow?.showAtLocation(idTextView, Gravity.START or Gravity.TOP, popWindowLeft.toInt(), popWindowTop);
                        }
                    }
                }
                true
            }
            else -> false
        }
    }
}
