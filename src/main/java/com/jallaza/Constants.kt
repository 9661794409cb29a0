package com.jallaza

/**
 * Holds only fixed values; as an object there is one shared instance per process.
 */
object Constants {
    // Documents a WebView can't show: these are handed to another app
    val EXTERNAL_MIME_TYPES = arrayOf(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    )
}
