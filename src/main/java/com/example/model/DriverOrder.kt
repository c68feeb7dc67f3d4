/*
 * Holds one order's customer details; only id is required, and detectedAt defaults to construction
 * time.
 */
package com.example.model

data class DriverOrder(
    val id: String,
    val customerName: String = "",
    val customerPhone: String = "",
    val address: String = "",
    val amount: String = "",
    val isNew: Boolean = false,
    val statusDescription: String = "جديد",
    val detectedAt: Long = System.currentTimeMillis()
)
