/*
 * Holds one applicant's fields as Gson reads them; the JSON key bltFlag is mapped onto the
 * differently cased bltFLag property.
 */
package com.peldevik.planB.ui.main.apply

import com.google.gson.annotations.SerializedName

data class ApplyUiState(
    val applicantDate: Long,
    @SerializedName("bltFlag")
    val bltFLag: String,
    val headImg: String,
    val name: String?,
    val gender: String?,
    val role: String,
    val userId: String,
    val vipFlag: String,
    val vipLogo: Int?,
    val sexOrientation: String?,
    val age: Int?
)
