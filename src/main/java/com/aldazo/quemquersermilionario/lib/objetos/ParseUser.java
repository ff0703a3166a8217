/*
 * Friend-list entry built from a ranking user. initFromRankingUser copies the name, id and premium
 * flag, sets the score to zero and derives a photo URL from the Facebook id; other fields keep
 * their defaults.
 */
package com.aldazo.quemquersermilionario.lib.objetos;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.aldazo.quemquersermilionario.lib.views.lists.friends.FriendsListItem;

public class ParseUser implements FriendsListItem {

	public long playerID = -1;
	public String tempFacebookID = "";
	public String name = "";
	public String photoUrl = "";
	public long gameScore = 0;
	public boolean isFacebookFriend = false;
	public boolean isPremium = false;
	public boolean isInvitable = false;
	/**
	 * No setter exists, so getType always reports 1 for these entries.
	 */
	private int _type = 1;
	public RankingUser userObject = null;
	
	public static FriendsListItem initFromRankingUser (RankingUser user) {
		ParseUser pUser = new ParseUser();

		String photoURL = "";
		
		// When Utils.isEmptyDB rejects the id, the URL stays empty; otherwise the id replaces the
		// placeholder, e.g. 42 gives the graph.facebook.com/42/picture?type=large address.
		if (!Utils.isEmptyDB(user.getFacebookId())) {
			photoURL = "https://graph.facebook.com/&#NUM#&/picture?type=large"
					.replace("&#NUM#&", user.getFacebookId());
		}
		
		pUser.name = user.getName();
		pUser.photoUrl = photoURL;
		pUser.gameScore = 0;
		pUser.playerID = user.getID();
		pUser.isPremium = user.getIsPremium();

		return pUser;	
	}
	
	@Override
	public int getType() {
		return _type;
	}
}
