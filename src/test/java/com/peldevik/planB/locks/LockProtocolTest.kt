/*
 * Checks how the lock library's WLSAPI routes decrypted replies and connection states, and how
 * M3LockHelper uses the server's token and password. The first test installs a reflective proxy as
 * the response listener, which records each callback's name and arguments. It then sends encrypted
 * replies and state changes as the same broadcasts the BLE service uses, and compares the recorded
 * calls. The second test connects the helper to a simulated lock and counts the unlocks it causes.
 */
package com.peldevik.planB.locks

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import backend.LockRoutes
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.locks.LocksKit.settle
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.renvetix.blelibrary.WLSAPI
import com.renvetix.blelibrary.inter.IBLEResponseListener
import com.renvetix.blelibrary.utils.GlobalParameterUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The lock link's byte rules as WLSAPI and M3LockHelper decode them. */
@RunWith(RobolectricTestRunner::class)
class LockProtocolTest {
    /**
     * A fixed 16-byte AES key. GlobalParameterUtils is given the same key, so WLSAPI can decrypt
     * what reply encrypts.
     */
    private val key = ByteArray(16) { (it * 7).toByte() }

    @After
    fun tearDown() = LocksKit.clear()

    /** A 16-byte reply, AES/ECB with [with], as the lock sends it ([size] bytes of it reach the phone). */
    private fun reply(vararg bytes: Int, with: ByteArray = key, size: Int = 16) {
        // Unlisted bytes stay zero. The plaintext is always one full 16-byte block, because ECB
        // without padding only takes whole blocks.
        val plain = ByteArray(16).also { bytes.forEachIndexed { i, b -> it[i] = b.toByte() } }
        val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(with, "AES")) }
        WLSAPI.sendBroadcast(Intent("com.renvetix.y.ble_data")
            .putExtra("com.renvetix.y.ble_data_byte", cipher.doFinal(plain).copyOf(size)))
        // Settling lets the broadcast reach WLSAPI's receiver before the next reply is sent, so
        // the recorded calls keep the send order.
        settle()
    }

    @Test
    fun repliesAreRoutedByTheirFirstTwoDecryptedBytes() {
        WLSAPI.init(ApplicationProvider.getApplicationContext<Application>())
        GlobalParameterUtils.getInstance().key = key
        val heard = mutableListOf<String>()
        // A dynamic proxy records every listener method without a hand-written override for each.
        // Byte arrays are printed by content, so token bytes compare as numbers.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBLEResponseListener::class.java)) { _, m, args ->
            heard += m.name + (args ?: emptyArray()).joinToString(",", "(", ")") { if (it is ByteArray) it.contentToString() else "$it" }
            null
        } as IBLEResponseListener
        WLSAPI.addWLSCmdListener(Robolectric.buildActivity(Activity::class.java).get(), listener)

        reply(0x05, 0x02, 1, 0)
        reply(0x05, 0x02, 1, 3)
        reply(0x02, 0x02, 1, 55)
        reply(0x02, 0x02, 1, 101)
        reply(0xE4, 0x02, 1, 0)
        // In the token reply, bytes 3 to 6 (9, 8, 7, 6) come out as the token argument and are
        // also stored in GlobalParameterUtils.
        reply(0x06, 0x02, 12, 9, 8, 7, 6, 0, 1, 2, 0, 0, 0, 0, 3)
        assertEquals(listOf("wlsUnlock(true,0)", "wlsUnlock(false,3)", "wlsGetPower(true,55)", "wlsGetPower(false,101)",
            "wlsSetKeyPassword(true,0)", "wlsGetToken([9, 8, 7, 6],1.2)"), heard)
        assertArrayEquals(byteArrayOf(9, 8, 7, 6), GlobalParameterUtils.getInstance().token)
        // The stored power is the last power reply's value, even though that reply's callback
        // carried false.
        assertEquals(101.toByte(), GlobalParameterUtils.getInstance().power)

        // Short replies are dropped; unknown codes and replies under another key are not taken for a command.
        heard.clear()
        reply(0x05, 0x02, 1, 0, size = 15)
        reply(0x12, 0x34, 1, 0)
        reply(0x05, 0x02, 1, 0, with = ByteArray(16) { 1 })
        // The 15-byte reply produces no callback. An unknown code is reported with its first two
        // bytes in hex, "1234". A reply under another key decrypts to other bytes and is also
        // reported as undefined.
        assertEquals(2, heard.size)
        assertTrue(heard[0].startsWith("wlsUndefinedFeedback(1234,"))
        assertTrue(heard[1].startsWith("wlsUndefinedFeedback("))

        // Connection states: 1-6 connecting, 7 connected, 8-11 failed, -2 a command timed out.
        heard.clear()
        // State 0 fits none of the listed ranges, so five broadcasts produce only four callbacks.
        for (state in listOf(3, 7, 9, -2, 0)) {
            WLSAPI.sendBroadcast(Intent("com.renvetix.y.ble_connect_state_change").putExtra("com.renvetix.y.ble_connect_state", state))
        }
        settle()
        assertEquals(listOf("wlsBleConnecting(3)", "wlsBleConnectionSucceeded(7)", "wlsBleConnectionFailed(9)", "wlsCmdTimeOut()"), heard)
    }

    @Test
    fun theM3HelperUsesTheServerKeyAndPassword() {
        LocksKit.phoneReady()
        val lock = LocksKit.place("M3-KEY", "C0:11:22:33:44:88")
        val made = LockRoutes.DEVICES[lock.mac]!!
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val device = BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac), lock.name)
        val connected = mutableListOf<Boolean>()
        val listener = object : LockConnectListener {
            override fun onLockConnect(success: Boolean, status: Int) {
                connected += success
            }
        }
        val helper = M3LockHelper()
        // init returns false for a null token and for the short token given here. Only the
        // server's token is accepted in the calls below.
        assertFalse(helper.init(activity, lock.mac, null, made.get("password").asString))
        assertFalse(helper.init(activity, lock.mac, "0A1B2C", made.get("password").asString))

        // A password that is not hex falls back to "000000": the lock stays shut.
        assertTrue(helper.init(activity, lock.mac, made.get("token").asString, "zz"))
        helper.connect(device, listener)
        settle(500)
        helper.unlock()
        settle()
        // The connection itself succeeds, but the fallback password opens nothing.
        assertEquals(0, lock.unlocks())

        assertTrue(helper.init(activity, lock.mac, made.get("token").asString, made.get("password").asString))
        helper.connect(device, listener)
        settle(500)
        helper.unlock()
        settle()
        assertEquals(1, lock.unlocks())
        // Both connects reported success, so the difference in unlocks comes from the password
        // alone.
        assertEquals(listOf(true, true), connected)
        helper.destroy()
    }
}
