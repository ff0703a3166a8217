/*
 * Profile-list entry that carries only a size and always reports DUMMY as its type.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile;

public class ProfileDummyView implements ProfileItem
{

	int _section = 0;
    int _position = 0;
	float _size = 0;


	public void setSection(final int section)
    {
        this._section = section;
    }


	public void setPosition(final int position)
    {
        this._position = position;
    }


	@Override
	public PROFILE_TYPE getType()
	{
		return PROFILE_TYPE.DUMMY;
	}


	/**
	 * Takes an int but stores it as a float, so setSize(12) makes getSize return 12.0.
	 */
	public void setSize(final int value)
	{
		this._size = value;
	}

	public float getSize()
	{
		return this._size;
	}

}
