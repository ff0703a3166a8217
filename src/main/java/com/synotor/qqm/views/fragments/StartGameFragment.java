/*
 * Shows the game's opening Lottie animation with its start sound, then hands off through a single
 * end callback run on the UI thread. onViewCreated clears hasInited, wires the failure and
 * animator listeners, loads the asset and tries to play; onResume retries in case the view
 * appeared before the fragment was resumed. Playback starts only when resumed, with a view, and
 * not yet started for this view, while hasCalledEnd lets the end callback run once per instance
 * whether the animation finishes, fails to load or setup throws.
 */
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
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.synotor.qqm.ProfileActivityExternalSyntheticLambda0;
import com.synotor.qqm.databinding.FragmentQuestionStartBinding;

import pt.synotor.walkmebase.utils.MediaUtils;

public final class StartGameFragment extends Fragment implements Animator.AnimatorListener {
  public FragmentQuestionStartBinding binding;
  public final int layoutId;
  /**
   * Set when playback starts; reset in onViewCreated so a recreated view plays again.
   */
  public boolean hasInited;
  /**
   * Never reset, so any end, failure or error after the first is ignored.
   */
  public boolean hasCalledEnd;

  public StartGameFragment() {
    this.layoutId = R.layout.fragment_question_start;
  }

  public final void doAnimation() {
    if (!isResumed() || hasInited) {
      return;
    }
    if (getView() != null) {
      hasInited = true;
      binding.startAnimationView.setSpeed(1.2f);
      binding.startAnimationView.playAnimation();
      MediaUtils.Companion.play(1, "start", false);
    }
  }

  /**
   * The flag is set before the activity check, so without an attached activity nothing runs and
   * every later call still returns early.
   */
  public final void doAnimationEnd() {
    if (hasCalledEnd) return;
    hasCalledEnd = true;
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new ProfileActivityExternalSyntheticLambda0(this, 12));
    }
  }

  @Override
  public final void onAnimationCancel(Animator animation) {
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    doAnimationEnd();
  }

  @Override
  public final void onAnimationRepeat(Animator animation) {
  }

  @Override
  public final void onAnimationStart(Animator animation) {
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View inflate = inflater.inflate(layoutId, container, false);
    int animationViewId = R.id.startAnimationView;
    LottieAnimationView lottieAnimationView =
        (LottieAnimationView) ViewBindings.findChildViewById(inflate, R.id.startAnimationView);
    // The layout's root must be a ConstraintLayout holding startAnimationView; without that view,
    // inflation fails with its resource name in the message.
    if (lottieAnimationView != null) {
      ConstraintLayout constraintLayout = (ConstraintLayout) inflate;
      this.binding = new FragmentQuestionStartBinding(constraintLayout, lottieAnimationView);
      return constraintLayout;
    } else {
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
    super.onViewCreated(view, savedInstanceState);
    this.hasInited = false;
    // A failed animation load ends the intro right away
    binding.startAnimationView
        .setFailureListener(result -> doAnimationEnd());
    try {
      binding.startAnimationView.setAnimation("start_animation.json");
      binding.startAnimationView.addAnimatorListener(this);
      doAnimation();
    } catch (Exception unused) {
      doAnimationEnd();
    }
  }

  public static final int initFlag = 0;
}
