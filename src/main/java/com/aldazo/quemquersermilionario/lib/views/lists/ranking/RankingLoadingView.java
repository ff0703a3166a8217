/*
 * Spinner row that is both a RankingItem and the View shown for it. Construction inflates the
 * small progress layout into the view itself, and getType always returns LOAD. PodiumListAdapter
 * hands this instance straight to the list from getView instead of inflating a row for it.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldazo.quemquersermilionario.millonario.lite.R;

public class RankingLoadingView extends RelativeLayout implements RankingItem
{

    int _section = 0;
    int _position = 0;


    public RankingLoadingView(final Context context)
    {
        this(context, null);
    }


    public RankingLoadingView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public RankingLoadingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.init();
    }


    private void init()
    {
        // Inflating with this as the root attaches the progress layout as a child, so the object
        // can be given to a list directly.
        View.inflate(this.getContext(), R.layout.simple_progressdialog_small, this);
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


    public void setListPosition(final int position)
    {
        this._position = position;
    }


    public RANKING_TYPE getType()
    {
        return RANKING_TYPE.LOAD;
    }

}
