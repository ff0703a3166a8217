/*
 * One row of achievements in the profile list. Callers fill the public achievements list. isLast
 * switches getType between ACHIEVEMENT and ACHIEVEMENT_LAST, so the final row can get its own view
 * type.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile;

import androidx.annotation.NonNull;

import com.aldazo.quemquersermilionario.lib.objetos.Achievement;

import java.util.ArrayList;

public class AchievementRowView implements ProfileItem
{

    int _section = 0;
    int _position = 0;
	public boolean isLast = false;
	@NonNull
	public final ArrayList<Achievement> achievements = new ArrayList<>();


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
		return this.isLast ? PROFILE_TYPE.ACHIEVEMENT_LAST : PROFILE_TYPE.ACHIEVEMENT;
    }
}
