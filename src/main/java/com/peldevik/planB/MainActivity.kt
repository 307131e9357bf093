/*
 * Hosts the main screen: a four-tab bottom bar whose tab fragments stay alive and are toggled by
 * hide and show, plus a fan-shaped action menu that blurs the content behind it. onCreate either
 * sends the user to login or sets up the messaging, lock and image libraries, logs the messaging
 * account in and syncs its name and avatar, builds the menu and shows the starting tab. switchTo
 * handles tab changes from the bar by closing the menu, repainting the bar and hiding lastFragment
 * while adding or showing the target. sectorMenuShow tracks the menu's open state through its
 * listeners and decides every open or close toggle.
 */
package com.peldevik.planB

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import cn.com.landezo.im.ImHelper
import com.bumptech.glide.Glide
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.creation.CreationActivity
import com.peldevik.planB.ui.letter.DashConversationListFragment
import com.peldevik.planB.ui.letter.LetterContentFragment
import com.peldevik.planB.ui.letter.WriteLetterActivity
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.ui.main.MainFragment
import com.peldevik.planB.ui.profile.ProfileFragment2
import com.peldevik.planB.ui.profile.UserInfoSetActivity
import com.peldevik.planB.ui.profile.award.AwardIndicateUtil
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManager
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.utils.SectorMenuView
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import com.mx.imgpicker.MXImagePicker
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate; until then every transaction call is skipped by the safe calls.
     */
    private var mFragmentManager: FragmentManager? = null
    /**
     * Each tab fragment is created on its first visit and added under the tag "tab0" to "tab3",
     * which lets onCreate find it again after re-creation.
     */
    private var homeFragment: AbsFragment? = null
    private var friendFragment: Fragment? = null
    private var letterFragment: AbsFragment? = null
    private var profileFragment: AbsFragment? = null
    /**
     * The fragment currently shown. switchTo hides it before showing or adding another, so it must
     * point at the visible tab whenever positions 1 to 3 are chosen.
     */
    private var lastFragment: Fragment? = null
    private var contentView: View? = null
    private var sectorMenuParentView: View? = null
    var sectorMenuView: SectorMenuView? = null
    /**
     * Changed only by the opened and closed listeners set in onCreate, not directly by the
     * openMenu or closeMenu calls in this class.
     */
    var sectorMenuShow = false

    /**
     * Filled in onCreate in the order home, friend, discovery, profile. That order must match both
     * icon lists and the positions used by switchTo.
     */
    private val dashViewList = mutableListOf<TextView>()
    private val dashViewIconUnselected = listOf(
        R.drawable.icon_dashboard_home,
        R.drawable.icon_dashboard_friend,
        R.drawable.icon_dashboard_discovery,
        R.drawable.icon_dashboard_profile
    )
    private val dashViewIconSelected = listOf(
        R.drawable.icon_dashboard_home_select,
        R.drawable.icon_dashboard_friend_select,
        R.drawable.icon_dashboard_discovery_select,
        R.drawable.icon_dashboard_profile_select
    )
    /**
     * Holds -1 until the first switchTo call.
     */
    private var currentSelected = -1

    /**
     * Drives the adapter's item count, so sectorMenuTitle must have at least as many entries;
     * index i picks both the icon and the title, and the click handler maps the same index to an
     * action.
     */
    val sectorMenu = listOf(
        R.drawable.ic_action_self,
        R.drawable.ic_action_remote,
        R.drawable.ic_action_random,
        R.drawable.ic_action_anonymous
    )

    val sectorMenuTitle = listOf(
        "自锁", "远程锁", "漂流锁", "匿名信"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the fade-in entry animation applies to this launch.
        overridePendingTransition(R.anim.alpha_in, R.anim.hold)
        super.onCreate(savedInstanceState)

        // Lets the layout draw under a transparent status bar; the light-status-bar flag,
        // available from API 23, switches the bar's icons to dark.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_main)

        // The redirect follows setContentView but comes before any library setup, so none of the
        // setup or network work below runs on this path.
        if (intent.getBooleanExtra(FLAG_TO_LOGIN, false)) {
            LoginRegisterActivity.start(this)
            finish()
            return
        }

        // init im SDK
        ImHelper.init(this)

        // init lock
        LockManager.init(this)

        MXImagePicker.setDebug(true)
        MXImagePicker.init(application)
        MXImagePicker.registerImageLoader { item, imageView ->
            if (File(item.path).exists()) {
                Glide.with(imageView)
                    .load(File(item.path))
                    .placeholder(R.drawable.mx_icon_picker_image_place_holder)
                    .into(imageView)
            } else if (item.path.startsWith("http")) {
                Glide.with(imageView)
                    .load(item.path)
                    .placeholder(R.drawable.mx_icon_picker_image_place_holder)
                    .into(imageView)
            } else {
                Glide.with(imageView)
                    .load(Uri.parse(item.path))
                    .placeholder(R.drawable.mx_icon_picker_image_place_holder)
                    .into(imageView)
            }
        }
        // pre-scan media files for the image picker
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the scan is cancelled if the activity is destroyed first.
            MXImagePicker.preScan(this@MainActivity)
        }

        BigImageViewer.initialize(GlideImageLoader.with(application))

        // sync im user info
        val imUserId = UserManager.user?.imUser?.account ?: ""
        val imUserPwd = UserManager.user?.imUser?.password ?: ""
        if (imUserId.isNotBlank() && imUserPwd.isNotBlank()) {
            // A status of 0 is treated as success; only then is the stored profile compared with
            // the app user.
            ImHelper.login(imUserId, imUserPwd) { status, message ->
                if (status == 0) {
                    val user = ImHelper.loadUserInfo(imUserId)
                    // Any difference triggers an update. For example, equal names with a null
                    // avatar on one side and "" on the other still count as changed.
                    var needToUpd = user?.nickName != UserManager.user?.userName
                    needToUpd = needToUpd || user?.avatar != UserManager.user?.headImg
                    if (needToUpd) {
                        // The last argument is "101" when vipDays is above zero, otherwise "0"; a
                        // user with no vipDays value is treated as 0 and sends "0".
                        ImHelper.updateSelfInfo(
                            imUserId,
                            UserManager.user?.userName ?: "",
                            UserManager.user?.headImg ?: "",
                            if ((UserManager.user?.vipDays ?: 0) > 0) "101" else "0"
                        )
                    }
                }
            }
        }

        mFragmentManager = supportFragmentManager

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's own title and icon are cleared so that only the custom tv_title text
        // shows.
        toolbar.navigationIcon = null
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.app_name_pb)

        contentView = findViewById(R.id.fl_content)

        // sector menu container
        sectorMenuParentView = findViewById(R.id.fl_smv)
        // The menu container starts hidden; showGauss and hideGauss toggle it together with the
        // blur.
        sectorMenuParentView?.visibility = View.GONE

        // sector menu
        sectorMenuView = findViewById(R.id.smv)
        sectorMenuView?.setBackgroudColor(Color.TRANSPARENT)
        val inflater = LayoutInflater.from(this)
        sectorMenuView?.setAdapter(object : SectorMenuView.SectorMenuAdapter() {
            override fun getCount(): Int {
                return sectorMenu.size
            }

            // Reuses a recycled item view through the ViewHolder stored in its tag, so only new
            // views are inflated.
            override fun createView(i: Int, view: View?, viewGroup: ViewGroup?): View? {
                var convertView = view
                val holder: ViewHolder
                if (convertView == null) {
                    // Inflated against the menu view for the item's own size; the menu view
                    // positions each item itself. The layout's root must be a TextView.
                    convertView = inflater.inflate(R.layout.view_home_sector_action, viewGroup, false)
                    holder = ViewHolder()
                    holder.title = convertView as TextView
                    convertView.tag = holder
                } else {
                    holder = convertView.tag as ViewHolder
                }
                holder.title?.text = sectorMenuTitle[i]
                holder.title?.setCompoundDrawablesWithIntrinsicBounds(0, sectorMenu[i], 0, 0)
                // While the menu is open, tapping an item closes it and starts that item's action;
                // while it is closed, tapping an item only opens the menu.
                holder.title?.setOnClickListener {
                    if (sectorMenuShow) {
                        hideGauss()
                        sectorMenuView?.closeMenu()
                        when (i) {
                            0 -> { // zi suo
                                CreationActivity.start(this@MainActivity, "self")
                            }
                            1 -> { // yuan cheng suo
                                CreationActivity.start(
                                    this@MainActivity,
                                    "remote"
                                )
                            }
                            2 -> { // piao liu suo
                                CreationActivity.start(
                                    this@MainActivity,
                                    "random"
                                )
                            }
                            3 -> { // ni ming xin
                                val requestCode = 2018
                                WriteLetterActivity.start(this@MainActivity, requestCode)
                            }
                        }
                    } else {
                        showGauss()
                        sectorMenuView?.openMenu()
                    }
                }
                return convertView
            }

        })
        // These listeners are the only writers of sectorMenuShow.
        sectorMenuView?.setOnMenuOpenedListener { sectorMenuShow = true }
        sectorMenuView?.setOnMenuClosedListener { sectorMenuShow = false }

        // Assumes the layout contains all four views; a missing one would break the indexing in
        // resetDashIndicator.
        dashViewList.add(findViewById(R.id.navigation_home))
        dashViewList.add(findViewById(R.id.navigation_friend))
        dashViewList.add(findViewById(R.id.navigation_discovery))
        dashViewList.add(findViewById(R.id.navigation_profile))

        // On re-creation the tab fragments the fragment manager restored are taken back by tag, and
        // the one shown stays shown.
        var position = 0
        if (savedInstanceState != null) {
            // If no restored tab is visible, indexOfFirst returns -1 and coerceAtLeast turns it
            // into 0. For example, with nothing restored, position 0 gives a null lastFragment and
            // switchTo(0) creates the home tab.
            val tabs = (0..3).map { mFragmentManager?.findFragmentByTag("tab$it") }
            homeFragment = tabs[0] as AbsFragment?
            friendFragment = tabs[1]
            letterFragment = tabs[2] as AbsFragment?
            profileFragment = tabs[3] as AbsFragment?
            position = tabs.indexOfFirst { it != null && !it.isHidden }.coerceAtLeast(0)
            lastFragment = tabs[position]
        }
        // Showing tab 0 first (or the restored tab) guarantees lastFragment is set before tabs 1–3
        // dereference it with !!.
        switchTo(position)

        // The request is queued asynchronously and both callbacks are empty, so the screen never
        // waits on it.
        updateLogin()
    }

    override fun onResume() {
        super.onResume()
        val user = UserManager.user
        // Runs on every resume, so the user is sent back to profile setup until both a name and a
        // birth value exist.
        if (user?.userName.isNullOrBlank() || user?.birth == null) {
            UserInfoSetActivity.start(this)
        }
    }

    /**
     * Caches an item's TextView in the view's tag so a reused item skips the cast and lookup.
     */
    class ViewHolder {
        var title: TextView? = null
    }

    fun showGauss() {
        // The blur, radius 10 on both axes with DECAL edges, is applied only on API 31 and above;
        // older devices just get the overlay shown without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentView?.setRenderEffect(
                RenderEffect.createBlurEffect(
                    10F, 10F, Shader.TileMode.DECAL
                )
            )
        }
        sectorMenuParentView?.visibility = View.VISIBLE
    }

    fun hideGauss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentView?.setRenderEffect(null)
        }
        sectorMenuParentView?.visibility = View.GONE
    }

    /**
     * The transaction contains at most one hide plus one add or show. Choosing the tab that is
     * already current adds nothing, and the empty transaction is still committed.
     */
    private fun switchTo(position: Int) {
        if (sectorMenuShow) {
            hideGauss()
            sectorMenuView?.closeMenu()
        }
        currentSelected = position
        resetDashIndicator(position)
        val transaction = mFragmentManager?.beginTransaction()
        when (position) {
            0 -> {
                if (homeFragment == null) {
                    homeFragment = MainFragment.newInstance(getString(R.string.app_name_pb))
                    lastFragment?.let {
                        transaction?.hide(it)
                    }
                    // The first fragment is added without a hide when nothing was shown before,
                    // which is the case on a fresh start.
                    transaction?.add(R.id.nav_host_fragment, homeFragment!!, "tab0")
                } else {
                    if (lastFragment != homeFragment) {
                        transaction?.hide(lastFragment!!)?.show(homeFragment!!)
                    }
                }
                lastFragment = homeFragment
            }
            1 -> {
                if (friendFragment == null) {
                    friendFragment =
                        DashConversationListFragment.newInstance(getString(R.string.title_create))
                    transaction?.hide(lastFragment!!)
                        ?.add(R.id.nav_host_fragment, friendFragment!!, "tab1")
                } else {
                    if (lastFragment != friendFragment) {
                        transaction?.hide(lastFragment!!)?.show(friendFragment!!)
                    }
                }
                lastFragment = friendFragment
            }
            2 -> {
                if (letterFragment == null) {
                    letterFragment =
                        LetterContentFragment.newInstance(getString(R.string.title_letter))
                    transaction?.hide(lastFragment!!)
                        ?.add(R.id.nav_host_fragment, letterFragment!!, "tab2")
                } else {
                    if (lastFragment != letterFragment) {
                        transaction?.hide(lastFragment!!)?.show(letterFragment!!)
                    } else {
                        (lastFragment as? AbsFragment)?.refresh()
                    }
                }
                lastFragment = letterFragment
            }
            3 -> {
                // Clears the profile indicator on each visit to the tab, whether the fragment is
                // new or reused.
                AwardIndicateUtil.resetProfileShowIndicate(this)
                if (profileFragment == null) {
                    profileFragment = ProfileFragment2.newInstance(getString(R.string.title_profile))
                    transaction?.hide(lastFragment!!)
                        ?.add(R.id.nav_host_fragment, profileFragment!!, "tab3")
                } else {
                    if (lastFragment != profileFragment) {
                        transaction?.hide(lastFragment!!)?.show(profileFragment!!)
                    }
                }
                lastFragment = profileFragment
            }
        }
        // commitAllowingStateLoss lets the switch go through even after state was saved, at the
        // cost of this change not surviving a restore.
        transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commitAllowingStateLoss()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.navigation_home -> {
                switchTo(0)
            }
            R.id.navigation_friend -> {
                switchTo(1)
            }
            // Tapping the dimmed backdrop closes an open menu and does nothing when it is closed.
            R.id.fl_smv -> {
                if (sectorMenuShow) {
                    hideGauss()
                    sectorMenuView?.closeMenu()
                }
            }
            // The action button toggles the menu based on sectorMenuShow.
            R.id.iv_action -> {
                if (!sectorMenuShow) {
                    showGauss()
                    sectorMenuView?.openMenu()
                } else {
                    hideGauss()
                    sectorMenuView?.closeMenu()
                }
            }
            R.id.navigation_discovery -> {
                switchTo(2)
            }
            R.id.navigation_profile -> {
                switchTo(3)
            }
        }
    }

    /**
     * Sets every entry to the unselected icon and gray text, then highlights the chosen one. The
     * position must be between 0 and 3 or the list lookup throws.
     */
    private fun resetDashIndicator(position: Int) {
        for (i in dashViewList.indices) {
            dashViewList[i].setCompoundDrawablesWithIntrinsicBounds(
                0,
                dashViewIconUnselected[i],
                0,
                0
            )
            dashViewList[i].setTextColor(Color.parseColor("#999999"))
        }
        dashViewList[position].setCompoundDrawablesWithIntrinsicBounds(
            0,
            dashViewIconSelected[position],
            0,
            0
        )
        dashViewList[position].setTextColor(Color.parseColor("#A9E9FF"))
    }

    /**
     * Handles intents that reach this instance when it is reused, for example through start() or
     * startToLogin().
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(FLAG_TO_LOGIN, false)) {
            LoginRegisterActivity.start(this)
            finish()
            return
        }
        if (intent.getBooleanExtra(FLAG_TO_HOME, false)) {
            val index = intent.getIntExtra("tab_index", 0)
            // replace removes every fragment in the container and adds a fresh home built with
            // tab_index. Clearing the other references makes those tabs be created again on their
            // next visit.
            homeFragment = MainFragment.newInstance(getString(R.string.app_name_pb), index)
            friendFragment = null
            letterFragment = null
            profileFragment = null
            mFragmentManager?.beginTransaction()
                ?.replace(R.id.nav_host_fragment, homeFragment!!, "tab0")
                ?.commitAllowingStateLoss()
            lastFragment = homeFragment
            // Only the bar is repainted here; the menu state is not touched.
            resetDashIndicator(0)
        }
    }

    private fun updateLogin() {
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            .updateLoginTime(PlanCommonRequest(null, null, UserManager.user?.userId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>,
                ) {
                }

            })
    }

    /**
     * Back closes an open menu first; only a second press with the menu closed leaves the screen.
     */
    override fun onBackPressed() {
        if (sectorMenuShow) {
            hideGauss()
            sectorMenuView?.closeMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the messaging helper that onCreate set up.
        ImHelper.release()
    }

    companion object {

        private const val TAG = "MainActivity"

        const val FLAG_TO_HOME = "flag_to_home"
        const val FLAG_TO_LOGIN = "flag_to_login"

        /**
         * With toHome left false, a reused instance ignores this intent in onNewIntent; true
         * rebuilds the home tab with tabIndex.
         */
        fun start(
            context: Context, toHome: Boolean = false,
            newUser: Boolean = false, tabIndex: Int = 0
        ) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("new_user", newUser)
            intent.putExtra(FLAG_TO_HOME, toHome)
            intent.putExtra("tab_index", tabIndex)
            context.startActivity(intent)
        }

        fun startToLogin(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(FLAG_TO_LOGIN, true)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

    }

}
