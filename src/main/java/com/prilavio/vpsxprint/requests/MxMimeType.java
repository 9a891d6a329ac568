/*
 * Finds a file extension for a MIME type, trying the platform's table first and a small built-in
 * list second.
 */
package com.prilavio.vpsxprint.requests;

import android.webkit.MimeTypeMap;

/** Maps MIME types of incoming documents to the file extensions the server prints; "" when unknown. */
public class MxMimeType {
    public static String getExtensionForMimeType(String mimeType) {
        // A null type gives "", the same as an unknown type.
        if (mimeType == null) return "";
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // The built-in cases are used only when the platform has no entry. For example,
        // "image/tiff" gives "tif" when the platform lacks it, and any unlisted type gives "".
        if (ext == null) {
            switch (mimeType) {
                case "application/pdf": ext = "pdf"; break;
                case "text/plain": ext = "txt"; break;
                case "image/jpeg": ext = "jpg"; break;
                case "image/png": ext = "png"; break;
                case "image/tiff": ext = "tif"; break;
                default: ext = "";
            }
        }
        return ext;
    }
}
