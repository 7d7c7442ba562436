/*
 * Stand-in for the UTS runtime (io.dcloud.uts), the host program that loads this module and that no
 * registry here serves. It holds only the members that the module calls. The host hands UTSAndroid
 * its Application and Activity when it starts.
 */
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

import com.google.gson.GsonBuilder

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

object JSON {
    /** Properties left null show as null, as JS's JSON.stringify shows them. */
    fun stringify(value: Any?): String {
        return GsonBuilder().serializeNulls().create().toJson(value)
    }
}

abstract class UTSCallback {
    /** The Kotlin function that a ...ByJs wrapper made for this callback, kept for later calls. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

fun <T> _uA(vararg items: T): MutableList<T> {
    return mutableListOf(*items)
}

fun numberEquals(a: Number, b: Number): Boolean {
    return a.toDouble() == b.toDouble()
}

fun Number.toString(radix: Number): String {
    return java.lang.Long.toString(this.toLong(), radix.toInt())
}

object UTSAndroid {
    /** Set by the host when the app starts. */
    var application: Application? = null
    var activity: Activity? = null

    fun getAppContext(): Context? {
        return application
    }

    fun getUniActivity(): Activity? {
        return activity
    }

    /** The OAID that the device gives the runtime, kept in Settings.Global under oaid.runtime. */
    fun getOAID(): String? {
        return Settings.Global.getString(application!!.contentResolver, "oaid.runtime") ?: ""
    }

    /** Asks no one: answers from the permissions that the activity holds now. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        granted: (allRight: Boolean, grantedList: List<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, deniedList: List<String>) -> Unit,
        requestAgain: Boolean
    ) {
        val lacking = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (lacking.isEmpty()) {
            granted(true, permissions)
        } else {
            denied(false, lacking)
        }
    }
}
