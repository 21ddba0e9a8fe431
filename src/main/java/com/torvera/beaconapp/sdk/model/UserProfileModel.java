/*
 * A mutable bean of four fields with plain getters and setters, so one instance can be read from a
 * reply, edited and sent back; an unset id reads as 0 and unset text as null.
 */
package com.torvera.beaconapp.sdk.model;

/**
 * The user's profile as getUserByUsername returns it and updateUserDetails takes it.
 */
public class UserProfileModel {

    private int id;
    private String username;
    private String name;
    private String phone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
