/*
 * Stores users and news items in a local SQLite database through SQLiteOpenHelper. Passwords go
 * through hashPassword, which produces a "salt:hash" string, before createUser inserts them.
 * findUser rehashes a login attempt with each stored salt and compares the results. News rows keep
 * their source's fields and a date written with dateFormat. The read methods parse that date back
 * with the same pattern, and getAllNewsItems links each item to a NewsSource in the NewsManager's
 * shared source list, adding sources it does not find there.
 */
package com.telrevan.android.newscut.userstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;
import com.telrevan.android.newscut.models.UserAccount;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DbContext extends SQLiteOpenHelper {

    private static final String TAG = "DbContext";
    // Users table name
    private static final String Users_Table = "users";

    // Users Table Columns names
    private static final String User_Id = "id";
    private static final String User_Name = "name";
    private static final String User_Email = "email";
    private static final String User_Password = "password";
    private static final String User_Country = "country";
    private static final String User_Photo = "photo";

    // News
    private static final String News_Table = "news";

    // News Columns
    private static final String News_Id = "id";
    /**
     * Each news row carries a copy of its source's id, name, logo and url, which lets
     * getAllNewsItems rebuild a NewsSource from the row alone.
     */
    private static final String Source_Id = "source_id";
    private static final String Source_Name = "source_name";
    private static final String Source_Logo = "source_logo";
    private static final String Source_Url = "source_url";
    private static final String News_Title = "title";
    private static final String News_Content = "content";
    private static final String News_Url = "url";
    private static final String News_Category = "cat";
    private static final String News_Image = "img";
    private static final String News_Date = "date";
    private static final String News_Author = "author";

    // All Static variables
    // Database Version
    private static final int Db_Version = 1;
    // Database Name
    private static final String Db_Name = "userstore";
    /**
     * The one pattern used both to write News_Date in createNews and to parse it in the read
     * methods. Changing it makes rows already stored fail to parse, and those rows then fall back
     * to the current time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Supplies the shared source list that getAllNewsItems searches and appends to.
     */
    private NewsManager mNewsManager;

    public DbContext(Context context, NewsManager manager) {
        // SQLiteOpenHelper runs onCreate the first time the database is opened and onUpgrade when
        // Db_Version is higher than the stored version.
        super(context, Db_Name, null, Db_Version);
        mNewsManager = manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY id is SQLite's rowid, so insert assigns it. The password column
        // holds the "salt:hash" string from hashPassword, never the plain text.
        String CREATE_Users_Table = "CREATE TABLE " + Users_Table + "("
                + User_Id + " INTEGER PRIMARY KEY," + User_Name + " TEXT,"
                + User_Email + " TEXT," + User_Country + " TEXT,"
                + User_Photo + " TEXT,"
                + User_Password + " TEXT" + ")";
        db.execSQL(CREATE_Users_Table);

        // The date column holds text formatted by dateFormat. The ids in source_id are kept as
        // TEXT.
        String CREATE_News_Table = "CREATE TABLE " + News_Table + "("
                + News_Id + " INTEGER PRIMARY KEY," + Source_Id + " TEXT,"
                + Source_Name + " TEXT," + Source_Logo + " TEXT,"
                + Source_Url + " TEXT," + News_Title + " TEXT,"
                + News_Content + " TEXT," + News_Url + " TEXT,"
                + News_Image + " TEXT," + News_Category + " TEXT," + News_Date + " Date,"
                + News_Author + " TEXT"
                + ")";
        db.execSQL(CREATE_News_Table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, so every stored user and news item is lost before
        // the tables are rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + Users_Table);
        db.execSQL("DROP TABLE IF EXISTS " + News_Table);

        onCreate(db);
    }

    /**
     * CRUD Operations
     */
    public long createUser(UserAccount user) {
        // Returns the rowid from insert, or -1 when SQLite rejects the row.
        long id = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(User_Name, user.getName());
            values.put(User_Email, user.getEmail());
            // A null salt makes a fresh random salt for each user, so two users with the same
            // password store different strings.
            values.put(User_Password, hashPassword(user.getPassword(), null));
            values.put(User_Country, user.getCountry());
            values.put(User_Photo, user.getPhoto());

            // Inserting Row
            id = db.insert(Users_Table, null, values);
            db.close();
        } catch (Exception e) {
            throw e;
        }
        return id;
    }

    public NewsItem findNewsItem(int newsId, int newsSourceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Both ids are bound as strings. Only the first matching row is read, and the method
        // returns null when nothing matches.
        Cursor cursor = db.rawQuery("SELECT * FROM " + News_Table + " WHERE " + News_Id + "=? AND " +
                        Source_Id + "=?",
                new String[]{newsId+"",newsSourceId+""});
        NewsItem item = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new NewsItem();
            item.setId(cursor.getInt(cursor.getColumnIndex(News_Id)));
            item.setSourceId(cursor.getString(cursor.getColumnIndex(Source_Id)));
            item.setSourceName(cursor.getString(cursor.getColumnIndex(Source_Name)));
            item.setSourceLogo(cursor.getString(cursor.getColumnIndex(Source_Logo)));
            item.setSourceUrl(cursor.getString(cursor.getColumnIndex(Source_Url)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(News_Title)));
            item.setContent(cursor.getString(cursor.getColumnIndex(News_Content)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(News_Url)));
            item.setCategory(cursor.getString(cursor.getColumnIndex(News_Category)));
            item.setImage(cursor.getString(cursor.getColumnIndex(News_Image)));
            String date = cursor.getString(cursor.getColumnIndex(News_Date));
            // A stored date that does not fit the pattern is replaced by the current time, so the
            // item still loads.
            try {
                item.setDate(dateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                item.setDate(Calendar.getInstance().getTime());
            }
            item.setAuthor(cursor.getString(cursor.getColumnIndex(News_Author)));

            cursor.close();
        } else {
            cursor.close();
            db.close();
        }

        return item;
    }

    /**
     * Besides returning every row, this can grow mNewsManager.getSources(): a row whose source
     * name is not already in that list adds a new source to it.
     */
    public List<NewsItem> getAllNewsItems() {
        List<NewsItem> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + News_Table, null);
        if (cursor.moveToFirst()) {
            do {
                NewsItem item = new NewsItem();
                item.setId(cursor.getInt(cursor.getColumnIndex(News_Id)));
                String sourceId = cursor.getString(cursor.getColumnIndex(Source_Id));
                item.setSourceId(sourceId);
                String sourceName = cursor.getString(cursor.getColumnIndex(Source_Name));
                item.setSourceName(sourceName);
                String sourceLogo = cursor.getString(cursor.getColumnIndex(Source_Logo));
                item.setSourceLogo(sourceLogo);
                String sourceUrl = cursor.getString(cursor.getColumnIndex(Source_Url));
                item.setSourceUrl(sourceUrl);
                item.setTitle(cursor.getString(cursor.getColumnIndex(News_Title)));
                item.setContent(cursor.getString(cursor.getColumnIndex(News_Content)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(News_Url)));
                item.setCategory(cursor.getString(cursor.getColumnIndex(News_Category)));
                item.setImage(cursor.getString(cursor.getColumnIndex(News_Image)));
                String date = cursor.getString(cursor.getColumnIndex(News_Date));
                try {
                    item.setDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    item.setDate(Calendar.getInstance().getTime());
                }
                item.setAuthor(cursor.getString(cursor.getColumnIndex(News_Author)));
                boolean added = false;
                // Names are compared ignoring case, so a row with "bbc news" links to a source
                // named "BBC News". A matched item is only linked to that source and is not added
                // to its news list.
                for (NewsSource newsSource : mNewsManager.getSources()) {
                    if (newsSource.getName().equalsIgnoreCase(sourceName)) {
                        item.setSource(newsSource);
                        added = true;
                        break;
                    }
                }
                // The new source is built from the row's own columns and holds this item. It is
                // appended to the manager's list, so later rows with the same name match it.
                if (!added) {
                    NewsSource source = new NewsSource();
                    source.setName(sourceName);
                    source.setLogo(sourceLogo);
                    source.setId(sourceId);
                    source.setUrl(sourceUrl);
                    item.setSource(source);
                    source.getNews().add(item);
                    mNewsManager.getSources().add(source);
                }
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * The item's id is not written, so the table assigns a new one. getDate() is formatted with
     * dateFormat and must hold a date.
     */
    public long createNews(NewsItem newsItem) {
        long id = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(Source_Id, newsItem.getSourceId());
            values.put(Source_Name, newsItem.getSourceName());
            values.put(Source_Logo, newsItem.getSourceLogo());
            values.put(Source_Url, newsItem.getSourceUrl());
            values.put(News_Content, newsItem.getContent());
            values.put(News_Author, newsItem.getAuthor());
            values.put(News_Date, dateFormat.format(newsItem.getDate()));
            values.put(News_Image, newsItem.getImage());
            values.put(News_Title, newsItem.getTitle());
            values.put(News_Url, newsItem.getUrl());
            values.put(News_Category, newsItem.getCategory());

            // Inserting Row
            id = db.insert(News_Table, null, values);
            db.close();
        } catch (Exception e) {
            throw e;
        }
        return id;
    }

    /**
     * Several rows may share an email, and each is checked in turn. The first whose stored hash
     * matches sets the account's id and gives true.
     */
    public boolean findUser(UserAccount account) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Users_Table + " WHERE " + User_Email + "=?",
                new String[]{account.getEmail()});
        while (cursor.moveToNext()) {
            String stored = cursor.getString(cursor.getColumnIndex(User_Password));
            // A row that holds no "salt:hash" never matches.
            if (stored != null && stored.indexOf(':') > 0
                    && MessageDigest.isEqual(stored.getBytes(), hashPassword(account.getPassword(), stored.split(":")[0]).getBytes())) {
                // Column 0 is id, the first column in CREATE TABLE, and SELECT * keeps that order.
                account.setId(cursor.getInt(0));
                cursor.close();
                return true;
            }
        }

        cursor.close();
        db.close();
        return false;
    }

    /**
     * A password as the users table keeps it: "salt:hash", both Base64, the hash PBKDF2 over the
     * password and the salt. A null salt makes a new random one.
     */
    private static String hashPassword(String password, String salt) {
        // 16 random bytes give a 24-character Base64 salt ("==" padding included). The Base64
        // alphabet has no ':', so split(":")[0] in findUser recovers the salt exactly.
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        try {
            // PBKDF2 runs 10000 iterations for a 256-bit key: 32 bytes, or 44 Base64 characters.
            // With a 24-character salt the stored string is 24 + 1 + 44 = 69 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so callers such as createUser and findUser need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Formats a date with the same pattern used for News_Date.
     */
    private String getDateTime(Date date) {
        return dateFormat.format(date);
    }
}
