package me.melvinor.smsgateway.modules.messages.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import me.melvinor.smsgateway.data.MessagesDao
import me.melvinor.smsgateway.domain.ProcessingState
import me.melvinor.smsgateway.domain.ProcessingState.*

class MessagesListViewModel(messagesDao: MessagesDao) : ViewModel() {

    data class Totals(val total: Int, val pending: Int, val sent: Int, val delivered: Int, val failed: Int, val cancelled: Int)

    private val _filter = MutableLiveData<ProcessingState?>(null)
    val filter: LiveData<ProcessingState?> = _filter

    // How many messages the list holds: a page more each time its end is reached.
    private val limit = MutableLiveData(PAGE_SIZE)

    val messages = _filter.switchMap { state -> limit.switchMap { messagesDao.select(state, it) } }

    val totals = messagesDao.countByState().map { counts ->
        val count = { state: ProcessingState -> counts.find { it.state == state }?.count ?: 0 }
        Totals(counts.sumOf { it.count }, count(Pending), count(Sent), count(Delivered), count(Failed), count(Cancelled))
    }

    fun setFilter(state: ProcessingState?) {
        limit.value = PAGE_SIZE
        _filter.value = state
    }

    /** Adds the next page once the list holds offset messages, and only once for that offset. */
    fun loadMore(offset: Int) {
        if (offset >= limit.value!!) limit.value = offset + PAGE_SIZE
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
