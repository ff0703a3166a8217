/*
 * Callback contract reporting whether a login succeeded and a JSON array of friend data.
 */
package com.aldazo.quemquersermilionario.lib.interfaces;

import org.json.JSONArray;

public interface IFacebookLoginDelegate {
	void onFacebookLoginResult(boolean success);
	void onFacebookFriendsResult(JSONArray data);
}
