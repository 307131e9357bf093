package com.peldevik.planB

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import backend.Store
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import org.robolectric.Shadows.shadowOf

/** What the tests of every part share: the backend replacement, a signed-in user, waiting for replies. */
object TestKit {
    /** Starts the backend replacement (once per JVM). Retrofit takes the VM for Android's (callbacks on the main thread, as on a device). */
    fun backend() {
        System.setProperty("java.vm.name", "Dalvik")
        Backend.start()
    }

    /** A new account on the backend, signed in on the app as a stored session would be. */
    fun signIn(name: String = "tester", password: String = "pass1234"): User {
        backend()
        val account = Store.newUser("138" + System.nanoTime().toString().takeLast(8), password)
        account.addProperty("userName", name)
        account.addProperty("birth", 631152000000L)
        account.addProperty("gender", "1")
        UserManager.context = ApplicationProvider.getApplicationContext()
        val user = UserManager.gson.fromJson(Store.view(account), User::class.java)
        UserManager.user = user
        UserManager.token = Store.session(account)
        return user
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads), at most [ms]. */
    fun waitUntil(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            Thread.sleep(20)
        }
    }
}
