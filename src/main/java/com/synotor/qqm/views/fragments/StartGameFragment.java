package com.synotor.qqm.views.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieAnimationView$$ExternalSyntheticLambda1;
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.google.firebase.auth.internal.zzk;
import com.synotor.qqm.ProfileActivity$$ExternalSyntheticLambda0;

import okio.Segment$Companion;
import okio.Utf8;

import pt.synotor.walkmebase.utils.MediaUtils;

/**
 * Plays the intro animation at most once per view, and runs the end step at most once per
 * instance.
 */
public final class StartGameFragment extends Fragment implements Animator.AnimatorListener {
  public zzk binding;
  public final int layoutId;
  public boolean hasInited;
  public boolean hasCalledEnd;

  public StartGameFragment() {
    this.layoutId = R.layout.fragment_question_start;
  }

  public final void doAnimation() {
    // Only plays once resumed. A call from onViewCreated before resume returns here, and onResume
    // retries.
    if (!isResumed() || hasInited) {
      return;
    }
    if (getView() != null) {
      hasInited = true;
      zzk binding = this.binding;
      if (binding == null) {
        Utf8.throwUninitializedPropertyAccessException("binding");
        throw null;
      }
      ((LottieAnimationView) binding.zzc).setSpeed(1.2f);
      zzk binding1 = this.binding;
      if (binding1 == null) {
        Utf8.throwUninitializedPropertyAccessException("binding");
        throw null;
      }
      ((LottieAnimationView) binding1.zzc).playAnimation();
      Segment$Companion companion = MediaUtils.Companion_2;
      Segment$Companion.play(1, "start", false);
    }
  }

  public final void doAnimationEnd() {
    // The end step can be reached from onAnimationEnd, the failure listener and the catch in
    // onViewCreated, so this flag lets it run only once.
    if (hasCalledEnd) return;
    hasCalledEnd = true;
    Activity activity = getActivity();
    if (activity != null) {
      // Skipped if the fragment has no activity.
      activity.runOnUiThread(new ProfileActivity$$ExternalSyntheticLambda0(this, 12));
    }
  }

  @Override
  public final void onAnimationCancel(Animator animation) {
    Utf8.checkNotNullParameter(animation, "animation");
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    Utf8.checkNotNullParameter(animation, "animation");
    doAnimationEnd();
  }

  @Override
  public final void onAnimationRepeat(Animator animation) {
    Utf8.checkNotNullParameter(animation, "animation");
  }

  @Override
  public final void onAnimationStart(Animator animation) {
    Utf8.checkNotNullParameter(animation, "animation");
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Utf8.checkNotNullParameter(inflater, "inflater");
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View inflate = inflater.inflate(layoutId, container, false);
    int animationViewId = R.id.startAnimationView;
    LottieAnimationView lottieAnimationView =
        (LottieAnimationView) ViewBindings.findChildViewById(inflate, R.id.startAnimationView);
    if (lottieAnimationView != null) {
      ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
      this.binding = new zzk(constraintLayout, lottieAnimationView, 20);
      return constraintLayout;
    } else {
      // Fail fast, naming the missing view resource.
      throw new NullPointerException(
          "Missing required view with ID: "
              .concat(inflate.getResources().getResourceName(animationViewId)));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    if (!hasInited) {
      doAnimation();
    }
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    Utf8.checkNotNullParameter(view, "view");
    super.onViewCreated(view, savedInstanceState);
    // A recreated view may play again. hasCalledEnd is not reset, so the end step still runs only
    // once per instance.
    this.hasInited = false;
    zzk binding = this.binding;
    if (binding == null) {
      Utf8.throwUninitializedPropertyAccessException("binding");
      throw null;
    }
    // A failed animation load ends the intro right away
    ((LottieAnimationView) binding.zzc)
        .setFailureListener(new LottieAnimationView$$ExternalSyntheticLambda1(this, 1));
    try {
      zzk binding1 = this.binding;
      if (binding1 == null) {
        Utf8.throwUninitializedPropertyAccessException("binding");
        throw null;
      }
      ((LottieAnimationView) binding1.zzc).setAnimation("start_animation.json");
      zzk binding2 = this.binding;
      if (binding2 == null) {
        Utf8.throwUninitializedPropertyAccessException("binding");
        throw null;
      }
      ((LottieAnimationView) binding2.zzc)
          .lottieDrawable.animator.addListener$com$airbnb$lottie$utils$BaseLottieAnimator(this);
      doAnimation();
    } catch (Exception unused) {
      doAnimationEnd();
    }
  }

  public static final int initFlag = 0;
}
