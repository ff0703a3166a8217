package pt.synotor.api.interfaces;

import java.util.List;

import pt.synotor.api.models.IQuestionAPI;
import pt.synotor.api.models.IQuestionRating;
import pt.synotor.api.models.IQuestionStatsAPI;

/**
 * The local question bank: a question by id, and the answer stats and likes still to be sent.
 */
public interface APIProviderQuestions extends APIProvider {
    IQuestionAPI getQuestion(long id);

    List<IQuestionRating> questionRatings();

    List<IQuestionStatsAPI> questionStats();
}
