package com.valnoren.receiver.service

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.util.Log
import com.valnoren.receiver.model.MirroredNotification
import com.valnoren.receiver.server.ValnoRenServer

/**
 * Mirrors the tablet's notifications to the Mac through the running server, and answers them.
 */
class ValnoRenNotificationListenerService : NotificationListenerService() {

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val notification = sbn.notification
        val extras = notification.extras
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (_: Exception) {
            sbn.packageName
        }
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val isCall = notification.category == Notification.CATEGORY_CALL
        server?.broadcastNotification(
            MirroredNotification(
                id = sbn.id.toString(),
                packageName = sbn.packageName,
                appName = appName,
                title = title,
                text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty(),
                timestamp = sbn.postTime,
                key = sbn.key,
                canReply = replyAction(notification) != null,
                isCall = isCall,
                // A call from an unknown caller is titled with the caller's number
                phoneNumber = title.takeIf { isCall && it.matches(Regex("[+0-9 ()-]{3,}")) }
            )
        )
    }

    companion object {
        private const val TAG = "NotificationListener"

        @Volatile var server: ValnoRenServer? = null
        @Volatile private var instance: ValnoRenNotificationListenerService? = null

        /** Answers the notification with this key through its inline reply action. */
        fun sendReply(context: Context, key: String, replyText: String): Boolean {
            val sbn = findNotification(key) ?: return false
            val action = replyAction(sbn.notification) ?: return false
            return try {
                val intent = Intent()
                val results = Bundle()
                action.remoteInputs.forEach { results.putCharSequence(it.resultKey, replyText) }
                RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
                action.actionIntent.send(context, 0, intent)
                true
            } catch (e: Exception) {
                Log.e(TAG, "Reply failed: ${e.message}")
                false
            }
        }

        /** Replies inline when the notification allows it, else texts the number. */
        fun sendQuickReplyOrSms(context: Context, key: String, phoneNumber: String?, message: String): Boolean {
            if (sendReply(context, key, message)) return true
            if (phoneNumber.isNullOrEmpty()) return false
            return try {
                context.getSystemService(SmsManager::class.java)!!.sendTextMessage(phoneNumber, null, message, null, null)
                true
            } catch (e: Exception) {
                Log.e(TAG, "SMS failed: ${e.message}")
                false
            }
        }

        /** Presses the call notification's decline action, or ends the call through Telecom. */
        @Suppress("DEPRECATION")
        fun declineCall(context: Context, key: String?): Boolean {
            val decline = key?.let { findNotification(it) }?.notification?.actions?.firstOrNull { action ->
                val title = action.title?.toString()?.lowercase().orEmpty()
                "decline" in title || "reject" in title || "hang up" in title
            }
            return try {
                if (decline != null) {
                    decline.actionIntent.send()
                    true
                } else {
                    (context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Decline failed: ${e.message}")
                false
            }
        }

        fun muteRinger(context: Context): Boolean = try {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Mute failed: ${e.message}")
            false
        }

        private fun findNotification(key: String): StatusBarNotification? =
            instance?.activeNotifications?.firstOrNull { it.key == key }

        private fun replyAction(notification: Notification): Notification.Action? =
            notification.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
    }
}
