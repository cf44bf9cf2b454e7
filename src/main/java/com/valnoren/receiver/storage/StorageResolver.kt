package com.valnoren.receiver.storage

import com.valnoren.receiver.model.DestinationType

/**
 * Where a received file goes: its DestinationType and its folder relative to external storage.
 */
data class TargetLocation(
    val destinationType: DestinationType,
    val relativePath: String
)

object StorageResolver {

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")
    private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "mkv", "webm", "avi", "3gp")

    /** Images go to Pictures, videos to Movies, everything else to Download; the MIME type decides first. */
    fun resolve(fileName: String, mimeType: String): TargetLocation {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return when {
            mimeType.startsWith("image/") || extension in IMAGE_EXTENSIONS ->
                TargetLocation(DestinationType.PICTURES, "Pictures/ValnoRen")
            mimeType.startsWith("video/") || extension in VIDEO_EXTENSIONS ->
                TargetLocation(DestinationType.MOVIES, "Movies/ValnoRen")
            else -> TargetLocation(DestinationType.DOWNLOADS, "Download/ValnoRen")
        }
    }
}
