/*
 * Groups news items into one ListView row per category, each row showing the category name and its
 * item count, and passes clicks on a row to every registered callback. The constructor builds a
 * map from category name to items through groupByCategory, which takes its keys from NewsManager's
 * category list. getView finds a row's category by walking the map's keys up to the requested
 * position, so row order follows the HashMap's iteration order. addAll merges more items into the
 * same map but never calls notifyDataSetChanged, while addItem does.
 */
package com.telrevan.android.newscut.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevan.android.newscut.NewsActivity;
import com.telrevan.android.newscut.NewsApplication;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ByCategoryAdapter extends BaseAdapter{
    private static final String TAG = "ByCategoryAdapter";
    /**
     * Category name to its items; getCount, getItem and getView all index into this map's
     * iteration order, not insertion order.
     */
    private final Map<String, List<NewsItem>> mNewsItems;
    private NewsActivity mContext;
    /**
     * Listeners are notified in the order they were added, on every click and long press of any
     * row.
     */
    private final LinkedList<NewsCategoryCallback> mCallbacks = new LinkedList<>();
    private NewsApplication mApplication;


    public interface NewsCategoryCallback{
        void onClick(View clickedView, String category, List<NewsItem> newsItem);
        void onLongClick(View clickedView, String category, List<NewsItem> newsItems);
    }

    public ByCategoryAdapter(NewsActivity context, List<NewsItem> newsItems){
        this.mNewsItems = groupByCategory(newsItems);
        mContext = context;
        mApplication = (NewsApplication)context.getApplication();
    }

    /**
     * Returns the live list, so callers register a listener by adding to it.
     */
    public List<NewsCategoryCallback> getCallbacks(){
        return mCallbacks;
    }

    @Override
    public int getCount() {
        // One row per key, including NewsManager categories that groupByCategory gave an empty
        // list, which show a count of (0).
        return mNewsItems.size();
    }

    @Override
    public Object getItem(int position) {
        // The list of the position-th key, as getView counts them.
        return new ArrayList<>(mNewsItems.values()).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "Get view at " + position);

        if(convertView == null){
            convertView = LayoutInflater.from(mApplication).inflate(R.layout.news_cat_row_item, null);
        }
        // The holder is built anew on each call instead of being kept as a tag, so the view
        // lookups repeat on every bind.
        ViewHolder holder = new ViewHolder(convertView);


        // A snapshot of the category's list at bind time; items added later by addAll reach the
        // callbacks only after the row is bound again.
        final List<NewsItem> items = new ArrayList<>();
        int index = 0;
        // "Not Available" stays only when position is past the last key.
        String categoryName = "Not Available", category;
        // Linear walk to the position-th key: position 2 skips two keys and takes the third, which
        // matches getItem's copy of values().
        for(String key : mNewsItems.keySet()){
            if(index == position){
                items.addAll(mNewsItems.get(key));
                categoryName = key;
                break;
            }
            index ++;
        }
        // A copy assigned once, so the anonymous listeners can capture it; categoryName is
        // reassigned and could not be captured.
        category = categoryName;
        holder.Name.setText(categoryName.toUpperCase());
        holder.Count.setText("("+items.size()+")");

        holder.RootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                for(NewsCategoryCallback callback: mCallbacks){
                    callback.onLongClick(v, category, items);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        holder.RootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NewsCategoryCallback callback: mCallbacks){
                    callback.onClick(v, category, items);
                }
            }
        });

        return convertView;
    }

    /**
     * Categories are matched ignoring case, and an item is skipped when its title, ignoring case,
     * is already in that category. An unmatched category gets a new row keyed by the item's own
     * spelling; an item without a category goes under "Unsorted News", as in groupByCategory.
     */
    public void addAll(List<NewsItem> items){
        for(NewsItem item: items){
            boolean categoryFound = false;
            // A null category is filed under the same "Unsorted News" key that groupByCategory
            // uses.
            String category = item.getCategory() != null ? item.getCategory() : "Unsorted News";
            for(String key: mNewsItems.keySet()) {
                if (key.equalsIgnoreCase(category)) {
                    boolean alreadyAdded = false;
                    List<NewsItem> itemsOfCategory = mNewsItems.get(key);
                    for(NewsItem present: itemsOfCategory){
                        // Titles of items already in the list must be non-null here.
                        if(present.getTitle().equalsIgnoreCase(item.getTitle())){
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if(!alreadyAdded) {
                        mNewsItems.get(key).add(item);
                    }
                    categoryFound = true; //a list for this category is already present.
                    break;
                }
            }
            // Example: an item in "sports" joins an existing "SPORTS" key, while an item in
            // "Weather" with no matching key creates a new "Weather" row.
            if(!categoryFound){
                List<NewsItem> itemList = new ArrayList<>();
                itemList.add(item);
                mNewsItems.put(category, itemList); //a new category is for this news. So make a list and put it inside.
            }
        }
    }

    /**
     * Matching here is exact and case-sensitive, with no title check, and an item whose category
     * has no key is dropped without notice. The view is notified only when the item was added.
     */
    public void addItem(NewsItem item) {
        for(String key: mNewsItems.keySet()) {
            if(key.equals(item.getCategory())){
                mNewsItems.get(key).add(item);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * For each item, walks NewsManager's categories in order, creating an empty list for every
     * category it passes, and stops at the first case-insensitive match. With categories [World,
     * Sports] and an item in "sports", World gets an empty list and Sports gets the item. With an
     * item in "Tech", both categories get lists and a new "Tech" key is created.
     */
    private HashMap<String, List<NewsItem>> groupByCategory(List<NewsItem> items) {
        HashMap<String, List<NewsItem>> groupedItems = new HashMap<>();

        List<NewsItem> itemList;
        for(NewsItem item: items){
            boolean categoryFound = false;
            for(String cat: NewsManager.getInstance(mApplication).getCategories()){

                if(groupedItems.containsKey(cat)) itemList = groupedItems.get(cat);
                else {
                    itemList = new ArrayList<>();
                    groupedItems.put(cat, itemList);
                }

                // equalsIgnoreCase(null) is false, so an item with a null category never matches
                // here and goes to "Unsorted News" below.
                if(cat.equalsIgnoreCase(item.getCategory())){
                    itemList.add(item);
                    categoryFound = true;
                    break;
                }
            }
            
            if(!categoryFound){
                String categoryName = "Unsorted News";
                if(item.getCategory() != null) categoryName = item.getCategory();
                // Keys for unmatched names are compared exactly, so "tech" and "Tech" become
                // separate rows.
                if(groupedItems.containsKey(categoryName))
                    groupedItems.get(categoryName).add(item);
                else{
                    itemList = new ArrayList<>();
                    itemList.add(item);
                    groupedItems.put(categoryName, itemList);
                }
            }
        }
        return groupedItems;
    }

    /**
     * Holds the row's name and count views, looked up on the view passed in.
     */
    static class ViewHolder{
        public TextView Name;
        public TextView Count;
        public View MoreInfo;
        public View RootView;

        public ViewHolder(View view) {
            this.Name = view.findViewById(R.id.cat_name);
            this.Count = view.findViewById(R.id.count);
            this.MoreInfo = view.findViewById(R.id.read_more_layout);
            this.RootView = view;
        }
    }
}
