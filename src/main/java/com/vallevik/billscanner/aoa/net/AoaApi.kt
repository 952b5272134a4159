package com.vallevik.billscanner.aoa.net

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.CompaniesResponse
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Typed calls to the server. Any failure surfaces as an [ApiException]. The
 * base URL is read from the session on every call, and the bearer token and,
 * where asked for, the selected company are attached.
 */
class AoaApi(
    private val client: OkHttpClient,
    private val session: SessionProvider,
) {

    /* ---------- typed calls ---------- */

    suspend fun health(): Health = get("healthz", company = false)

    suspend fun capabilities(): Capabilities = get("capabilities", company = false)

    suspend fun me(): Me = get("me", company = false)

    suspend fun companies(): List<Company> =
        get<CompaniesResponse>("companies", company = false).companies

    suspend fun feed(query: FeedQuery): FeedPage = request(
        { root ->
            root.newBuilder()
                .addPathSegment("feed")
                .apply {
                    // Each list entry becomes its own repeated parameter, so an empty list adds
                    // none.
                    query.types.forEach { addQueryParameter("type", it) }
                    query.stage.forEach { addQueryParameter("stage", it) }
                    query.tab?.let { addQueryParameter("tab", it) }
                    query.filters.forEach { addQueryParameter("filter", it) }
                    query.cardIds.forEach { addQueryParameter("card_ids", it) }
                    // Null fields are left out of the URL entirely.
                    query.session?.let { addQueryParameter("session", it) }
                    query.cursor?.let { addQueryParameter("cursor", it) }
                    query.q?.let { addQueryParameter("q", it) }
                    query.from?.let { addQueryParameter("from", it) }
                    query.to?.let { addQueryParameter("to", it) }
                    query.card?.let { addQueryParameter("card", it) }
                    query.period?.let { addQueryParameter("period", it) }
                    query.month?.let { addQueryParameter("month", it) }
                    query.year?.let { addQueryParameter("year", it) }
                    query.billFrom?.let { addQueryParameter("bill_from", it) }
                    query.billTo?.let { addQueryParameter("bill_to", it) }
                    query.conversation?.let { addQueryParameter("conversation", it) }
                    query.dateBasis?.let { addQueryParameter("date_basis", it) }
                    // The limit is always sent, unlike the optional fields above.
                    addQueryParameter("limit", query.limit.toString())
                }
                .build()
        },
        { Request.Builder().get() },
        company = true,
    )

    /**
     * The Idempotency-Key header goes along with every attempt, including the
     * retry after a token refresh.
     */
    suspend fun postAction(action: ActionRequest, idempotencyKey: String): ActionResult = request(
        { it.newBuilder().addPathSegment("actions").build() },
        {
            Request.Builder()
                .post(aoaJson.encodeToString(ActionRequest.serializer(), action).toRequestBody(JSON_MEDIA_TYPE))
                .header("Idempotency-Key", idempotencyKey)
        },
        company = true,
    )

    /** Uploads a document as a multipart form, with the same Idempotency-Key handling as [postAction]. */
    suspend fun createDocument(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted = request(
        { it.newBuilder().addPathSegment("documents").build() },
        {
            val form = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    upload.fileName ?: upload.file.name,
                    upload.file.asRequestBody(upload.mediaType.toMediaType()),
                )
                .addFormDataPart("kind", upload.kind)
                .apply {
                    upload.note?.let { addFormDataPart("note", it) }
                    upload.sessionId?.let { addFormDataPart("session_id", it) }
                    upload.capturedAt?.let { addFormDataPart("captured_at", it) }
                    upload.pageOf?.let { addFormDataPart("page_of", it) }
                    upload.paymentStatus?.let { addFormDataPart("payment_status", it) }
                    upload.paidBy?.let { addFormDataPart("paid_by", it) }
                    upload.paymentMethod?.let { addFormDataPart("payment_method", it) }
                    upload.claimant?.let { addFormDataPart("claimant", it) }
                    upload.departmentId?.let { addFormDataPart("department_id", it) }
                    upload.projectId?.let { addFormDataPart("project_id", it) }
                    upload.conversation?.let { addFormDataPart("conversation", it) }
                }
                .build()
            // The form is built inside the lambda, so each attempt gets a new multipart body over
            // the same file.
            Request.Builder().post(form).header("Idempotency-Key", idempotencyKey)
        },
        company = true,
    )

    /* ---------- raw access: the stream and the images ---------- */

    /** URL of the stream, optionally scoped to a [session]. */
    suspend fun streamUrl(session: String?): String {
        val url = base().newBuilder()
            .addPathSegment("stream")
            .apply { session?.let { addQueryParameter("session", it) } }
            .build()
        return url.toString()
    }

    /** The token and the company, for anything that has to fetch by itself. */
    suspend fun authHeaders(): Map<String, String> = buildMap {
        // A missing token or company leaves its header out, so the map can be empty.
        session.token()?.let { put("Authorization", "Bearer $it") }
        session.companyId()?.let { put("X-Company-Id", it) }
    }

    /** Resolves a relative path against the base URL; absolute http(s) URLs pass through. */
    suspend fun absolute(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else base().newBuilder().addPathSegment("").build().resolve(path)?.toString() ?: path

    suspend fun getBytes(urlOrPath: String): ByteArray = withContext(Dispatchers.IO) {
        val url = absolute(urlOrPath)
        val request = Request.Builder().url(url)
            .apply { if (isServerUrl(url)) authHeaders().forEach { (name, value) -> header(name, value) } }
            .build()
        client.newCall(request).await().use { response ->
            if (!response.isSuccessful) {
                throw ApiException.from(response, response.body?.string())
            }
            // A success with no body gives an empty array.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    /** URL of a document page's image, or of its thumbnail. It carries no token. */
    suspend fun documentImageUrl(documentId: String, page: Int = 1, thumbnail: Boolean = false): String =
        base().newBuilder()
            .addPathSegment("documents")
            .addPathSegment(documentId)
            .addPathSegment("image")
            .addQueryParameter("page", page.toString())
            .apply { if (thumbnail) addQueryParameter("thumbnail", "true") }
            .build()
            .toString()

    /* ---------- machinery ---------- */

    /**
     * The base URL the session currently holds, read fresh on every call and
     * stripped of surrounding whitespace and trailing slashes.
     */
    suspend fun base(): HttpUrl {
        val raw = session.baseUrl().trim().trimEnd('/')
        // Failing here surfaces as NetworkUnreachable, not as an ApiException.
        return raw.toHttpUrlOrNull() ?: throw NetworkUnreachable(
            "\"$raw\" is not a usable server address",
        )
    }

    /** Whether [url] points at the same scheme, host and port as the base URL. */
    private suspend fun isServerUrl(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        // A base URL that cannot be parsed counts as no match instead of failing the fetch.
        val root = runCatching { base() }.getOrNull() ?: return false
        // HttpUrl fills in the scheme's default port, so an explicit :443 on https matches a URL
        // that leaves the port out.
        return target.scheme == root.scheme && target.host == root.host && target.port == root.port
    }

    private suspend inline fun <reified T : Any> get(
        path: String,
        company: Boolean,
    ): T = request({ it.newBuilder().addPathSegment(path).build() }, { Request.Builder().get() }, company)

    /**
     * One call on the IO dispatcher. On a 401 the token is refreshed once and
     * [method] builds the request again for the retry.
     */
    private suspend inline fun <reified T : Any> request(
        crossinline builder: (HttpUrl) -> HttpUrl,
        crossinline method: () -> Request.Builder,
        company: Boolean,
    ): T = withContext(Dispatchers.IO) {
        // The base URL is read once here, and both attempts use it.
        val url = builder(base())
        // With no token, the first attempt goes out without an Authorization header, and a 401
        // then leads to the refresh.
        var response = call(url, method(), company, session.token())
        if (response.code == 401) {
            // The rejected response is closed before the retry so its connection is released.
            response.close()
            // The token was rejected: refresh once. With nothing to refresh
            // from, the user is signed out.
            val fresh = session.refreshToken()
                ?: throw ApiException(401, "unauthenticated", "Signed out")
            // The request builder is made anew for the retry, so the body and the Idempotency-Key
            // are attached again; the URL is reused, so a base URL changed in between does not
            // apply.
            response = call(url, method(), company, fresh)
        }
        response.use { decode<T>(it) }
    }

    private suspend fun call(
        url: HttpUrl,
        request: Request.Builder,
        company: Boolean,
        token: String?,
    ): Response {
        val builder = request.url(url)
        // problem+json is accepted so that error responses in that form can be read.
        builder.header("Accept", "application/json, application/problem+json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        // X-Company-Id is sent only when the call asks for it and the session holds a company.
        if (company) session.companyId()?.let { builder.header("X-Company-Id", it) }
        return client.newCall(builder.build()).await()
    }

    private inline fun <reified T : Any> decode(response: Response): T {
        // The body is read in full before the status check so that an error body can go into the
        // ApiException.
        val body = response.body!!.string()
        if (!response.isSuccessful) {
            throw ApiException.from(response, body)
        }
        // A Unit result means the caller expects no body to be read.
        @Suppress("UNCHECKED_CAST")
        if (T::class == Unit::class) return Unit as T
        return try {
            aoaJson.decodeFromString(aoaJson.serializersModule.serializer<T>(), body)
        } catch (cause: Throwable) {
            // The HTTP status is kept, so a 200 with an undecodable body becomes an exception with
            // status 200 and code "unreadable_response".
            throw ApiException(
                statusCode = response.code,
                code = "unreadable_response",
                message = "The server answered with something this app could not read",
                detail = cause.message,
            )
        }
    }

    private companion object {
        /**
         * The charset is stated explicitly so the JSON body is sent as UTF-8.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
