/*
 * Feeds a RecyclerView one row per news source, showing name, article count and logo, and sends
 * both taps and long presses to each registered SourceCallback's onClick. The constructor takes
 * NewsManager's source list, merges the given items into it with updateNews, then removes sources
 * left without articles. updateNews re-sorts the list by article count, largest first, on every
 * call. addAll refreshes the view only when updateNews reports a change.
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
import com.telrevan.android.newscut.NewsApplication;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class HeadlinesAdapter extends RecyclerView.Adapter<HeadlinesAdapter.ViewHolder> {
    private static final String TAG = "HeadlinesAdapter";
    /**
     * The list object getSources returned; the constructor's pruning removes empty sources from
     * that object.
     */
    private List<NewsSource> mItems;
    private NewsActivity mContext;
    private NewsApplication mApplication;

    private LinkedList<SourceCallback> mCallbacks = new LinkedList<>();

    public interface SourceCallback{
        void onClick(View clickedView, NewsSource source);
    }

    public HeadlinesAdapter(NewsActivity context, List<NewsItem> newsItems){
        mContext = context;
        mApplication = (NewsApplication)mContext.getApplication();
        this.mItems = NewsManager.getInstance(mApplication).getSources();
        // Merging before pruning keeps sources that only gain articles from newsItems.
        updateNews(newsItems);
        //remove newsSources without any news.
        List<NewsSource> empty = new ArrayList<>();
        for(NewsSource newsSource: this.mItems){
            if(newsSource.getNews().size() == 0) empty.add(newsSource);
        }
        this.mItems.removeAll(empty);
    }

    public List<SourceCallback> getCallbacks(){
        return mCallbacks;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the default, which gives every row view type 0.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the default, which returns NO_ID because the adapter does not use stable
        // ids.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "Get count :; Returned  = "+mItems.size());
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params but leaves
        // attaching the view to RecyclerView.
        View view = LayoutInflater.from(mApplication)
                .inflate(R.layout.headlines_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final NewsSource src = mItems.get(position);
        Log.v(TAG, "Bind view at " + position
                + ", Title = " + src.getName()
                + ", Articles view == null ? "+(holder.Articles == null));

        holder.Name.setText(src.getName());
        holder.Articles.setText("("+src.getNews().size()+")");
        Picasso.with(mApplication)
                .load(src.getLogo())
                .error(R.drawable.ic_error)
                .into(holder.Thumb);

        holder.RootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(SourceCallback callback: mCallbacks){
                    callback.onClick(view, src);
                }
            }
        });
        // A long press also calls onClick, so callbacks cannot tell it from a tap; returning true
        // consumes the event.
        holder.RootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                for(SourceCallback callback: mCallbacks){
                    callback.onClick(view, src);
                }
                return true;
            }
        });
    }

    public void addAll(List<NewsItem> items){
        if(updateNews(items)){
            notifyDataSetChanged();
        }
    }

    /**
     * Matches sources by trimmed name ignoring case and checks every source without stopping, so
     * an item can be added to each source whose name matches. A duplicate is an article with the
     * same id or the same title ignoring case. An unmatched item gets a new source with its source
     * name and id, and no logo. Returns true if any article or source was added.
     */
    private boolean updateNews(List<NewsItem> items) {
        boolean dataChanged = false;
        Log.i(TAG, "Update list with "+items.size());
        for(NewsItem item: items){
            boolean found = false;
            for(NewsSource src: mItems){
                // Both the item's source name and every source's name must be non-null.
                if(item.getSourceName().trim().equalsIgnoreCase(src.getName().trim())){
                    boolean duplicate = false;
                    for(NewsItem present: src.getNews()){
                        if(present.getId() == item.getId() || present.getTitle().equalsIgnoreCase(item.getTitle())){ //same item or same article
                            duplicate = true;
                            break;
                        }
                    }
                    if(!duplicate){
                        item.setSource(src);
                        src.getNews().add(item);
                        dataChanged = true;
                    }
                    found = true;
                }
            }
            if(!found){
                NewsSource src = new NewsSource();
                src.setName(item.getSourceName());
                src.setId(item.getSourceId());
                src.getNews().add(item);
                item.setSource(src);
                mItems.add(src);
                dataChanged = true;
            }
        }

        // sources with more articles come first
        Collections.sort(mItems, new Comparator<NewsSource>() {
            @Override
            public int compare(NewsSource lhs, NewsSource rhs) {
                // Ties return 0, and Collections.sort is stable, so counts [2, 5, 5] become [5, 5,
                // 2] with the two 5s in their earlier order.
                if(lhs.getNews().size() > rhs.getNews().size()) return -1;
                if(lhs.getNews().size() < rhs.getNews().size()) return 1;
                return 0;
            }
        });

        Log.i(TAG, "Adapter has "+mItems.size()+" items after update");
        return dataChanged;
    }

    /**
     * Views are looked up once per holder, which RecyclerView reuses across binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name;
        public TextView Articles;
        public ImageView Thumb;
        public View RootView;
        public ViewHolder(View itemView) {
            super(itemView);
            Name = itemView.findViewById(R.id.name);
            Articles = itemView.findViewById(R.id.articles);
            Thumb = itemView.findViewById(R.id.thumb);
            RootView = itemView;
        }
    }
}
