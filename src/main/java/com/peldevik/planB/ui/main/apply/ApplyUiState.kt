package com.peldevik.planB.ui.main.apply

/**
 * Only name, gender, vipLogo, sexOrientation and age may be null.
 */
data class ApplyUiState(
    val applicantDate: Long,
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
