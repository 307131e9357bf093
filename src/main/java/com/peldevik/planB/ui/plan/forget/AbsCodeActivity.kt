/*
 * Shared base for the plan code screens. It adds a skip menu item that jumps straight to
 * SoulPlanetActivity, and it offers commitPlan, which sends the join, lock or relock request to
 * PlanService and opens MainActivity on success. Subclasses receive the join type, relock flag,
 * share code, plan code and plan id as intent extras under the companion keys. They must pass
 * these on unchanged to the next screen, because both the skip path and commitPlan depend on them.
 */
package com.peldevik.planB.ui.plan.forget

import android.app.ProgressDialog
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.plan.SoulPlanetActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

abstract class AbsCodeActivity : AbsBaseActivity() {
    companion object {
        private const val TAG = "AbsCodeActivity"

        /**
         * These keys are shared by every screen of the flow, so a value written under one key in
         * one activity is read back under the same key in the next.
         */
        val Extra_Plan_Code = "plan_code"
        val Extra_Share_Code = "share_code"
        val Extra_Plan_Id = "plan_id"
        val Extra_Lock_Again = "lock_again"
        const val EXTRA_PLAN_JOIN_TYPE = "plan_join_type"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_skip, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_skip) {
            // Skipping forwards the current extras unchanged; a missing join type becomes 0 and a
            // missing relock flag becomes false.
            SoulPlanetActivity.start(this, intent.getIntExtra(EXTRA_PLAN_JOIN_TYPE, 0), intent.getBooleanExtra(Extra_Lock_Again, false),
                intent.getStringExtra(Extra_Share_Code), intent.getStringExtra(Extra_Plan_Code), intent.getStringExtra(Extra_Plan_Id))
        }
        // The skip item is still passed to the superclass, so the superclass result decides the
        // return value.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows a blocking progress dialog, then runs the requests in lifecycleScope so they are tied
     * to this activity's lifecycle. Each response is checked against HTTP_SUCCESS_CODE, and any
     * other status is shown to the user with its message and code.
     */
    protected fun commitPlan(context: Context, planJoinType: Int, lockAgain: Boolean, shareCode: String?, planCode: String?, planId: String?) {
        val progressDialog = ProgressDialog.show(context, "", "请求中", true)
        lifecycleScope.launch {
            try {
                // A relock takes priority: when lockAgain is true, planJoinType is ignored and
                // only relock is called.
                if (lockAgain) {
                    val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                    val data = service.relock(PlanCommonRequest(null, planId, UserManager.user?.userId, planCode))
                    if (data.status == HTTP_SUCCESS_CODE) {
                        Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                        MainActivity.start(context, true)
                    } else {
                        Toast.makeText(context, "${data.message} (code ${data.status})", Toast.LENGTH_LONG).show()
                    }
                } else when (planJoinType) {
                    // 3：加入后锁定；1：仅加入；2：仅锁定
                    3 -> {
                        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                        // The join request falls back to an empty user id when there is no user,
                        // while the lock and relock requests pass the nullable id as is.
                        val data = service.joinPlan(
                            JoinFragment.JoinRequest(
                                UserManager.user?.userId ?: "",
                                shareCode,
                                planCode
                            )
                        )
                        // The lock is only attempted after a successful join; if the lock then
                        // fails, the join has already happened and only the lock error is shown.
                        if (data.status == HTTP_SUCCESS_CODE) {
                            // 加入成功后锁定计划
                            val lockService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                            val rt = lockService.lockPlan(PlanCommonRequest(null, planId, UserManager.user?.userId, planCode))
                            if (rt.status == HTTP_SUCCESS_CODE) {
                                Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                                MainActivity.start(context, true)
                            } else {
                                Toast.makeText(context, "${rt.message} (code ${rt.status})", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(context, "${data.message} (code ${data.status})", Toast.LENGTH_LONG).show()
                        }
                    }
                    1 -> {
                        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                        val data = service.joinPlan(
                            JoinFragment.JoinRequest(
                                UserManager.user?.userId ?: "",
                                shareCode,
                                planCode
                            )
                        )
                        if (data.status == HTTP_SUCCESS_CODE) {
                            Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                            MainActivity.start(context, true)
                        } else {
                            Toast.makeText(context, "${data.message} (code ${data.status})", Toast.LENGTH_LONG).show()
                        }
                    }
                    2 -> {
                        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                        val data = service.lockPlan(PlanCommonRequest(null, planId, UserManager.user?.userId, planCode))
                        if (data.status == HTTP_SUCCESS_CODE) {
                            Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                            MainActivity.start(context, true)
                        } else {
                            Toast.makeText(context, "${data.message} (code ${data.status})", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by the calls lands here and is turned into a readable
                // message by httpErrorToDesc.
                Toast.makeText(this@AbsCodeActivity, httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            } finally {
                // Runs on every path, including a planJoinType other than 1, 2 or 3, where no
                // request is sent and the dialog simply closes.
                progressDialog.dismiss()
            }
        }
    }
}
