package com.dordezo.vpnwhitelabel.sdk

import org.json.JSONObject

/**
 * One plan of the backend's purchases_by_services answer; identifier is the store SKU.
 */
class PurchaseInfo(json: JSONObject) {
    val identifier: String = json.getString("identifier")
    val cost: Int = json.getInt("cost")
    val costPerDay: Float = json.getDouble("costPerDay").toFloat()
    val isSuite: Boolean = json.getBoolean("isSuite")
    private val description: String = json.getString("description")

    /**
     * Saving per day against the cheapest plan, in percent, or -1 for a suite; PurchaseManager
     * sets it.
     */
    var savePercents: Int = 0

    fun getDescription(): String = description
}
