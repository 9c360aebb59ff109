/*
 * Runs the note-contribution flow as a small state machine. The screen field and the open note
 * decide what render() rebuilds from empty each time, and each button handler changes those fields
 * and then calls render() again. Disk and network work goes through diskTask() or network(). Both
 * take the single busy slot with claim(), run on the one-thread worker, then return to the main
 * thread to free the slot and apply or report the outcome. Camera capture shares that slot, and
 * onPhotoSaved() stores each image before choosing the next photo kind or going back to review.
 */
package com.fenbero.moneyreader

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenbero.moneyreader.databinding.ActivityContributionBinding
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Contributions: notes are photographed, reviewed, sent with consent to the contribution service
 * and can be withdrawn. Screen state lives in the fields below; render() draws it.
 */
class ContributionActivity : ComponentActivity() {
    /**
     * render() maps each value to a renderer, but CONSENT is turned into REVIEW unless the open
     * note is still a draft.
     */
    enum class Screen { HOME, CHOOSE, CAPTURE, REVIEW, CONSENT }

    private lateinit var binding: ActivityContributionBinding
    /**
     * Stays uninitialized if opening fails in onCreate, which is why onResume checks isInitialized
     * before rendering.
     */
    internal lateinit var store: ContributionStore
    /**
     * The note on screen; while it is null, render() shows home for every screen except CHOOSE.
     */
    internal var current: Contribution? = null
    internal var selectedId: UUID? = null
    /**
     * Id of the note whose physical banknote the user confirmed; renderCapture asks again for any
     * other id, and open() clears it.
     */
    internal var confirmedNote: UUID? = null
    internal var screen = Screen.HOME
    /**
     * Kind given to the next capture when no retake is pending; onPhotoSaved moves it to the next
     * missing kind.
     */
    internal var captureKind = PhotoKind.SIDE_A
    /**
     * Photo being retaken: its kind overrides captureKind, and its id goes to appendPhoto so the
     * store can replace that photo.
     */
    internal var replacement: ContributionPhoto? = null
    /**
     * Tells the back button on the amount screen to return to review instead of home.
     */
    internal var editingAmount = false

    // Disk and network work runs here, one task at a time.
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True while one task holds the slot; it is only read and written on the main thread, so
     * claim() needs no lock.
     */
    private var busy = false
    private lateinit var camera: ContributionCamera
    /**
     * Keeps start and stop paired, so repeated renders of the capture screen do not start the
     * camera twice.
     */
    private var cameraOn = false
    private var permissionDenied = false
    /**
     * Renewed on each camera start and stored with every photo taken during that start.
     */
    private var captureSession = UUID.randomUUID()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContributionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Built before the store, so the camera exists even when the store fails to open.
        camera = ContributionCamera(this, binding.contributionPreview, worker)
        try {
            // On an IOException, showError offers only a retry button, and render() is never
            // reached.
            store = ContributionStore(File(filesDir, "contribution-store"))
        } catch (error: IOException) {
            showError(R.string.contribution_error_load)
            return
        }
        render()
    }

    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the capture screen on return, for example from the system settings after
        // granting the camera permission.
        if (screen == Screen.CAPTURE && ::store.isInitialized) render()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tasks already queued still run, but no new ones are accepted.
        worker.shutdown()
    }

    /** Runs [work] off the main thread and hands its result to [then] on it. */
    internal fun <T> diskTask(errorRes: Int, work: () -> T, then: (T) -> Unit) {
        // A second request while the slot is taken is not queued: it shows the busy message and is
        // dropped.
        if (!claim()) return
        worker.execute {
            // Any Exception from work is caught, so a failing task reaches the main thread as an
            // error instead of ending the worker.
            val outcome = try {
                Result.success(work())
            } catch (error: Exception) {
                Result.failure(error)
            }
            runOnUiThread {
                // The slot is freed before then runs, so then can itself start another disk or
                // network task.
                busy = false
                outcome.fold(then) {
                    // An oversized note gets its own message whatever errorRes the caller passed.
                    showError(if (it is ContributionTooLargeException) R.string.contribution_too_large else errorRes)
                }
            }
        }
    }

    /** Takes the one slot for disk, network or camera work; refuses while it is taken. */
    private fun claim(): Boolean {
        // Only called on the main thread.
        if (busy) {
            showError(R.string.contribution_error_busy)
            return false
        }
        busy = true
        return true
    }

    /**
     * A withdrawal sends the manifest digest recorded on the note, and an upload sends the note's
     * zip; the store records whichever reply comes back.
     */
    internal fun submit(id: UUID, withdrawal: Boolean) = network(
        id, if (withdrawal) R.string.contribution_withdrawing else R.string.contribution_sending, withdrawal,
    ) { client, token ->
        if (withdrawal) {
            store.markWithdrawn(id, client.withdraw(id, token, checkNotNull(store.get(id).manifestSha256)))
        } else {
            store.markReceived(id, client.upload(id, token, store.accessZip(id)))
        }
    }

    /** Asks the service whether an upload whose outcome was unknown arrived, and sends it again if not. */
    private fun checkStatus(id: UUID) = network(id, R.string.contribution_sending, false) { client, token ->
        store.markReceived(id, client.status(id, token) ?: client.upload(id, token, store.accessZip(id)))
    }

    /**
     * Shared by upload, withdrawal and status checks: it claims the slot, runs call on the worker
     * with a fresh client and the note's token, and turns failures into one message id.
     */
    private fun network(id: UUID, progress: Int, withdrawal: Boolean, call: (ContributionUploadClient, String) -> Unit) {
        if (!claim()) return
        showStatus(progress)
        worker.execute {
            val error = try {
                call(ContributionUploadClient(BuildConfig.CONTRIBUTION_URL), store.accessToken(id))
                null
            } catch (error: ContributionUploadException) {
                // Checked in order: every failed withdrawal gets one message, an uncertain outcome
                // counts as a network error before any status is looked at, and a 409 means
                // conflict. For example, an upload that fails with 409 shows the conflict message,
                // while a withdrawal that fails with 409 shows the withdrawal error.
                when {
                    withdrawal -> R.string.contribution_error_withdraw
                    error.kind == ContributionUploadException.Kind.UNCERTAIN -> R.string.contribution_error_network
                    error.httpStatus == 409 -> R.string.contribution_error_conflict
                    else -> R.string.contribution_error_rejected
                }
            } catch (error: IOException) {
                R.string.contribution_error_storage
            } catch (error: IllegalArgumentException) {
                if (withdrawal) R.string.contribution_error_withdraw else R.string.contribution_error_rejected
            }
            // The note is read again even after a failure, so the screen shows whatever state the
            // store now holds; if the read fails, current is left as it was.
            val note = try { store.get(id) } catch (error: IOException) { null }
            runOnUiThread {
                busy = false
                // A note the user has left needs no redraw.
                val refresh = if (current == null || current?.id == id) RenderAction(this) else RefreshNoop
                if (note != null && current?.id == id) current = note
                refresh()
                // Runs after the redraw because render() hides the status line and clears the
                // buttons, which would wipe a message shown earlier.
                CompletionErrorAction(this, id, error)()
            }
        }
    }

    /**
     * The status line always shows res, and some codes also change the screen below.
     */
    internal fun showError(res: Int) {
        showStatus(res)
        val note = current
        when {
            res == R.string.contribution_error_network -> text(R.string.contribution_offline_note)
            // When the store cannot load, the only way on is a retry that recreates the activity.
            res == R.string.contribution_error_load -> {
                binding.actions.removeAllViews()
                button(R.string.contribution_retry, action = RecreateAction(this))
            }
            // A storage failure on an open note replaces the screen with a way out: discard for a
            // draft, withdraw for a note that was sent, and only back for a withdrawn one.
            res == R.string.contribution_error_storage && note != null -> {
                binding.content.removeAllViews()
                binding.actions.removeAllViews()
                if (note.state == ContributionState.DRAFT) {
                    button(R.string.contribution_discard, action = StorageErrorDiscard(this, note))
                } else if (note.state != ContributionState.WITHDRAWN) {
                    button(R.string.contribution_withdraw, action = StorageErrorWithdraw(this, note))
                }
                button(R.string.contribution_back, secondary = true) { home() }
            }
        }
    }

    /**
     * Clears the per-note fields so the next note starts clean; confirmedNote is left for open()
     * to clear.
     */
    internal fun home() {
        current = null
        selectedId = null
        editingAmount = false
        replacement = null
        screen = Screen.HOME
        render()
    }

    internal fun render() {
        // Leaving the capture screen always stops the camera.
        if (screen != Screen.CAPTURE) stopCamera()
        // Every render starts from an empty screen, so each renderer only adds views.
        binding.content.removeAllViews()
        binding.actions.removeAllViews()
        binding.saveStatus.visibility = View.GONE
        binding.contributionPreview.visibility = View.GONE
        binding.instruction.text = ""
        val note = current
        // Consent is asked once: a frozen note shows its review.
        if (screen == Screen.CONSENT && note?.state != ContributionState.DRAFT) screen = Screen.REVIEW
        when {
            // With no note open, every screen except CHOOSE falls back to home, because CHOOSE is
            // where a new note is created.
            screen == Screen.HOME || (note == null && screen != Screen.CHOOSE) -> renderHome()
            screen == Screen.CHOOSE -> renderChoose()
            note == null -> Unit
            screen == Screen.CAPTURE -> renderCapture(note)
            screen == Screen.CONSENT -> renderConsent(note)
            else -> renderReview(note)
        }
        // Each new screen starts scrolled to the top.
        binding.scroll.scrollTo(0, 0)
    }

    private fun renderHome() {
        binding.heading.setText(R.string.contribution_title)
        binding.instruction.setText(R.string.contribution_intro)
        // The list loads on the worker, and this status stays visible until it arrives.
        showStatus(R.string.contribution_loading)
        diskTask(R.string.contribution_error_load, store::list) { notes ->
            if (screen != Screen.HOME) return@diskTask
            binding.saveStatus.visibility = View.GONE
            text(R.string.contribution_saved_list, large = true)
            text(if (notes.isEmpty()) getString(R.string.contribution_no_drafts) else getString(R.string.contribution_saved_count, notes.size))
            // Notes are shown in the reverse of the store's list order.
            notes.asReversed().forEach { note ->
                text(getString(R.string.contribution_amount, note.amount) + " · " + getString(stateText(note.state)))
                button(R.string.contribution_open, binding.content, secondary = true) { open(note) }
            }
            button(R.string.contribution_new) { editingAmount = false; screen = Screen.CHOOSE; render() }
            button(R.string.contribution_reader_link, secondary = true, action = OpenMainAction(this))
        }
    }

    /** Opens a saved note after checking its files, so a damaged note offers its way out. */
    private fun open(note: Contribution) {
        // Set before the check runs, so a storage error finds this note in showError and offers
        // discard or withdraw.
        current = note
        selectedId = note.id
        confirmedNote = null
        replacement = null
        screen = Screen.REVIEW
        diskTask(R.string.contribution_error_storage, {
            // Reading every file is the check: a missing image, or a missing zip on a pending or
            // received note, throws and ends up as the storage error.
            if (note.state != ContributionState.WITHDRAWN) note.photos.forEach { store.accessImage(note.id, it.id) }
            if (note.state == ContributionState.PENDING || note.state == ContributionState.RECEIVED) store.accessZip(note.id)
            store.get(note.id)
        }, ApplyAndRender(this))
    }

    private fun renderChoose() {
        binding.heading.setText(R.string.contribution_choose)
        binding.instruction.setText(R.string.contribution_choose_hint)
        // Amounts are listed in ascending order.
        ContributionStore.AMOUNTS.sorted().forEach { amount ->
            button(getString(R.string.contribution_amount, amount)) {
                diskTask(R.string.contribution_error_storage, CreateOrChangeAmount(this, amount), SelectNoteAndRender(this))
            }
        }
        button(R.string.contribution_back, secondary = true) {
            if (editingAmount) {
                editingAmount = false
                screen = Screen.REVIEW
                render()
            } else {
                home()
            }
        }
    }

    private fun renderCapture(note: Contribution) {
        binding.heading.text = getString(R.string.contribution_chosen, note.amount)
        if (confirmedNote != note.id) {
            // A draft opened again may be continued only with the same physical note.
            binding.instruction.setText(R.string.contribution_confirm_same)
            // The confirmation holds until open() clears it, so later photos of this note skip the
            // question.
            button(R.string.contribution_same) { confirmedNote = note.id; render() }
            button(R.string.contribution_back, secondary = true) { screen = Screen.REVIEW; render() }
            return
        }
        // A pending retake keeps the kind of the photo it replaces.
        val kind = replacement?.kind ?: captureKind
        binding.instruction.setText(
            when (kind) {
                PhotoKind.SIDE_A -> R.string.contribution_side_a
                PhotoKind.SIDE_B -> R.string.contribution_side_b
                PhotoKind.BACKGROUND -> R.string.contribution_background
                PhotoKind.EXTRA -> R.string.contribution_extra
            }
        )
        if (kind == PhotoKind.BACKGROUND) binding.heading.setText(R.string.contribution_empty_scene)
        text(
            when (kind) {
                PhotoKind.BACKGROUND -> R.string.contribution_background_hint
                PhotoKind.EXTRA -> R.string.contribution_extra_hint
                else -> R.string.contribution_frame_hint
            }
        )
        // Permission granted from the system settings since the denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) permissionDenied = false
        // The photo limit only blocks new photos, so a retake is still allowed on a note that has
        // MAX_PHOTOS photos.
        val full = replacement == null && note.photos.size >= ContributionStore.MAX_PHOTOS
        if (full) {
            text(getString(R.string.contribution_max_photos, ContributionStore.MAX_PHOTOS))
        } else if (permissionDenied) {
            text(R.string.contribution_permission)
            button(R.string.contribution_settings) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        } else {
            binding.contributionPreview.visibility = View.VISIBLE
            // Does nothing if the camera is already on.
            startCamera()
            button(R.string.contribution_capture) { capture(kind) }
        }
        if (note.photos.isNotEmpty()) button(R.string.contribution_review, secondary = true) { replacement = null; screen = Screen.REVIEW; render() }
        button(R.string.contribution_pause, secondary = true) { home() }
        // Set last because earlier status calls would cover it.
        if (permissionDenied) showStatus(R.string.contribution_error_permission)
    }

    private fun startCamera() {
        if (cameraOn) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the request is made and cameraOn stays false, so the render that
            // follows the answer tries again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        cameraOn = true
        captureSession = UUID.randomUUID()
        showStatus(R.string.contribution_preparing)
        // Tells a failure before the first preview frame apart from one that happens afterwards.
        var ready = false
        camera.start({
            ready = true
            binding.saveStatus.visibility = View.GONE
        }) {
            // The error callback may not run on the main thread, so the message is posted there.
            runOnUiThread { showError(if (ready) R.string.contribution_error_camera else R.string.contribution_error_preview) }
        }
    }

    private fun stopCamera() {
        if (!cameraOn) return
        cameraOn = false
        camera.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty result, for example when the request is cancelled, counts as a denial.
        permissionDenied = grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED
        if (screen == Screen.CAPTURE) render()
    }

    private fun capture(kind: PhotoKind) {
        // Camera work takes the same slot as disk and network tasks.
        if (!claim()) return
        showStatus(R.string.contribution_saving)
        // For a retake, kind is the replaced photo's kind, so captureKind takes that value too.
        captureKind = kind
        // Images land in a cache folder first; onPhotoSaved deletes each one once it has tried to
        // store it.
        camera.takePhoto(File(cacheDir, "captures").apply { mkdirs() }, { image ->
            runOnUiThread { onPhotoSaved(image) }
        }) {
            runOnUiThread {
                // A failed photo frees the slot here, because onPhotoSaved never runs.
                busy = false
                showError(R.string.contribution_error_camera)
            }
        }
    }

    /** Where a captured image arrives, on the main thread: it is stored with the note. */
    internal fun onPhotoSaved(image: ContributionImage) {
        // Frees the camera's slot so the diskTask below can take it.
        busy = false
        val note = current ?: return
        val kind = replacement?.kind ?: captureKind
        val replaced = replacement?.id
        // Read now, on the main thread, before the worker stores the photo.
        val session = captureSession
        showStatus(R.string.contribution_saving)
        diskTask(R.string.contribution_error_storage, {
            try {
                store.appendPhoto(note.id, image.file, kind, session, image.width, image.height, image.rotationDegrees, replaced)
                store.get(note.id)
            } finally {
                // The temporary image is deleted whether or not appendPhoto succeeded.
                image.file.delete()
            }
        }) { updated ->
            current = updated
            val next = missingKind(updated)
            // A retake goes back to review; otherwise the next missing required kind is captured.
            // Once side A, side B and the background all exist, a required kind returns to review,
            // while an extra keeps the camera open. For example, a note with only side A that gets
            // side B goes on to the background; after the background it returns to review.
            when {
                replaced != null -> screen = Screen.REVIEW
                next != null -> captureKind = next
                kind != PhotoKind.EXTRA -> screen = Screen.REVIEW
            }
            replacement = null
            render()
        }
    }

    private fun renderReview(note: Contribution) {
        binding.heading.setText(if (note.state == ContributionState.DRAFT) R.string.contribution_review_title else stateText(note.state))
        text(getString(R.string.contribution_review_amount, note.amount), large = true)
        // Each state gets its own actions.
        when (note.state) {
            ContributionState.DRAFT -> renderDraft(note)
            ContributionState.PENDING -> {
                binding.instruction.setText(R.string.contribution_pending)
                // Retry sends the note again, while the second button asks the service first
                // whether it arrived.
                button(R.string.contribution_retry) { submit(note.id, withdrawal = false) }
                button(R.string.contribution_try_again, secondary = true) { checkStatus(note.id) }
                button(R.string.contribution_withdraw, secondary = true) { confirmWithdraw(note) }
            }
            ContributionState.RECEIVED -> {
                binding.instruction.setText(R.string.contribution_received_hint)
                text(R.string.contribution_complete)
                // The next note starts at the amount choice with no note open.
                button(R.string.contribution_next_note) { current = null; editingAmount = false; screen = Screen.CHOOSE; render() }
                button(R.string.contribution_withdraw, secondary = true) { confirmWithdraw(note) }
            }
            ContributionState.WITHDRAWING -> {
                binding.instruction.setText(R.string.contribution_withdrawing)
                button(R.string.contribution_retry_withdraw) { submit(note.id, withdrawal = true) }
            }
            ContributionState.WITHDRAWN -> Unit
        }
        button(R.string.contribution_back, secondary = true) { home() }
    }

    private fun renderDraft(note: Contribution) {
        binding.instruction.setText(R.string.contribution_review_hint)
        text(R.string.contribution_note_photo, large = true)
        // Photos are grouped by kind in the order the PhotoKind enum declares them.
        PhotoKind.values().forEach { kind ->
            note.photos.filter { it.kind == kind }.forEach { photo ->
                text(kindText(kind))
                button(R.string.contribution_retake, binding.content, secondary = true) {
                    replacement = photo
                    screen = Screen.CAPTURE
                    render()
                }
                button(R.string.contribution_remove, binding.content, secondary = true) {
                    diskTask(R.string.contribution_error_storage, RemovePhotoAndGet(this, note, photo), ApplyAndRender(this))
                }
            }
        }
        if (note.photos.size < ContributionStore.MAX_PHOTOS) {
            text(R.string.contribution_more_title, large = true)
            text(R.string.contribution_more_hint)
            button(R.string.contribution_more, binding.content, secondary = true) {
                // The next photo is the first missing required kind, or an extra when all three
                // exist.
                captureKind = missingKind(note) ?: PhotoKind.EXTRA
                screen = Screen.CAPTURE
                render()
            }
        }
        // Sending needs both sides; the background and extras are optional.
        val complete = note.photos.any { it.kind == PhotoKind.SIDE_A } && note.photos.any { it.kind == PhotoKind.SIDE_B }
        if (complete) {
            button(R.string.contribution_send) { screen = Screen.CONSENT; render() }
        } else {
            text(R.string.contribution_incomplete)
        }
        button(R.string.contribution_edit_amount, secondary = true) { editingAmount = true; screen = Screen.CHOOSE; render() }
        button(R.string.contribution_discard, secondary = true) {
            confirm(R.string.contribution_delete_question, R.string.contribution_delete_confirm) {
                diskTask(R.string.contribution_error_storage, DiscardDraft(this, note), HomeAfterDiscard(this))
            }
        }
    }

    private fun renderConsent(note: Contribution) {
        binding.heading.setText(R.string.contribution_send)
        binding.instruction.setText(R.string.contribution_consent)
        text(R.string.contribution_data_details)
        text(R.string.contribution_retention)
        // Once the note leaves DRAFT, render() turns any later CONSENT screen into REVIEW, so
        // consent cannot be asked twice.
        button(R.string.contribution_consent_short) {
            diskTask(R.string.contribution_error_storage, ApproveAndGet(this, note), ApproveAndSubmit(this))
        }
        button(R.string.contribution_cancel, secondary = true) { screen = Screen.REVIEW; render() }
    }

    private fun confirmWithdraw(note: Contribution) =
        confirm(R.string.contribution_withdraw_question, R.string.contribution_withdraw) {
            diskTask(R.string.contribution_error_withdraw, WithdrawAndGet(this, note), WithdrawAndSubmit(this, note))
        }

    private fun confirm(question: Int, yes: Int, action: () -> Unit) {
        // The cancel button has no listener, so it only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(yes) { _, _ -> action() }
            .setNegativeButton(R.string.contribution_cancel, null)
            .show()
    }

    private fun showStatus(res: Int) {
        binding.saveStatus.setText(res)
        binding.saveStatus.visibility = View.VISIBLE
    }

    private fun text(res: Int, large: Boolean = false) = text(getString(res), large)

    private fun text(value: String, large: Boolean = false) {
        binding.content.addView(TextView(this).apply {
            text = value
            textSize = if (large) 20f else 16f
        })
    }

    private fun button(res: Int, parent: android.widget.LinearLayout = binding.actions, secondary: Boolean = false, action: () -> Unit) =
        button(getString(res), parent, secondary, action)

    private fun button(label: String, parent: android.widget.LinearLayout = binding.actions, secondary: Boolean = false, action: () -> Unit) {
        // Secondary buttons get their look from a theme overlay around the context.
        val context = if (secondary) ContextThemeWrapper(this, R.style.ThemeOverlay_Contribution_SecondaryButton) else this
        parent.addView(Button(context).apply {
            text = label
            setOnClickListener { action() }
        })
    }

    /** The first of side A, side B and the background that [note] still lacks. */
    private fun missingKind(note: Contribution) =
        listOf(PhotoKind.SIDE_A, PhotoKind.SIDE_B, PhotoKind.BACKGROUND).firstOrNull { kind -> note.photos.none { it.kind == kind } }

    private fun stateText(state: ContributionState) = when (state) {
        ContributionState.DRAFT -> R.string.contribution_draft
        ContributionState.PENDING -> R.string.contribution_pending
        ContributionState.RECEIVED -> R.string.contribution_received
        ContributionState.WITHDRAWING -> R.string.contribution_withdrawing
        ContributionState.WITHDRAWN -> R.string.contribution_withdrawn
    }

    private fun kindText(kind: PhotoKind) = when (kind) {
        PhotoKind.SIDE_A -> R.string.contribution_kind_side_a
        PhotoKind.SIDE_B -> R.string.contribution_kind_side_b
        PhotoKind.BACKGROUND -> R.string.contribution_kind_background
        PhotoKind.EXTRA -> R.string.contribution_kind_extra
    }

    private companion object {
        /**
         * Checked in onRequestPermissionsResult to pick out this activity's camera request.
         */
        const val REQUEST_CAMERA = 2
    }
}
