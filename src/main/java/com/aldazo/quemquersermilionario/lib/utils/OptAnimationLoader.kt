package com.aldazo.quemquersermilionario.lib.utils

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.annotation.AnimRes

/**
 * Loads the dialogs' in and out animations. An anim resource whose root is a set comes back as an
 * AnimationSet, which the dialogs cast it to.
 */
object OptAnimationLoader {

    @JvmStatic
    fun loadAnimation(context: Context, @AnimRes animRes: Int): Animation {
        return AnimationUtils.loadAnimation(context, animRes)
    }
}
