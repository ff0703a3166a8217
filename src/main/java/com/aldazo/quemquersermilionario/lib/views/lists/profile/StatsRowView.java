/*
 * One row of stat entries in the profile list. Callers fill the public stats list. isLast makes
 * getType return STATS_LAST instead of STATS, so the final row can use its own view type.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile;

import androidx.annotation.NonNull;

import com.aldazo.quemquersermilionario.lib.objetos.Stat;

import java.util.ArrayList;

public class StatsRowView implements ProfileItem
{

    int _section = 0;
    int _position = 0;
    public boolean isLast = false;

    @NonNull
    public final ArrayList<Stat> stats = new ArrayList<>();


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
        return this.isLast ? PROFILE_TYPE.STATS_LAST : PROFILE_TYPE.STATS;
    }
}
