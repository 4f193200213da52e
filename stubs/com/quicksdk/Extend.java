// Stand-in for the Quick channel SDK (sign-in and billing), which no registry serves.
package com.quicksdk;

public class Extend {
    /**
     * The stand-in's own channel type.
     */
    private static final int CHANNEL_TYPE = 24;
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public int getChannelType() {
        return CHANNEL_TYPE;
    }
}
