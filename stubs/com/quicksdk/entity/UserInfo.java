// Stand-in for the Quick channel SDK (sign-in and billing), which no registry serves.
package com.quicksdk.entity;

/**
 * The channel account that signed in.
 */
public class UserInfo {
    private String uid;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }
}
