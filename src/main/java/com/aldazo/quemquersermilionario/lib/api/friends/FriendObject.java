package com.aldazo.quemquersermilionario.lib.api.friends;

/**
 * One entry of FriendData's friend list: the friend's user id.
 */
public class FriendObject {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
