/*
 * Adapter for the podium ranking list. The constructor turns the podium entries into section-1
 * rows numbered from 0, optionally followed by an expand row; a null list gives a single loading
 * row instead. getView picks a view for each row kind. onClick reads the ViewHolder tag on the
 * tapped view, then either starts an expand or reports the chosen podium user to the delegate.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.ranking.podium;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aldazo.quemquersermilionario.lib.api.podium.PodiumItem;
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingExpand;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingItem.RANKING_TYPE;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingListAdapter;
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingLoadingView;
import com.aldazo.quemquersermilionario.millonario.lite.R;

import java.util.ArrayList;
import java.util.List;

public class PodiumListAdapter extends BaseAdapter implements View.OnClickListener
{

    /**
     * Receives selections and expand requests and supplies the Activity for spinner rows. It must
     * be non-null when items is null and whenever a spinner is built.
     */
    final RankingListAdapter.OnRankingItemSelected _delegate;
    final ArrayList<RankingItem> _items;


    public PodiumListAdapter(final RankingListAdapter.OnRankingItemSelected delegate, final List<PodiumItem> items, final boolean showExpand)
    {
        this._delegate = delegate;
        this._items = new ArrayList<>();

        // Running index. After the loop it equals the item count, so three podium items take
        // positions 0 to 2 and the expand row takes 3.
        int i = 0;
        if (items != null)
        {
            for (final PodiumItem item : items)
            {
                item.setSection(1);
                item.setListPosition(i);
                this._items.add(item);
                i++;
            }
            // showExpand is ignored when items is null, so a loading list never gets an expand
            // row.
            if (showExpand)
            {
                final RankingExpand expand = new RankingExpand();
                expand.setListPosition(i);
                expand.setSection(1);
                this._items.add(expand);
            }
        }
        else
        {
            // A null list means the data is still loading, so the only row is a spinner at
            // position 0.
            final RankingLoadingView loading = new RankingLoadingView(this._delegate.getActivity());
            loading.setSection(1);
            loading.setListPosition(0);
            this._items.add(loading);
        }
    }


    public int getCount()
    {
        return this._items.size();
    }


    public RankingItem getItem(final int i)
    {
        return this._items.get(i);
    }

    public long getItemId(final int i)
    {
        return i;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // The view type is the enum's int value. ListView needs it to lie between 0 and
        // getViewTypeCount()-1.
        return this.getItem(position).getType().getValue();
    }

    @Override
    public int getViewTypeCount()
    {
        return RankingItem.RANKING_TYPE.getCount();
    }

    public View getView(final int position, View convertView, final ViewGroup parent)
    {

        final RankingItem item = this.getItem(position);

        // A loading row is already a View, so the stored instance is returned as it is and
        // convertView is not used.
        if(item.getType() == RANKING_TYPE.LOAD)
        {
            final RankingLoadingView loadingView = (RankingLoadingView)item;
            loadingView.setClickable(false);
            return loadingView;
        }
        else if (item instanceof RankingExpand)
        {
            // After onExpand sets isLoading, a fresh spinner takes the row's place with the same
            // section and position. If that spinner is later offered as convertView, buildExpand
            // replaces it because it has no tag.
            if(((RankingExpand)item).isLoading)
            {
                final RankingLoadingView loadingList = new RankingLoadingView(this._delegate.getActivity());
                loadingList.setListPosition(item.getListPosition());
                loadingList.setSection(item.getSection());
                return loadingList;
            }
            return this.buildExpand(item, convertView, parent);
        }
        return this.buildPodium((PodiumItem) item, position, convertView, parent);
    }


    private View buildExpand(final RankingItem item, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        // A view is reused only when it carries a ViewHolder of the same type; any other view is
        // replaced by a newly inflated expand row.
        if (convertView != null && convertView.getTag() != null && ((ViewHolder) convertView.getTag()).viewType == item.getType())
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = LayoutInflater.from(App.Companion.getContext()).inflate(R.layout.item_ranking_expand, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.viewType = item.getType();
        }

        // The holder is pointed at the current item every time, because recycled views move
        // between positions and onClick reads the item from the holder.
        holder.item = item;

        convertView.setOnClickListener(this);

        return convertView;
    }


    private View buildPodium(final PodiumItem item, final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;

        // Same reuse rule as buildExpand. The inflated layout's root must be a PodiumListItem for
        // the cast below to succeed.
        if (convertView != null && convertView.getTag() != null && ((ViewHolder) convertView.getTag()).viewType == item.getType())
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = LayoutInflater.from(App.Companion.getContext()).inflate(R.layout.item_podium, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.viewType = item.getType();
        }

        holder.item = item;

        final PodiumListItem podiumListItem = (PodiumListItem) convertView;

        podiumListItem.setListItem(item, position == 0);

        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.firstPlaceUserContainerLinearLayout).setOnClickListener(this);
        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.secondPlaceUserContainerLinearLayout).setOnClickListener(this);
        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.thirdPlaceUserContainerLinearLayout).setOnClickListener(this);

        // Every place container shares the row's holder as its tag, so onClick can find the podium
        // item whichever container was tapped.
        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.firstPlaceUserContainerLinearLayout).setTag(holder);
        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.secondPlaceUserContainerLinearLayout).setTag(holder);
        podiumListItem.findViewById(com.aldazo.quemquersermilionario.lib.R.id.thirdPlaceUserContainerLinearLayout).setTag(holder);

        int bg = Color.TRANSPARENT;
        // Odd positions get the alternate colour and even positions are transparent, so row 1 is
        // shaded and row 2 is not. The transparent case has to be set too, because rows are
        // recycled.
        if (item.getListPosition() % 2 != 0)
        {
            bg = App.Companion.getContext().getResources().getColor(R.color.alternateListColor);
        }
        podiumListItem.setBackgroundColor(bg);


        return convertView;
    }


    public void onClick(final View v)
    {
        // Clicks are ignored when no delegate is set or when the view has no holder tag.
        if (this._delegate == null || v == null || v.getTag() == null)
        {
            return;
        }

        final ViewHolder holder = (ViewHolder) v.getTag();
        RankingSimpleUser user = null;

        // EXPAND starts loading; USER maps the id of the tapped container to a podium place; any
        // other type is ignored.
        switch (holder.viewType)
        {
            case EXPAND:
                this.onExpand(holder);
                break;
            case USER:
                final int id = v.getId();
                if (id == com.aldazo.quemquersermilionario.lib.R.id.firstPlaceUserContainerLinearLayout)
                {
                    user = ((PodiumItem) holder.item).getFirstPlace();
                }
                else if (id == com.aldazo.quemquersermilionario.lib.R.id.secondPlaceUserContainerLinearLayout)
                {
                    user = ((PodiumItem) holder.item).getSecondPlace();
                }
                else if (id == com.aldazo.quemquersermilionario.lib.R.id.thirdPlaceUserContainerLinearLayout)
                {
                    user = ((PodiumItem) holder.item).getThirdPlace();
                }
                else
                {
                    return;
                }

                this._delegate.onPodiumSelected(user);
                break;
            default:
                break;
        }
    }


    private void onExpand(final ViewHolder holder)
    {
        ((RankingExpand) holder.item).isLoading = true;
        // The row is flagged before the refresh, so notifyDataSetChanged redraws it as a spinner
        // instead of the expand button.
        this._delegate.onExpand(false);

        this.notifyDataSetChanged();
    }


    /**
     * Tag set on each inflated row and on each podium place container, linking the view to the row
     * type it was built for and to its current item.
     */
    class ViewHolder
    {
        public RANKING_TYPE viewType;
        public RankingItem item;
    }

}
