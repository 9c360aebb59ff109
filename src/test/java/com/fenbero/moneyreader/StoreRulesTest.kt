/*
 * Plain JUnit rules of ContributionStore in a temporary folder: photo kinds and the photo limit,
 * notes frozen once approved, detection of a damaged image, and cleanup of staging leftovers.
 * JUnit builds a new instance per test, so each test gets its own folder, store and empty note.
 */
package com.fenbero.moneyreader

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreRulesTest {
    private val root = Files.createTempDirectory("store").toFile()
    private val store = ContributionStore(root)
    private val image = File(root, "source.jpg").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
    private val note = store.create(2000, "0.2.0", "test", 35)

    /**
     * Appends the same 1000-byte file under a fresh id, optionally replacing an existing photo.
     */
    private fun add(kind: PhotoKind, replace: UUID? = null) =
        store.appendPhoto(note.id, image, kind, UUID.randomUUID(), 320, 240, 0, replace)

    @Test
    fun photoKindsAndLimit() {
        val sideA = add(PhotoKind.SIDE_A)
        // A second side A is refused, and so is replacing side A with another kind; a same-kind
        // retake replaces it and deletes the old file.
        assertThrows(IllegalArgumentException::class.java) { add(PhotoKind.SIDE_A) }
        assertThrows(IllegalArgumentException::class.java) { add(PhotoKind.SIDE_B, replace = sideA.id) }
        val retake = add(PhotoKind.SIDE_A, replace = sideA.id)
        assertEquals(listOf(retake.id), store.get(note.id).photos.map { it.id })
        assertFalse(File(root, "contributions/${note.id}/${sideA.id}.jpg").exists())
        // Side A plus MAX_PHOTOS − 1 extras fills the note, so one more extra is refused.
        repeat(ContributionStore.MAX_PHOTOS - 1) { add(PhotoKind.EXTRA) }
        assertThrows(IllegalArgumentException::class.java) { add(PhotoKind.EXTRA) }
    }

    @Test
    fun frozenNotesRefuseEdits() {
        val sideA = add(PhotoKind.SIDE_A)
        // Approval needs both sides; once approved the note is pending and every edit, removal,
        // amount change or discard is refused.
        assertThrows(IllegalArgumentException::class.java) { store.approve(note.id) }
        add(PhotoKind.SIDE_B)
        store.approve(note.id)
        assertEquals(ContributionState.PENDING, store.get(note.id).state)
        assertThrows(IllegalArgumentException::class.java) { add(PhotoKind.EXTRA) }
        assertThrows(IllegalArgumentException::class.java) { store.removePhoto(note.id, sideA.id) }
        assertThrows(IllegalArgumentException::class.java) { store.changeAmount(note.id, 500) }
        assertThrows(IllegalArgumentException::class.java) { store.discardDraft(note.id) }
    }

    @Test
    fun corruptImageIsDetected() {
        val photo = add(PhotoKind.SIDE_A)
        add(PhotoKind.SIDE_B)
        // Overwriting the stored file makes both reading the image and approval fail with
        // IOException, and the note stays a draft.
        File(root, "contributions/${note.id}/${photo.id}.jpg").writeBytes(byteArrayOf(1, 2, 3))
        assertThrows(IOException::class.java) { store.accessImage(note.id, photo.id) }
        assertThrows(IOException::class.java) { store.approve(note.id) }
        assertEquals(ContributionState.DRAFT, store.get(note.id).state)
    }

    @Test
    fun stagingLeftOversAreCleaned() {
        val notes = File(root, "contributions")
        // A leftover staging folder for a note and a leftover staging image inside a note are both
        // removed by list(), which still returns only the real note.
        val staged = File(notes, ".${UUID.randomUUID()}.staging").apply { mkdirs() }
        File(staged, "metadata.json").writeText("{}")
        val strayImage = File(notes, "${note.id}/.${UUID.randomUUID()}.jpg.staging").apply { writeText("x") }
        assertEquals(listOf(note.id), store.list().map { it.id })
        assertFalse(staged.exists())
        assertFalse(strayImage.exists())
        // A new store on the same folder still finds the note.
        assertTrue(ContributionStore(root).list().isNotEmpty())
    }
}
