package me.melvinor.smsgateway

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.domain.ProcessingState
import me.melvinor.smsgateway.ui.MessageDetailsFragment
import me.melvinor.smsgateway.ui.MessagesListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagesListTest : AppTest() {
    @Test
    fun filtersPagesAndOpensDetails() {
        val dao = get<MessagesDao>()
        runBlocking {
            repeat(120) { dao.insert(Message("m$it", "+1$it", "text", ProcessingState.Sent, createdAt = it.toLong())) }
            dao.insert(Message("f", "+200", "failed", ProcessingState.Failed))
        }
        val activity = launch().get()
        activity.findViewById<View>(R.id.cardStats)!!.performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        val items = { list.adapter!!.itemCount }
        val chip = { id: Int -> activity.findViewById<Chip>(id)!! }
        waitFor("the first page") { items() == 50 && chip(R.id.filterAll).text == "All (121)" }
        assertEquals("Failed (1)", chip(R.id.filterFailed).text)
        assertEquals(View.GONE, chip(R.id.filterPending).visibility)

        // The end reached twice before the list grows: one page more, not two.
        repeat(2) { list.scrollToPosition(49); list.layout(0, 0, 480, 800) }
        waitFor("the next page") { items() == 100 }
        Thread.sleep(300)
        idle()
        assertEquals(100, items())

        chip(R.id.filterFailed).isChecked = true
        waitFor("the filter") { items() == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val details = activity.supportFragmentManager.findFragmentById(R.id.rootLayout)!!
        assertTrue(details is MessageDetailsFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.rootLayout) is MessagesListFragment)

        runBlocking { dao.updateState("f", ProcessingState.Sent, null) }
        waitFor("the fallback to All") { chip(R.id.filterAll).isChecked && items() == 50 }
        assertEquals(View.GONE, chip(R.id.filterFailed).visibility)
    }
}
