package com.telrevan.android.newscut.api;

public class Constants
{
    public static final String BASE_PATH = "http://newsapi.org/v2/top-headlines?";
    public static final String API_KEY = "YOUR_NEWSAPI_KEY";
}
