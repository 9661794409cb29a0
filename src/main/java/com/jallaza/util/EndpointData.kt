/*
 * Describes a partner's endpoint configuration as decoded from JSON, with defaults for keys it may
 * omit.
 */
package com.jallaza.util

import kotlinx.serialization.Serializable

@Serializable
data class EndpointData(
    val name: String,
    val api: String,
    val site: String,
    val csrf_token_name: String = "csrftoken",
    val external_urls: Array<String> = arrayOf(),
    val enable_3rd_party_cookies: Boolean = false
)
