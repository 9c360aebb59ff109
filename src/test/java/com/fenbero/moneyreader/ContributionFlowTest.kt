/*
 * Drives ContributionActivity under Robolectric through capturing a new note, listing saved notes,
 * editing and discarding a draft, and a failing background disk task. Each test starts from
 * launch(), which builds the activity and waits for its worker and the main looper. Interaction
 * goes through buttons found by their visible label, and results are checked both on screen and in
 * activity.store. Every click or photo is followed by settle, so the store work it queued and the
 * redraw after it finish before the next step or assertion.
 */
package com.fenbero.moneyreader

import android.widget.TextView
import com.fenbero.moneyreader.stubs.CameraFrame
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import java.io.IOException
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ContributionFlowTest {
    /**
     * Kept so close() can pause, stop and destroy the same activity that launch() built;
     * relaunch() replaces it.
     */
    private lateinit var controller: ActivityController<ContributionActivity>
    private lateinit var activity: ContributionActivity

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(ContributionActivity::class.java).setup()
        activity = controller.get()
        // Drains the initial load queued during setup, so the home screen is drawn before a test
        // clicks anything.
        settle(activity.worker)
    }

    @After
    fun close() {
        // relaunch() also calls this, so @After always closes the controller that launch() built
        // most recently.
        controller.pause().stop().destroy()
    }

    private fun root() = activity.findViewById<android.view.View>(R.id.contributionRoot)!!
    /**
     * Finds the button by the text of a string resource, then settles so the store write behind
     * the click and the redraw after it both finish.
     */
    private fun click(res: Int) { click(root(), activity.getString(res)); settle(activity.worker) }
    /**
     * Hands the activity a one-colour 320x240 JPEG through ContributionCamera.saveImage, then
     * settles so the photo is stored and the next step is drawn.
     */
    private fun photo(rgb: Int) {
        // mkdirs because the captures folder need not exist before the first photo.
        val dir = File(activity.cacheDir, "captures").apply { mkdirs() }
        activity.onPhotoSaved(ContributionCamera.saveImage(CameraFrame.jpeg(jpeg(rgb), 320, 240), dir))
        settle(activity.worker)
    }

    @Test
    fun newNoteIsCapturedAndReviewed() {
        click(R.string.contribution_new)
        // The amount button's label is the formatted contribution_amount string, here for 2000.
        click(root(), activity.getString(R.string.contribution_amount, 2000)); settle(activity.worker)
        assertEquals(activity.getString(R.string.contribution_side_a), activity.findViewById<TextView>(R.id.instruction)!!.text)
        // Three photos in a row; the assertion on the stored kinds below shows the flow names them
        // side A, side B and background in capture order.
        photo(0x2040c0)
        photo(0xc04020)
        photo(0x808080)
        // single() also checks that exactly one note was created.
        val note = activity.store.list().single()
        assertEquals(2000, note.amount)
        assertEquals(listOf(PhotoKind.SIDE_A, PhotoKind.SIDE_B, PhotoKind.BACKGROUND), note.photos.map { it.kind })
        // After the third photo the review screen lists each photo's kind and offers sending.
        assertTrue(texts(root()).containsAll(listOf(activity.getString(R.string.contribution_kind_side_a), activity.getString(R.string.contribution_send))))
    }

    private fun string(res: Int) = activity.getString(res)
    private fun shown() = texts(root())

    /**
     * Builds a note directly in the store without the UI, adding one photo of each given kind, all
     * copied from the same temporary JPEG under a fresh id. It reads the note back so the returned
     * copy holds the photos.
     */
    private fun draft(amount: Int, vararg kinds: PhotoKind): Contribution {
        val store = activity.store
        val note = store.create(amount, "0.2.0", "test", 35)
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(jpeg(0x2040c0)) }
        kinds.forEach { store.appendPhoto(note.id, file, it, UUID.randomUUID(), 320, 240, 0) }
        return store.get(note.id)
    }

    /**
     * The home list is read when the activity starts, so notes written straight to the store only
     * show after a relaunch.
     */
    private fun relaunch() {
        close()
        launch()
    }

    @Test
    fun homeListsSavedNotesWithTheirState() {
        // One approved note (pending) and one draft without photos; the home screen shows the
        // count 2 and a line of amount, currency and state for each.
        val pending = draft(1000, PhotoKind.SIDE_A, PhotoKind.SIDE_B)
        activity.store.approve(pending.id)
        draft(2000)
        relaunch()
        val home = shown()
        assertTrue(home.contains(activity.getString(R.string.contribution_saved_count, 2)))
        assertTrue(home.contains("2000 F CFA · " + string(R.string.contribution_draft)))
        assertTrue(home.contains("1000 F CFA · " + string(R.string.contribution_pending)))
        click(R.string.contribution_reader_link)
        // The reader link starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun draftIsEditedThenDiscarded() {
        val note = draft(2000, PhotoKind.SIDE_A, PhotoKind.SIDE_B, PhotoKind.BACKGROUND)
        relaunch()
        click(R.string.contribution_open)
        // Asking for more photos first asks whether it is still the same note.
        click(R.string.contribution_more)
        assertEquals(string(R.string.contribution_confirm_same), activity.findViewById<TextView>(R.id.instruction)!!.text)
        click(R.string.contribution_same)
        // Camera permission is refused with request code 2, so the activity shows the permission
        // text and a settings button.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(shown().containsAll(listOf(string(R.string.contribution_permission), string(R.string.contribution_settings))))
        // A photo delivered anyway is stored, as EXTRA, at the end of the list.
        photo(0xc04020)
        assertEquals(PhotoKind.EXTRA, activity.store.get(note.id).photos.last().kind)
        click(R.string.contribution_review)
        // The first "Retirer" removes side A; the first "Reprendre" then retakes side B.
        click(R.string.contribution_remove)
        // With side A gone the note is marked incomplete.
        assertTrue(shown().contains(string(R.string.contribution_incomplete)))
        click(R.string.contribution_retake)
        // The retaken side B goes to the end of the list, so the order becomes background, extra,
        // side B.
        photo(0x40c020)
        click(R.string.contribution_edit_amount)
        click(root(), activity.getString(R.string.contribution_amount, 5000)); settle(activity.worker)
        val stored = activity.store.get(note.id)
        assertEquals(5000, stored.amount)
        assertEquals(listOf(PhotoKind.BACKGROUND, PhotoKind.EXTRA, PhotoKind.SIDE_B), stored.photos.map { it.kind })
        // take(2) are the original side A and side B, which draft() added first; neither id may
        // survive the removal and the retake.
        assertFalse(stored.photos.any { it.id in note.photos.take(2).map { old -> old.id } })
        click(R.string.contribution_discard)
        // Discarding asks for confirmation in an AlertDialog, and the discard itself runs on the
        // worker, hence the settle below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity.worker)
        assertTrue(activity.store.list().isEmpty())
        assertTrue(shown().contains(string(R.string.contribution_no_drafts)))
    }

    @Test
    fun failedDiskTaskShowsItsErrorAndBusyIsRefused() {
        // The sleep keeps the first task running while the second is submitted, so the second is
        // refused and the busy message appears at once.
        activity.diskTask(R.string.contribution_error_storage, { Thread.sleep(200); throw IOException("disk") }) { }
        activity.diskTask(R.string.contribution_error_load, { }) { }
        assertEquals(string(R.string.contribution_error_busy), activity.findViewById<TextView>(R.id.saveStatus)!!.text)
        settle(activity.worker)
        // Once the first task fails, the status shows the error string that task was given, not a
        // generic one.
        assertEquals(string(R.string.contribution_error_storage), activity.findViewById<TextView>(R.id.saveStatus)!!.text)
    }
}
