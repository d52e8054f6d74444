package me.melvinor.smsgateway.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.data.MessagesDao
import org.koin.android.ext.android.inject

class MessageDetailsFragment : Fragment() {
    private val messagesDao: MessagesDao by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(requireContext()).apply { setPadding(48, 48, 48, 48) }
        // Opaque and clickable: it lies over the home screen in rootLayout.
        val background = requireContext().obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        return ScrollView(requireContext()).apply {
            setBackgroundColor(background.getColor(0, 0).also { background.recycle() })
            isClickable = true
            addView(text)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messagesDao.get(requireArguments().getString(ARG_ID)!!).observe(viewLifecycleOwner) { m ->
            m ?: return@observe
            ((view as ScrollView).getChildAt(0) as TextView).text = getString(
                R.string.message_details, m.phoneNumber, m.state, DateFormat.format("yyyy-MM-dd HH:mm", m.createdAt), m.error.orEmpty(), m.text,
            )
        }
    }

    companion object {
        private const val ARG_ID = "id"

        fun newInstance(id: String) = MessageDetailsFragment().apply { arguments = Bundle().apply { putString(ARG_ID, id) } }
    }
}
