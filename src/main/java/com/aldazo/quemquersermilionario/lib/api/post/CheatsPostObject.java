/*
 * Holds three cheat switches as the strings "1" or "0", taken from Constants flags, in one shared
 * object that is sent with user data.
 */
package com.aldazo.quemquersermilionario.lib.api.post;

import com.aldazo.quemquersermilionario.lib.utils.Constants;
import com.google.gson.annotations.SerializedName;

public class CheatsPostObject {
    /**
     * The static initializer calls build while _object is still null, so the instance is made once
     * at class load. Later build calls return that same object without reading Constants again.
     */
    private static CheatsPostObject _object = build();


	@SerializedName("infinite_extra_lifelines")
	String infiniteExtraLifelines;

	@SerializedName("always_right")
	String alwaysRight;

    @SerializedName("one_question_to_win")
    String oneQuestionToWin;

    public static CheatsPostObject build() {
        if (_object == null) {
            _object = new CheatsPostObject();
            _object.infiniteExtraLifelines = Constants.CHEATER_MODE_INFINITE_LIFELINES ? "1" : "0";
            _object.alwaysRight = Constants.CHEATER_MODE_ANSWER ? "1" : "0";
            _object.oneQuestionToWin = Constants.CHEATER_MODE ? "1" : "0";
        }
        return _object;
    }
}
