/*
 * Checks ServerConfig's static state for each server type. setServerByType rewrites the shared
 * user agent, base URL and page list, and isInUrlList matches a URL against that list. Because the
 * state is static, the defaults are read before any type is switched.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvafen.dabaoapp.app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void eachFlavorHasItsServerAndPages() {
        // the application picked this app's type, 12
        assertEquals("_android_app_visitor_speed_tg2", MyApplication.userAgent);
        assertEquals(List.of("https://fasth5.portal.example/index.html", "https://fasth5.portal.example/category",
                "https://fasth5.portal.example/mygames", "https://fasth5.portal.example/integral",
                "https://fasth5.portal.example/user.html"), ServerConfig.urlList);

        // Each call replaces the whole list rather than adding to it. Type 9 changes the host of
        // the second entry, and type 2 leaves the list empty while still setting baseUrl.
        ServerConfig.setServerByType(1);
        assertEquals("_android_app_v1.7_syjplus_newsyj5.0", MyApplication.userAgent);
        assertEquals(List.of("https://www.portal.example/index.html", "https://www.portal.example/gamelist.html",
                "https://www.portal.example/integral.html", "https://www.portal.example/user.html"), ServerConfig.urlList);

        ServerConfig.setServerByType(9);
        assertEquals("https://fast.portal.example/category", ServerConfig.urlList.get(1));

        ServerConfig.setServerByType(2);
        assertEquals("https://www.portal.example", ServerConfig.baseUrl);
        assertTrue(ServerConfig.urlList.isEmpty());
    }

    @Test
    public void aUrlIsInTheListWhenItContainsAListedPage() {
        // Matching is by containment, so a listed page followed by a query string still matches. A
        // page that is not in the list does not match.
        assertTrue(ServerConfig.isInUrlList("https://fasth5.portal.example/mygames?tab=2"));
        assertFalse(ServerConfig.isInUrlList("https://fasth5.portal.example/gamelist?id=7"));
    }
}
