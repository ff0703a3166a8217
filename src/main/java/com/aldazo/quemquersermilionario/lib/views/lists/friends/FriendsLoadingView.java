/*
 * Progress-spinner row for the friends list. Every constructor funnels into the three-argument
 * one, which inflates the small progress layout into this view. The type code defaults to 0 and
 * can be reassigned with setType.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldazo.quemquersermilionario.millonario.lite.R;

public class FriendsLoadingView extends RelativeLayout implements FriendsListItem
{

    int _type = 0;


    public FriendsLoadingView(final Context context)
    {
        this(context, null);
    }


    public FriendsLoadingView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public FriendsLoadingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.init();
    }


    private void init()
    {
        // Passing this as the root attaches the inflated content as this layout's children.
        View.inflate(this.getContext(), R.layout.simple_progressdialog_small, this);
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
