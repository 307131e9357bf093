/*
 * Deletes the fragment's current item behind a blocking progress dialog and turns any thrown
 * exception into a long toast.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.widget.Toast
import com.peldevik.planB.web.http.httpErrorToDesc

suspend fun AbsPlanFragment.bottomPickDelete() {
    val progressDialog = ProgressDialog.show(activity, "", "请求中", true)
    try {
        deletePlan(item)
    } catch (e: Exception) {
        val message = httpErrorToDesc(e)
        Toast.makeText(this.requireContext(), message, Toast.LENGTH_LONG).show()
    } finally {
        // This runs whether deletePlan succeeds or throws, so the dialog closes either way.
        progressDialog.dismiss()
    }
}
