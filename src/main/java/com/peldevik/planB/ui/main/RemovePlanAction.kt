/*
 * Removes the fragment's current plan behind a progress dialog. Statuses "0", "1" and "7" use
 * cancel-and-delete and other statuses use a plain delete; any exception becomes a long toast.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.widget.Toast
import com.peldevik.planB.web.http.httpErrorToDesc

internal suspend fun AbsPlanFragment.removePlanAction() {
    val progress = ProgressDialog.show(activity, "", "请求中", true)
    try {
        if (item.status == "0" || item.status == "1" || item.status == "7") {
            cancelAndDelete(item)
        } else {
            deletePlan(item)
        }
    } catch (e: Exception) {
        Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG)
            .show()
    } finally {
        // Runs on success and failure alike, so the dialog never stays open.
        progress.dismiss()
    }
}
