/*
 * Collects device identifiers and exposes each one to JS through a ...ByJs wrapper.
 * getUniqueDeviceId tries sources in order: OAID (a synchronous lookup first, then the
 * asynchronous OaidGetter chain), then Settings.Secure ANDROID_ID, then a MAC address, then the
 * hardware serial below API 29, and finally a random UUID. The MAC lookup tries the wlan0
 * interface, then the interface that holds the first non-loopback IPv4 address, then WifiInfo.
 * Every MAC step treats 02:00:00:00:00:00 as failure. The callback wrappers keep their Kotlin
 * lambda in the UTSCallback's fnJS field, so later calls with the same callback reuse it.
 */
package uts.sdk.modules.CZDeviceId

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.annotation.RequiresPermission

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts._uA

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

/**
 * Picks one of two candidates. It returns empty text when both are empty, the non-empty one when
 * only one is set, and otherwise the lexicographically smaller one; e.g. "3569" and "3561" give
 * "3561". This makes the IMEI/MEID result the same whichever slot holds which value.
 */
fun getMinOne(str1: String, str2: String): String {
    val empty1 = TextUtils.isEmpty(str1)
    val empty2 = TextUtils.isEmpty(str2)
    if (empty1 && empty2) {
        return ""
    } else if (!empty1 && !empty2) {
        return if (str1 <= str2) str1 else str2
    } else {
        return if (!empty1) str1 else str2
    }
}

/**
 * Rejects empty text and the placeholder that the MAC helpers below return on failure. Any other
 * non-empty text counts as an address, with no format check.
 */
fun isAddress(value: String): Boolean {
    if (TextUtils.isEmpty(value)) {
        return false
    }
    return "02:00:00:00:00:00" != value
}

/**
 * Returns the first of the three MAC sources that passes isAddress. When all three fail it returns
 * empty text, never the placeholder, and getMacAddress tests for that empty text.
 */
@SuppressLint("HardwareIds")
fun getMacAddressByNet(): String {
    var macAddress = getMacAddressByNetworkInterface()
    if (isAddress(macAddress)) {
        return macAddress
    }
    macAddress = getMacAddressByInetAddress()
    if (isAddress(macAddress)) {
        return macAddress
    }
    macAddress = getMacAddressByWifiInfo()
    if (isAddress(macAddress)) {
        return macAddress
    }
    return ""
}

/**
 * Reports false when the WifiManager service is unavailable, because the nullable cast turns a
 * missing service into null.
 */
@Suppress("unused")
@SuppressLint("WifiManagerPotentialLeak")
fun getWifiEnabled(): Boolean {
    val wifiManager = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    if (wifiManager == null) return false
    return wifiManager.isWifiEnabled
}

@Suppress("unused")
@RequiresPermission(allOf = [Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE])
@SuppressLint("WifiManagerPotentialLeak")
fun setWifiEnabled(enabled: Boolean) {
    val wifiManager = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    if (wifiManager == null) return
    // Does nothing when Wi-Fi is already in the requested state.
    if (enabled == wifiManager.isWifiEnabled) return
    wifiManager.setWifiEnabled(enabled)
}

@SuppressLint("HardwareIds")
fun getMacAddressByNetworkInterface(): String {
    try {
        val all = NetworkInterface.getNetworkInterfaces()
        while (all.hasMoreElements()) {
            val nif: NetworkInterface? = all.nextElement()
            // Only the interface named wlan0 (in any case) is read; other interfaces are skipped
            // even when they have a hardware address.
            if (nif != null && nif.name.equals("wlan0", ignoreCase = true)) {
                val macBytes = nif.hardwareAddress
                if (macBytes != null && macBytes.isNotEmpty()) {
                    val result = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two lowercase hex digits and a colon, so bytes 0a 1b
                        // give "0a:1b:". The substring below drops the trailing colon.
                        result.append(String.format("%02x:", b))
                    }
                    return result.substring(0, result.length - 1)
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    // Reached when no wlan0 interface has a hardware address or when enumeration throws; isAddress
    // rejects this placeholder.
    return "02:00:00:00:00:00"
}

/**
 * Looks up the interface behind the address from getInetAddress and formats its hardware address
 * the same way as the wlan0 lookup.
 */
fun getMacAddressByInetAddress(): String {
    try {
        val inetAddress: InetAddress? = getInetAddress()
        if (inetAddress != null) {
            val network = NetworkInterface.getByInetAddress(inetAddress)
            if (network != null) {
                val macBytes = network.hardwareAddress
                if (macBytes != null && macBytes.isNotEmpty()) {
                    val result = StringBuilder()
                    for (b in macBytes) {
                        result.append(String.format("%02x:", b))
                    }
                    return result.substring(0, result.length - 1)
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return "02:00:00:00:00:00"
}

@SuppressLint("HardwareIds")
fun getInetAddress(): InetAddress? {
    try {
        val nifs = NetworkInterface.getNetworkInterfaces()
        while (nifs.hasMoreElements()) {
            val ni = nifs.nextElement()
            // Interfaces that are down are skipped.
            if (!ni.isUp) continue
            val addresses = ni.getInetAddresses()
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!address.isLoopbackAddress) {
                    // An address whose text has no colon is taken as IPv4, since IPv6 text always
                    // contains colons. A null hostAddress becomes empty text and so also
                    // qualifies. The first such address is returned.
                    // Ipv4
                    if ((address.hostAddress ?: "").indexOf(":") < 0) return address
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    // Null when no interface qualifies or enumeration throws.
    return null
}

/**
 * Reads the MAC from the current Wi-Fi connection info. An empty or missing value, or any
 * exception, gives the placeholder.
 */
@RequiresPermission(anyOf = [Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION])
@SuppressLint("HardwareIds", "WifiManagerPotentialLeak")
fun getMacAddressByWifiInfo(): String
{
    try {
        val wifiManager = UTSAndroid.getAppContext()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifiManager != null) {
            val info = wifiManager.connectionInfo
            if (info != null) {
                val macAddress = info.macAddress
                if (!TextUtils.isEmpty(macAddress)) return macAddress
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return "02:00:00:00:00:00"
}

@Suppress("unused")
fun initSDK(completeListener: ((enabled: Boolean) -> Unit)?) {
    val context = UTSAndroid.getAppContext()
    // The context must be an Application for this cast. The listener receives true only when the
    // returned OAID is non-empty.
    DeviceIdentifier.register(context as Application, false) { oaid: String? ->
        console.log("device id return $oaid")
        completeListener?.invoke(!TextUtils.isEmpty(oaid))
    }
}

// ===================================== oaid ====================================== //

@Suppress("unused")
fun getUniqueDeviceId(valueDone: (value: String) -> Unit) {
    getOAID { oaid ->
        var deviceId = oaid
        // Each later step runs only while the value is still empty, so the first non-empty source
        // wins; e.g. a usable ANDROID_ID means the MAC and serial are never read.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceId()
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress()
        }
        if (TextUtils.isEmpty(deviceId) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            deviceId = getSerial()
        }
        if (TextUtils.isEmpty(deviceId)) {
            // The random UUID makes the result non-empty, but it is new on every call, so the id
            // stays stable only when an earlier source succeeds.
            deviceId = generateUUID()
        }
        valueDone(deviceId)
    }
}


@Suppress("unused")
@SuppressLint("HardwareIds")
fun getDeviceId(): String {
    val context = UTSAndroid.getAppContext()!!
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // ANDROID_ID is rejected when it equals this fixed value or is made only of zeros and dashes.
    // Both cases return empty text, so the caller moves on to the next source.
    if ("9774d56d682e549c" != id) {
        if (!isAllZero(id)) {
            return id
        }
    }
    return ""
}

@Suppress("unused")
fun getOAID(valueDone: (value: String) -> Unit) {
    val oaid = getOAIDSync()
    // The synchronous value is used when it is usable. Otherwise the asynchronous chain starts at
    // stage 0 with the manufacturer lookup, and OaidGetter moves through the later stages.
    if (TextUtils.isEmpty(oaid) || isAllZero(oaid)) {
        val context = UTSAndroid.getAppContext()!!
        DeviceID.getByManufacturer(context, OaidGetter(context, 0, valueDone))
    } else {
        valueDone(oaid)
    }
}

@Suppress("unused")
fun getOAIDSync(): String {
    val context = UTSAndroid.getAppContext()!!
    // DeviceIdentifier's value is preferred. When it is empty or all zeros, UTSAndroid.getOAID is
    // used instead.
    val oaid = DeviceIdentifier.getOAID(context)
    val result = if (TextUtils.isEmpty(oaid)) {
        UTSAndroid.getOAID()
    } else if (isAllZero(oaid)) {
        UTSAndroid.getOAID()
    } else {
        oaid
    }
    // An all-zero result from either source becomes empty text, so callers see a single form for
    // "no OAID".
    if (isAllZero(result!!)) {
        return ""
    }
    return result
}

fun isAllZero(value: String): Boolean {
    // Dashes are removed first, so "0000-0000" counts as all zeros. Empty text or text made only
    // of dashes gives false, and "00a0" also gives false.
    val v = value.replace("-", "")
    if (TextUtils.isEmpty(v)) {
        return false
    }
    return v.replace("0", "").isEmpty()
}

// ===================================== phone identifier ====================================== //

/**
 * 获取 IMEI 或 MEID，不是唯一ID
 * API 29 限制系统应用权限
 *
 * @param isImei 是否获取IMEI，true表示获取IMEI，false表示获取MEID
 * @param valueDone 获取结果回调
 */
@Suppress("unused", "DEPRECATION")
fun getImeiOrMeid(isImei: Boolean, valueDone: (value: String) -> Unit) {
    // From API 29 on, the result is empty text and no permission is requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        valueDone("")
        return
    }
    val manifestPermissionList = _uA(Manifest.permission.READ_PHONE_STATE)
    // READ_PHONE_STATE is requested at runtime. A denial, through either the grant flag or the
    // second callback, reports empty text.
    UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, manifestPermissionList, { grant, _ ->
        if (grant) {
            val context = UTSAndroid.getAppContext()!!
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isImei) {
                    // TelephonyManager#getImei()
                    // A device may have radios for multiple IMEIs associated with it: one for GSM and one for CDMA.
                    // The {@code slotIndex} parameter allows you to specify which radio you would like an IMEI for.
                    val imei1 = tm.getImei(0) ?: ""
                    // Both slots are read, and getMinOne returns the smaller non-empty value.
                    val imei2 = tm.getImei(1) ?: ""
                    valueDone(getMinOne(imei1, imei2))
                } else {
                    // TelephonyManager#getMeid()
                    val meid1 = tm.getMeid(0) ?: ""
                    val meid2 = tm.getMeid(1) ?: ""
                    valueDone(getMinOne(meid1, meid2))
                }
            } else {
                // TelephonyManager#getDeviceId()
                val deviceId = tm.deviceId
                // Below API 26 the single device id is classified only by its length: at least 15
                // characters counts as an IMEI and exactly 14 as a MEID. An id that is empty or does
                // not fit the kind requested, e.g. a 14-character id requested as an IMEI, reports
                // empty text.
                if (isImei) {
                    if (!TextUtils.isEmpty(deviceId) && deviceId.length >= 15) {
                        // IMEI 至少为15位
                        valueDone(deviceId)
                        return@requestSystemPermission
                    }
                } else {
                    if (!TextUtils.isEmpty(deviceId) && deviceId.length == 14) {
                        // MEID 为14位
                        valueDone(deviceId)
                        return@requestSystemPermission
                    }
                }
                valueDone("")
            }
        } else {
            valueDone("")
        }
    }, { _, _ -> valueDone("") }, true)
}

@SuppressLint("HardwareIds")
@Suppress("unused")
fun getMacAddress(): String {
    var macAddress = getMacAddressByNet()
    if (!TextUtils.isEmpty(macAddress)) {
        return macAddress
    }
    // When every lookup fails and Wi-Fi is off, Wi-Fi is switched on and straight back off before
    // one more lookup, so it ends in its earlier state. When Wi-Fi is already on, no retry
    // happens.
    if (!getWifiEnabled()) {
        setWifiEnabled(true)
        setWifiEnabled(false)
        macAddress = getMacAddressByNet()
    }
    return macAddress
}

@SuppressLint("HardwareIds")
fun getSerial(): String {
    var serial = ""
    // From API 29, Build.getSerial is called inside a try, so an exception leaves the serial
    // empty.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            serial = Build.getSerial()
        }
        catch (e : Throwable) {
            e.printStackTrace()
        }
    }
    if (TextUtils.isEmpty(serial)) {
        // From API 26 Build.getSerial is tried inside a try, so an app without READ_PHONE_STATE
        // gets empty text. Below API 26 the Build.SERIAL field is used.
        serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { Build.getSerial() } catch (e : Throwable) { "" }
        } else Build.SERIAL
    }
    // The text "unknown" is reported as empty text, so getUniqueDeviceId moves on to the UUID.
    return if (Build.UNKNOWN == serial) "" else serial
}

fun getDeviceInfo(): String {
    // Build fields go into a DeviceInfo, with DEVICE passed as model and FINGERPRINT as id. The
    // arguments given as null are passed as null, and JSON.stringify turns the result into text.
    val info = DeviceInfo(null, Build.BRAND, Build.DEVICE, null, null, null, Build.HARDWARE, Build.BOOTLOADER,
        Build.CPU_ABI, Build.DISPLAY, null, null, Build.HOST, Build.FINGERPRINT)
    return JSON.stringify(info)
}

fun generateUUID(): String {
    // A random UUID in its 36-character dashed form, different on each call.
    return UUID.randomUUID().toString()
}

@Suppress("unused", "UNCHECKED_CAST")
fun initSDKByJs(completeListener: UTSCallback?) {
    // A null callback becomes a null listener, so initSDK runs without reporting back.
    return initSDK(if (completeListener == null) null else {
        // reuse the cached JS function wrapper, creating it on first use
        if (completeListener.fnJS == null) {
            val fn: (res: Boolean) -> Unit = { res -> completeListener.invoke(res) }
            completeListener.fnJS = fn
        }
        completeListener.fnJS as (res: Boolean) -> Unit
    })
}

@Suppress("unused", "UNCHECKED_CAST")
fun getUniqueDeviceIdByJs(valueDone: UTSCallback): Unit {
    // The wrapping lambda is made once and kept in fnJS, so later calls with the same callback
    // reuse it.
    if (valueDone.fnJS == null) {
        val fn: (value: String) -> Unit = { value -> valueDone.invoke(value) }
        valueDone.fnJS = fn
    }
    return getUniqueDeviceId(valueDone.fnJS as (value: String) -> Unit)
}

/**
 * These plain wrappers return their Kotlin counterpart's result directly, because no callback
 * needs converting.
 */
@Suppress("unused")
fun getDeviceIdByJs(): String {
    return getDeviceId()
}

@Suppress("unused", "UNCHECKED_CAST")
fun getOAIDByJs(valueDone: UTSCallback): Unit {
    // Uses the same fnJS caching. The value may arrive only after the asynchronous OAID stages
    // have run.
    if (valueDone.fnJS == null) {
        val fn: (value: String) -> Unit = { value -> valueDone.invoke(value) }
        valueDone.fnJS = fn
    }
    return getOAID(valueDone.fnJS as (value: String) -> Unit)
}

@Suppress("unused")
fun getOAIDSyncByJs(): String {
    return getOAIDSync()
}

@Suppress("unused", "UNCHECKED_CAST")
fun getImeiOrMeidByJs(isImei: Boolean, valueDone: UTSCallback) {
    // Uses the same fnJS caching. The callback runs from inside the permission request, or right
    // away with empty text from API 29.
    if (valueDone.fnJS == null) {
        val fn: (value: String) -> Unit = { value -> valueDone.invoke(value) }
        valueDone.fnJS = fn
    }
    return getImeiOrMeid(isImei, valueDone.fnJS as (value: String) -> Unit)
}

@Suppress("unused")
fun getMacAddressByJs(): String {
    return getMacAddress()
}

@Suppress("unused")
fun getSerialByJs(): String {
    return getSerial()
}

@Suppress("unused")
fun getDeviceInfoByJs(): String {
    return getDeviceInfo()
}

/**
 * Returns a fresh UUID on every call; nothing is stored between calls.
 */
@Suppress("unused")
fun generateUUIDByJs(): String {
    return generateUUID()
}
