package me.melvinor.smsgateway.domain

enum class ProcessingState {
    Pending,
    Sent,
    Delivered,
    Failed,
    Cancelled,
}
