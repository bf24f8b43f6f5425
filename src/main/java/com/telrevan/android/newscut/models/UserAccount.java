/*
 * Carries one account's details between AccountsActivity and the user store as plain fields.
 * AccountsActivity fills in e-mail and password, and sets the name only when registering. Fields
 * that are never set stay null, and Id stays 0. The password is held here exactly as typed; this
 * class does not convert it.
 */
package com.telrevan.android.newscut.models;

public class UserAccount {
    private int Id;
    private String Name;
    private String Email;
    private String Password;
    private String Country;
    private String Photo;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }
}
