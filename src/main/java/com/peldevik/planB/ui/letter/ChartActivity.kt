/*
 * Hosts a one-to-one chat screen: ChartActivity reads the conversation id and title from its
 * intent, asks for audio, location, camera and (below Android 13) storage permissions, and puts a
 * MyChartFragment into fl_chart. The fragment extends ChatFragment and sets up the toolbar, inset
 * margins and keyboard padding. It then syncs the friend list through ImFriendManager, closing the
 * screen with RESULT_OK if the sync fails or the peer is no longer a friend. Conversations whose
 * id contains either system-message id string skip the friend check and the avatar action. The
 * fragment also runs a full-screen BigImageView zoom: zoomImageFromThumb saves startBounds and
 * startScale, hideImage reuses them to animate back, and a back callback closes a shown image
 * before back leaves the screen.
 */
package com.peldevik.planB.ui.letter

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

import cn.com.landezo.im.ui.ChatFragment

import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import com.github.piasy.biv.view.GlideImageViewFactory
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMCursorResult
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.letter.friend.FriendDetailActivity
import com.peldevik.planB.ui.letter.friend.ImFriendManager

/**
 * Reads the extras conversation_id and activity_title, as put by the start helpers in the
 * companion; a missing extra becomes an empty string.
 */
class ChartActivity : AbsBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val conversationId = intent.getStringExtra("conversation_id") ?: ""

        val systemIdTest = getString(R.string.system_message_id_test)
        val systemIdOnline = getString(R.string.system_message_id_online)
        // The match is a case-insensitive substring test, so any id containing either resource
        // string gets the fixed system-message title instead of the passed one.
        val activityTitle =
            if (conversationId.contains(systemIdTest, true) ||
                conversationId.contains(systemIdOnline, true)
            ) "系统消息" else intent.getStringExtra("activity_title") ?: ""
        // If any one of the permissions is missing, all of them are requested together under
        // request code 200. The storage write permission is one of them only below Android 13, from
        // which the system always reports it denied.
        val legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PermissionChecker.PERMISSION_DENIED ||
            PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PermissionChecker.PERMISSION_DENIED ||
            PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PermissionChecker.PERMISSION_DENIED ||
            legacyStorage && PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PermissionChecker.PERMISSION_DENIED
        ) {
            // The answer arrives in onRequestPermissionsResult, which closes the screen on any
            // denial; the fragment below is added without waiting for it.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA
                ) + if (legacyStorage) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf(), 200
            )
        }
        // replace drops whatever fragment is already in fl_chart, so after a recreation the
        // restored fragment gives way to a new one built from the current intent.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fl_chart,
                MyChartFragment.newInstance(activityTitle, conversationId)
            ).commit()
    }

    class MyChartFragment : ChatFragment() {
        /**
         * Both ids are assigned in initView and read with !! afterwards, so they must be set
         * before the friend callback or an avatar click runs.
         */
        private var systemIdTest: String? = null
        private var systemIdOnline: String? = null
        override fun initView() {
            super.initView()
            findViewById<TextView>(R.id.tv_title)?.text = arguments?.getString("title")
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            (requireActivity() as AppCompatActivity).let {
                it.setSupportActionBar(toolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar?.title = ""
            }
            val container = findViewById<View>(R.id.container)
            // System bar insets become margins on container, and returning CONSUMED stops its
            // children from also receiving them, so content is not inset twice.
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
                mlp.leftMargin = systemBars.left
                mlp.bottomMargin = systemBars.bottom
                mlp.rightMargin = systemBars.right
                mlp.topMargin = systemBars.top
                v.setLayoutParams(mlp)
                WindowInsetsCompat.CONSUMED
            }
            val activityRootView = requireActivity().window.decorView.rootView
            // Pad the container by the soft keyboard height while the keyboard is shown
            activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                activityRootView.getWindowVisibleDisplayFrame(r)
                // heightDiff is how much of the root lies below the visible frame. Example: root
                // height 2400 and visible bottom 1500 give 900, above the threshold of 360 (15%),
                // so with a bottom margin of 48 the padding is 852; a smaller gap counts as no
                // keyboard and resets padding to 0.
                val heightDiff = activityRootView.height - r.bottom
                if (heightDiff > activityRootView.height * 0.15) {
                    val mlp = container.layoutParams as ViewGroup.MarginLayoutParams
                    // The bottom margin is subtracted because the inset listener already leaves
                    // that much room below container.
                    container.setPadding(0, 0, 0, heightDiff - mlp.bottomMargin)
                } else {
                    container.setPadding(0, 0, 0, 0)
                }
            }
            // Set before loadAllFriends starts so the !! reads in its callback find them filled.
            systemIdTest = getString(R.string.system_message_id_test)
            systemIdOnline = getString(R.string.system_message_id_online)
            // Chat styling: light grey background, avatars rounded with radius 5, and separate
            // bubble backgrounds for sent and received messages.
            setBackgroundColor("#F1F1F1")
            setAvatarShapeRound(5f)
            setHasOptionsMenu(true)
            setItemSenderBackground(resources.getDrawable(R.drawable.shape_rectangle_solid_d0b1ff_r5))
            setItemReceiverBackground(resources.getDrawable(R.drawable.shape_rectangle_solid_ffffff_r5))
            // Stays on screen until the friend-list callback dismisses it, which happens on every
            // path, including a detached fragment.
            val pd =
                ProgressDialog.show(requireContext(), "", "正在同步好友列表……")
            ImFriendManager.loadAllFriends { code, errorMsg, fs ->
                if (!isAdded) {
                    pd.dismiss()
                    return@loadAllFriends
                }
                requireActivity().runOnUiThread {
                    pd.dismiss()
                    // Code 0 means the sync worked; any other code shows the error and finishes
                    // with RESULT_OK but no friend_id extra.
                    if (code == 0) {
                        if (!conversationId.contains(systemIdTest!!, true) &&
                            !conversationId.contains(systemIdOnline!!, true)
                        ) {
                            // The peer counts as a friend only if an entry has this conversation
                            // id as hxUserId and status 0; an entry with another status is treated
                            // like no entry.
                            val findFriend = fs.firstOrNull { it.hxUserId == conversationId && it.status == 0 }
                            if (findFriend == null) {
                                AlertDialog.Builder(requireContext())
                                    .setMessage("你已被对方删除好友")
                                    .setPositiveButton(android.R.string.ok) { d, _ ->
                                        d?.dismiss()
                                        // friend_id tells the caller which friend is gone; the
                                        // screen closes only after the user taps OK.
                                        val intent = Intent()
                                        intent.putExtra("friend_id", conversationId)
                                        requireActivity().setResult(Activity.RESULT_OK, intent)
                                        requireActivity().finish()
                                    }.create().show()
                            } else {
                                // With at most one local message, up to 100 messages are fetched
                                // from the server from a null cursor, and refresh reloads the list
                                // on success; errors are ignored and the local list stays as it
                                // was.
                                if (EMClient.getInstance().chatManager()
                                        .getConversation(conversationId).allMsgCount <= 1
                                ) {
                                    EMClient.getInstance().chatManager().asyncFetchHistoryMessage(
                                        conversationId,
                                        EMConversation.EMConversationType.Chat,
                                        100,
                                        null,
                                        object : EMValueCallBack<EMCursorResult<EMMessage>> {
                                            override fun onSuccess(value: EMCursorResult<EMMessage>?) {
                                                refresh()
                                            }

                                            override fun onError(error: Int, errorMsg: String?) {}
                                        })
                                }
                            }
                        }
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "好友列表同步失败！" + errorMsg,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }
                }
            }
            // The image view and the short animation time are read once here; until initView runs
            // they remain null and 0, the field defaults used by zoomImageFromThumb and hideImage.
            expandedImageView = findViewById(R.id.mBigImage)
            shortAnimationDuration = resources.getInteger(
                android.R.integer.config_shortAnimTime
            )
            expandedImageView?.setImageViewFactory(GlideImageViewFactory())
            expandedImageView?.setProgressIndicator(ProgressPieIndicator())
            // Every callback here is empty or returns false, so this listener claims none of the
            // chat layout's events.
            setOnChatLayoutListener(object : OnChatLayoutListener {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }

                override fun onUserAvatarClick(username: String?) {}

                override fun onUserAvatarLongClick(username: String?) {}

                override fun onBubbleLongClick(v: View?, message: EMMessage?): Boolean {
                    return false
                }

                override fun onBubbleClick(v: View, message: EMMessage?): Boolean {
                    return false
                }

                override fun onQuoteClick(message: EMMessage?): Boolean {
                    return false
                }

                override fun onQuoteLongClick(v: View?, message: EMMessage?): Boolean {
                    return false
                }

                override fun onChatExtendMenuItemClick(view: View?, itemId: Int) {
                }

                override fun onChatError(code: Int, errorMsg: String?) {}
            })
        }

        /**
         * Tied to viewLifecycleOwner so the callback follows the view's lifecycle; it only
         * intercepts back while enabled.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            requireActivity().onBackPressedDispatcher
                .addCallback(viewLifecycleOwner, onBackPressListener)
        }

        /**
         * Runs only because initView calls setHasOptionsMenu(true); adds the items of
         * menu_friend_remove.
         */
        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)
            inflater.inflate(R.menu.menu_friend_remove, menu)
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.menu_im_friend_inform -> {
                    // Opens InformActivity for this conversation with request code 2000; returning
                    // true marks the item handled.
                    InformActivity.start(this, conversationId, 2000)
                    true
                }

                R.id.menu_im_friend_remove -> {
                    AlertDialog.Builder(requireContext())
                        .setMessage("确定要删除此好友？")
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            ImFriendManager.deleteFriend(conversationId) { code, msg ->
                                requireActivity().runOnUiThread {
                                    if (code == 0) {
                                        Toast.makeText(
                                            requireContext(),
                                            "删除成功",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        val intent = Intent()
                                        intent.putExtra("friend_id", conversationId)
                                        requireActivity().setResult(Activity.RESULT_OK, intent)
                                        requireActivity().finish()
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            "删除失败！" + msg,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    // The confirmation dialog closes only once the delete result
                                    // arrives, for success and failure alike.
                                    dialog?.dismiss()
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog?.dismiss() }
                        .create().show()
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }
        }

        /**
         * System conversations open no friend detail page, so there an avatar tap does only what
         * the base class does.
         */
        override fun onUserAvatarClick(username: String) {
            super.onUserAvatarClick(username)
            if (!conversationId.contains(systemIdTest!!, true) &&
                !conversationId.contains(systemIdOnline!!, true)
            ) {
                FriendDetailActivity.start(this, username)
            }
        }

        /**
         * Enabled from the start. Back first closes a visible expanded image; otherwise the
         * callback disables itself so the repeated onBackPressed goes to the next handler instead
         * of coming back here. Nothing enables it again.
         */
        private val onBackPressListener = (object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (expandedImageView != null && expandedImageView?.visibility == View.VISIBLE) {
                    hideImage()
                } else {
                    this.isEnabled = false
                    requireActivity().onBackPressed()
                }
            }
        })

        // Hide the system bar
        private fun hideBar() {
            val activity = requireActivity()
            val windowInsetsController =
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            // BEHAVIOR_DEFAULT is set before hiding so the bars follow the platform's default
            // reveal gestures while the zoomed image is up.
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }

        // Show the system bar
        private fun showBar() {
            val activity = requireActivity()
            val windowInsetsController =
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The callback is also removed here, ending its hold on this fragment's image view
            // once the view is gone.
            onBackPressListener.remove()
        }

        /**
         * currentAnimator holds the zoom or hide set now running so the next zoom or hide can
         * cancel it; the end and cancel listeners set it back to null.
         */
        private var currentAnimator: Animator? = null
        private var expandedImageView: BigImageView? = null
        private var shortAnimationDuration: Int = 0
        /**
         * Written by each zoom and read by hideImage to shrink back; before any zoom they are an
         * empty rect and 0.
         */
        var startBounds = RectF()
        var startScale: Float = 0f
        /**
         * Returns at once for a null Uri. Hides bars and keyboard, cancels any running set and
         * loads the image before measuring bounds.
         */
        private fun zoomImageFromThumb(thumbView: View, imageUrl: Uri?) {
            if (imageUrl == null) return
            hideBar()
            hideKeyboard()
            currentAnimator?.cancel()
            expandedImageView?.showImage(imageUrl)
            val startBoundsInt = Rect()
            val finalBoundsInt = Rect()
            val globalOffset = Point()

            thumbView.getGlobalVisibleRect(startBoundsInt)
            findViewById<View>(R.id.container)
                ?.getGlobalVisibleRect(finalBoundsInt, globalOffset)
            // Subtracting container's global offset puts both rects in container coordinates, the
            // same space as the X and Y values animated on the image view.
            startBoundsInt.offset(-globalOffset.x, -globalOffset.y)
            finalBoundsInt.offset(-globalOffset.x, -globalOffset.y)

            startBounds = RectF(startBoundsInt)
            val finalBounds = RectF(finalBoundsInt)
            // startBounds is stretched to the final aspect ratio so scaling stays uniform.
            // Example: a 100x100 thumb and a 1000x2000 area fail the test (0.5 > 1 is false), so
            // startScale = 100/1000 = 0.1, startHeight = 200, deltaHeight = 50, and startBounds
            // grows 50 up and 50 down to 100x200. A 2000x1000 area passes and gets a 50 px
            // widening on each side instead; toInt truncates the delta to whole pixels.
            if ((finalBounds.width() / finalBounds.height()
                        > startBounds.width() / startBounds.height())
            ) {
                startScale = startBounds.height() / finalBounds.height()
                val startWidth: Float = startScale * finalBounds.width()
                val deltaWidth: Float = (startWidth - startBounds.width()) / 2
                startBounds.left -= deltaWidth.toInt()
                startBounds.right += deltaWidth.toInt()
            } else {
                startScale = startBounds.width() / finalBounds.width()
                val startHeight: Float = startScale * finalBounds.height()
                val deltaHeight: Float = (startHeight - startBounds.height()) / 2
                startBounds.top -= deltaHeight.toInt()
                startBounds.bottom += deltaHeight.toInt()
            }
            expandedImageView?.visibility = View.VISIBLE
            // A top-left pivot makes scaling grow from the animated X and Y point, which are the
            // left and top of both bounds.
            expandedImageView?.pivotX = 0f
            expandedImageView?.pivotY = 0f
            val set = AnimatorSet()
            set.play(
                ObjectAnimator.ofFloat(
                    expandedImageView,
                    View.X, startBounds.left,
                    finalBounds.left
                )
            )
                .with(
                    ObjectAnimator.ofFloat(
                        expandedImageView,
                        View.Y, startBounds.top,
                        finalBounds.top
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        expandedImageView,
                        View.SCALE_X, startScale, 1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        expandedImageView,
                        View.SCALE_Y, startScale, 1f
                    )
                )
            // The four property animators run together with one duration and a decelerating curve.
            set.duration = shortAnimationDuration.toLong()
            set.interpolator = DecelerateInterpolator()
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentAnimator = null
                }

                override fun onAnimationCancel(animation: Animator) {
                    currentAnimator = null
                }
            })
            set.start()
            // Stored after start so hideImage or a later zoom can cancel it.
            currentAnimator = set

            // The backdrop fades from transparent to black over the same duration; each frame's
            // color is set as the image view's background.
            val bgAnim = ValueAnimator.ofObject(ArgbEvaluator(), Color.TRANSPARENT, Color.BLACK)
            bgAnim.duration = shortAnimationDuration.toLong()
            bgAnim.addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                expandedImageView?.setBackgroundColor(value)
            }
            bgAnim.start()

            // Tapping the expanded image closes it the same way back does.
            expandedImageView?.setOnClickListener {
                hideImage()
            }
        }

        /**
         * Cancels any running set, clears the black backdrop at once and animates X, Y and scale
         * back to the last zoom's values. A single-value ObjectAnimator starts from the property's
         * current value, so a hide that cuts off a zoom starts where the image is. Both end and
         * cancel hide the view and show the bars.
         */
        private fun hideImage() {
            currentAnimator?.cancel()
            expandedImageView?.setBackgroundColor(Color.TRANSPARENT)
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale))
            set.duration = shortAnimationDuration.toLong()
            set.interpolator = DecelerateInterpolator()
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    expandedImageView?.visibility = View.GONE
                    currentAnimator = null
                    showBar()
                }

                override fun onAnimationCancel(animation: Animator) {
                    expandedImageView?.visibility = View.GONE
                    currentAnimator = null
                    showBar()
                }
            })
            set.start()
            currentAnimator = set
        }

        companion object {
            /**
             * Packs title, conversationId and chatType (1 unless given) into the arguments;
             * initView reads title from them.
             */
            fun newInstance(title: String, conversationId: String, chatType: Int = 1
            ) = MyChartFragment().also {
                it.arguments = Bundle().also { b ->
                    b.putString("title", title)
                    b.putString("conversationId", conversationId)
                    b.putInt("chatType", chatType)
                }
            }
        }
    }

    /**
     * Layout for this activity; it must contain the fl_chart container that onCreate fills.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_chart
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode is not checked, so every permission result is judged here. An empty
        // grantResults passes all() and keeps the screen open; any single denial shows a toast and
        // finishes.
        if (!grantResults.all { it == PermissionChecker.PERMISSION_GRANTED }) {
            Toast.makeText(this, "缺少必要的权限", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    companion object {
        /**
         * Starts the chat with no result expected; the extras match what onCreate reads.
         */
        fun start(context: Context, conversationId: String, title: String) {
            Intent(context, ChartActivity::class.java)
                .putExtra("conversation_id", conversationId)
                .putExtra("activity_title", title)
                .apply { context.startActivity(this) }
        }

        /**
         * For callers that want the RESULT_OK and friend_id sent back when a friend is removed;
         * requestCode defaults to 0.
         */
        fun start(activity: AppCompatActivity, conversationId: String, title: String, requestCode: Int = 0) {
            Intent(activity, ChartActivity::class.java)
                .putExtra("conversation_id", conversationId)
                .putExtra("activity_title", title)
                .apply { activity.startActivityForResult(this, requestCode) }
        }

        /**
         * Same as the activity variant, but the result goes to the fragment's onActivityResult.
         */
        fun start(fragment: Fragment, conversationId: String, title: String, requestCode: Int = 0) {
            Intent(fragment.requireContext(), ChartActivity::class.java)
                .putExtra("conversation_id", conversationId)
                .putExtra("activity_title", title)
                .apply { fragment.startActivityForResult(this, requestCode) }
        }
    }
}
