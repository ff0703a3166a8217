package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.interfaces.APIProviderUserExtended
import pt.synotor.api.models.IInApp

/**
 * The user part of a sync. userId is null for an account that does not exist yet.
 */
open class UserPostObject(
    @SerializedName("userId") internal var userId: Long?,
    @SerializedName("name") internal var name: String,
    @SerializedName("photo") internal var photo: String,
    @SerializedName("country") internal var country: String,
    @SerializedName("premium") internal var premium: String,
    @SerializedName("achievements") internal var achievements: List<Int>,
    @SerializedName("level") internal var level: Long?,
    inApps: List<IInApp>
) {
    /** v7's player's gold, when the provider has it for this user (the server keeps it with the account). */
    @SerializedName("goldBars")
    internal var goldBars: Long? = (GlobalAPI.apiProvider as? APIProviderUserExtended)?.goldBars

    @SerializedName("inApps")
    internal var inApps: List<InApp> = inApps.map { InApp(it.sku, it.amount) }

    internal class InApp(@SerializedName("sku") var sku: String, @SerializedName("amount") var amount: Long)
}
