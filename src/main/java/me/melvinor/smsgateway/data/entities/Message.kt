package me.melvinor.smsgateway.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import me.melvinor.smsgateway.domain.ProcessingState

/** A message that the server handed this phone to send, by the server's id. */
@Entity
data class Message(
    @PrimaryKey val id: String,
    val phoneNumber: String,
    val text: String,
    val state: ProcessingState = ProcessingState.Pending,
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
