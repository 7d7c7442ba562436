/*
 * Works through OAID sources one callback at a time. Each instance records its stage, and after an
 * empty, all-zero or failed result it starts the next source with a new instance for the next
 * stage. Stage 0 is the manufacturer lookup started by getOAID, stage 1 is getByMsa and stage 2 is
 * getByGms. After stage 2 the callback receives empty text.
 */
package uts.sdk.modules.CZDeviceId

import android.content.Context
import android.text.TextUtils

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

@Suppress("unused", "UNUSED_PARAMETER")
open class OaidGetter(open var context: Context, open var stage: Number, open var valueDone: (value: String) -> Unit) : IGetter {

    override fun onOAIDGetComplete(result: String) {
        if (TextUtils.isEmpty(result) || isAllZero(result)) {
            tryNext()
        } else {
            valueDone(result)
        }
    }

    override fun onOAIDGetError(error: Exception) {
        console.log("getOAID failed at stage ${stage.toString(10)}: $error")
        tryNext()
    }

    open fun tryNext() {
        if (numberEquals(stage, 0)) {
            DeviceID.getByMsa(context, OaidGetter(context, 1,valueDone))
        } else if (numberEquals(stage, 1)) {
            DeviceID.getByGms(context, OaidGetter(context, 2,valueDone))
        } else {
            valueDone("")
        }
    }
}
