package me.melvinor.smsgateway.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.melvinor.smsgateway.R
import me.melvinor.smsgateway.data.MessagesDao
import org.koin.android.ext.android.inject

class MessageDetailsFragment : Fragment() {
    private val messagesDao: MessagesDao by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(requireContext()).apply {
            setPadding(48, 48, 48, 48)
            // Opaque and clickable: it lies over the home screen in rootLayout.
            setBackgroundColor(context.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)).run { getColor(0, 0).also { recycle() } })
            isClickable = true
            messagesDao.get(requireArguments().getString(ARG_ID)!!).observe(viewLifecycleOwner) { m ->
                text = m?.run { getString(R.string.message_details, phoneNumber, state, DateFormat.format("yyyy-MM-dd HH:mm", createdAt), text) }
            }
        }

    companion object {
        private const val ARG_ID = "id"

        fun newInstance(id: String) = MessageDetailsFragment().apply { arguments = Bundle().apply { putString(ARG_ID, id) } }
    }
}
