/*
 * Feeds a RecyclerView with one row per news source, showing its logo, upper-cased name, website
 * and the number of its news items. The row list starts from BySourceAdapter.groupBySource over
 * the given items. It then grows through addItem, addNewsItem and addAllNewsItem, each of which
 * calls notifyDataSetChanged after a change. Clicks and long clicks are not handled here: each is
 * passed, with the row's source, to every listener that callers put into the list from
 * getCallbacks.
 */
package com.telrevan.android.newscut.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevan.android.newscut.NewsActivity;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.ViewHolder>
{
    private static final String TAG = "SourcesAdapter";
    private final List<NewsSource> mItems;
    private NewsActivity mActivity;
    /**
     * Listeners are called in insertion order. getCallbacks hands out this same list, so callers
     * register and remove listeners directly on it.
     */
    private final LinkedList<BySourceAdapter.NewsSourceCallback> mCallbacks = new LinkedList<>();

    public SourcesAdapter(NewsActivity activity, List<NewsItem> items)
    {
        this.mActivity = activity;
        this.mItems = BySourceAdapter.groupBySource(items, activity);
    }

    public List<BySourceAdapter.NewsSourceCallback> getCallbacks()
    {
        return mCallbacks;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView Thumb;
        public TextView Name;
        public TextView Url;
        public TextView Count;
        public View MoreInfo;
        public View RootView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            this.Thumb = itemView.findViewById(R.id.src_thumb);
            this.Name = itemView.findViewById(R.id.src_name);
            this.Url = itemView.findViewById(R.id.website);
            this.Count = itemView.findViewById(R.id.count);
            this.MoreInfo = itemView.findViewById(R.id.read_more_layout);
            // The read-more area is hidden as soon as the holder is built, so every row starts
            // collapsed.
            this.MoreInfo.setVisibility(View.GONE);

            this.RootView = itemView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        Log.i(TAG, "Get count :; Returned  = " + this.mItems.size());
        return this.mItems.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View view = LayoutInflater
                .from(mActivity)
                .inflate(R.layout.news_src_row_item, parent, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {

        final NewsSource src = this.mItems.get(position);
        // A missing name or URL shows fixed placeholder text, so a recycled row never keeps text
        // from the source it showed before.
        holder.Name.setText(src.getName() != null ? src.getName().toUpperCase() : "NOT AVAILABLE");
        holder.Url.setText(src.getUrl() != null ? src.getUrl() : "< NOT AVAILABLE >");
        // The count is the size of the source's news list at bind time, so three items show "(3)".
        // It changes only when the row is bound again.
        holder.Count.setText("(" + src.getNews().size() + ")");
        // Picasso loads the logo asynchronously into the thumbnail and shows ic_error when the
        // load fails.
        Picasso.with(this.mActivity).load(src.getLogo()).error(R.drawable.ic_error).into(holder.Thumb);

        // A new listener is set on each bind and captures this row's source, so a recycled view
        // reports the source it shows now.
        holder.RootView.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        for (BySourceAdapter.NewsSourceCallback callback : mCallbacks) {
                            callback.onClick(view, src);
                        }
                    }
                }
        );

        holder.RootView.setOnLongClickListener(
                new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view) {
                        for (BySourceAdapter.NewsSourceCallback callback : mCallbacks) {
                            callback.onLongClick(view, src);
                        }
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                }
        );
    }

    /**
     * Sources are matched by name, ignoring case. For a known name, each incoming item is merged
     * through addNewsItem, which finds its target by the item's own source name rather than by the
     * matched source. For a new name, the whole source object is appended.
     */
    public void addItem(NewsSource source) {
        boolean found = false;
        for (NewsSource item : this.mItems) {
            if (item.getName() != null && item.getName().equalsIgnoreCase(source.getName())) {
                found = true;
                for (NewsItem news : source.getNews()) {
                    addNewsItem(news);
                }
                break;
            }
        }
        if (!found) {
            this.mItems.add(source);
            notifyDataSetChanged();
        }
    }

    public void addAllNewsItem(List<NewsItem> items) {
        for (NewsItem item : items) {
            addNewsItem(item);
        }
    }

    /**
     * Appends the item to the first source whose name equals the item's source name, ignoring
     * case, unless that source already has an item with the same title. For such a duplicate, only
     * a missing source link on the existing item is filled in. Returns true only when the item was
     * appended; an unknown source name or a duplicate title returns false.
     */
    public boolean addNewsItem(NewsItem item) {
        for (NewsSource source : this.mItems) {
            if (source.getName() != null && source.getName().equalsIgnoreCase(item.getSourceName())) {
                boolean itemFound = false;
                for (NewsItem news : source.getNews()) {
                    if (news.getTitle().equalsIgnoreCase(item.getTitle())) {
                        itemFound = true;
                        if (news.getSource() == null) news.setSource(source);
                        break;
                    }
                }
                if (!itemFound) {
                    source.getNews().add(item);
                    notifyDataSetChanged();
                    return true;
                }
                break;
            }
        }

        return false;
    }
}
