package uts.sdk.modules.CZDeviceId

/** The Build fields that getDeviceInfo reports, in the order of its constructor call. */
open class DeviceInfo(
    open var board: String?,
    open var brand: String?,
    open var model: String?,
    open var product: String?,
    open var manufacturer: String?,
    open var device: String?,
    open var hardware: String?,
    open var bootloader: String?,
    open var cpuAbi: String?,
    open var display: String?,
    open var tags: String?,
    open var type: String?,
    open var host: String?,
    open var id: String?
)
