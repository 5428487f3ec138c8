/*
 * Gson fills these private fields by name from the JSON keys advimg, jumpurl and showtime; there
 * are no setters.
 */
package com.telvafen.dabaoapp.bean;

/** One splash ad: its image, where a tap leads, and how many seconds it shows. */
public class OpenAppBeans {

    private String advimg;
    private String jumpurl;
    private int showtime;

    public String getAdvimg() {
        return advimg;
    }

    public String getJumpurl() {
        return jumpurl;
    }

    public int getShowtime() {
        return showtime;
    }
}
