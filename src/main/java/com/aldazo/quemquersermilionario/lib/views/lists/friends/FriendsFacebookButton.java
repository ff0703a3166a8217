/*
 * Friends-list entry with no data of its own; getType reports _type, which is 2 by default.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.friends;

public class FriendsFacebookButton implements FriendsListItem
{

    int _type = 2;

    public FriendsFacebookButton(){}


    public int getType()
    {
        return this._type;
    }

}
