/*
 * Shows a paged list of messages with filter chips that carry per-state counts, backed by
 * MessagesListViewModel. The totals LiveData sets each chip's label and visibility, and clears a
 * filter whose category has emptied. The messages LiveData feeds the adapter, keeping the list at
 * the top if it was there. The filter LiveData and the chip group listener keep the checked chip
 * and the view model's filter in step in both directions. A scroll listener asks for more items
 * when the last row shows, and the binding is usable only between onCreateView and onDestroyView.
 */
package me.melvinor.smsgateway.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.data.entities.Message
import me.melvinor.smsgateway.databinding.FragmentMessagesListBinding
import me.melvinor.smsgateway.domain.ProcessingState
import me.melvinor.smsgateway.modules.messages.vm.MessagesListViewModel
import me.melvinor.smsgateway.ui.adapters.MessagesAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

class MessagesListFragment : Fragment(), MessagesAdapter.OnItemClickListener<Message> {

    /**
     * Non-null only while the view exists; it is cleared in onDestroyView so the fragment holds no
     * views after they are destroyed.
     */
    private var _binding: FragmentMessagesListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding: FragmentMessagesListBinding
        get() = _binding!!

    private val viewModel: MessagesListViewModel by viewModel()

    /**
     * Created once per fragment instance and reattached to each new RecyclerView; row clicks come
     * back to onItemClick.
     */
    private val messagesAdapter = MessagesAdapter(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMessagesListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.apply {
            adapter = messagesAdapter
            addOnScrollListener(scrollListener)
            addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
        }

        viewModel.totals.observe(viewLifecycleOwner) { totals ->
            if (totals == null) return@observe
            binding.filterAll.text = getString(R.string.filter_all_count, totals.total)

            binding.filterPending.text = getString(R.string.filter_pending_count, totals.pending)
            // A state chip with a zero count is hidden, but the All chip always stays visible.
            binding.filterPending.visibility = if (totals.pending > 0) View.VISIBLE else View.GONE

            binding.filterSent.text = getString(R.string.filter_sent_count, totals.sent)
            binding.filterSent.visibility = if (totals.sent > 0) View.VISIBLE else View.GONE

            binding.filterDelivered.text = getString(R.string.filter_delivered_count, totals.delivered)
            binding.filterDelivered.visibility = if (totals.delivered > 0) View.VISIBLE else View.GONE

            binding.filterFailed.text = getString(R.string.filter_failed_count, totals.failed)
            binding.filterFailed.visibility = if (totals.failed > 0) View.VISIBLE else View.GONE

            binding.filterCancelled.text = getString(R.string.filter_cancelled_count, totals.cancelled)
            binding.filterCancelled.visibility = if (totals.cancelled > 0) View.VISIBLE else View.GONE

            // Drop the filter once its category has no messages left
            val current = viewModel.filter.value
            // Example: if the filter is Failed and totals.failed drops to 0, the when yields false
            // and setFilter(null) runs; the filter observer then checks the All chip. Other states
            // fall to else and keep the filter.
            if (current != null && !when (current) {
                    ProcessingState.Pending -> totals.pending > 0
                    ProcessingState.Sent -> totals.sent > 0
                    ProcessingState.Delivered -> totals.delivered > 0
                    ProcessingState.Failed -> totals.failed > 0
                    ProcessingState.Cancelled -> totals.cancelled > 0
                    else -> true
                }) {
                viewModel.setFilter(null)
            }
        }

        viewModel.messages.observe(viewLifecycleOwner) {
            // The offset is read before submitList because the diff is applied later; an offset of
            // 0 means the list is at its top.
            val wasAtTop = _binding?.recyclerView?.computeVerticalScrollOffset() == 0
            messagesAdapter.submitList(it) {
                if (wasAtTop) {
                    // Uses _binding because the commit callback may run after the view is gone,
                    // when this becomes a no-op.
                    _binding?.recyclerView?.scrollToPosition(0)
                }
            }
        }

        // Sets the default selection before the filter observer delivers its first value.
        binding.filterAll.isChecked = true
        viewModel.filter.observe(viewLifecycleOwner) { filter ->
            val chip = when (filter) {
                ProcessingState.Pending -> binding.filterPending
                ProcessingState.Sent -> binding.filterSent
                ProcessingState.Delivered -> binding.filterDelivered
                ProcessingState.Failed -> binding.filterFailed
                ProcessingState.Cancelled -> binding.filterCancelled
                else -> binding.filterAll
            }
            // Checking only an unchecked chip avoids sending a redundant change back through the
            // listener into setFilter.
            if (!chip.isChecked) {
                chip.isChecked = true
            }
        }
        binding.filterChipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            when (checkedIds.firstOrNull()) {
                R.id.filterAll -> viewModel.setFilter(null)
                R.id.filterPending -> viewModel.setFilter(ProcessingState.Pending)
                R.id.filterSent -> viewModel.setFilter(ProcessingState.Sent)
                R.id.filterDelivered -> viewModel.setFilter(ProcessingState.Delivered)
                R.id.filterFailed -> viewModel.setFilter(ProcessingState.Failed)
                R.id.filterCancelled -> viewModel.setFilter(ProcessingState.Cancelled)
                else -> viewModel.setFilter(null)
            }
        }
    }

    override fun onItemClick(item: Message) {
        parentFragmentManager.beginTransaction().apply {
            // Because of the back stack entry, Back returns to this list.
            replace(R.id.rootLayout, MessageDetailsFragment.newInstance(item.id))
            addToBackStack(null)
            commit()
        }
    }

    // Loads the next page once the last item becomes visible
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Scrolling does nothing under any other layout manager.
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

            // This fires on every scroll event while the last row is visible, so loadMore can get
            // the same count again. Example: with 50 items, position 49 triggers loadMore(50);
            // with an empty list, NO_POSITION (-1) equals itemCount - 1 and triggers loadMore(0).
            if (lastVisibleItemPosition == messagesAdapter.itemCount - 1) {
                viewModel.loadMore(messagesAdapter.itemCount)
            }
        }
    }

    override fun onDestroyView() {
        // The listener is removed before _binding is nulled, because binding throws after that.
        binding.recyclerView.removeOnScrollListener(scrollListener)
        super.onDestroyView()

        _binding = null
    }

    companion object {
        fun newInstance() = MessagesListFragment()
    }
}
