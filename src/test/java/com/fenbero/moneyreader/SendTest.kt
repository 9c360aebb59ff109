/*
 * Sends and withdraws notes through ContributionActivity against a ContributionService running on
 * the local host, checking both what the service holds and the note's local state and files.
 * launch() installs a fresh default socket factory, starts the service, then sets up the activity
 * and settles; close() tears these down and restores the saved factory. draft() builds a complete
 * note in the store and opens its review screen directly, and send() taps send and then consent.
 */
package com.fenbero.moneyreader

import android.app.AlertDialog
import com.fenbero.moneyreader.ContributionState.PENDING
import com.fenbero.moneyreader.ContributionState.RECEIVED
import com.fenbero.moneyreader.ContributionState.WITHDRAWN
import com.fenbero.moneyreader.stubs.ContributionService
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Sending and withdrawing through ContributionActivity against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    /**
     * Built when the class is created but set up only in launch(), so activity and store are valid
     * only after launch().
     */
    private val controller = Robolectric.buildActivity(ContributionActivity::class.java)
    private val activity get() = controller.get()
    private val store get() = activity.store
    private lateinit var service: ContributionService

    /**
     * Loads the server's key store from the build output and binds loopback port 443; the offline
     * test restarts it on the same address.
     */
    private fun start() = ContributionService(
        ContributionService.sslContext(File(System.getProperty("user.dir"), "target/stub-service/server.p12"), "changeit".toCharArray()),
        InetSocketAddress("127.0.0.1", 443),
    )

    /**
     * Saved so close() can restore the factory that launch() replaced.
     */
    private val sockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun launch() {
        // A fresh socket factory keeps the JDK from reusing keep-alive connections to an earlier, stopped stand-in.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory)
        service = start()
        controller.setup()
        settle(activity.worker)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        service.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
    }

    private fun root() = activity.findViewById<android.view.View>(R.id.contributionRoot)!!
    private fun click(res: Int) { click(root(), activity.getString(res)); settle(activity.worker) }
    private fun shows(res: Int) = assertTrue(texts(root()).toString(), activity.getString(res) in texts(root()))
    private fun state(id: UUID) = store.get(id).state
    /**
     * Local folder of one note, under the activity's files directory.
     */
    private fun dir(id: UUID) = File(activity.filesDir, "contribution-store/contributions/$id")

    /** A complete draft (side A, side B) prepared in the store and opened for review. */
    private fun draft(): UUID {
        val id = store.create(2000, "0.2.0", "test", 35).id
        listOf(PhotoKind.SIDE_A to 0x2040c0, PhotoKind.SIDE_B to 0xc04020).forEach { (kind, rgb) ->
            val file = File.createTempFile("photo", ".jpg").apply { writeBytes(jpeg(rgb)) }
            store.appendPhoto(id, file, kind, UUID.randomUUID(), 320, 240, 0)
        }
        // Sets the screen state and draws it directly, skipping the home screen and its clicks.
        activity.current = store.get(id)
        activity.screen = ContributionActivity.Screen.REVIEW
        activity.render()
        return id
    }

    /**
     * Sending takes two taps: send, then the short consent button.
     */
    private fun send() { click(R.string.contribution_send); click(R.string.contribution_consent_short) }

    @Test
    fun consentSendsTheZip() {
        val id = draft()
        send()
        // The service holds exactly the bytes of the local submission.zip.
        assertArrayEquals(File(dir(id), "submission.zip").readBytes(), service.zip(id))
        assertEquals(RECEIVED, state(id))
        shows(R.string.contribution_received)
    }

    @Test
    fun withdrawalRemovesTheUpload() {
        val id = draft()
        send()
        click(R.string.contribution_withdraw)
        // Withdrawal asks for confirmation and then runs on the worker, hence the settle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity.worker)
        assertNull(service.zip(id))
        assertEquals("withdrawn", service.status(id))
        assertEquals(WITHDRAWN, state(id))
        // After withdrawal only the metadata file stays in the note's folder.
        assertEquals(listOf("metadata.json"), dir(id).list()!!.toList())
        shows(R.string.contribution_withdrawn)
    }

    @Test
    fun offlineNoteStaysPendingUntilRetried() {
        val id = draft()
        // With the service stopped, sending fails with a network error and the note stays pending;
        // retry fails the same way while it is down.
        service.stop()
        send()
        shows(R.string.contribution_error_network)
        assertEquals(PENDING, state(id))
        click(R.string.contribution_retry)
        shows(R.string.contribution_error_network)
        service = start()
        // After a restart, "try again" delivers the same zip and the note is received.
        click(R.string.contribution_try_again)
        assertEquals(RECEIVED, state(id))
        assertArrayEquals(File(dir(id), "submission.zip").readBytes(), service.zip(id))
    }

    @Test
    fun differentContentUnderTheSameIdIsAConflict() {
        val id = draft()
        val other = File.createTempFile("other", ".zip")
        ZipOutputStream(other.outputStream()).use { it.putNextEntry(ZipEntry("manifest.json")); it.write("{}".toByteArray()) }
        // Uploads a different zip under the same id and token first, so the app's own send then
        // meets a conflict.
        ContributionUploadClient(BuildConfig.CONTRIBUTION_URL).upload(id, store.accessToken(id), other)
        send()
        shows(R.string.contribution_error_conflict)
        assertEquals(PENDING, state(id))
        // The service keeps the first upload and the note stays pending.
        assertArrayEquals(other.readBytes(), service.zip(id))
    }

    @Test
    fun corruptImageOffersWithdrawal() {
        val id = draft()
        send()
        // Overwrites the first stored photo with a different picture after sending; reopening the
        // note then shows the storage error.
        File(dir(id), "${store.get(id).photos[0].id}.jpg").writeBytes(jpeg(0))
        activity.home()
        settle(activity.worker)
        click(R.string.contribution_open)
        shows(R.string.contribution_error_storage)
        // Withdrawal is still offered and completes on the service and locally.
        click(R.string.contribution_withdraw)
        assertEquals("withdrawn", service.status(id))
        assertEquals(WITHDRAWN, state(id))
    }
}
