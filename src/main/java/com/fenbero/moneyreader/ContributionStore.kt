/*
 * Stores contribution drafts on disk, with one directory per contribution UUID under a
 * contributions folder. Each directory holds metadata.json and one JPEG per photo, and a
 * contribution moves through the DRAFT, PENDING, RECEIVED, WITHDRAWING and WITHDRAWN states. Every
 * public method except installationId() runs under one lock shared by all instances. Most of them
 * load state through readContribution and persist changes by writing a hidden staging file,
 * syncing it and renaming it into place. Construction must finish first: it creates the folders,
 * removes leftover staging or discarding directories, and loads or creates the installation
 * identity. Approval freezes a draft into a hashed manifest and a ZIP, and later receipts must
 * echo that manifest hash.
 */
package com.fenbero.moneyreader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Durable private submission store. Metadata and image updates are staged in a
 * sibling temporary directory/file, synced, and then renamed with explicit error
 * handling. A process kill can leave a stale staging directory, which is cleaned
 * when the store is opened and when contributions are listed. Discard renames the
 * draft to `.discarding` before deleting it, so it cannot leave a directory that
 * still looks like a valid submission.
 */
class ContributionStore(root: File) {
    /**
     * Holds one subdirectory per contribution, named by the lowercase UUID string, plus transient
     * dot-prefixed `.staging` or `.discarding` directories.
     */
    private val notes = File(root, "contributions")
    private val installFile = File(root, "installation.json")
    /**
     * Runs under the shared lock, so construction is serialized with every other store operation
     * in the process. The directories must exist before cleanup and listing can run.
     */
    private val installationId: UUID = synchronized(LOCK) {
        if (!root.exists() && !root.mkdirs()) throw IOException("Cannot create contribution store")
        if (!notes.exists() && !notes.mkdirs()) throw IOException("Cannot create contribution directory")
        cleanupStagingDirectories()
        if (installFile.exists()) {
            parseInstallation(installFile.readBytes())
        } else {
            // With no identity file, any existing entry refuses a fresh identity, because that
            // identity would differ from the installation_id in existing metadata. A failed
            // listing (null) is refused the same way.
            if (notes.listFiles()?.isNotEmpty() != false) {
                throw IOException("Installation identity is missing for existing contributions")
            }
            // The new identity is persisted before it becomes the field value, so a kill leaves
            // either no installation file or a complete one.
            UUID.randomUUID().also {
                atomicWrite(
                    installFile,
                    JSONObject().put("installation_id", it.toString()).toString().toByteArray()
                )
            }
        }
    }

    fun installationId(): UUID = installationId

    /**
     * The token is 64 lowercase hex characters generated at creation, and readContribution rejects
     * metadata whose token does not have that form.
     */
    fun accessToken(id: UUID): String = synchronized(LOCK) { readContribution(noteDir(id)).token }

    /**
     * Metadata is written into a hidden `.<id>.staging` directory first and then renamed, so a
     * directory named by the UUID always contains metadata. On failure the staging directory is
     * removed, and any cleanup error is attached as suppressed. A staging directory left by a kill
     * is removed on the next open or list.
     */
    fun create(amount: Int, appVersion: String, deviceModel: String, androidSdk: Int): Contribution = synchronized(LOCK) {
        requireAmount(amount); require(appVersion.isNotBlank() && deviceModel.isNotBlank()); require(androidSdk >= 1)
        val contribution = Contribution(
            UUID.randomUUID(), installationId, System.currentTimeMillis(), amount, appVersion,
            deviceModel, androidSdk, ContributionState.DRAFT, emptyList(), randomToken()
        )
        // The staging directory lives in the same parent as the final directory, so the rename
        // stays within one directory.
        val staging = File(notes, ".${contribution.id}.staging")
        // mkdirs returns false both on failure and when the directory already exists, so a stale
        // staging directory with this id also aborts creation.
        if (!staging.mkdirs()) throw IOException("Cannot create contribution staging directory")
        try {
            writeMetadata(staging, contribution)
            if (!staging.renameTo(noteDir(contribution.id))) throw IOException("Cannot publish contribution")
            contribution
        } catch (error: IOException) {
            try { deleteOwned(staging) } catch (cleanup: IOException) { error.addSuppressed(cleanup) }
            throw error
        }
    }

    /**
     * Staging cleanup runs before the listing, so only contribution directories remain. One
     * unreadable or invalid entry makes the whole call throw rather than being skipped. The result
     * is ordered oldest first by creation time.
     */
    fun list(): List<Contribution> = synchronized(LOCK) {
        cleanupStagingDirectories()
        notes.listFiles()?.map { readContribution(it) }?.sortedBy { it.createdAtMs }
            ?: throw IOException("Cannot read contribution directory")
    }

    fun get(id: UUID): Contribution = synchronized(LOCK) { readContribution(noteDir(id)) }

    /**
     * Validates everything before touching disk. It then copies the source into a staging file
     * inside the contribution directory, hashes that copy, renames it to `<photoId>.jpg`, commits
     * metadata, and only then deletes the replaced image. A kill between the rename and the
     * metadata write leaves an unreferenced JPEG, which cleanupDraftArtifacts deletes on the next
     * read of this draft.
     */
    fun appendPhoto(
        id: UUID, sourceJPEG: File, kind: PhotoKind, captureSession: UUID,
        width: Int, height: Int, rotation: Int, replacePhotoId: UUID? = null,
    ): ContributionPhoto = synchronized(LOCK) {
        val contribution = readContribution(noteDir(id)); editable(contribution)
        require(sourceJPEG.isFile)
        // Each side must be between 64 and 1600 pixels, and rotation must be a quarter turn;
        // photoFromJson enforces the same ranges when reading.
        require(width in 64..1600 && height in 64..1600 && rotation in setOf(0, 90, 180, 270))
        // MAX_IMAGE is 3 × 1024 × 1024 = 3,145,728 bytes; an empty file is rejected.
        val length = sourceJPEG.length(); require(length in 1..MAX_IMAGE)
        // SIDE_A, SIDE_B and BACKGROUND may appear only once. A second SIDE_A is refused unless
        // the existing SIDE_A is the photo being replaced. Other kinds may repeat up to
        // MAX_PHOTOS.
        val singleKind = kind == PhotoKind.SIDE_A || kind == PhotoKind.SIDE_B || kind == PhotoKind.BACKGROUND
        if (singleKind && contribution.photos.any { it.kind == kind && it.id != replacePhotoId }) {
            throw IllegalArgumentException("Duplicate required photo kind")
        }
        if (replacePhotoId != null && contribution.photos.none { it.id == replacePhotoId }) {
            throw IllegalArgumentException("Photo to replace not found")
        }
        if (replacePhotoId?.let { contribution.photos.first { photo -> photo.id == it }.kind } != null &&
            contribution.photos.first { it.id == replacePhotoId }.kind != kind) {
            throw IllegalArgumentException("Retaking must preserve the photo kind")
        }
        // A retake does not grow the list, so it is still allowed when the draft already holds 12
        // photos.
        if (replacePhotoId == null && contribution.photos.size >= MAX_PHOTOS) {
            throw IllegalArgumentException("Too many photos")
        }
        // A retake also gets a fresh id, so the old and new image files coexist until the metadata
        // commit switches the reference.
        val photoId = UUID.randomUUID(); val destination = noteDir(id)
        val staging = File(destination, ".$photoId.jpg.staging")
        copyDurably(sourceJPEG, staging)
        val photo = ContributionPhoto(
            photoId, kind, captureSession, System.currentTimeMillis(),
            sha256(staging), width, height, rotation
        )
        try {
            atomicMove(staging, imageFile(destination, photo.id))
            // The replaced entry is dropped and the new photo is appended at the end, so a retake
            // moves that photo to the last position.
            val updated = contribution.copy(photos = contribution.photos.filterNot { it.id == replacePhotoId } + photo)
            writeMetadata(destination, updated)
            // The old image is deleted only after metadata no longer references it. If this
            // deletion fails, the file is unreferenced and the next draft read removes it.
            if (replacePhotoId != null && !imageFile(destination, replacePhotoId).delete()) {
                throw IOException("Cannot remove replaced image")
            }
        } catch (error: IOException) {
            // After a successful rename the staging file no longer exists, so this removes only an
            // image that never got moved into place.
            if (staging.exists() && !staging.delete()) throw IOException("Cannot clean staged image", error)
            throw error
        }
        photo
    }

    /**
     * Metadata is committed before the image is deleted, so an interrupted removal leaves only an
     * unreferenced file for draft cleanup; a file that is already gone is accepted.
     */
    fun removePhoto(id: UUID, photoId: UUID): Unit = synchronized(LOCK) {
        val contribution = readContribution(noteDir(id)); editable(contribution)
        require(contribution.photos.any { it.id == photoId })
        val updated = contribution.copy(photos = contribution.photos.filterNot { it.id == photoId })
        writeMetadata(noteDir(id), updated)
        val image = imageFile(noteDir(id), photoId)
        if (image.exists() && !image.delete()) throw IOException("Cannot remove contribution image")
    }

    /**
     * Applies only to drafts, because the amount is written into the manifest at approval.
     */
    fun changeAmount(id: UUID, amount: Int): Contribution = synchronized(LOCK) {
        requireAmount(amount); val contribution = readContribution(noteDir(id)); editable(contribution)
        contribution.copy(amount = amount).also { writeMetadata(noteDir(id), it) }
    }

    fun discardDraft(id: UUID) = synchronized(LOCK) {
        val contribution = readContribution(noteDir(id)); editable(contribution)
        val tombstone = File(notes, ".$id.discarding")
        // deleteOwned checks every child name first. An unknown entry makes it throw before
        // anything is deleted, and the tombstone remains.
        atomicMove(noteDir(id), tombstone); deleteOwned(tombstone)
    }

    /** Freezes the submission: records the manifest hash and writes an uncompressed ZIP. */
    fun approve(id: UUID): ByteArray = synchronized(LOCK) {
        // Exactly one SIDE_A and one SIDE_B are required. consentedAt is read once and used in
        // both the manifest and the frozen metadata. The digest covers the exact returned manifest
        // bytes, which is the hash later receipts must carry.
        val dir = noteDir(id)
        val contribution = readContribution(dir); editable(contribution)
        require(contribution.photos.count { it.kind == PhotoKind.SIDE_A } == 1)
        require(contribution.photos.count { it.kind == PhotoKind.SIDE_B } == 1)
        val consentedAt = System.currentTimeMillis()
        val manifest = manifestJson(contribution, consentedAt).toString().toByteArray()
        val digest = hex(MessageDigest.getInstance("SHA-256").digest(manifest))
        // Every image is re-checked against its recorded hash and the size limit, so a truncated
        // or altered file aborts approval while the contribution is still a draft.
        contribution.photos.forEach { photo ->
            val image = imageFile(dir, photo.id)
            if (!image.isFile || image.length() > MAX_IMAGE || sha256(image) != photo.sha256) {
                throw IOException("Corrupt contribution image")
            }
        }
        // Metadata is written last. If a kill lands after the ZIP but before the metadata, the
        // contribution is still a draft, and submission.zip is deleted as an unreferenced owned
        // file on the next read.
        writeZip(dir, manifest, contribution.photos)
        val frozen = contribution.copy(
            state = ContributionState.PENDING, manifestSha256 = digest,
            consentedAtMs = consentedAt, zipSha256 = sha256(File(dir, "submission.zip"))
        ); writeMetadata(dir, frozen); manifest
    }

    /**
     * PENDING or RECEIVED are accepted, so the same or a newer receipt can be recorded again and
     * overwrites the stored one. Because the status is "received", validate also requires a review
     * status other than "withdrawn".
     */
    fun markReceived(id: UUID, receipt: ContributionReceipt): Contribution = synchronized(LOCK) {
        val dir = noteDir(id); val contribution = readContribution(dir)
        require(contribution.state == ContributionState.PENDING || contribution.state == ContributionState.RECEIVED)
        require(receipt.contributionId == id && receipt.status == "received")
        require(receipt.manifestSha256 == contribution.manifestSha256)
        contribution.copy(state = ContributionState.RECEIVED, receipt = receipt)
            .also { writeMetadata(dir, it) }
    }

    /**
     * The WITHDRAWN state is committed before files are removed. If cleanup is interrupted, every
     * later readContribution reruns cleanupWithdrawn. A repeated call must present the identical
     * receipt and only reruns cleanup.
     */
    fun markWithdrawn(id: UUID, receipt: ContributionReceipt): Contribution = synchronized(LOCK) {
        val dir = noteDir(id); val contribution = readContribution(dir)
        require(receipt.contributionId == id && receipt.status == "withdrawn")
        require(receipt.manifestSha256 == contribution.manifestSha256)
        if (contribution.state != ContributionState.WITHDRAWN) {
            require(
                contribution.state == ContributionState.PENDING ||
                    contribution.state == ContributionState.RECEIVED ||
                    contribution.state == ContributionState.WITHDRAWING
            )
            contribution.copy(state = ContributionState.WITHDRAWN, receipt = receipt)
                .also { writeMetadata(dir, it) }
                .also { cleanupWithdrawn(dir) }
        } else {
            require(contribution.receipt == receipt)
            cleanupWithdrawn(dir)
            contribution
        }
    }

    /**
     * This only records the request and removes no files; calling it on a WITHDRAWING contribution
     * returns it unchanged. From this state on, accessZip refuses access.
     */
    fun requestWithdrawal(id: UUID): Contribution = synchronized(LOCK) {
        val dir = noteDir(id)
        val contribution = readContribution(dir)
        if (contribution.state == ContributionState.WITHDRAWING) return contribution
        require(contribution.state == ContributionState.PENDING || contribution.state == ContributionState.RECEIVED)
        contribution.copy(state = ContributionState.WITHDRAWING)
            .also { writeMetadata(dir, it) }
    }

    /**
     * Allowed for drafts and frozen contributions until WITHDRAWN, whose images are removed. The
     * file is re-hashed on every access, so any change since capture surfaces as IOException.
     */
    fun accessImage(id: UUID, photoId: UUID): File = synchronized(LOCK) {
        val contribution = readContribution(noteDir(id))
        require(contribution.photos.any { it.id == photoId })
        require(contribution.state != ContributionState.WITHDRAWN) { "Contribution was withdrawn" }
        val file = imageFile(noteDir(id), photoId)
        if (!file.isFile) throw IOException("Missing contribution image")
        val photo = contribution.photos.first { it.id == photoId }
        if (file.length() > MAX_IMAGE || sha256(file) != photo.sha256) {
            throw IOException("Corrupt contribution image")
        }
        file
    }

    /**
     * Only PENDING and RECEIVED pass both checks, and the file must match the ZIP hash recorded at
     * approval.
     */
    fun accessZip(id: UUID): File = synchronized(LOCK) {
        val contribution = readContribution(noteDir(id))
        require(contribution.state != ContributionState.DRAFT)
        require(contribution.state !in setOf(ContributionState.WITHDRAWING, ContributionState.WITHDRAWN)) {
            "Contribution withdrawal is in progress or complete"
        }
        val file = File(noteDir(id), "submission.zip")
        if (!file.isFile) throw IOException("Missing contribution ZIP")
        if (contribution.zipSha256 == null || sha256(file) != contribution.zipSha256) {
            throw IOException("Corrupt contribution ZIP")
        }
        file
    }

    /**
     * JSON and argument errors are turned into IOException, so callers see corruption as I/O
     * failure. Reads have side effects: WITHDRAWN directories are stripped to metadata.json, and
     * drafts lose files their metadata does not reference.
     */
    private fun readContribution(dir: File): Contribution {
        val contribution = try { readMetadata(dir) } catch (error: JSONException) {
            throw IOException("Corrupt contribution metadata", error)
        } catch (error: IllegalArgumentException) {
            throw IOException("Corrupt contribution metadata", error)
        }
        validate(contribution)
        when (contribution.state) {
            ContributionState.WITHDRAWN -> cleanupWithdrawn(dir)
            ContributionState.DRAFT -> cleanupDraftArtifacts(dir, contribution)
            else -> {}
        }
        return contribution
    }

    private fun readMetadata(dir: File): Contribution {
        if (!dir.isDirectory) throw IOException("Contribution not found")
        // The canonical form must sit directly under the canonical contributions folder and keep
        // the same name. This rejects symlinked or redirected entries and leftover staging names
        // that list() might pass in.
        val canonicalDirectory = try { dir.canonicalFile } catch (error: IOException) {
            throw IOException("Cannot resolve contribution directory", error)
        }
        if (canonicalDirectory.parentFile != notes.canonicalFile ||
            canonicalDirectory.name != dir.name || canonicalDirectory.name.endsWith(".staging")
        ) {
            throw IOException("Unsafe contribution path")
        }
        val metadata = File(dir, "metadata.json"); ensureChild(metadata)
        val json = JSONObject(metadata.readText())
        val id = parseUuid(json, "id")
        // The directory name must equal the canonical id string. For example, a directory named
        // with uppercase hex is rejected even if its metadata id parses.
        if (dir.name != id.toString()) throw IOException("Contribution ID/path mismatch")
        val rawPhotos = json.optJSONArray("photos") ?: throw IOException("Corrupt contribution metadata")
        val photos = (0 until rawPhotos.length()).map { photoFromJson(rawPhotos.getJSONObject(it)) }
        if (photos.map { it.id }.toSet().size != photos.size) throw IOException("Duplicate contribution photo")
        val createdAt = json.getLong("created_at_ms"); val amount = json.getInt("amount")
        val token = json.getString("token")
        if (createdAt <= 0 || amount !in AMOUNTS || !LOWER_HEX_64.matches(token)) {
            throw IOException("Invalid contribution metadata")
        }
        val state = try { ContributionState.valueOf(json.getString("state")) } catch (error: IllegalArgumentException) {
            throw IOException("Invalid contribution state", error)
        }
        // optString yields "" for a missing key, and ifEmpty maps that to null, so an absent key
        // and an empty string both mean "not frozen".
        val manifestSHA = json.optString("manifest_sha256").ifEmpty { null }
        val zipSHA = json.optString("zip_sha256").ifEmpty { null }
        if ((manifestSHA != null && !LOWER_HEX_64.matches(manifestSHA)) ||
            (zipSHA != null && !LOWER_HEX_64.matches(zipSHA))) {
            throw IOException("Invalid contribution hash")
        }
        if (state == ContributionState.DRAFT && (manifestSHA != null || zipSHA != null)) {
            throw IOException("Draft has frozen metadata")
        }
        return Contribution(
            id = id, installationId = parseUuid(json, "installation_id"), createdAtMs = createdAt,
            amount = amount, appVersion = json.getString("app_version"),
            deviceModel = json.getString("device_model"), androidSdk = json.getInt("android_sdk"),
            state = state, photos = photos, token = token, manifestSha256 = manifestSHA,
            consentedAtMs = if (json.has("consented_at_ms")) json.getLong("consented_at_ms") else null,
            zipSha256 = zipSHA,
            receipt = json.optJSONObject("receipt")?.let { receiptFromJson(it) }
                ?.also { if (it.contributionId != id) throw IOException("Receipt ID mismatch") }
        )
    }

    /**
     * Validation runs before writing, so a contribution that breaks the invariants is never
     * persisted. Null optional fields are omitted, which readMetadata reads back as null.
     */
    private fun writeMetadata(dir: File, contribution: Contribution) {
        validate(contribution)
        val json = JSONObject()
            .put("id", contribution.id.toString())
            .put("installation_id", contribution.installationId.toString())
            .put("created_at_ms", contribution.createdAtMs).put("amount", contribution.amount)
            .put("app_version", contribution.appVersion).put("device_model", contribution.deviceModel)
            .put("android_sdk", contribution.androidSdk).put("state", contribution.state.name)
            .put("token", contribution.token)
        contribution.manifestSha256?.let { json.put("manifest_sha256", it) }
        contribution.consentedAtMs?.let { json.put("consented_at_ms", it) }
        contribution.zipSha256?.let { json.put("zip_sha256", it) }
        contribution.receipt?.let { json.put("receipt", receiptJson(it)) }
        json.put("photos", JSONArray().apply { contribution.photos.forEach { put(photoJson(it)) } })
        atomicWrite(File(dir, "metadata.json"), json.toString().toByteArray())
    }

    /**
     * contribution_id and note_id carry the same id. Each photo entry adds a path equal to its ZIP
     * entry name, and consent_version comes from CONSENT.
     */
    private fun manifestJson(contribution: Contribution, consentedAt: Long): JSONObject = JSONObject()
        .put("schema_version", 1).put("contribution_id", contribution.id.toString())
        .put("note_id", contribution.id.toString()).put("installation_id", contribution.installationId.toString())
        .put("created_at_ms", contribution.createdAtMs).put("amount", contribution.amount)
        .put("label_source", "independent_human").put("consent_version", CONSENT)
        .put("consented_at_ms", consentedAt)
        .put("app_version", contribution.appVersion).put("device_model", contribution.deviceModel)
        .put("android_sdk", contribution.androidSdk)
        .put("photos", JSONArray().apply {
            contribution.photos.forEach { put(photoJson(it).put("path", "images/${it.id}.jpg")) }
        })

    /**
     * Writes the manifest first and then each image in photo order. Every entry has time 0, so the
     * archive bytes do not depend on file timestamps. The staging file is synced before the size
     * check and rename.
     */
    private fun writeZip(dir: File, manifest: ByteArray, photos: List<ContributionPhoto>) {
        val staging = File(dir, ".submission.zip.staging")
        FileOutputStream(staging).use { file ->
            ZipOutputStream(file).use { zip ->
                zip.setLevel(Deflater.NO_COMPRESSION)
                zip.putNextEntry(ZipEntry("manifest.json").apply { time = 0 }); zip.write(manifest); zip.closeEntry()
                photos.forEach { photo ->
                    zip.putNextEntry(ZipEntry("images/${photo.id}.jpg").apply { time = 0 })
                    imageFile(dir, photo.id).inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                // finish writes the ZIP central directory, and flush pushes buffered bytes to the
                // file, before sync forces them to storage.
                zip.finish(); zip.flush(); file.fd.sync()
            }
        }
        // Over 20 MiB, approval stops before metadata changes, so the contribution stays a draft.
        // The leftover `.submission.zip.staging` is an owned name that draft cleanup removes.
        if (staging.length() > MAX_ZIP) throw ContributionTooLargeException("Contribution ZIP exceeds limit")
        atomicMove(staging, File(dir, "submission.zip"))
    }

    /**
     * Throws IllegalArgumentException for every non-DRAFT state.
     */
    private fun editable(contribution: Contribution) =
        require(contribution.state == ContributionState.DRAFT) { "Contribution is frozen" }

    private fun noteDir(id: UUID) = File(notes, id.toString())
    /**
     * ensureChild makes any path that does not resolve to a direct child of dir, such as a
     * symlink, throw instead of being read or deleted.
     */
    private fun imageFile(dir: File, id: UUID) = File(dir, "$id.jpg").also { ensureChild(it) }

    /**
     * Only names of the form `.<uuid>.staging` or `.<uuid>.discarding` are removed. An entry whose
     * canonical path leaves the folder throws before deletion, and a failed listing throws as
     * well.
     */
    private fun cleanupStagingDirectories() {
        notes.listFiles()?.filter { it.name.matches(STAGED_DIRECTORY) }?.forEach {
            if (it.canonicalFile.parentFile != notes.canonicalFile || it.canonicalFile.name != it.name) {
                throw IOException("Unsafe staging directory")
            }
            deleteOwned(it)
        } ?: throw IOException("Cannot read contribution directory")
    }

    /**
     * Shared by reading and writing. A draft carries no frozen fields. Every other state needs
     * both hashes, a positive consent time, and SIDE_A and SIDE_B photos. RECEIVED and WITHDRAWN
     * also need a receipt.
     */
    private fun validate(contribution: Contribution) {
        if (!(contribution.amount in AMOUNTS && contribution.createdAtMs > 0 &&
            contribution.androidSdk > 0 && contribution.appVersion.isNotBlank() &&
            contribution.deviceModel.isNotBlank())) throw IOException("Invalid contribution metadata")
        if (!(LOWER_HEX_64.matches(contribution.token) && contribution.photos.size <= MAX_PHOTOS)) {
            throw IOException("Invalid contribution metadata")
        }
        if (contribution.photos.map { it.id }.toSet().size != contribution.photos.size) {
            throw IOException("Invalid contribution metadata")
        }
        if (PhotoKind.values().any { kind ->
            kind in setOf(PhotoKind.SIDE_A, PhotoKind.SIDE_B, PhotoKind.BACKGROUND) &&
                contribution.photos.count { it.kind == kind } > 1
        }) throw IOException("Invalid contribution metadata")
        if (contribution.state == ContributionState.DRAFT) {
            if (contribution.manifestSha256 != null || contribution.zipSha256 != null ||
                contribution.consentedAtMs != null || contribution.receipt != null) {
                throw IOException("Draft contains frozen submission data")
            }
        } else {
            if (!(contribution.manifestSha256?.matches(LOWER_HEX_64) == true &&
                contribution.zipSha256?.matches(LOWER_HEX_64) == true &&
                (contribution.consentedAtMs ?: 0) > 0 &&
                contribution.photos.any { it.kind == PhotoKind.SIDE_A } &&
                contribution.photos.any { it.kind == PhotoKind.SIDE_B })) {
                throw IOException("Incomplete frozen submission")
            }
        }
        if (contribution.state == ContributionState.RECEIVED ||
            contribution.state == ContributionState.WITHDRAWN) {
            if (contribution.receipt == null) throw IOException("Missing contribution receipt")
        }
        // Receipt status must be "withdrawn" exactly when the state is WITHDRAWN and "received"
        // otherwise, and review status is "withdrawn" exactly when status is. For example, PENDING
        // with a "received" receipt passes, but WITHDRAWING with any receipt must use "received".
        contribution.receipt?.let {
            if (!(
                it.contributionId == contribution.id &&
                    it.manifestSha256 == contribution.manifestSha256 &&
                    it.status == (if (contribution.state == ContributionState.WITHDRAWN) "withdrawn" else "received") &&
                    (it.status == "withdrawn") == (it.reviewStatus == "withdrawn") &&
                    it.reviewStatus in setOf("pending", "approved", "rejected", "withdrawn") &&
                    it.receivedAtMs >= 0
            )) throw IOException("Inconsistent contribution receipt")
        }
    }

    /**
     * Keeps only metadata.json. Images, the ZIP and staging files are removed, while an
     * unrecognized name stops cleanup with an error.
     */
    private fun cleanupWithdrawn(dir: File) {
        dir.listFiles()?.filter { it.name != "metadata.json" }?.forEach {
            if (!ownedName(it.name)) throw IOException("Unexpected contribution file")
            removeFile(it)
        } ?: throw IOException("Cannot read withdrawal directory")
    }

    /**
     * Keeps metadata.json and the JPEGs named in the photo list. Other owned names, such as
     * orphaned images, submission.zip or staging files, are deleted.
     */
    private fun cleanupDraftArtifacts(dir: File, contribution: Contribution) {
        val allowed = contribution.photos.map { "${it.id}.jpg" }.toSet() + "metadata.json"
        dir.listFiles()?.filter { it.name !in allowed }?.forEach {
            if (!ownedName(it.name)) throw IOException("Unexpected contribution file")
            removeFile(it)
        } ?: throw IOException("Cannot read contribution directory")
    }

    /**
     * All names are checked before any deletion, so a directory with foreign content is left
     * untouched. Subdirectories make removeFile throw.
     */
    private fun deleteOwned(dir: File) {
        val children = dir.listFiles() ?: throw IOException("Cannot read contribution directory")
        if (!children.all { ownedName(it.name) }) throw IOException("Unexpected contribution file")
        children.forEach { removeFile(it) }
        if (!dir.delete()) throw IOException("Cannot discard contribution")
    }

    /**
     * A missing file counts as removed; a directory or failed delete throws.
     */
    private fun removeFile(file: File) {
        ensureChild(file)
        if (file.exists() && (!file.isFile || !file.delete())) throw IOException("Cannot remove contribution file")
    }

    /**
     * Matches `<uuid>.jpg`, `.<uuid>.jpg.staging`, and the fixed metadata and ZIP names with their
     * staging forms.
     */
    private fun ownedName(name: String) =
        name.matches(OWNED_IMAGE) || name in setOf("metadata.json", "submission.zip", ".metadata.json.staging", ".submission.zip.staging")

    companion object {
        @JvmField
        val AMOUNTS = setOf(500, 1000, 2000, 5000, 10000)
        private const val CONSENT = "2026-09-12-v1"
        // MAX_PHOTOS also caps stored metadata through validate, and MAX_IMAGE is 3 MiB per image.
        const val MAX_PHOTOS = 12; private const val MAX_IMAGE = 3L * 1024 * 1024
        private const val MAX_ZIP = 20L * 1024 * 1024
        // Lives in the companion object, so all instances share one monitor, even when they use
        // different roots.
        private val LOCK = Any()
        // Matches a SHA-256 digest or token as produced by hex: 32 bytes as 64 lowercase
        // characters.
        private val LOWER_HEX_64 = Regex("[0-9a-f]{64}")
        private const val UUID_TEXT = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        private val STAGED_DIRECTORY = Regex("""\.$UUID_TEXT\.(staging|discarding)""")
        private val OWNED_IMAGE = Regex("""\.?$UUID_TEXT\.jpg(\.staging)?""")

        private fun requireAmount(amount: Int) {
            require(amount in AMOUNTS) { "Unsupported amount" }
        }

        // The round-trip comparison rejects any spelling that UUID.toString would not reproduce.
        // For example, an uppercase id parses, but its lowercase string differs and it is
        // rejected.
        private fun parseUuid(json: JSONObject, key: String): UUID =
            UUID.fromString(json.getString(key)).also {
                if (it.toString() != json.getString(key)) throw IOException("Invalid canonical UUID")
            }

        private fun parseInstallation(bytes: ByteArray) = try {
            parseUuid(JSONObject(bytes.toString(Charsets.UTF_8)), "installation_id")
        } catch (error: JSONException) {
            throw IOException("Corrupt installation metadata", error)
        } catch (error: IllegalArgumentException) {
            throw IOException("Corrupt installation metadata", error)
        }

        private fun photoJson(photo: ContributionPhoto) = JSONObject()
            .put("id", photo.id.toString()).put("kind", photo.kind.wire)
            .put("capture_session_id", photo.captureSession.toString())
            .put("created_at_ms", photo.createdAtMs).put("sha256", photo.sha256)
            .put("width", photo.width).put("height", photo.height)
            .put("rotation_degrees", photo.rotationDegrees)

        // The kind is matched by its wire name, and an unknown name becomes IOException. The
        // numeric checks repeat those of appendPhoto, so metadata edited on disk cannot hold
        // values the API would refuse.
        private fun photoFromJson(json: JSONObject): ContributionPhoto {
            val kind = try {
                PhotoKind.values().first { it.wire == json.getString("kind") }
            } catch (error: NoSuchElementException) {
                throw IOException("Invalid contribution photo kind", error)
            }
            val width = json.getInt("width"); val height = json.getInt("height")
            val sha = json.getString("sha256")
            if (json.getLong("created_at_ms") <= 0 || width !in 64..1600 || height !in 64..1600 ||
                json.getInt("rotation_degrees") !in setOf(0, 90, 180, 270) || !sha.matches(LOWER_HEX_64)) {
                throw IOException("Invalid contribution photo metadata")
            }
            return ContributionPhoto(
                parseUuid(json, "id"), kind, parseUuid(json, "capture_session_id"),
                json.getLong("created_at_ms"), sha, width, height,
                json.getInt("rotation_degrees")
            )
        }

        private fun receiptJson(receipt: ContributionReceipt) = JSONObject()
            .put("contribution_id", receipt.contributionId.toString())
            .put("status", receipt.status)
            .put("received_at_ms", receipt.receivedAtMs)
            .put("manifest_sha256", receipt.manifestSha256)
            .put("review_status", receipt.reviewStatus)

        // Only checks the receipt's own fields here; validate then checks that the receipt agrees
        // with the contribution's id, hash and state.
        private fun receiptFromJson(json: JSONObject): ContributionReceipt {
            val receipt = ContributionReceipt(
                parseUuid(json, "contribution_id"), json.getString("status"),
                json.getLong("received_at_ms"), json.getString("manifest_sha256"),
                json.getString("review_status")
            )
            if (!(receipt.status in setOf("received", "withdrawn") &&
                receipt.reviewStatus in setOf("pending", "approved", "rejected", "withdrawn") &&
                receipt.receivedAtMs >= 0 && receipt.manifestSha256.matches(LOWER_HEX_64))) {
                throw IOException("Invalid contribution receipt")
            }
            return receipt
        }

        // Formats each byte as two lowercase hex digits, with negative bytes printed unsigned. For
        // example, byte -1 becomes "ff", so 32 bytes give 64 characters.
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        // 32 bytes from SecureRandom become a 64-character token that LOWER_HEX_64 accepts.
        private fun randomToken() = ByteArray(32).also { SecureRandom().nextBytes(it) }.let(::hex)
        // Streams the file in buffer-sized chunks, so an image or ZIP is never fully loaded to
        // compute its hash.
        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var read = input.read(buffer)
                while (read >= 0) { digest.update(buffer, 0, read); read = input.read(buffer) }
            }
            return hex(digest.digest())
        }
        // Syncs the copy before it returns, so the later rename publishes bytes that are already
        // on storage.
        private fun copyDurably(source: File, destination: File) =
            FileOutputStream(destination).use { output ->
                source.inputStream().buffered().use { it.copyTo(output) }; output.fd.sync()
            }

        // The temporary name is `.<name>.staging`, for example `.metadata.json.staging`, which
        // ownedName recognizes so cleanup can remove a leftover.
        private fun atomicWrite(file: File, bytes: ByteArray) {
            val temporary = File(file.parentFile, ".${file.name}.staging")
            FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
            atomicMove(temporary, file)
        }

        // Both paths must be direct children of their directories, and a false result from
        // renameTo becomes IOException.
        private fun atomicMove(from: File, to: File) {
            ensureChild(from); ensureChild(to)
            if (!from.renameTo(to)) throw IOException("Cannot commit durable file")
        }

        // Compares the canonical path with the canonical parent plus the plain name. A symlinked
        // file, or a name that resolves elsewhere, fails the comparison.
        private fun ensureChild(file: File) {
            val parent = file.parentFile ?: throw IOException("Contribution file has no parent directory")
            if (file.canonicalFile != File(parent.canonicalFile, file.name)) {
                throw IOException("Unsafe contribution file")
            }
        }
    }
}
