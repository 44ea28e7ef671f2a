/*
 * Robolectric tests for BrowserActivity. The activity is opened with a "BROWSER_URL" extra that
 * points at a page of the local StationServer. One test checks that the activity loads that page
 * and that Back walks the WebView history before finishing. The other calls the installed
 * WebViewClient directly to see which links stay in the WebView and which are handed to another
 * app as ACTION_VIEW intents.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StationServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Lies under StationServer.BASE, so loads go to the local test server.
     */
    private static final String PAGE = StationServer.BASE + "/site/programacao";
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private WebView web;

    @Before
    public void open() {
        // The activity reads the page to load from the "BROWSER_URL" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("BROWSER_URL", PAGE);
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView1);
    }

    @Test
    public void loadsItsUrlAndBackWalksThePageHistory() {
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The pages the user visits, as the web engine records them.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(StationServer.BASE + "/site/noticias");
        // The user leaves for another app and comes back.
        controller.pause().stop().restart().start().resume();
        // With two pages in the history, the first Back calls goBack once and keeps the activity
        // open; the second Back finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkRules() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[] outside = {"rtsp://127.0.0.1/tv", StationServer.BASE + "/tv/playlist.m3u8", "https://facebook.com/rvs",
                "https://instagram.com/rvs", "https://wa.me/whatsapp"};
        for (String url : outside) {
            // Each outside link is overridden and started as ACTION_VIEW with that URL as its
            // data. peek reads the start and get removes it, so the next loop pass sees only its
            // own start.
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().getAction());
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // A page of the site stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, StationServer.BASE + "/site/noticias"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String market = "market://details?id=br.com.dordanex.rvsaplicativo";
        assertTrue(client.shouldOverrideUrlLoading(web, market));
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, starting an activity fails when nothing resolves the intent. The market
        // link then returns false and loads the store web page in the WebView instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web, market));
        assertEquals("http://play.google.com/store/apps/details?id=br.com.dordanex.rvsaplicativo", shadowOf(web).getLastLoadedUrl());
        // No app for a stream: the screen stays.
        assertTrue(client.shouldOverrideUrlLoading(web, "rtsp://127.0.0.1/tv"));
    }
}
