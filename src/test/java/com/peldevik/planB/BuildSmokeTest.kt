package com.peldevik.planB

import org.junit.Assert.assertEquals
import org.junit.Test

class BuildSmokeTest {
    @Test
    fun rPackage() = assertEquals("com.peldevik.planB", R::class.java.`package`!!.name)
}
