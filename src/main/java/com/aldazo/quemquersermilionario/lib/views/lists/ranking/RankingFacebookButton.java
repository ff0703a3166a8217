/*
 * Ranking-list entry with no data beyond the section and list position that callers assign.
 * getType always returns FACEBOOK, which lets an adapter pick the matching row view.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking;

public class RankingFacebookButton implements RankingItem
{

    int _section = 0;
    int _position = 0;


    public RankingFacebookButton(){}


    public int getSection()
    {
        return this._section;
    }


    public void setSection(final int section)
    {
        this._section = section;
    }


    public int getListPosition()
    {
        return this._position;
    }


    public RANKING_TYPE getType()
    {
        return RANKING_TYPE.FACEBOOK;
    }


    public void setListPosition(final int position)
    {
        this._position = position;
    }
}
