/*
 * Does the UTS runtime's part under Robolectric (Android's host here): hands UTSAndroid the
 * Application and a started Activity, then calls each ...ByJs function as JS code would and prints
 * one line per result. Run it with: mvn -q test -Dtest=HostExample
 */
package uts.sdk.modules.CZDeviceId

import android.app.Activity
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            println("$name: ${args[0]}")
        }
    }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        UTSAndroid.application = application
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every real device has an ANDROID_ID; Robolectric's has none until one is put.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9b8d7e6f10")

        initSDKByJs(printer("initSDK"))
        getUniqueDeviceIdByJs(printer("getUniqueDeviceId"))
        println("getDeviceId: ${getDeviceIdByJs()}")
        getOAIDByJs(printer("getOAID"))
        println("getOAIDSync: ${getOAIDSyncByJs()}")
        getImeiOrMeidByJs(true, printer("getImeiOrMeid(IMEI)"))
        getImeiOrMeidByJs(false, printer("getImeiOrMeid(MEID)"))
        println("getMacAddress: ${getMacAddressByJs()}")
        println("getSerial: ${getSerialByJs()}")
        println("getDeviceInfo: ${getDeviceInfoByJs()}")
        println("generateUUID: ${generateUUIDByJs()}")
    }
}
