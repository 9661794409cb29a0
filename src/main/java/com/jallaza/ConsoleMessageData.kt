/*
 * Immutable four-field record that kotlinx.serialization can encode and decode.
 */
package com.jallaza

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleMessageData(
    val url: String,
    val data: String,
    val type: String,
    val version: Int
)
