package com.synotor.qqm.views.fragments

/** Where a question screen goes once it is answered. */
enum class NextScreenType {
    NEXT_QUESTION_WITH_RIGHT_ANSWER, NEXT_QUESTION_WITH_WRONG_ANSWER
}
