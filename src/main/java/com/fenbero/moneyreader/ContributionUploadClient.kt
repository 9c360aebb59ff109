/*
 * Uploads, queries and withdraws one contribution on an HTTPS service. Each public call opens its
 * own connection to the endpoint plus /v1/contributions/<id>, sends a bearer token of 64 lowercase
 * hex characters, and disconnects in finally. Every response goes through complete. It turns
 * redirects, 4xx, 5xx and bad bodies into a ContributionUploadException with a Kind. Otherwise it
 * parses a size-limited JSON body into a ContributionReceipt that must match the expected id and,
 * when one is given, the manifest hash. upload hashes manifest.json inside the ZIP before sending,
 * and withdraw sends that hash back and requires a withdrawn receipt.
 */
package com.fenbero.moneyreader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipFile
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * connectionFactory can be injected; the default fails with IllegalArgumentException unless
 * openConnection yields an HttpsURLConnection.
 */
class ContributionUploadClient(
    private val endpoint: URL,
    private val connectionFactory: (URL) -> HttpURLConnection = {
        it.openConnection() as? HttpsURLConnection
            ?: throw IllegalArgumentException("Contribution endpoint must use HTTPS")
    },
) {
    init {
        require(endpoint.protocol.equals("https", ignoreCase = true)) { "Contribution endpoint must use HTTPS" }
        require(endpoint.userInfo == null) { "Contribution endpoint must not contain user info" }
        require(endpoint.host.isNotBlank()) { "Contribution endpoint must have a hostname" }
        require(endpoint.query == null) { "Contribution endpoint must not contain a query" }
        require(endpoint.ref == null) { "Contribution endpoint must not contain a fragment" }
    }

    // URL(endpoint) throws MalformedURLException for an unparsable string before the init checks
    // run.
    constructor(
        endpoint: String,
        connectionFactory: (URL) -> HttpURLConnection = {
            it.openConnection() as? HttpsURLConnection
                ?: throw IllegalArgumentException("Contribution endpoint must use HTTPS")
        },
    ) : this(URL(endpoint), connectionFactory)

    // All local checks run before any connection is opened. A bad token, an unreadable or
    // oversized file, or a ZIP without exactly one manifest.json fails with
    // IllegalArgumentException, and nothing is sent.
    fun upload(id: UUID, token: String, zipFile: File): ContributionReceipt {
        validateToken(token)
        require(zipFile.isFile && zipFile.canRead()) { "ZIP file is not readable" }
        require(zipFile.length() <= MAX_ZIP_BYTES) { "ZIP file exceeds the upload limit" }
        val manifestSha = manifestHash(zipFile)
        val connection = open(id, token, "PUT")
        try {
            connection.setRequestProperty("Content-Type", "application/zip")
            // Fixed-length streaming sends Content-Length up front and streams the file, so the
            // body is not buffered in memory.
            connection.setFixedLengthStreamingMode(zipFile.length())
            connection.doOutput = true
            zipFile.inputStream().use { input -> connection.outputStream.use { output -> input.copyTo(output) } }
            // Passing manifestSha makes complete reject a receipt whose hash differs from the
            // uploaded manifest, reporting it as PROTOCOL.
            return complete(connection, id, manifestSha)
        } catch (error: ContributionUploadException) {
            throw error
        } catch (error: IOException) {
            // Once the body may have been partly or fully sent, the server could have stored it,
            // so the caller is told to check status instead of assuming failure.
            throw uncertain("Upload outcome is unknown; check status before retrying", error)
        } finally {
            connection.disconnect()
        }
    }

    // Returns null for 404 instead of treating it as ACTION_REQUIRED; any other code goes through
    // complete without a manifest-hash check.
    fun status(id: UUID, token: String): ContributionReceipt? {
        validateToken(token)
        val connection = open(id, token, "GET")
        try {
            val code = try {
                connection.responseCode
            } catch (error: IOException) {
                throw uncertain("The contribution service did not answer", error)
            }
            if (code == 404) return null
            return complete(connection, id, null)
        } finally {
            connection.disconnect()
        }
    }

    // manifestSha256 is sent in X-Manifest-SHA256 and is also passed to complete, so the receipt
    // must carry the same hash.
    fun withdraw(id: UUID, token: String, manifestSha256: String): ContributionReceipt {
        validateToken(token)
        require(manifestSha256.matches(LOWER_HASH)) { "Manifest hash must be 64 lowercase hexadecimal characters" }
        val connection = open(id, token, "DELETE")
        try {
            connection.setRequestProperty("X-Manifest-SHA256", manifestSha256)
            val receipt = complete(connection, id, manifestSha256)
            // parseReceipt accepts both received and withdrawn; a withdrawal is accepted only if
            // the receipt says withdrawn.
            if (receipt.status != "withdrawn") {
                throw ContributionUploadException(
                    "The contribution service returned an invalid withdrawal receipt",
                    ContributionUploadException.Kind.PROTOCOL,
                )
            }
            return receipt
        } finally {
            connection.disconnect()
        }
    }

    private fun open(id: UUID, token: String, method: String): HttpURLConnection {
        val url = URL("${endpoint.toString().trimEnd('/')}/v1/contributions/$id")
        val connection = try {
            connectionFactory(url)
        } catch (error: IllegalArgumentException) { throw uncertain("Could not connect to the contribution service", error) }
        connection.requestMethod = method
        // Redirects are not followed, so any 3xx reaches complete and is rejected as PROTOCOL
        // rather than the request being replayed elsewhere.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        return connection
    }

    // Turns the status code into a receipt or a typed exception. 3xx and any other code outside
    // 200–599, such as a 1xx or -1, are PROTOCOL. 4xx is ACTION_REQUIRED, with a French message
    // and the service's error code. 5xx and failed reads are UNCERTAIN. A 2xx body is read up to
    // 16 KiB and checked by parseReceipt.
    private fun complete(
        connection: HttpURLConnection,
        expectedId: UUID,
        expectedManifestSha: String?,
    ): ContributionReceipt {
        val code = try {
            connection.responseCode
        } catch (error: IOException) {
            throw uncertain("The contribution service did not answer", error)
        }
        if (code in 300..399) {
            throw ContributionUploadException(
                "The contribution service returned an unexpected redirect",
                ContributionUploadException.Kind.PROTOCOL,
                code,
            )
        }
        if (code in 400..499) {
            val serviceCode = readErrorCode(connection)
            throw ContributionUploadException(
                actionMessage(code),
                ContributionUploadException.Kind.ACTION_REQUIRED,
                code,
                serviceCode,
            )
        }
        if (code >= 500) throw uncertain("The contribution service is temporarily unavailable", status = code)
        if (code !in 200..299) {
            throw ContributionUploadException(
                "The contribution service returned an invalid response",
                ContributionUploadException.Kind.PROTOCOL,
                code,
            )
        }
        // readBounded reports an oversized body as a PROTOCOL ContributionUploadException, which
        // must pass through before the generic IOException catch.
        val body = try {
            connection.inputStream.readBounded(MAX_RESPONSE_BYTES)
        } catch (error: ContributionUploadException) {
            throw error
        } catch (error: IOException) {
            throw uncertain("The contribution service response could not be read", error, code)
        }
        return try {
            parseReceipt(body, expectedId, expectedManifestSha)
        } catch (error: ContributionUploadException) {
            // require and UUID.fromString raise IllegalArgumentException, and missing or mistyped
            // fields raise JSONException. Both become PROTOCOL, with the original kept as the
            // cause.
            throw error
        } catch (error: IllegalArgumentException) {
            throw ContributionUploadException(
                "The contribution service returned an invalid receipt",
                ContributionUploadException.Kind.PROTOCOL,
                code,
                cause = error,
            )
        } catch (error: JSONException) {
            throw ContributionUploadException(
                "The contribution service returned an invalid receipt",
                ContributionUploadException.Kind.PROTOCOL,
                code,
                cause = error,
            )
        }
    }

    // Tries errorStream, then inputStream, and returns the JSON "error" field only if it is 1–80
    // letters, digits, underscores, dots or hyphens. If no stream opens, the body is not JSON, or
    // the field is missing, the result is null and the 4xx is still reported. A missing field
    // fails the match because optString gives an empty string.
    private fun readErrorCode(connection: HttpURLConnection): String? {
        val stream: InputStream? = try {
            connection.errorStream ?: connection.inputStream
        } catch (_: IOException) {
            null
        }
        return stream?.use {
            try {
                val text = it.readBounded(MAX_RESPONSE_BYTES).toString(Charsets.UTF_8)
                JSONObject(text).optString("error").takeIf { value -> value.matches(Regex("[A-Za-z0-9_.-]{1,80}")) }
            } catch (_: JSONException) {
                null
            }
        }
    }

    // Each field is checked in turn, and status must agree with review_status. Status withdrawn
    // requires review_status withdrawn, while received allows pending, approved or rejected. For
    // example, received with pending passes, but withdrawn with pending fails.
    private fun parseReceipt(bytes: ByteArray, expectedId: UUID, expectedManifestSha: String?): ContributionReceipt {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val id = UUID.fromString(json.getString("contribution_id"))
        require(id == expectedId) { "Receipt contribution ID does not match" }
        val status = json.getString("status")
        require(status == "received" || status == "withdrawn") { "Invalid receipt status" }
        val reviewStatus = json.getString("review_status")
        require(reviewStatus in setOf("pending", "approved", "rejected", "withdrawn")) { "Invalid review status" }
        if (status != "withdrawn") require(reviewStatus != "withdrawn") { "Received receipt has invalid review status" }
        val receivedAt = json.getLong("received_at_ms")
        require(receivedAt >= 0) { "Invalid receipt timestamp" }
        val hash = json.getString("manifest_sha256")
        require(hash.matches(LOWER_HASH)) { "Invalid manifest hash" }
        // expectedManifestSha is null only for status queries, which accept whatever valid hash
        // the service reports.
        if (expectedManifestSha != null) require(hash == expectedManifestSha) { "Receipt manifest hash does not match" }
        if (status == "withdrawn") require(reviewStatus == "withdrawn") { "Withdrawn receipt has invalid review status" }
        return ContributionReceipt(
            contributionId = id,
            status = status,
            receivedAtMs = receivedAt,
            manifestSha256 = hash,
            reviewStatus = reviewStatus,
        )
    }

    // Hashes only the bytes of the single entry named exactly manifest.json, so a manifest.json
    // inside a folder does not count. It reads 8 KiB at a time and throws IllegalArgumentException
    // once more than 512 KiB of decompressed data has been read. The limit therefore rests on
    // bytes actually read, not on the entry's declared size.
    private fun manifestHash(zipFile: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries().asSequence().filter { it.name == "manifest.json" }.toList()
            require(entries.size == 1) { "ZIP must contain exactly one manifest.json" }
            zip.getInputStream(entries.single()).use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    require(total <= MAX_MANIFEST_BYTES) { "Manifest is too large" }
                    digest.update(buffer, 0, count)
                }
            }
        }
        return digest.digest().toHex()
    }

    // A token is exactly 64 lowercase hex characters, so the Authorization header built from it
    // holds no spaces or line breaks.
    private fun validateToken(token: String) = require(token.matches(LOWER_HASH)) { "Token must be 64 lowercase hexadecimal characters" }

    // Messages are French and shown for any 4xx; only 401, 403, 404 and 409 get specific text, and
    // all other codes share the generic refusal.
    private fun actionMessage(status: Int) = when (status) {
        401, 403 -> "L'autorisation de cette contribution a échoué."
        404 -> "Contribution introuvable."
        409 -> "Le contenu de cette contribution est différent de l'envoi précédent."
        else -> "Le service a refusé cette action."
    }

    // UNCERTAIN is used for failed connections, unanswered requests, unreadable bodies and 5xx
    // codes, where the request may or may not have taken effect.
    private fun uncertain(message: String, cause: Throwable? = null, status: Int? = null) =
        ContributionUploadException(message, ContributionUploadException.Kind.UNCERTAIN, status, cause = cause)

    // Closes the stream when done and throws PROTOCOL as soon as the running total passes limit.
    // With a limit of 16384, the 16385th byte fails, and at most one 4096-byte buffer beyond the
    // limit is read.
    private fun InputStream.readBounded(limit: Int): ByteArray = use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            if (total > limit) throw ContributionUploadException("The contribution service returned an oversized response", ContributionUploadException.Kind.PROTOCOL)
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }

    // Timeouts are in milliseconds. MAX_ZIP_BYTES is 20 MiB, the manifest cap is 512 KiB and the
    // response cap is 16 KiB.
    companion object {
        private val LOWER_HASH = Regex("[0-9a-f]{64}")
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val MAX_ZIP_BYTES = 20L * 1024 * 1024
        private const val MAX_MANIFEST_BYTES = 512 * 1024
        private const val MAX_RESPONSE_BYTES = 16 * 1024
    }
}

/**
 * Formats each byte as two lowercase hex digits, so a 32-byte SHA-256 digest becomes 64 characters
 * that match LOWER_HASH.
 */
private fun ByteArray.toHex() = joinToString(separator = "") { "%02x".format(it) }
