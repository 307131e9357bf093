package com.peldevik.planB.web.http

/**
 * Asks for an SMS code: the phone number, its area code and what the code is for (type).
 */
data class VerificationRequest(val phone: String, val phoneCode: String, val type: String)
