/*
 * Closed set of three destination kinds to choose from when placing files.
 */
package com.valnoren.receiver.model

enum class DestinationType {
    PICTURES,
    MOVIES,
    DOWNLOADS
}
