/*
 * Hosts the tutorial menu screen, using the base activity's layout hook and setting a fixed title
 * after the base onCreate runs. Each click is routed by view id to open one of four tutorial page
 * activities.
 */
package com.peldevik.planB.ui.profile.course

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class CourseActivity : AbsBaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_course
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("使用教程")
    }

    /**
     * Ids other than the four help entries, and a null view, match no branch, so the click does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_help_1 -> startActivity(Intent(this, CourseOneActivity::class.java))
            R.id.tv_help_2 -> startActivity(Intent(this, CourseTwoActivity::class.java))
            R.id.tv_help_3 -> startActivity(Intent(this, CourseThreeActivity::class.java))
            R.id.tv_help_4 -> startActivity(Intent(this, CourseFourActivity::class.java))
        }
    }
}
