package com.prilavio.vpsxprint.file

import com.prilavio.vpsxprint.FlavorDirectory
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.appconfig.Config

class Directory
{
    companion object {
        @JvmStatic
        fun ensureDirectoriesExist()
        {
            // Ensure necessary directories are created if they do not already exist.
            listOf(unprinted(), printed(), scan(), temp()).forEach { directory ->
                if (!directory.exists()) {
                    directory.mkdirs()
                }
            }
        }

        @JvmStatic
        fun unprinted(): VxFile
        {
            // Get the directory for unprinted files from the flavor directory.
            return FlavorDirectory.unprinted()
        }

        @JvmStatic
        fun printed(): VxFile
        {
            // Retrieve the directory for storing printed files.
            return FlavorDirectory.printed()
        }

        @JvmStatic
        fun scan(): VxFile
        {
            // Get the directory for storing scanned files.
            return FlavorDirectory.scan()
        }

        @JvmStatic
        fun temp(): VxFile
        {
            // Retrieve the path for the temporary directory.
            return FlavorDirectory.temp()
        }

        fun filesDirectory(): String
        {
            Config.usingInternalStorage = true

            // The internal path is filesDir with a "files" subfolder appended, so it becomes
            // "<filesDir>/files".
            if (Config.usingInternalStorage)
            {
                // Return the path for internal storage.
                return VxApplication.getContext().filesDir.path + "/files"
            }
            else
            {
                // Attempt to use external storage, but fall back to internal if unavailable.
                val externalStorageDir = VxApplication.getContext().getExternalFilesDir(null)
                // getExternalFilesDir returns null when shared storage is unavailable. The
                // fallback is saved to Config so later calls use internal storage.
                if (externalStorageDir == null)
                {
                    Config.usingInternalStorage = true
                    Config.save(VxApplication.getContext())

                    return VxApplication.getContext().filesDir.path + "/files"
                }
                return externalStorageDir.absolutePath
            }
        }

        @JvmStatic
        fun appConfig(): String
        {
            return FlavorDirectory.appConfig()
        }
    }
}
