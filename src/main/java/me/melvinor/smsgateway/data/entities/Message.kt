package me.melvinor.smsgateway.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import me.melvinor.smsgateway.domain.ProcessingState

@Entity
data class Message(
    @PrimaryKey val id: String,
    val phoneNumber: String,
    val text: String,
    val state: ProcessingState = ProcessingState.Pending,
    val createdAt: Long = System.currentTimeMillis(),
)
