/*
 * Gson target whose response field holds the list of splash ads.
 */
package com.telvafen.dabaoapp.bean;

import java.util.List;

/** The answer of /index/openapp/pop. */
public class OpenAppBean {

    private List<OpenAppBeans> response;

    public List<OpenAppBeans> getResponse() {
        return response;
    }
}
