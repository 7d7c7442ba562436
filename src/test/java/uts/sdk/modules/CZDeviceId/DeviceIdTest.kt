/*
 * Drives the module's ...ByJs entry points and helpers under Robolectric as the UTS host would,
 * with Recorder keeping the first argument of each callback so a test can compare exactly what JS
 * would have received. Each test first sets up device state: OAIDs under the Settings.Global keys
 * oaid.runtime, oaid.manufacturer, oaid.msa and oaid.gms, the ANDROID_ID in Settings.Secure, or
 * IMEI, MEID, serial and Build fields through Robolectric shadows. startHost must run before any
 * entry point is called, because those functions reach the app through UTSAndroid. It registers
 * DeviceIdentifier while no manufacturer key exists, so the cached OAID starts out null.
 * restoreSdk puts SDK_INT back to 35 after tests that change it.
 */
package uts.sdk.modules.CZDeviceId

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonParser

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    private lateinit var application: Application

    /** Records what JS would receive. */
    private class Recorder : UTSCallback() {
        /**
         * One entry per invoke, in call order, so a list of length one proves the callback fired
         * exactly once.
         */
        val values = mutableListOf<Any?>()

        override fun invoke(vararg args: Any?) {
            values.add(args[0])
        }
    }

    @Before
    fun startHost() {
        application = RuntimeEnvironment.getApplication()
        UTSAndroid.application = application
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No oaid.manufacturer key exists yet, so this registration fails and
        // DeviceIdentifier.getOAID returns empty text until initSDK registers again.
        DeviceIdentifier.register(application, false) {}
    }

    @After
    fun restoreSdk() {
        // SDK_INT is a static field that phone() and the serial test overwrite, so it is set back
        // to 35 after every test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    private fun putGlobal(name: String, value: String) {
        // DeviceID reads oaid.<service> and UTSAndroid.getOAID reads oaid.runtime from
        // Settings.Global, so these keys decide what each OAID source answers.
        Settings.Global.putString(application.contentResolver, name, value)
    }

    private fun putAndroidId(value: String) {
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, value)
    }

    private fun oaid(): List<Any?> {
        val recorder = Recorder()
        getOAIDByJs(recorder)
        return recorder.values
    }

    private fun imeiOrMeid(isImei: Boolean): List<Any?> {
        val recorder = Recorder()
        getImeiOrMeidByJs(isImei, recorder)
        return recorder.values
    }

    /** A phone on the given API level whose app holds READ_PHONE_STATE. */
    private fun phone(sdk: Int): ShadowTelephonyManager {
        // SDK_INT is set before the TelephonyManager shadow is fetched, and the permission is
        // granted, so the API-level branches of getImeiOrMeid are reached.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        return shadowOf(application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    }

    @Test
    fun initSdkReportsWhetherAnOaidCame() {
        val recorder = Recorder()
        initSDKByJs(recorder)
        putGlobal("oaid.manufacturer", "a1b2c3d4-oaid")
        initSDKByJs(recorder)
        // The first call finds no manufacturer key, so registration fails and reports false; after
        // the key is set, the second call reports true.
        assertEquals(listOf(false, true), recorder.values)
    }

    @Test
    fun uniqueDeviceIdPrefersTheOaidOverAndroidId() {
        putGlobal("oaid.msa", "msa-oaid-77")
        putAndroidId("5f3c2a9b8d7e6f10")
        val recorder = Recorder()
        getUniqueDeviceIdByJs(recorder)
        assertEquals(listOf("msa-oaid-77"), recorder.values)
    }

    @Test
    fun deviceIdIsAndroidId() {
        putAndroidId("5f3c2a9b8d7e6f10")
        assertEquals("5f3c2a9b8d7e6f10", getDeviceIdByJs())
    }

    @Test
    fun oaidComesFromTheSynchronousLookupFirst() {
        putGlobal("oaid.runtime", "runtime-oaid-1")
        putGlobal("oaid.manufacturer", "manufacturer-oaid-2")
        // Both sources hold a value, but the runtime's OAID wins, so it is asked before the
        // manufacturer service.
        assertEquals(listOf("runtime-oaid-1"), oaid())
    }

    @Test
    fun oaidSyncIsTheRegisteredOaid() {
        putGlobal("oaid.manufacturer", "manufacturer-oaid-2")
        putGlobal("oaid.runtime", "runtime-oaid-1")
        initSDK(null)
        // initSDK registers again after the keys are set, and the registered manufacturer OAID is
        // expected even though oaid.runtime also holds one.
        assertEquals("manufacturer-oaid-2", getOAIDSyncByJs())
    }

    @Test
    fun imeiOnApi26To28IsTheSmallerSlot() {
        val tm = phone(27)
        tm.setImei(0, "356938035643809")
        tm.setImei(1, "356938035643801")
        // With both slots filled, the smaller string wins: ...801 sorts before ...809.
        assertEquals(listOf("356938035643801"), imeiOrMeid(true))
    }

    @Test
    fun macAddressIsAHardwareAddress() {
        val wifi = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f")
        shadowOf(wifi).setConnectionInfo(info)
        val mac = getMacAddressByJs()
        // The regex takes lowercase hex pairs joined by colons; isAddress then has to accept the
        // value as well.
        assertTrue(mac, Regex("[0-9a-f]{2}(:[0-9a-f]{2})+").matches(mac))
        assertTrue(isAddress(mac))
    }

    @Test
    fun serialIsBuildSerial() {
        ShadowBuild.setSerial("R58N123ABC")
        assertEquals("R58N123ABC", getSerialByJs())
    }

    /** Build.getSerial as a phone answers an app without READ_PHONE_STATE. */
    @Implements(Build::class)
    class BuildWithoutPhoneState {
        companion object {
            @JvmStatic
            @Implementation
            fun getSerial(): String = throw SecurityException("READ_PHONE_STATE not held")
        }
    }

    @Test
    @Config(shadows = [BuildWithoutPhoneState::class])
    fun serialWithoutPhoneStateIsEmptyOnEveryApiLevel() {
        // Both API levels must catch the exception and return empty text.
        for (sdk in listOf(28, 35)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            assertEquals("", getSerialByJs())
        }
    }

    @Test
    fun deviceInfoIsBuildFieldsAsJson() {
        ShadowBuild.setBrand("Acme")
        ShadowBuild.setDevice("rocket")
        ShadowBuild.setFingerprint("Acme/rocket/rocket:15/ID1/1:user/release-keys")
        val json = JsonParser.parseString(getDeviceInfoByJs()).asJsonObject
        assertEquals("Acme", json.get("brand").asString)
        // The model field is expected to carry the value given to setDevice, and id the
        // fingerprint.
        assertEquals("rocket", json.get("model").asString)
        assertEquals("Acme/rocket/rocket:15/ID1/1:user/release-keys", json.get("id").asString)
        // board is never set, and JSON.stringify uses serializeNulls, so the key is present with a
        // JSON null value rather than left out.
        assertTrue(json.get("board").isJsonNull)
    }

    @Test
    fun uuidIsNewOnEveryCall() {
        val first = generateUUIDByJs()
        // 36 is the length of the hyphenated 8-4-4-4-12 UUID text.
        assertEquals(36, first.length)
        assertNotEquals(first, generateUUIDByJs())
    }

    @Test
    fun minOneEdgeCases() {
        // If both are empty, the result is empty. If one is empty, the other is returned.
        // Otherwise the smaller string is returned, so "3561" beats "3569".
        assertEquals("", getMinOne("", ""))
        assertEquals("3569", getMinOne("", "3569"))
        assertEquals("3569", getMinOne("3569", ""))
        assertEquals("3561", getMinOne("3569", "3561"))
    }

    @Test
    fun allZeroEdgeCases() {
        assertTrue(isAllZero("0000-0000"))
        // Empty text and text made only of dashes are not all-zero; dashes are allowed only
        // alongside zeros.
        assertFalse(isAllZero(""))
        assertFalse(isAllZero("----"))
        assertFalse(isAllZero("00a0"))
    }

    @Test
    fun addressEdgeCases() {
        assertFalse(isAddress(""))
        assertFalse(isAddress("02:00:00:00:00:00"))
        assertTrue(isAddress("0a:1b:2c:3d:4e:5f"))
    }

    @Test
    fun deviceIdRejectsTheKnownBadAndAllZeroIds() {
        putAndroidId("9774d56d682e549c")
        assertEquals("", getDeviceId())
        putAndroidId("0000000000000000")
        assertEquals("", getDeviceId())
    }

    @Test
    fun uniqueDeviceIdFallsFromARejectedAndroidIdToTheMac() {
        putAndroidId("0000000000000000")
        val recorder = Recorder()
        getUniqueDeviceIdByJs(recorder)
        // The expected value is whatever getMacAddress returns here, so the check holds whether or
        // not a MAC is found.
        assertEquals(listOf(getMacAddress()), recorder.values)
    }

    @Test
    fun oaidChainSkipsAFailureAndAnAllZeroAnswer() {
        // oaid.runtime is absent, so that source gives empty text, and the manufacturer key is
        // absent, so that service reports an error. msa answers all zeros and is skipped, so gms
        // is used.
        putGlobal("oaid.msa", "00000000-0000-0000")
        putGlobal("oaid.gms", "gms-oaid-3")
        assertEquals(listOf("gms-oaid-3"), oaid())
    }

    @Test
    fun oaidChainWithEveryStageFailingGivesEmptyText() {
        // With every source empty or failing, the callback still fires once, with empty text
        // rather than null.
        assertEquals(listOf(""), oaid())
    }

    @Test
    fun oaidSyncFallsBackToTheRuntimeAndDropsAllZeros() {
        putGlobal("oaid.runtime", "runtime-oaid-1")
        assertEquals("runtime-oaid-1", getOAIDSync())
        // The registered OAID is empty because registration failed in startHost, so getOAIDSync
        // falls back to the runtime value; all zeros there gives empty text.
        putGlobal("oaid.runtime", "0000-0000")
        assertEquals("", getOAIDSync())
    }

    @Test
    fun imeiFromApi29IsEmpty() {
        // On API 29 and above no IMEI is returned, even with slot 0 filled.
        phone(35).setImei(0, "356938035643809")
        assertEquals(listOf(""), imeiOrMeid(true))
    }

    @Test
    fun belowApi26AFourteenCharacterIdIsAMeidNotAnImei() {
        // Below API 26 the length decides the type: 14 characters counts as a MEID and 15 as an
        // IMEI.
        phone(25).setDeviceId("A1000012345678")
        assertEquals(listOf(""), imeiOrMeid(true))
        assertEquals(listOf("A1000012345678"), imeiOrMeid(false))
    }

    @Test
    fun belowApi26AFifteenCharacterIdIsAnImei() {
        phone(25).setDeviceId("356938035643809")
        assertEquals(listOf("356938035643809"), imeiOrMeid(true))
    }

    @Test
    fun deniedPhonePermissionGivesEmptyText() {
        phone(25).setDeviceId("356938035643809")
        // requestSystemPermission checks the permission without prompting, so revoking it here
        // sends the call down the denied path.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(listOf(""), imeiOrMeid(true))
    }

    @Test
    fun callbackKeepsItsFunctionAcrossCalls() {
        putGlobal("oaid.gms", "gms-oaid-3")
        val recorder = Recorder()
        getOAIDByJs(recorder)
        // The first call stores the wrapper's function in fnJS, and the second call has to reuse
        // that same object.
        val kept = recorder.fnJS
        getOAIDByJs(recorder)
        assertSame(kept, recorder.fnJS)
        assertEquals(listOf("gms-oaid-3", "gms-oaid-3"), recorder.values)
    }
}
