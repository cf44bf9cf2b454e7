/*
 * Holds a pairing status string plus the receiver's identity and server auth token.
 */
package com.valnoren.receiver.model

data class PairingResponse(
    val status: String,
    val receiverId: String,
    val receiverName: String,
    val serverAuthToken: String,
)
