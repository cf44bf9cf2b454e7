/*
 * Describes one command by id, display name, description and icon name; every field is required.
 */
package com.valnoren.receiver.model

data class RemoteCommandItem(
    val id: String,
    val name: String,
    val description: String,
    val iconName: String,
)
