/*
 * Ranking-list entry for the expand action; getType always returns EXPAND. Once its public
 * isLoading flag is set, PodiumListAdapter draws a spinner in its place. Section and list position
 * are plain values assigned by the caller.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking;

public class RankingExpand implements RankingItem
{

    int _section = 0;
    int _position = 0;

    public boolean isLoading = false;


    public RankingExpand()
    {
        this._section = 0;
    }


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
        return RANKING_TYPE.EXPAND;
    }


    public void setListPosition(final int position)
    {
        this._position = position;
    }
}
