package me.melvinor.smsgateway.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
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

    private lateinit var text: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        text = TextView(requireContext()).apply { setPadding(48, 48, 48, 48) }
        // Opaque and clickable: it lies over the home screen in rootLayout.
        val background = TypedValue().also { requireContext().theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        return ScrollView(requireContext()).apply {
            setBackgroundColor(background.data)
            isClickable = true
            addView(text)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messagesDao.get(requireArguments().getString(ARG_ID)!!).observe(viewLifecycleOwner) { m ->
            m ?: return@observe
            text.text = getString(
                R.string.message_details, m.phoneNumber, m.state,
                DateFormat.format("yyyy-MM-dd HH:mm", m.createdAt), m.error.orEmpty(), m.text,
            )
        }
    }

    companion object {
        private const val ARG_ID = "id"

        fun newInstance(id: String) = MessageDetailsFragment().apply { arguments = Bundle().apply { putString(ARG_ID, id) } }
    }
}
