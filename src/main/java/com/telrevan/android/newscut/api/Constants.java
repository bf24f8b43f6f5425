package com.telrevan.android.newscut.api;

public class Constants
{
    /**
     * The system property "newscut.api", e.g. http://127.0.0.1:8089, points every request at
     * another server; without it the requests go to the news API itself.
     */
    private static final String API_HOST = System.getProperty("newscut.api");
    public static final String BASE_PATH = (API_HOST != null ? API_HOST : "http://newsapi.org") + "/v2/top-headlines?";
    public static final String API_PATH = (API_HOST != null ? API_HOST : "https://newsapi.org") + "/v2/";
    public static final String API_KEY = "YOUR_NEWSAPI_KEY";
}
