/*
 * Binds one paired device into a no-argument callback that asks the view model to revoke it by
 * device id.
 */
package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.model.PairedDevice
import com.valnoren.receiver.ui.MainViewModel

internal class RevokeDeviceAction(
    private val viewModel: MainViewModel,
    private val device: PairedDevice
) : () -> Unit {
    override fun invoke() {
        viewModel.revokeDevice(device.deviceId)
    }
}
