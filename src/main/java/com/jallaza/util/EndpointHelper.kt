/*
 * Fetches a partner's JSON endpoint config over HTTP and keeps its values in process-wide
 * companion fields. updateEndpoints allows at most one fetch per five minutes, counted from the
 * last successful update. It sends an asynchronous request to configUrl and decodes the body into
 * EndpointData. It then overwrites the fields and stamps lastUpdated. Network, HTTP-status and
 * parse failures report false and leave every field and the timestamp unchanged, so the next call
 * tries again.
 */
package com.jallaza.util

import android.content.ContentValues
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class EndpointHelper {
    companion object {
        /**
         * Starting at 0 makes the first call always fetch, since the current time minus 0 exceeds
         * five minutes.
         */
        var lastUpdated = 0L
        var apiUrl = ""
        var siteUrl = ""
        var csrfTokenName = ""
        var externalUrlList = arrayOf<String>()
        var enable3rdPartyCookies = false
        var configBaseUrl = "https://config.partner-app.example/partners/"

        /**
         * Joins the base with the partner key, giving ".../partners/demo-partner.json".
         */
        val configUrl: String
            get() = String.format(
                "%s%s.json",
                configBaseUrl,
                "demo-partner"
            )


        fun updateEndpoints(completionHandler: (wasUpdated: Boolean) -> Unit = { _ -> }) {
            val thirtySeconds = 30L
            // This is in milliseconds, 300000, to match currentTimeMillis, while thirtySeconds is
            // paired with TimeUnit.SECONDS.
            val fiveMinutes = 5 * 60 * 1000L
            // For example, lastUpdated 100000 and now 350000 differ by 250000, which is under
            // 300000, so no fetch happens.
            val shouldUpdate = ((System.currentTimeMillis() - lastUpdated) >= fiveMinutes)

            if (!shouldUpdate) {
                // A throttled call reports false at once, on the caller's thread.
                completionHandler(false)
                return
            }

            val httpClient = OkHttpClient.Builder()
                .connectTimeout(thirtySeconds, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(configUrl)
                .build()

            // enqueue returns immediately, and both callbacks then run on an OkHttp worker thread
            // rather than the caller's.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    completionHandler(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Non-2xx responses are closed here because they skip the use block below.
                    if (!response.isSuccessful) {
                        response.close()
                        completionHandler(false)
                        return
                    }

                    response.use {
                        // Unknown keys are ignored, and optional keys that are missing take
                        // EndpointData's defaults.
                        val jsonParser = Json { ignoreUnknownKeys = true }

                        // Destructuring follows the constructor order, and the partner name is
                        // discarded.
                        val (_, api, site, csrf_token_name, external_urls, enable_3rd_party_cookies) = try {
                            jsonParser.decodeFromString<EndpointData>(response.body!!.string())
                        } catch (e: Exception) {
                            // a config that can't be read or parsed is a failed update
                            e.printStackTrace()
                            completionHandler(false)
                            // Because use is inline, this returns from onResponse, and use still
                            // closes the response.
                            return
                        }
                        // This must run before the assignments below, because it compares the new
                        // values with the old ones.
                        val hasChanged =
                            (apiUrl != api) || (siteUrl != site) || (csrfTokenName != csrf_token_name) || (enable3rdPartyCookies != enable_3rd_party_cookies)
                        val log_data = String.format(
                            "Endpoints updated:\n" +
                                    "Api Url: %s -> %s\n" +
                                    "Web Url: %s -> %s\n" +
                                    "CSRF Token: %s -> %s\n" +
                                    "3rd Party Cookies Enabled: %s -> %s\n",
                            apiUrl,
                            api,
                            siteUrl,
                            site,
                            csrfTokenName,
                            csrf_token_name,
                            enable3rdPartyCookies,
                            enable_3rd_party_cookies
                        )
                        Log.d(ContentValues.TAG, log_data)
                        apiUrl = api
                        siteUrl = site
                        csrfTokenName = csrf_token_name
                        externalUrlList = external_urls
                        enable3rdPartyCookies = enable_3rd_party_cookies
                        // The timestamp is set only after a successful decode, which starts a new
                        // five-minute window.
                        lastUpdated = System.currentTimeMillis()

                        completionHandler(hasChanged)
                        return
                    }
                }
            })
        }
    }
}
