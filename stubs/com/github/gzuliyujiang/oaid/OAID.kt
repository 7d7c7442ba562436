/*
 * Stand-in for the OAID library (com.github.gzuliyujiang.oaid), which no registry here serves. Its
 * sources are the phone's own identifier services; this stand-in device keeps each service's OAID in
 * Settings.Global under oaid.manufacturer, oaid.msa and oaid.gms. It holds only the members that the
 * module calls.
 */
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.provider.Settings

interface IGetter {
    fun onOAIDGetComplete(result: String)

    fun onOAIDGetError(error: Exception)
}

object DeviceID {
    fun getByManufacturer(context: Context, getter: IGetter) {
        read(context, "manufacturer", getter)
    }

    fun getByMsa(context: Context, getter: IGetter) {
        read(context, "msa", getter)
    }

    fun getByGms(context: Context, getter: IGetter) {
        read(context, "gms", getter)
    }

    private fun read(context: Context, service: String, getter: IGetter) {
        val oaid = Settings.Global.getString(context.contentResolver, "oaid.$service")
        if (oaid.isNullOrEmpty()) {
            getter.onOAIDGetError(IllegalStateException("the $service service has no OAID"))
        } else {
            getter.onOAIDGetComplete(oaid)
        }
    }
}

object DeviceIdentifier {
    private var oaid: String? = null

    /** Asks the manufacturer service, keeps its answer and hands it on (null on error). */
    fun register(application: Application, disableCache: Boolean, callback: (oaid: String?) -> Unit) {
        DeviceID.getByManufacturer(application, object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                oaid = result
                callback(result)
            }

            override fun onOAIDGetError(error: Exception) {
                oaid = null
                callback(null)
            }
        })
    }

    fun getOAID(context: Context): String {
        return oaid ?: ""
    }
}
