/*
 * Builds the body for sending one order: the user id, the device and the order converted by
 * OrderPostObject's buildSingle, with language handed to PostData. The source IOrder is kept
 * alongside its converted form.
 */
package pt.synotor.api.nodes.sync;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import pt.synotor.api.models.IOrder;
import pt.synotor.api.nodes.post.DevicePostObject;
import pt.synotor.api.nodes.post.OrderPostObject;
import com.aldazo.quemquersermilionario.lib.api.post.PostData;

public final class SyncOrderPostObject extends PostData {
    /**
     * Has no SerializedName, unlike the other fields; it keeps the IOrder that the order field was
     * built from.
     */
    private IOrder orderObj;
    @SerializedName("userId")
    private long userId;
    @SerializedName("device")
    private DevicePostObject device;
    @SerializedName("order")
    private OrderPostObject order;

    public SyncOrderPostObject(String language, IOrder orderObj, long userId, DevicePostObject device) {
        super(language);
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(orderObj, "orderObj");
        Intrinsics.checkNotNullParameter(device, "device");
        this.orderObj = orderObj;
        this.userId = userId;
        this.device = device;
        // The order is converted once, here; a later setOrderObj replaces orderObj but leaves
        // order as built, so the two can differ.
        this.order = OrderPostObject.Companion.buildSingle(orderObj);
    }

    public final DevicePostObject getDevice$api_release() {
        return this.device;
    }

    public final OrderPostObject getOrder$api_release() {
        return this.order;
    }

    public final IOrder getOrderObj$api_release() {
        return this.orderObj;
    }

    public final long getUserId$api_release() {
        return this.userId;
    }

    public final void setDevice$api_release(DevicePostObject device) {
        Intrinsics.checkNotNullParameter(device, "<set-?>");
        this.device = device;
    }

    public final void setOrder$api_release(OrderPostObject order) {
        Intrinsics.checkNotNullParameter(order, "<set-?>");
        this.order = order;
    }

    public final void setOrderObj$api_release(IOrder orderObj) {
        Intrinsics.checkNotNullParameter(orderObj, "<set-?>");
        this.orderObj = orderObj;
    }

    /**
     * Takes a primitive, so there is no null check, unlike the other setters in this class.
     */
    public final void setUserId$api_release(long userId) {
        this.userId = userId;
    }
}
