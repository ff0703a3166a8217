package com.synotor.qqm.views.fragments;

import com.aldazo.quemquersermilionario.millonario.lite.R;

public final class QuestionFragment extends SuperQuestionFragment {
  @Override
  public final int getLayoutId() {
    return R.layout.fragment_question;
  }

  @Override
  public final String getNameTag() {
    // Every instance returns this same fixed tag.
    return "questionFragment";
  }
}
