/*
 * Shows news sources as ListView rows with name, website, article count and a logo loaded by
 * Picasso, and passes clicks on a row to registered callbacks together with that row's NewsSource.
 * The constructor starts from NewsManager's source list and merges the given items into it through
 * groupBySource, matching sources by name and articles by title, both ignoring case. addItem and
 * addNewsItem merge later sources and articles with the same matching, and call
 * notifyDataSetChanged only when something new was added. mItems is the list object that
 * getSources returned, so new sources are appended to that object.
 */
package com.telrevan.android.newscut.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevan.android.newscut.NewsActivity;
import com.telrevan.android.newscut.NewsApplication;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class BySourceAdapter extends BaseAdapter {
    private static final String TAG = "BySourceAdapter";
    /**
     * Rows follow this list's order; each position indexes it directly.
     */
    private final List<NewsSource> mItems;
    private final LinkedList<NewsSourceCallback> mCallbacks = new LinkedList<>();
    private NewsActivity mActivity;

    public interface NewsSourceCallback{
        void onClick(View clickedView, NewsSource source);
        void onLongClick(View clickedView, NewsSource source);
    }
    public BySourceAdapter(NewsActivity activity, List<NewsItem> newsItems){
        mActivity = activity;
        mItems = groupBySource(newsItems, activity);
    }

    public List<NewsSourceCallback> getCallbacks(){
        return mCallbacks;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "Get view at " + position);

        if(convertView == null){
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.news_src_row_item, null);
        }

        ViewHolder holder = new ViewHolder(convertView);
        // Captured by the listeners below, so every callback gets the source bound to this row at
        // bind time.
        final NewsSource src = mItems.get(position);

        // A null name or URL shows a placeholder instead of failing.
        holder.Name.setText(src.getName() != null ? src.getName().toUpperCase() : "NOT AVAILABLE");
        holder.Url.setText(src.getUrl() != null ? src.getUrl() : "< NOT AVAILABLE >");
        holder.Count.setText("("+src.getNews().size()+")");
        // The logo loads asynchronously into the row's image, and the ic_error drawable is shown
        // if loading fails.
        Picasso.with(mActivity)
                .load(src.getLogo())
                .error(R.drawable.ic_error)
                .into(holder.Thumb);

        holder.RootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NewsSourceCallback callback: mCallbacks){
                    callback.onClick(v, src);
                }
            }
        });
        holder.RootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                for(NewsSourceCallback callback: mCallbacks){
                    callback.onLongClick(v, src);
                }
                // Consumes the long press so the click callbacks do not also run.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Each source goes through addItem, so a name already present is merged instead of duplicated.
     */
    public void addAll(List<NewsSource> items){
        for(NewsSource item: items)
            addItem(item);
    }

    /**
     * An existing source matched by name ignoring case receives the incoming source's articles
     * through addNewsItem, which can notify once per new article. Otherwise the whole source is
     * appended. An incoming source with a null name never matches and is always appended.
     */
    public void addItem(NewsSource item) {
        boolean found = false;
        for(NewsSource compare: mItems){
            if(compare.getName() != null && compare.getName().equalsIgnoreCase(item.getName())){
                found = true;
                for(NewsItem news: item.getNews()){
                    addNewsItem(news);
                }
                break;
            }
        }

        if(!found){
            mItems.add(item);
            notifyDataSetChanged();
        }
    }

    public void addAllNewsItem(List<NewsItem> items){
        for(NewsItem item:items)
            addNewsItem(item);
    }

    /**
     * Returns true only when the item was appended to the first source whose name matches its
     * source name. It returns false for a duplicate title, where the existing article gets its
     * source link filled in if missing, and when no source matches, in which case the item is
     * dropped and no new source is made.
     */
    public boolean addNewsItem(NewsItem item){
        for(NewsSource source: mItems){
            if(source.getName() != null && source.getName().equalsIgnoreCase(item.getSourceName())){
                boolean newItem = true;
                for(NewsItem news: source.getNews()){
                    if(news.getTitle().equalsIgnoreCase(item.getTitle())){
                        newItem = false;
                        if(news.getSource() == null) news.setSource(source);
                        break;
                    }
                }
                if(newItem){
                    source.getNews().add(item);
                    notifyDataSetChanged();
                    return true;
                }
                // Stops at the first matching source even when the item was a duplicate there.
                break;
            }
        }
        return false;
    }

    /**
     * Merges items into NewsManager's source list: an item joins the source with its source name
     * unless that source already has the same title, and an item with no matching source gets a
     * new source built from its source name, id and logo. Every source already in the list must
     * have a non-null name, since getName() is dereferenced directly.
     */
    public static List<NewsSource> groupBySource(List<NewsItem> newsItems, NewsActivity context) {
        List<NewsSource> sources = NewsManager.getInstance((NewsApplication)context.getApplication()).getSources();

        for(NewsItem item: newsItems){
            boolean found = false;
            for(NewsSource src: sources){
                if(src.getName().equalsIgnoreCase(item.getSourceName())){
                    for(NewsItem present: src.getNews()){
                        if(present.getTitle().equalsIgnoreCase(item.getTitle())){
                            if(present.getSource() == null) present.setSource(src);
                            found = true;
                            break;
                        }
                    }
                    // found was set by the title loop only for a duplicate; otherwise the item is
                    // appended, and found is then set anyway so the new-source branch below is
                    // skipped.
                    if(!found) src.getNews().add(item);
                    found = true;
                    break;
                }
            }

            if(!found){
                NewsSource src = new NewsSource();
                src.setName(item.getSourceName());
                src.setId(item.getSourceId());
                src.setLogo(item.getSourceLogo());
                item.setSource(src);
                src.getNews().add(item);

                sources.add(src);
            }
        }

        return sources;
    }

    /**
     * Looks up the row's views and hides the read-more area on every row it wraps, recycled ones
     * included.
     */
    static class ViewHolder{
        public TextView Name;
        public TextView Url;
        public TextView Count;
        public ImageView Thumb;
        public View MoreInfo;
        public View RootView;

        public ViewHolder(View view) {
            this.Thumb = view.findViewById(R.id.src_thumb);
            this.Name = view.findViewById(R.id.src_name);
            this.Url = view.findViewById(R.id.website);
            this.Count = view.findViewById(R.id.count);
            this.MoreInfo = view.findViewById(R.id.read_more_layout);
            this.MoreInfo.setVisibility(View.GONE);

            this.RootView = view;
        }
    }
}
