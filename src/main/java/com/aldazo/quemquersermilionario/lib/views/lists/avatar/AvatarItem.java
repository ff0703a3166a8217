/*
 * Holds one avatar choice as a kind code plus one shared string. Each of setText, setFacebookUrl
 * and setAvatar overwrites both, so the last setter called decides which is* check is true.
 * setText and setFacebookUrl leave _avatarId as it was.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.avatar;

import androidx.annotation.DrawableRes;

public class AvatarItem
{
    int _type = 0;//0-iniciais, 1-facebook, 2-avatares
    /**
     * Shared payload for all three kinds: the letters text, the URL or the avatar name, depending
     * on _type.
     */
    String _url = "";
    boolean isSelected = false;

    /**
     * Stays -1 until setId is called.
     */
    long _userId = -1;
    boolean _isLocked = false;
    @DrawableRes
    int _avatarId = 0;


    public boolean isLetters()
    {
        return this._type == 0;
    }

    public boolean isFacebook()
    {
        return this._type == 1;
    }

    public boolean isAvatar()
    {
        return this._type == 2;
    }


    public void setText(final String text)
    {
        this._type = 0;
        this._url = text;
    }

    /**
     * Returns the shared string for any kind, so after setFacebookUrl it returns the URL.
     */
    public String getText()
    {
        return this._url;
    }


    public void setFacebookUrl(final String url)
    {
        this._type = 1;
        this._url = url;
    }


    public void setAvatar(final String name, @DrawableRes final int avatarId)
    {
        this._type = 2;
        this._url = name;
        this._avatarId = avatarId;
    }


    public void setId(final long id)
    {
        this._userId = id;
    }


    public long getId()
    {
        return this._userId;
    }


    public int getAvatar()
    {
        return this._avatarId;
    }


    public boolean isLocked()
    {
        return this._isLocked;
    }


    public void setLocked(final boolean value)
    {
        this._isLocked = value;
    }

}
