/*
 * Asks the system to exempt this app from battery optimization by opening the standard request
 * screen.
 */
package com.valnoren.receiver.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class RequestBatteryExemptionAction(
    private val context: Context
) : () -> Unit {
    @Suppress("BatteryLife")
    override fun invoke() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names this app as the one the request is for.
            data = Uri.parse("package:${context.packageName}")
        }
        context.startActivity(intent)
    }
}
