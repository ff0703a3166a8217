/*
 * Progress-spinner row for the multiplayer list. The constructors chain down to one that inflates
 * the small progress layout into the view itself. Section, position and type are plain values set
 * by whoever places the row in the list.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.multiplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldazo.quemquersermilionario.millonario.lite.R;

public class MultiplayerLoadingView extends RelativeLayout implements MultiplayerItem
{

    int _section = 0;
    /**
     * Returned by getPosition, which the MultiplayerItem contract defines as the position inside
     * the section rather than across the whole list.
     */
    int _position = 0;
    /**
     * Defaults to 0 until setType is called.
     */
    int _type = 0;


    public MultiplayerLoadingView(final Context context)
    {
        this(context, null);
    }


    public MultiplayerLoadingView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public MultiplayerLoadingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // super must run first so that getContext, used by init, returns the context passed in.
        super(context, attrs, defStyle);
        this.init();
    }


    private void init()
    {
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


    public int getPosition()
    {
        return this._position;
    }


    public void setPosition(final int position)
    {
        this._position = position;
    }


    public int getType()
    {
        return this._type;
    }


    public void setType(final int type)
    {
        this._type = type;
    }

}
