package com.valnoren.receiver.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.valnoren.receiver.model.PairedDevice
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

/**
 * Keeps this receiver's identity, its pairing PIN and the devices paired with it in SharedPreferences.
 */
class PairingManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val random = SecureRandom()

    fun getReceiverId(): String = storedOrNew(KEY_RECEIVER_ID) { UUID.randomUUID().toString() }

    fun getServerAuthToken(): String = storedOrNew(KEY_SERVER_TOKEN) { UUID.randomUUID().toString() }

    fun getDeviceName(): String =
        Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    fun isTabletDevice(): Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 600

    fun getActivePin(): String = storedOrNew(KEY_PIN) { newPin() }

    fun refreshPin(): String {
        val pin = newPin()
        prefs.edit().putString(KEY_PIN, pin).apply()
        return pin
    }

    fun validatePairingPin(pin: String): Boolean = pin.isNotEmpty() && pin == getActivePin()

    fun addPairedDevice(deviceId: String, deviceName: String, clientAuthToken: String) {
        val devices = getPairedDevices().filter { it.deviceId != deviceId } +
            PairedDevice(deviceId, deviceName, clientAuthToken)
        saveDevices(devices)
    }

    fun getPairedDevices(): List<PairedDevice> {
        val array = JSONArray(prefs.getString(KEY_DEVICES, "[]"))
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            PairedDevice(
                deviceId = obj.getString("deviceId"),
                deviceName = obj.getString("deviceName"),
                clientAuthToken = obj.getString("clientAuthToken"),
                pairedAt = obj.getLong("pairedAt"),
                lastTransferAt = obj.getLong("lastTransferAt")
            )
        }
    }

    fun revokeDevice(deviceId: String) {
        saveDevices(getPairedDevices().filter { it.deviceId != deviceId })
    }

    /** True for "Bearer <token>" where the token is a paired device's clientAuthToken. */
    fun isAuthorized(authHeader: String?): Boolean {
        val token = authHeader?.removePrefix("Bearer ")?.takeIf { it != authHeader && it.isNotEmpty() } ?: return false
        return getPairedDevices().any { it.clientAuthToken == token }
    }

    fun getQrCodePayload(ip: String, port: Int): String = JSONObject().apply {
        put("receiverId", getReceiverId())
        put("receiverName", getDeviceName())
        put("ip", ip)
        put("port", port)
        put("pin", getActivePin())
    }.toString()

    private fun saveDevices(devices: List<PairedDevice>) {
        val array = JSONArray()
        devices.forEach { device ->
            array.put(JSONObject().apply {
                put("deviceId", device.deviceId)
                put("deviceName", device.deviceName)
                put("clientAuthToken", device.clientAuthToken)
                put("pairedAt", device.pairedAt)
                put("lastTransferAt", device.lastTransferAt)
            })
        }
        prefs.edit().putString(KEY_DEVICES, array.toString()).apply()
    }

    private fun storedOrNew(key: String, create: () -> String): String {
        prefs.getString(key, null)?.let { return it }
        val value = create()
        prefs.edit().putString(key, value).apply()
        return value
    }

    private fun newPin(): String = "%06d".format(random.nextInt(1_000_000))

    companion object {
        private const val PREFS_NAME = "valnoren_pairing_prefs"
        private const val KEY_RECEIVER_ID = "receiver_id"
        private const val KEY_SERVER_TOKEN = "server_auth_token"
        private const val KEY_PIN = "pairing_pin"
        private const val KEY_DEVICES = "paired_devices"
    }
}
