/*
 * Battery percentage and charging flag; the timestamp defaults to construction time in
 * milliseconds.
 */
package com.valnoren.receiver.model

data class BatteryInfo(
    val percentage: Int,
    val isCharging: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
