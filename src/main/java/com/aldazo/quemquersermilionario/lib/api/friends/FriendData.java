/*
 * Holds a list of FriendObject entries plus a map of extra named values; both start empty, so the
 * getters return empty collections rather than null until a setter replaces them.
 */
package com.aldazo.quemquersermilionario.lib.api.friends;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendData {

    private List<FriendObject> friendsIds = new ArrayList<FriendObject>();

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The friendsIds
     */
    public List<FriendObject> getFriendsIds() {
        return friendsIds;
    }

    /**
     *
     * @param friendsIds
     * The friends_ids
     */
    public void setFriendsIds(List<FriendObject> friendsIds) {
        this.friendsIds = friendsIds;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value, since this is a HashMap put.
        this.additionalProperties.put(name, value);
    }

}
