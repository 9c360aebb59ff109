package com.fenbero.moneyreader

import android.widget.TextView
import com.fenbero.moneyreader.stubs.CameraFrame
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ContributionFlowTest {
    private lateinit var controller: ActivityController<ContributionActivity>
    private lateinit var activity: ContributionActivity

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(ContributionActivity::class.java).setup()
        activity = controller.get()
        settle(activity.worker)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun root() = activity.findViewById<android.view.View>(R.id.contributionRoot)!!
    private fun click(res: Int) { click(root(), activity.getString(res)); settle(activity.worker) }
    private fun photo(rgb: Int) {
        val dir = File(activity.cacheDir, "captures").apply { mkdirs() }
        activity.onPhotoSaved(ContributionCamera.saveImage(CameraFrame.jpeg(jpeg(rgb), 320, 240), dir))
        settle(activity.worker)
    }

    @Test
    fun newNoteIsCapturedAndReviewed() {
        click(R.string.contribution_new)
        click(root(), activity.getString(R.string.contribution_amount, 2000)); settle(activity.worker)
        assertEquals(activity.getString(R.string.contribution_side_a), activity.findViewById<TextView>(R.id.instruction)!!.text)
        photo(0x2040c0)
        photo(0xc04020)
        photo(0x808080)
        println(texts(root()))
        val note = activity.store.list().single()
        assertEquals(2000, note.amount)
        assertEquals(listOf(PhotoKind.SIDE_A, PhotoKind.SIDE_B, PhotoKind.BACKGROUND), note.photos.map { it.kind })
        assertTrue(texts(root()).containsAll(listOf(activity.getString(R.string.contribution_kind_side_a), activity.getString(R.string.contribution_send))))
    }
}
