package com.valnoren.receiver.storage

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.valnoren.receiver.model.TransferRecord
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Writes received files into the shared external storage folders and registers them with the media store.
 */
class MediaStoreSaver(private val context: Context) {

    /** "photo.jpg" stays as it is while free, then becomes "photo (1).jpg", "photo (2).jpg"... */
    fun resolveUniqueFileName(location: TargetLocation, fileName: String): String {
        val folder = folderOf(location)
        val safeName = File(fileName).name
        val base = safeName.substringBeforeLast('.')
        val extension = safeName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var candidate = safeName
        var index = 1
        while (File(folder, candidate).exists()) {
            candidate = "$base ($index)$extension"
            index++
        }
        return candidate
    }

    /**
     * Streams the bytes into a unique file of the resolved folder, reporting (bytesWritten, fileSize).
     * A non-empty expectedSha256 that differs from the written bytes deletes the file and throws
     * SecurityException.
     */
    fun saveStream(
        transferId: String,
        fileName: String,
        fileSize: Long,
        expectedSha256: String,
        input: InputStream,
        onProgress: (bytesWritten: Long, totalBytes: Long) -> Unit
    ): TransferRecord {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val location = StorageResolver.resolve(fileName, mimeType)
        val folder = folderOf(location).apply { mkdirs() }
        val target = File(folder, resolveUniqueFileName(location, fileName))
        val partial = File(folder, ".${target.name}.$transferId.part")

        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        try {
            partial.outputStream().use { out ->
                val buffer = ByteArray(65536)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    out.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    written += read
                    onProgress(written, fileSize)
                }
            }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (expectedSha256.isNotEmpty() && !expectedSha256.equals(sha256, ignoreCase = true)) {
                throw SecurityException("Checksum mismatch: expected $expectedSha256, got $sha256")
            }
            if (!partial.renameTo(target)) throw IllegalStateException("Cannot save ${target.name}")
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
            return TransferRecord(
                id = transferId,
                fileName = target.name,
                fileSize = written,
                mimeType = mimeType,
                folder = location.relativePath,
                uri = uri.toString(),
                sha256 = sha256,
                destinationType = location.destinationType
            )
        } finally {
            partial.delete()
        }
    }

    private fun folderOf(location: TargetLocation): File =
        File(Environment.getExternalStorageDirectory(), location.relativePath)
}
