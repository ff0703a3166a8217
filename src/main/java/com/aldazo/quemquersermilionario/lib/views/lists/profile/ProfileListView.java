/*
 * ListView for the profile screen. It reads row settings for stats and achievements from XML
 * attributes into public fields, and it estimates its own vertical scroll offset. The settings are
 * read once, during construction. calculateScrollY records the heights of visible rows in
 * mPositions and then sums the recorded heights of the rows above the first visible one.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldazo.quemquersermilionario.lib.R;

public class ProfileListView extends ListView
{

	public int statsPadding = 0;
	public int statsVerticalSpacing = 0;
	public int statsHorizontalSpacing = 0;
	/**
	 * -1 means no column count was given, or the given count was zero or negative.
	 */
	public int statsNumOfColumns = -1;

	public int achievementsPadding = 0;
	public int achievementsVerticalSpacing = 0;
	public int achievementsHorizontalSpacing = 0;
	public int achievementsNumOfColumns = -1;

	/**
	 * Maps list position to the last height (including divider) seen for it.
	 */
	private SparseArray<Integer> mPositions = new SparseArray<>();


    public ProfileListView(@NonNull final Context context, @Nullable final AttributeSet attrs)
    {
		// Uses the platform list style attribute as the default, so the theme's list styling still
		// applies.
		this(context, attrs, android.R.attr.listViewStyle);
    }


	public ProfileListView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle)
    {
		super(context, attrs, defStyle);
		this.init(context, attrs, defStyle, 0);
    }


	private void init(@Nullable final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        // Without attributes, every field keeps its default: zero padding and spacing, and -1
        // columns.
        if (context == null || attrs == null)
        {
            return;
        }

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileListView, defStyleAttr, defStyleRes);

		if (a.hasValue(R.styleable.ProfileListView_statsRowPadding))
        {
			// A dimension such as 8dp is converted to pixels. If the value cannot be read as a
			// dimension, the catch reads it as a plain int instead, so a bare 8 becomes 8.
			try
            {
				this.statsPadding = a.getDimensionPixelSize(R.styleable.ProfileListView_statsRowPadding, 0);
            }
            catch (final Exception e)
            {
				this.statsPadding = a.getInt(R.styleable.ProfileListView_statsRowPadding, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_statsRowVerticalSpacing))
        {
			try
            {
				this.statsVerticalSpacing = a.getDimensionPixelSize(R.styleable.ProfileListView_statsRowVerticalSpacing, 0);
            }
            catch (final Exception e)
            {
				this.statsVerticalSpacing = a.getInt(R.styleable.ProfileListView_statsRowVerticalSpacing, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_statsRowHorizontalSpacing))
        {
			try
            {
				this.statsHorizontalSpacing = a.getDimensionPixelSize(R.styleable.ProfileListView_statsRowHorizontalSpacing, 0);
            }
            catch (final Exception e)
            {
				this.statsHorizontalSpacing = a.getInt(R.styleable.ProfileListView_statsRowHorizontalSpacing, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_statsNumColumns))
        {
			this.statsNumOfColumns = a.getInt(R.styleable.ProfileListView_statsNumColumns, -1);
			// Zero or negative counts are turned into -1, so 0 gives -1 and callers only need to
			// test for -1.
			if (this.statsNumOfColumns <= 0)
            {
				this.statsNumOfColumns = -1;
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_achiRowPadding))
        {
			try
            {
				this.achievementsPadding = a.getDimensionPixelSize(R.styleable.ProfileListView_achiRowPadding, 0);
            }
            catch (final Exception e)
            {
				this.achievementsPadding = a.getInt(R.styleable.ProfileListView_achiRowPadding, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_achiRowVerticalSpacing))
        {
			try
            {
				this.achievementsVerticalSpacing = a.getDimensionPixelSize(R.styleable.ProfileListView_achiRowVerticalSpacing, 0);
            }
            catch (final Exception e)
            {
				this.achievementsVerticalSpacing = a.getInt(R.styleable.ProfileListView_achiRowVerticalSpacing, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_achiRowHorizontalSpacing))
        {
			try
            {
				this.achievementsHorizontalSpacing = a.getDimensionPixelSize(R.styleable.ProfileListView_achiRowHorizontalSpacing, 0);
            }
            catch (final Exception e)
            {
				this.achievementsHorizontalSpacing = a.getInt(R.styleable.ProfileListView_achiRowHorizontalSpacing, 0);
            }
        }

		if (a.hasValue(R.styleable.ProfileListView_achiNumColumns))
        {
			this.achievementsNumOfColumns = a.getInt(R.styleable.ProfileListView_achiNumColumns, -1);
			if (this.achievementsNumOfColumns <= 0)
            {
				this.achievementsNumOfColumns = -1;
            }
        }

		// Returns the TypedArray to the framework; no attribute may be read from it after this.
		a.recycle();
    }


    /**
     * Method for calculate top of first visible item and return scrollY
     *
     * @param firstVisibleItem first item
     * @param visibleItemCount visible item count
     * @return scrollY
     */
	public int calculateScrollY(final int firstVisibleItem, final int visibleItemCount)
    {

		int scrollY = 0;

        // store in SparseArray
        for (int i = 0; i < visibleItemCount; i++)
        {
			// getChildAt(i) is the i-th visible row, so firstVisibleItem + i is its adapter
			// position. Its stored height includes the divider.
			this.mPositions.put(firstVisibleItem + i, this.getChildAt(i).getHeight() + this.getDividerHeight());
			if (i == 0)
            {
				// The top of the first visible row is zero or negative once it is partly scrolled
				// off. Negating it gives the distance scrolled into that row, so a top of -30
				// gives 30.
				scrollY = -this.getChildAt(i).getTop();
            }
        }

        // calculate
		for (int j = 0; j < firstVisibleItem; j++)
        {
			// Rows never seen on screen count as 0. Example: with heights 100 and 120 recorded for
			// rows 0 and 1, and row 2 first visible with top -30, the result is 30+100+120=250.
			scrollY += this.mPositions.get(j, 0);
        }
		return scrollY;
    }

}
