/*
 * Lists single news items in a ListView, each row showing title, content, a formatted date, the
 * article image and the source logo. Taps on the row and on its read-more area go to registered
 * callbacks. The adapter keeps the list passed to its constructor and appends to it, skipping any
 * item whose id is already present and notifying the view after each append.
 */
package com.telrevan.android.newscut.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.models.NewsItem;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public class NewsAdapter extends BaseAdapter{
    private static final String TAG = "NewsAdapter";
    /**
     * Stored as given, so appends made by addItem also change the caller's list.
     */
    private final List<NewsItem> mNewsItems;
    private Context mContext;
    private final LinkedList<NewsItemCallbacks> mCallbacks = new LinkedList<>();

    public interface NewsItemCallbacks{
        void onViewMore(View clickedView, NewsItem item);
        void onClick(View clickedView, NewsItem item);
    }

    public NewsAdapter(Context context, List<NewsItem> newsItems){
        mNewsItems = newsItems;
        mContext = context;
    }

    public List<NewsItemCallbacks> getNewsItemCallbacks(){
        return mCallbacks;
    }

    @Override
    public int getCount() {
        return mNewsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNewsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the article's own id, the same key addItem uses to reject duplicates.
        return mNewsItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "Get view at "+position);

        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.news_row_item, null);
        }

        ViewHolder holder = new ViewHolder(convertView);
        final NewsItem item = mNewsItems.get(position);
        holder.Title.setText(item.getTitle());
        holder.Content.setText(item.getContent());
        // A new formatter on every bind, with a 12-hour clock plus AM/PM marker in the default
        // locale and time zone; getDate() must not be null.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a");
        holder.Date.setText(format.format(item.getDate()));

        Log.i(TAG, "PICASSO : Load Image from \""+ item.getImage()+"\"");
        // Two separate asynchronous loads, the article image and the source logo, each falling
        // back to ic_error.
        Picasso.with(mContext)
                .load(item.getImage())
                .error(R.drawable.ic_error)
                .into(holder.Thumb);
        Picasso.with(mContext)
                .load(item.getSourceLogo())
                .error(R.drawable.ic_error)
                .into(holder.SourceThumb);
        // A tap on the read-more area goes to onViewMore, and a tap elsewhere on the row goes to
        // onClick.
        holder.MoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NewsItemCallbacks callbacks: mCallbacks){
                    callbacks.onViewMore(v, item);
                }
            }
        });
        holder.RootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NewsItemCallbacks callbacks: mCallbacks){
                    callbacks.onClick(v, item);
                }
            }
        });

        return convertView;
    }

    /**
     * Each item that is actually added triggers its own notification, so n new items cause n
     * refreshes.
     */
    public void addAll(List<NewsItem> items){
        for(NewsItem item: items)
            addItem(item);
    }

    /**
     * A linear id scan, so every add costs time proportional to the list length.
     */
    public void addItem(NewsItem item) {
        for(NewsItem present: mNewsItems){
            if(present.getId() == item.getId()) return;
        }
        mNewsItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Wraps the row's views, looked up anew on every getView call.
     */
    static class ViewHolder{
        public TextView Title;
        public TextView Content;
        public TextView SourceName;
        public TextView Date;
        public View MoreInfo;
        public ImageView Thumb;
        public ImageView SourceThumb;
        public View RootView;

        public ViewHolder(View view) {
            this.Thumb = view.findViewById(R.id.thumb);
            this.SourceThumb = view.findViewById(R.id.src_thumb);
            this.Title = view.findViewById(R.id.title);
            this.Content = view.findViewById(R.id.content);
            this.SourceName = view.findViewById(R.id.src_name);
            this.Date = view.findViewById(R.id.date);
            this.MoreInfo = view.findViewById(R.id.read_more_layout);
            this.RootView = view;
        }
    }
}
