/*
 * Contract for friends-list entries, which are told apart only by the int from getType.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.friends;

public interface FriendsListItem
{

    int getType();

}
