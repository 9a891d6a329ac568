/*
 * Gathers file helpers for the encryption flow: temp paths in Directory.temp(), suffix paths
 * beside a file, and copy, move and delete. Failures are logged through Message and reported as
 * null or false, never thrown.
 */
package com.prilavio.vpsxprint.file

import android.content.Context
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.VxFile
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File helpers of the encryption work: temp copies in Directory.temp(), suffixes, moves.
 */
object FileUtility {

    /** The same name in the temp folder (created when missing); null when the folder cannot be made. */
    fun tempFilePath(file: VxFile): VxFile? {
        val temp = Directory.temp()
        if (!temp.exists() && !temp.mkdirs()) {
            Message.issue("FileUtility - cannot create temp folder: $temp")
            return null
        }
        // Only builds the path; no file is created.
        return VxFile(temp.path, file.name)
    }

    fun clearTempDirectory(context: Context) {
        // Deletes everything inside the temp folder but keeps the folder; when the folder is
        // missing, listFiles gives null and nothing happens.
        Directory.temp().listFiles()?.forEach { it.deleteRecursively() }
    }

    /** True when another user of this process holds a lock on the file. */
    fun isFileInUse(file: VxFile): Boolean {
        return try {
            RandomAccessFile(file, "rw").use { raf ->
                val lock = raf.channel.tryLock() ?: return true
                lock.release()
                false
            }
        } catch (e: OverlappingFileLockException) {
            true
        } catch (e: Exception) {
            Message.logException("isFileInUse", file.path, e)
            // Any failure to open or lock, such as a missing file or no write access, is reported
            // as in use.
            true
        }
    }

    fun copyFile(source: VxFile, destination: VxFile): Boolean {
        return try {
            // REPLACE_EXISTING overwrites the destination instead of failing.
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: Exception) {
            Message.logException("copyFile", "$source -> $destination", e)
            false
        }
    }

    /** "name.pdf" with suffix "_x" gives "name.pdf_x" beside it. */
    fun createFileWithSuffix(file: VxFile, suffix: String): VxFile = VxFile(file.path + suffix)

    /**
     * Strips the suffix only when the path ends with it: "a.pdf_x" with "_x" gives "a.pdf", and
     * any other path comes back unchanged.
     */
    fun removeSuffixFromFile(file: VxFile, suffix: String): VxFile = VxFile(file.path.removeSuffix(suffix))

    fun updateDirectory(file: VxFile, directoryPath: String): VxFile = VxFile(directoryPath, file.name)

    /**
     * True when the file is already absent.
     */
    fun deleteFile(file: VxFile): Boolean = !file.exists() || file.delete()

    /** Renames, or copies and deletes when the rename crosses file systems. */
    fun moveFile(source: VxFile, destination: VxFile): Boolean {
        if (source.renameTo(destination)) return true
        // When the copy succeeds but the delete fails, the result is false while the copy stays at
        // the destination.
        return copyFile(source, destination) && source.delete()
    }
}
