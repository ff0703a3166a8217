/*
 * Maps a question id to an IQuestionAPI by asking the shared provider, cast to
 * APIProviderQuestions.
 */
package pt.synotor.api.apis

import pt.synotor.api.interfaces.APIProviderQuestions
import pt.synotor.api.models.IQuestionAPI

internal object EditRequest:(Long)->IQuestionAPI {
    override fun invoke(p: Long): IQuestionAPI { return (GlobalAPI.apiProvider as APIProviderQuestions).getQuestion(p) }
}
