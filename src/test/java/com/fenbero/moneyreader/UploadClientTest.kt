/*
 * Tests ContributionUploadClient against a JDK HttpServer on loopback. The client gets an https
 * base address so its checks pass, while the connection factory sends every request, path
 * unchanged, to the local plain-HTTP server. The handler records each request as method, URI,
 * Authorization and X-Manifest-SHA256 headers, keeps the body, and answers through reply, which
 * answer() sets before each call. receipt() builds a reply whose fields each test may alter.
 */
package com.fenbero.moneyreader

import com.fenbero.moneyreader.ContributionUploadException.Kind
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ContributionUploadClient against a plain-HTTP server on 127.0.0.1, reached through connectionFactory. */
class UploadClientTest {
    private val id = UUID.randomUUID()
    /**
     * 64 lowercase hex characters, the form the client accepts.
     */
    private val token = "ab".repeat(32)
    private val manifest = """{"schema_version":1}""".toByteArray()
    /**
     * The expected manifest hash, as lowercase hex of the manifest bytes alone.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(manifest).joinToString("") { "%02x".format(it) }
    private val zip = File.createTempFile("upload", ".zip").apply {
        ZipOutputStream(outputStream()).use {
            it.putNextEntry(ZipEntry("manifest.json")); it.write(manifest)
            it.putNextEntry(ZipEntry("images/$id.jpg")); it.write(jpeg(0x808080, 64, 64))
        }
    }
    private val requests = mutableListOf<String>()
    private var body = ByteArray(0)
    private var reply: (HttpExchange) -> Unit = {}
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            synchronized(requests) { requests += "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Authorization")} ${x.requestHeaders.getFirst("X-Manifest-SHA256")}" }
            body = x.requestBody.readBytes()
            reply(x)
        }
        start()
    }
    private val client = ContributionUploadClient("https://contribution-service.example") {
        URL("http://127.0.0.1:${server.address.port}" + it.path).openConnection() as HttpURLConnection
    }

    @After
    fun stop() { server.stop(0); zip.delete() }

    private fun receipt(id: UUID = this.id, status: String = "received", review: String = "pending", hash: String = sha) =
        """{"contribution_id":"$id","status":"$status","received_at_ms":5,"manifest_sha256":"$hash","review_status":"$review"}"""

    private fun answer(code: Int, text: String = "", location: String? = null) {
        reply = { x ->
            location?.let { x.responseHeaders.set("Location", it) }
            val bytes = text.toByteArray()
            x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * Returns the exception so callers can also check its status or error code.
     */
    private fun fails(kind: Kind, call: () -> Unit) = assertThrows(ContributionUploadException::class.java, call).also { assertEquals(kind, it.kind) }

    private fun upload() = client.upload(id, token, zip)

    @Test
    fun receiptMustMatchTheUpload() {
        answer(200, receipt())
        assertEquals(ContributionReceipt(id, "received", 5, sha, "pending"), upload())
        // Upload is a PUT on the contribution's path with a bearer token and no manifest header,
        // and the body is the zip unchanged.
        assertEquals(listOf("PUT /v1/contributions/$id Bearer $token null"), requests)
        assertArrayEquals(zip.readBytes(), body)
        // Any mismatch in the receipt is PROTOCOL: another id, another hash, an uppercase hash, an
        // unknown or withdrawn status or review state, or a body that is not JSON.
        listOf(
            receipt(id = UUID.randomUUID()), receipt(hash = "0".repeat(64)), receipt(hash = sha.uppercase()),
            receipt(status = "stored"), receipt(review = "unknown"), receipt(review = "withdrawn"),
            receipt(status = "withdrawn"), "not json",
        ).forEach {
            answer(200, it)
            fails(Kind.PROTOCOL) { upload() }
        }
    }

    @Test
    fun responseCodesAndSizes() {
        answer(302, location = "/v1/contributions/${UUID.randomUUID()}")
        // A redirect is not followed: PROTOCOL carrying 302, and only the two requests themselves
        // reach the server.
        assertEquals(302, fails(Kind.PROTOCOL) { upload() }.httpStatus)
        assertEquals(302, fails(Kind.PROTOCOL) { client.status(id, token) }.httpStatus)
        assertEquals(2, requests.size)
        answer(503, """{"error":"busy"}""")
        // 503 leaves the outcome UNCERTAIN; a 404 from status() means null, not an error.
        fails(Kind.UNCERTAIN) { upload() }
        fails(Kind.UNCERTAIN) { client.status(id, token) }
        answer(404, """{"error":"not_found"}""")
        assertNull(client.status(id, token))
        answer(409, """{"error":"conflict"}""")
        // 409 asks for action and carries the server's error code.
        fails(Kind.ACTION_REQUIRED) { upload() }.let { assertEquals(409, it.httpStatus); assertEquals("conflict", it.errorCode) }
        // A 16 KiB reply is read; one byte more is PROTOCOL.
        answer(200, receipt().padEnd(16 * 1024))
        assertEquals(sha, client.status(id, token)!!.manifestSha256)
        answer(200, receipt().padEnd(16 * 1024 + 1))
        fails(Kind.PROTOCOL) { client.status(id, token) }
    }

    @Test
    fun tokenAndEndpointAreCheckedBeforeAnyRequest() {
        // Uppercase, short, long or non-hex tokens, and an uppercase hash for withdraw, are
        // refused before any request is sent.
        listOf("AB".repeat(32), "ab".repeat(31), "ab".repeat(32) + "a", "g".repeat(64)).forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { client.upload(id, bad, zip) }
            assertThrows(IllegalArgumentException::class.java) { client.status(id, bad) }
            assertThrows(IllegalArgumentException::class.java) { client.withdraw(id, bad, sha) }
        }
        assertThrows(IllegalArgumentException::class.java) { client.withdraw(id, token, sha.uppercase()) }
        assertTrue(requests.isEmpty())
        // The base address must be https, with no user info, query or fragment.
        listOf("http://h.example", "https://u:p@h.example", "https://h.example/?a=b", "https://h.example/#f").forEach {
            assertThrows(IllegalArgumentException::class.java) { ContributionUploadClient(it) }
        }
    }

    @Test
    fun withdrawalNeedsAWithdrawnReceipt() {
        answer(200, receipt())
        // Withdraw is a DELETE that also sends the manifest hash header, and it accepts only a
        // receipt marked withdrawn.
        fails(Kind.PROTOCOL) { client.withdraw(id, token, sha) }
        assertEquals("DELETE /v1/contributions/$id Bearer $token $sha", requests.single())
        answer(200, receipt(status = "withdrawn", review = "withdrawn"))
        assertEquals("withdrawn", client.withdraw(id, token, sha).status)
        answer(409, """{"error":"manifest_mismatch"}""")
        // A manifest mismatch is ACTION_REQUIRED with the server's code.
        assertEquals("manifest_mismatch", fails(Kind.ACTION_REQUIRED) { client.withdraw(id, token, sha) }.errorCode)
    }
}
