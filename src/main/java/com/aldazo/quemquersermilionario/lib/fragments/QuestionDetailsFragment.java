/*
 * Shows one already-answered question read-only. Its answers are laid onto numbered buttons, the
 * correct one is marked, and the answer the user picked is marked wrong if it differs. The
 * question can arrive before or after the view exists: setQuestion fills the view at once if it is
 * built, otherwise doInitialLoad fills it during view creation.
 */
package com.aldazo.quemquersermilionario.lib.fragments;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.aldazo.quemquersermilionario.lib.QuestionActivity;
import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question;

public class QuestionDetailsFragment extends SuperFragment {
    View _rootView;
    Question _question;
    int _index = 1;

    @Override
    protected int getLayoutId() {
        return com.aldazo.quemquersermilionario.millonario.lite.R.layout.fragment_questions_details;
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    protected View onCreateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        // Without an inflater or container, no view is built and _rootView stays as it was.
        // Otherwise the container's children are replaced and the container itself is returned,
        // not the inflated root.
        if (inflater == null || container == null) {
            return null;
        }

        container.removeAllViewsInLayout();
        _rootView = inflater.inflate(getLayoutId(), container, false);
        container.addView(_rootView);

        doInitialLoad();

        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStrings();
    }

    private void doInitialLoad() {
        updateStrings();

        if (_question != null) {
            loadQuestion();
        }
    }


    @Override
    public View findViewById(@IdRes int id) {
        return _rootView.findViewById(id);
    }


    @SuppressLint("SetTextI18n")
    private void loadQuestion() {
        try {
            ((TextView) findViewById(R.id.questionTextView)).setText(_question.getQuestion());

            String userSelectedValue = "";
            // In a multiplayer game where this user is player 2, the player-2 index is used;
            // otherwise the player-1 index is used. Index 0 is the correct answer and 1–3 are the
            // wrong ones. A negative index leaves the selection empty, so no button gets the wrong
            // background.
            int selectedIndex = _question.isMultiplayer() && !_question.getAmPlayer1() ? _question.getPlayer2AnswerIndex() : _question.getPlayer1AnswerIndex();

            if(selectedIndex > -1) {
                switch (selectedIndex) {
                    case 0: userSelectedValue = _question.getCorrectAnswer(); break;
                    case 1: userSelectedValue = _question.getWrongAnswer1(); break;
                    case 2: userSelectedValue = _question.getWrongAnswer2(); break;
                    case 3: userSelectedValue = _question.getWrongAnswer3(); break;
                }
            }

            int index = 1;
            // Buttons are looked up by resource name btn_resposta_1, btn_resposta_2, … in original
            // answer order. A missing button makes btn null, and the exception lands in the catch,
            // leaving later buttons unfilled.
            for (String resposta : _question.getOriginalAnswers()) {
                final Button btn = (Button) findViewById(getResources()
                        .getIdentifier("btn_resposta_" + index, "id", getActivity().getPackageName()));

                btn.setText(resposta);
                btn.setContentDescription(resposta);
                btn.setClickable(false);

                // Matching is by text, so a correct pick gets only the correct background. Any
                // button whose text equals the chosen or correct answer is styled.
                if(resposta.equals(_question.getCorrectAnswer()))
                    btn.setBackground(QuestionActivity.Companion.getCorrectDrawable());
                else if(resposta.equals(userSelectedValue))
                    btn.setBackground(QuestionActivity.Companion.getWrongDrawable());

                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the view is not built yet, nothing is drawn here; doInitialLoad draws the question once
     * the view is created.
     */
    public void setQuestion(Question question, int index) {
        this._question = question;
        this._index = index;

        if (_rootView != null) {
            loadQuestion();
        }
    }

    private void updateStrings() {

    }
}
