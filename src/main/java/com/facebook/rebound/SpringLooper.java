/*
 * Keeps one shared object in mSpringSystem and reads it differently depending on the method
 * called. get, offer and create form a small object pool over a Queue. getKeyframes, isStatic and
 * toString's case 1 treat the object as a List of keyframes, build wraps it as a file opener, and
 * zzg treats it as a zzge. The caller must store the object type that matches the methods it will
 * call, or the casts throw ClassCastException.
 */
package com.facebook.rebound;

import android.content.Context;

import bolts.CancellationToken;

import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.value.Keyframe;
import com.bumptech.glide.load.engine.bitmap_recycle.Poolable;
import com.bumptech.glide.load.model.FileLoader;
import com.bumptech.glide.load.model.FileLoader$FileOpener;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.util.Util;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.measurement.internal.zzeu;
import com.google.android.gms.measurement.internal.zzgb;
import com.google.android.gms.measurement.internal.zzge;
import com.google.android.gms.measurement.internal.zzgz;
import com.google.zxing.aztec.AztecWriter;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

public abstract class SpringLooper implements AnimatableValue, ModelLoaderFactory, zzgz {
    /**
     * Set once by each constructor; only toString reads it, where 1 selects the keyframe list text
     * and any other value falls back to Object's text.
     */
    public final int classId;
    public Object mSpringSystem;

    public SpringLooper(int i) {
        this.classId = i;
    }

    /**
     * Pool mode: the ArrayDeque starts with room for 20, matching the cap that offer keeps.
     */
    public SpringLooper() {
        this.classId = 2;
        // reads Util's hex table; the value is unused
        char[] hexChars = Util.HEX_CHAR_ARRAY;
        this.mSpringSystem = new ArrayDeque<>(20);
    }

    /**
     * Rejects a null system here, so zzg can later read its zzn component without first checking
     * the system for null.
     */
    public SpringLooper(zzge springSystem) {
        this.classId = 5;
        CancellationToken.checkNotNull(springSystem);
        this.mSpringSystem = springSystem;
    }

    /**
     * Generic form: obj must fit the methods that will be used, for example a List of Keyframe for
     * getKeyframes or a FileLoader$FileOpener for build.
     */
    public SpringLooper(Object obj, int i) {
        this.classId = i;
        this.mSpringSystem = obj;
    }

    public final Poolable get() {
        // poll returns null on an empty queue, so the first call on a new pool always goes to
        // create().
        Poolable poolable = (Poolable) ((Queue) this.mSpringSystem).poll();
        return poolable == null ? create() : poolable;
    }

    public final void offer(Poolable poolable) {
        // Holds at most 20 objects; with 20 already queued, the offered object is not stored.
        if (((Queue) this.mSpringSystem).size() < 20) {
            ((Queue) this.mSpringSystem).offer(poolable);
        }
    }

    @Override
    public final String toString() {
        switch (this.classId) {
            case 1:
                StringBuilder sb = new StringBuilder();
                // An empty list gives an empty string rather than "values=[]".
                if (!((List) this.mSpringSystem).isEmpty()) {
                    sb.append("values=");
                    sb.append(Arrays.toString(((List) this.mSpringSystem).toArray()));
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public abstract Poolable create();

    @Override // com.bumptech.glide.load.model.ModelLoaderFactory
    public final ModelLoader build(MultiModelLoaderFactory multiModelLoaderFactory) {
        return new FileLoader((FileLoader$FileOpener) this.mSpringSystem, 0);
    }

    @Override
    public final zzgb zzaB() {
        throw null;
    }

    @Override
    public final zzeu zzaA() {
        throw null;
    }

    public void zzg() {
        // Reads the zzn component of the stored zzge and passes it to zzge.zzR before calling its
        // zzg.
        zzgb component = ((zzge) this.mSpringSystem).zzn;
        zzge.zzR(component);
        component.zzg();
    }

    @Override
    public final Context zzaw() {
        throw null;
    }

    @Override
    public final AztecWriter zzay() {
        throw null;
    }

    @Override
    public final Clock zzax() {
        throw null;
    }

    public abstract void stop();

    @Override // com.airbnb.lottie.model.animatable.AnimatableValue
    public final List getKeyframes() {
        return (List) this.mSpringSystem;
    }

    @Override // com.airbnb.lottie.model.animatable.AnimatableValue
    public final boolean isStatic() {
        // Two or more keyframes count as not static even when each one is static; an empty list
        // counts as static.
        return ((List) this.mSpringSystem).isEmpty() || (((List) this.mSpringSystem).size() == 1 && ((Keyframe) ((List) this.mSpringSystem).get(0)).isStatic());
    }

    public abstract void start();
}
