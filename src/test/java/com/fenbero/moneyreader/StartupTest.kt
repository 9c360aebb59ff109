/*
 * Opens MainActivity, checks it starts with an unknown result, and follows its contribute button
 * into ContributionActivity with the same intent. It waits for the contribution worker's initial
 * load, then idles the main looper so the list is drawn; the first two lines are the saved-list
 * heading and the no-drafts text.
 */
package com.fenbero.moneyreader

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun readerStartsAndOpensContributions() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(main.getString(R.string.result_unknown), main.findViewById<TextView>(R.id.resultText)!!.text.toString())
        main.findViewById<android.view.View>(R.id.contributeButton)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ContributionActivity::class.java.name, intent.component!!.className)
        val contribution = Robolectric.buildActivity(ContributionActivity::class.java, intent).setup().get()
        // An empty task queued behind the load returns only after the load has run.
        contribution.worker.submit {}.get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val content = contribution.findViewById<android.widget.LinearLayout>(R.id.content)!!
        val texts = (0 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(contribution.getString(R.string.contribution_saved_list), contribution.getString(R.string.contribution_no_drafts)), texts.take(2))
    }
}
