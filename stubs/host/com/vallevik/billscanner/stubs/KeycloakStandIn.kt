// Stand-in for the Keycloak realm the app signs in at (a sign-in service that can't be had here).
// It serves, over https on localhost at a port chosen at run time: the realm's discovery document;
// the authorize endpoint, which signs in [subject] ([name], [email]) at once (the login page is the browser's part)
// and redirects to the app's redirect URI with a one-time code; and the token endpoint for the
// authorization_code grant (redirect URI and PKCE S256 checked) and the refresh_token grant. The
// id_token carries the claims AppAuth checks (iss, aud, exp, iat, nonce), signed with HS256 under
// a key made for the run.
package com.vallevik.billscanner.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.add
import kotlinx.serialization.json.putJsonArray

/**
 * Runs an in-process https OpenID Connect server for one fixed user: authorize stores a one-time
 * Grant under a random code. The token endpoint removes that Grant, checks it and issues random
 * access and refresh tokens recorded against the subject. subjectOf reads those records, and close
 * stops the server.
 */
class KeycloakStandIn(
    val subject: String = "ada",
    val name: String = "Ada Perera",
    val email: String = "ada@example.com",
    private val realm: String = "aoa",
    private val accessLifetimeSeconds: Long = 300,
) : AutoCloseable {

    private class Grant(val clientId: String, val redirectUri: String, val challenge: String?, val nonce: String?)

    private val server = standInHttpsServer()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also(random::nextBytes)

    val issuer: String = "https://localhost:${server.address.port}/realms/$realm"

    init {
        server.createContext("/realms/$realm/") { exchange ->
            runCatching {
                when (exchange.requestURI.path.removePrefix("/realms/$realm")) {
                    "/.well-known/openid-configuration" -> json(exchange, 200, discovery())
                    "/protocol/openid-connect/auth" -> authorize(exchange)
                    "/protocol/openid-connect/token" -> token(exchange)
                    else -> exchange.sendResponseHeaders(404, -1)
                }
            }.onFailure { exchange.sendResponseHeaders(500, -1) }
            exchange.close()
        }
        server.start()
    }

    /** The subject an access token from this realm was issued to, or null for one it never issued. */
    fun subjectOf(accessToken: String): String? = accessTokens[accessToken]

    /** The name and email of a subject this realm signs in, or null for another. */
    fun profileOf(subject: String): Pair<String, String>? = (name to email).takeIf { subject == this.subject }

    override fun close() = server.stop(0)

    private fun discovery() = buildJsonObject {
        put("issuer", issuer)
        put("authorization_endpoint", "$issuer/protocol/openid-connect/auth")
        put("token_endpoint", "$issuer/protocol/openid-connect/token")
        // Nothing serves this path, so it answers 404, whereas Keycloak publishes the realm's
        // signing keys there.
        put("jwks_uri", "$issuer/protocol/openid-connect/certs")
        putJsonArray("response_types_supported") { add("code") }
        putJsonArray("subject_types_supported") { add("public") }
        putJsonArray("id_token_signing_alg_values_supported") { add("HS256") }
        putJsonArray("code_challenge_methods_supported") { add("S256") }
        putJsonArray("grant_types_supported") { add("authorization_code"); add("refresh_token") }
    }

    private fun authorize(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery)
        // Any redirect_uri is accepted and any non-blank client_id too, unlike Keycloak, which
        // checks both against the realm's registered clients.
        val redirect = query["redirect_uri"] ?: return exchange.sendResponseHeaders(400, -1)
        val answer = if (query["response_type"] != "code" || query["client_id"].isNullOrBlank()) {
            mapOf("error" to "invalid_request")
        } else {
            val code = newToken()
            codes[code] = Grant(query.getValue("client_id"), redirect, query["code_challenge"], query["nonce"])
            mapOf("code" to code)
        } + listOfNotNull(query["state"]?.let { "state" to it })
        exchange.responseHeaders.add("Location", "$redirect?" + answer.entries.joinToString("&") { (k, v) -> "$k=${encode(v)}" })
        exchange.sendResponseHeaders(302, -1)
    }

    private fun token(exchange: HttpExchange) {
        val body = form(exchange.requestBody.readBytes().decodeToString())
        val clientId = body["client_id"]
        when (body["grant_type"]) {
            "authorization_code" -> {
                val grant = body["code"]?.let { codes.remove(it) }
                when {
                    grant == null || grant.clientId != clientId || grant.redirectUri != body["redirect_uri"] ->
                        tokenError(exchange, "invalid_grant", "Code not valid")
                    // The challenge is always compared as S256 and code_challenge_method is
                    // ignored, while Keycloak honours the method sent.
                    grant.challenge != null && grant.challenge != s256(body["code_verifier"].orEmpty()) ->
                        tokenError(exchange, "invalid_grant", "PKCE verification failed")
                    else -> json(exchange, 200, tokens(grant.clientId, grant.nonce))
                }
            }
            "refresh_token" -> {
                val subject = body["refresh_token"]?.let { refreshTokens.remove(it) }
                // Any non-null client_id is accepted with a refresh token, while Keycloak rejects
                // one issued to another client.
                if (subject == null || clientId == null) tokenError(exchange, "invalid_grant", "Token is not active")
                else json(exchange, 200, tokens(clientId, nonce = null))
            }
            else -> tokenError(exchange, "unsupported_grant_type", "Unsupported grant_type")
        }
    }

    private fun tokens(clientId: String, nonce: String?): JsonObject {
        val now = System.currentTimeMillis() / 1000
        // Access tokens are random opaque strings, not the signed JWTs Keycloak issues.
        val access = newToken().also { accessTokens[it] = subject }
        val refresh = newToken().also { refreshTokens[it] = subject }
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", accessLifetimeSeconds)
            put("refresh_token", refresh)
            put("id_token", idToken(clientId, nonce, now))
        }
    }

    private fun idToken(clientId: String, nonce: String?, now: Long): String {
        val claims = buildJsonObject {
            put("iss", issuer)
            put("sub", subject)
            put("aud", clientId)
            put("azp", clientId)
            put("iat", now)
            put("exp", now + accessLifetimeSeconds)
            nonce?.let { put("nonce", it) }
        }
        val unsigned = listOf("""{"alg":"HS256","typ":"JWT"}""", claims.toString())
            .joinToString(".") { base64Url(it.toByteArray()) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return unsigned + "." + base64Url(mac.doFinal(unsigned.toByteArray()))
    }

    private fun tokenError(exchange: HttpExchange, error: String, description: String) =
        json(exchange, 400, buildJsonObject { put("error", error); put("error_description", description) })

    private fun json(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun newToken(): String = base64Url(ByteArray(24).also(random::nextBytes))

    private fun s256(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    companion object {
        /** The pairs of a query string or form body. */
        fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val (k, v) = (pair.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }

        /** Where the realm's authorize endpoint sends the browser for [authorizationUrl], unfollowed. */
        fun redirectFor(authorizationUrl: String): String {
            val connection = URI(authorizationUrl).toURL().openConnection() as java.net.HttpURLConnection
            connection.instanceFollowRedirects = false
            return try {
                connection.getHeaderField("Location") ?: error("No redirect from $authorizationUrl (${connection.responseCode})")
            } finally {
                connection.disconnect()
            }
        }
    }
}
