package com.aldazo.quemquersermilionario.lib.views.lists.profile;

import androidx.annotation.StringRes;

/**
 * Title row of a profile section. The title is a string resource id, shown with setText.
 */
public class ProfileSection implements ProfileItem
{

    int _section = 0;
    int _position = 0;
    @StringRes
    int _title = 0;


    public void setSection(final int section)
    {
        this._section = section;
    }


    public void setPosition(final int position)
    {
        this._position = position;
    }


    public void setTitle(@StringRes final int title)
    {
        this._title = title;
    }


    @StringRes
    public int getTitle()
    {
        return this._title;
    }


    @Override
    public PROFILE_TYPE getType()
    {
        return PROFILE_TYPE.SECTION;
    }
}
