package com.valnoren.receiver.model

/**
 * Payload for the sender to initiate pairing
 */
data class PairingRequest(
    val senderId: String,
    val senderName: String,
    val pairingSecret: String,
    val clientAuthToken: String,
)
