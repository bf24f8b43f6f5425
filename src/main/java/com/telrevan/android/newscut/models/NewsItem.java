/*
 * Holds one article as plain fields, each with a getter and a setter and nothing more; no setter
 * checks or converts its value. The source is stored twice, as separate id, name, logo and URL
 * strings and as a NewsSource object, and nothing here keeps the two in step. Fields that are
 * never set stay null, and Id stays 0.
 */
package com.telrevan.android.newscut.models;

import java.util.Date;

public class NewsItem {
    private int Id;
    private String SourceId;
    private String SourceName;
    private String SourceLogo;
    private String SourceUrl;
    private String Title;
    private String Content;
    /**
     * NewsActivity.showNewsItem parses this string to open the article.
     */
    private String Url;
    private String Category;
    private String Image;
    /**
     * setDate stores the caller's Date object itself, so changing that object later also changes
     * this article's date.
     */
    private Date Date;
    private String Author;
    /**
     * Set independently of the four source strings above; either one may be null while the other
     * is filled.
     */
    private NewsSource Source;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getSourceId() {
        return SourceId;
    }

    public void setSourceId(String sourceId) {
        SourceId = sourceId;
    }

    public String getSourceName() {
        return SourceName;
    }

    public void setSourceName(String sourceName) {
        SourceName = sourceName;
    }

    public String getSourceLogo() {
        return SourceLogo;
    }

    public void setSourceLogo(String sourceLogo) {
        SourceLogo = sourceLogo;
    }

    public String getSourceUrl() {
        return SourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        SourceUrl = sourceUrl;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public Date getDate() {
        return Date;
    }

    public void setDate(Date date) {
        Date = date;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public NewsSource getSource() {
        return Source;
    }

    public void setSource(NewsSource source) {
        Source = source;
    }

    /**
     * What NewsManager.updateSourceNews is asked for; it holds nothing yet.
     */
    public static class NewsFilter {
    }
}
