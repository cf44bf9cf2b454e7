/*
 * Reply to a transfer start, echoing the id with a status plus resolved file name and folder.
 */
package com.valnoren.receiver.model

data class InitTransferResponse(
    val transferId: String,
    val status: String,
    val resolvedFileName: String,
    val targetFolder: String
)
