/*
 * Holds every argument for AnonymousHead so that the content can be run again later under a given
 * composer.
 */
package com.peldevik.planB.mainFloat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class MainFloatRestartLambda(
    val type: Int,
    val headImg: String,
    val name: String,
    val gender: String,
    val age: Int,
    val vipFlag: Boolean,
    val vipLogo: Int?,
    val role: String,
    val bltFlag: Boolean,
    val sexOrientation: String,
    val changed: Int,
) : (Composer, Int) -> Unit {

    /**
     * Each call reruns AnonymousHead with the same held values; only the composer and force vary.
     */
    override fun invoke(composer: Composer, force: Int) =
        restartMainFloatContent(type, headImg, name, gender, age, vipFlag, vipLogo, role, bltFlag, sexOrientation, changed, composer, force)
}

/**
 * Reruns AnonymousHead with the held arguments under the given composer.
 */
internal fun restartMainFloatContent(
    type: Int, headImg: String, name: String, gender: String, age: Int, vipFlag: Boolean, vipLogo: Int?,
    role: String, bltFlag: Boolean, sexOrientation: String, changed: Int, composer: Composer, force: Int
) {
    val content: @Composable () -> Unit = {
        AnonymousHead(type, headImg, name, gender, age, vipFlag, vipLogo, role, bltFlag, sexOrientation)
    }
    // The cast lets the composable lambda be called directly with a composer and an Int of flags;
    // the OR merges the held changed bits with the caller's force bits.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed or force)
}
