package com.telrevan.android.newscut.models;

/**
 * One entry that JsonUtils.execute appends for a login or register reply.
 */
public class ActionResponse {
}
