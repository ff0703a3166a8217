/*
 * Copies each lifeline type and the amount held into a Gson entry for a sync.
 */
package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.ILifeline

class LifelinePostObject private constructor(
    @SerializedName("type") internal var type: Int,
    @SerializedName("amount") internal var amount: Long
) {
    companion object {
        /**
         * Gives one entry for each ILifeline, in input order.
         */
        fun build(lifelines: List<ILifeline>): MutableList<LifelinePostObject> =
            lifelines.mapTo(mutableListOf()) { LifelinePostObject(it.type, it.amount) }
    }
}
