/*
 * Client for the TV backend that puts every endpoint under "api/tv/v1" on the given origin. Each
 * method builds a request and passes it through the one `send` helper, which runs the blocking
 * call on the IO dispatcher, adds a bearer token when given, throws ApiFailure for any non-2xx
 * status and returns the body text. Results are then decoded from JSON. The two pairing calls send
 * no token, and every other call requires one.
 */
package ru.evnotia.tv

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Redirects are not followed, so a 3xx reply is not successful and surfaces as ApiFailure. The
 * 15-second timeout covers the whole call, including reading the body.
 */
class EvnoTiaApi(
    origin: String,
    private val http: OkHttpClient =
        OkHttpClient.Builder().followRedirects(false).callTimeout(15, TimeUnit.SECONDS).build(),
) : TvApi {
    private val base = origin.toHttpUrl()
    /**
     * Unknown keys are ignored, so extra fields added by the server do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val contentType = "application/json".toMediaType()

    /**
     * Returns the unbuilt builder so callers can add query parameters. Each vararg part is encoded
     * as one segment, so a "/" inside a slug or id cannot add path levels.
     */
    private fun url(vararg path: String) = base.newBuilder()
        .addPathSegments("api/tv/v1")
        .apply { path.forEach(::addPathSegment) }

    private suspend fun Request.Builder.send(token: String? = null): String =
        withContext(Dispatchers.IO) {
            // The header is set on this builder before `build()`, so it reaches the request.
            if (token != null) header("Authorization", "Bearer $token")
            // `execute` blocks the thread, which is why this runs on Dispatchers.IO. `use` closes
            // the response even when an exception is thrown.
            http.newCall(build()).execute().use { response ->
                if (!response.isSuccessful) throw ApiFailure(response.code)
                response.body?.string() ?: throw IOException("Missing response body")
            }
        }

    /**
     * Sends an empty JSON object as the POST body.
     */
    override suspend fun createPairing(): Pairing =
        json.decodeFromString(
            Request.Builder().url(url("pairings").build())
                .post("{}".toRequestBody(contentType))
                .send(),
        )

    override suspend fun redeemPairing(deviceSecret: String): PairingResult {
        val body = json.encodeToString(RedeemPairing(deviceSecret))
        val response = Request.Builder().url(url("pairings", "redeem").build())
            .post(body.toRequestBody(contentType))
            .send()
        // The body is parsed once as a tree to check for the key, then decoded a second time into
        // the typed result.
        val root = json.parseToJsonElement(response).jsonObject
        // A "state" field means the pairing has not been confirmed yet; otherwise the body is the session
        return if ("state" in root) PairingResult.Pending
        else PairingResult.Accepted(json.decodeFromString(response))
    }

    /**
     * POST needs a body in OkHttp, so an empty one with no content type is sent. The reply text is
     * discarded.
     */
    override suspend fun logout(token: String) {
        Request.Builder().url(url("logout").build())
            .post("".toRequestBody())
            .send(token)
    }

    /**
     * The section enum's name is lowercased to form the query value.
     */
    override suspend fun categories(token: String, section: Section): List<String> =
        json.decodeFromString<Categories>(
            Request.Builder()
                .url(url("categories").addQueryParameter("section", section.name.lowercase()).build())
                .send(token),
        ).categories

    override suspend fun packs(
        token: String,
        section: Section,
        offset: Int,
        limit: Int,
        category: String?,
    ): PackPage {
        val link = url("packs")
            .addQueryParameter("section", section.name.lowercase())
            .addQueryParameter("offset", offset.toString())
            .addQueryParameter("limit", limit.toString())
            .apply { if (category != null) addQueryParameter("category", category) }
            .build()
        return json.decodeFromString<PackPage>(Request.Builder().url(link).send(token))
    }

    override suspend fun pack(token: String, section: Section, slug: String): Pack =
        json.decodeFromString<Pack>(
            Request.Builder().url(url("packs", section.name.lowercase(), slug).build()).send(token),
        )

    override suspend fun media(token: String, id: String): MediaLink = json.decodeFromString(
        Request.Builder().url(url("media", id).build()).send(token),
    )

    override suspend fun profile(token: String, list: ProfileList, offset: Int, limit: Int): ProfilePage =
        json.decodeFromString<ProfilePage>(
            Request.Builder()
                .url(
                    url("profile", list.path)
                        .addQueryParameter("offset", offset.toString())
                        .addQueryParameter("limit", limit.toString())
                        .build(),
                )
                .send(token),
        )

    /**
     * GET only reads the current state. `setFavorite` posts the change and returns the state the
     * server reports back.
     */
    override suspend fun favorite(token: String, key: String): Boolean =
        json.decodeFromString<FavoriteState>(
            Request.Builder()
                .url(url("profile", "favorite").addQueryParameter("key", key).build())
                .send(token),
        ).enabled

    override suspend fun setFavorite(token: String, key: String, enabled: Boolean): Boolean {
        val body = json.encodeToString(FavoriteChange(key, enabled))
        return json.decodeFromString<FavoriteState>(
            Request.Builder().url(url("profile", "favorite").build())
                .post(body.toRequestBody(contentType))
                .send(token),
        ).enabled
    }

    override suspend fun watch(token: String, key: String) {
        val body = json.encodeToString(WatchEvent(key))
        val result: WatchResult =
            json.decodeFromString(
                Request.Builder().url(url("profile", "watch").build())
                    .post(body.toRequestBody(contentType))
                    .send(token),
            )
        // A 2xx reply with `saved` set to false still fails the call.
        if (!result.saved) throw IOException("Watch event was not saved")
    }
}
