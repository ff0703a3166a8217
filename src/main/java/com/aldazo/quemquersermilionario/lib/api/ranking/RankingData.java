package com.aldazo.quemquersermilionario.lib.api.ranking;

import java.util.HashMap;
import java.util.Map;

/**
 * Response holding the user's own entry plus the global and friends boards. Any part stays null if
 * it was not set.
 */
public class RankingData {

	private RankingSelfUser User;
	private RankingArray Global;
	private RankingArray Friends;

	/**
	 * 
	 * @return The User
	 */
	public RankingSelfUser getUser() {
		return User;
	}

	/**
	 * 
	 * @param User
	 *            The User
	 */
	public void setUser(RankingSelfUser User) {
		this.User = User;
	}

	/**
	 * 
	 * @return The Global
	 */
	public RankingArray getGlobal() {
		return Global;
	}

	/**
	 * 
	 * @param Global
	 *            The Global
	 */
	public void setGlobal(RankingArray Global) {
		this.Global = Global;
	}

	/**
	 * 
	 * @return The Friends
	 */
	public RankingArray getFriends() {
		return Friends;
	}

	/**
	 * 
	 * @param Friends
	 *            The Friends
	 */
	public void setFriends(RankingArray Friends) {
		this.Friends = Friends;
	}

	/**
	 * Collects keys that have no matching field. The getter returns the live map, so callers share
	 * it.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * @return The additionalProperties
	 */
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * 
	 * @param name
	 * @param value
	 *            The additionalProperties
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
