package com.synotor.qqm.views.fragments;

import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.synotor.qqm.managers.db.models.Question;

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

  /** The fragment of the game's question at this index (question: the one to show, when known). */
  public static QuestionFragment newInstance(int index, Question question, boolean replace) {
    QuestionFragment fragment = new QuestionFragment();
    if (question != null) fragment.setQuestion(question);
    return fragment;
  }
}
