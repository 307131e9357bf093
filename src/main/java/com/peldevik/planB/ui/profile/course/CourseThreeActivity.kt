/*
 * Shows a static tutorial page whose content comes only from its layout resource.
 */
package com.peldevik.planB.ui.profile.course

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity

class CourseThreeActivity :AbsBaseActivity(){

    override fun getLayoutId(): Int {
        return R.layout.activity_course_three
    }
}
