package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

import pt.synotor.api.models.IOrder

/** A purchase made on this device, kept until the server has it. */
@Entity(tableName = "orders")
class Order : IOrder {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = -1

    override var orderId = ""
    override var sku = ""
    override var purchaseToken = ""
    override var timestamp: Long = System.currentTimeMillis()

    /** Whether the server has it. */
    var sent = false
}
