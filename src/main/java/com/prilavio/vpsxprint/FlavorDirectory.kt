/*
 * Builds each document folder path as a child of Directory.filesDirectory(), making a new object
 * on every call so no path is cached. appConfig differs from the rest by returning a plain path
 * string instead of a VxFile.
 */
package com.prilavio.vpsxprint

import com.prilavio.vpsxprint.file.Directory

/**
 * The document folders of this flavour, all under the app's private files folder.
 */
object FlavorDirectory {
    @JvmStatic
    fun unprinted(): VxFile = VxFile(Directory.filesDirectory(), "Unprinted")

    @JvmStatic
    fun printed(): VxFile = VxFile(Directory.filesDirectory(), "Printed")

    @JvmStatic
    fun scan(): VxFile = VxFile(Directory.filesDirectory(), "Scan")

    @JvmStatic
    fun temp(): VxFile = VxFile(Directory.filesDirectory(), "Temp")

    @JvmStatic
    fun appConfig(): String = Directory.filesDirectory() + "/AppConfig"
}
