/*
 * Plain holder pairing a photo URL or resource ID with a description. The three-argument
 * constructor sets all three fields.
 */
package com.seltario.amsf.models.api;

public class Photo {
    public String Description;
    public String PhotoURL;
    public int PhotoResID;
    public Photo() {

    }

    public Photo(String photoURL, int photoResID, String Description) {
        this.PhotoURL = photoURL;
        this.PhotoResID = photoResID;
        this.Description = Description;
    }
}
