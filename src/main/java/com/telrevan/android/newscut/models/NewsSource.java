/*
 * Plain mutable holder for one news source: id, name, logo and url strings plus its list of news
 * items.
 */
package com.telrevan.android.newscut.models;

import java.util.LinkedList;
import java.util.List;

public class NewsSource {
    private String Id;
    private String Name;
    private String Logo;
    private String Url;
    private List<NewsItem> News;

    public NewsSource() {
        // Starts with an empty list so callers can add items through getNews() without calling
        // setNews first; setNews swaps the list itself.
        News = new LinkedList<>();
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getLogo() {
        return Logo;
    }

    public void setLogo(String logo) {
        Logo = logo;
    }

    public List<NewsItem> getNews() {
        return News;
    }

    public void setNews(List<NewsItem> news) {
        News = news;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }
}
