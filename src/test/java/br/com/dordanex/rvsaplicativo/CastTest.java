/*
 * Tests how MainActivity and PlayerActivity hand the current station to a Cast session. castTo
 * reads the activity's private sessionListener by reflection and fires onSessionStarted with
 * mocked CastSession and RemoteMediaClient objects. It then captures the MediaLoadRequestData
 * passed to load and returns its MediaInfo. Station URLs end in "@" plus a kind, and set changes
 * stationUrls and stationIndex so that each kind's content type, stream type and metadata type can
 * be checked.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private Host host;

    @After
    public void leave() {
        // Every test assigns host on its first line, so host is set by the time this runs.
        host.close();
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
     * has to be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Starts a session on the activity's listener; gives the media its client was asked to load. */
    @SuppressWarnings("unchecked")
    private static MediaInfo castTo(Object activity) throws Exception {
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        // The listener gets its client from the session, so this stub sends its load call to the
        // mock.
        when(session.getRemoteMediaClient()).thenReturn(client);
        ((SessionManagerListener<CastSession>) field(activity, "sessionListener")).onSessionStarted(session, "session");
        ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        // verify with no count demands exactly one load call on this new mock.
        verify(client).load(request.capture());
        return request.getValue().getMediaInfo();
    }

    @Test
    public void aStartedSessionLoadsTheStationWithTheMediaInfoOfItsKind() throws Exception {
        host = new Host().launch();
        MediaInfo ice = castTo(host.activity);
        // The default station, at index 0, is cast with its URL unchanged as live MP3 music.
        assertEquals("http://127.0.0.1:8765/radio/1", ice.getContentUrl());
        assertEquals("audio/mp3", ice.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, ice.getStreamType());
        assertEquals(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, ice.getMetadata().getMediaType());
        set(host.activity, "stationUrls", new String[]{"http://127.0.0.1:8765/radio/2@SHOUT_AAC", "http://127.0.0.1:8765/hls.m3u8@HLS_MP3",
                "http://127.0.0.1:8765/tv/playlist.m3u8@VIDEO"});
        MediaInfo shout = castTo(host.activity);
        // For "…/radio/2@SHOUT_AAC", the kind is stripped and a ";" added, giving "…/radio/2;"
        // with type audio/mp4.
        assertEquals("http://127.0.0.1:8765/radio/2;", shout.getContentUrl());
        assertEquals("audio/mp4", shout.getContentType());
        set(host.activity, "stationIndex", 1);
        MediaInfo hls = castTo(host.activity);
        assertEquals("http://127.0.0.1:8765/hls.m3u8", hls.getContentUrl());
        assertEquals("application/x-mpegurl", hls.getContentType());
        assertEquals("mp3", hls.getHlsSegmentFormat());
        set(host.activity, "stationIndex", 2);
        MediaInfo video = castTo(host.activity);
        // VIDEO gives "application/x-mpegURL", in a different case from the HLS audio type, with
        // movie metadata.
        assertEquals("application/x-mpegURL", video.getContentType());
        assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, video.getMetadata().getMediaType());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStationUrlWithoutKindToastsAndLoadsNothing() throws Exception {
        host = new Host().launch();
        set(host.activity, "stationUrls", new String[]{"http://127.0.0.1:8765/radio/1"});
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        when(session.getRemoteMediaClient()).thenReturn(client);
        ((SessionManagerListener<CastSession>) field(host.activity, "sessionListener")).onSessionStarted(session, "session");
        assertEquals("A URL dessa rádio não está correta", ShadowToast.getTextOfLatestToast());
        ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        // load is still called once after the toast, but the request carries no MediaInfo.
        verify(client).load(request.capture());
        assertNull(request.getValue().getMediaInfo());
    }

    @Test
    public void playerActivityCastsItsVideoAndMenusShowTheCastButton() throws Exception {
        host = new Host().launch();
        // Running 100 ms lets the toolbar menu be inflated before it is read.
        host.run(100);
        Menu menu = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item)) instanceof MediaRouteActionProvider);
        assertEquals("Equalizador", menu.findItem(R.id.action_buffer).getTitle().toString());
        Intent intent = new Intent(host.app, PlayerActivity.class).putExtra("BROWSER_URL", "2");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue(MenuItemCompat.getActionProvider(shadowOf(player).getOptionsMenu().findItem(R.id.media_route_menu_item))
                instanceof MediaRouteActionProvider);
        // The player holds no castContext here, yet its listener still loads the video when a
        // session starts.
        assertNull(field(player, "castContext"));
        MediaInfo video = castTo(player);
        assertEquals("http://127.0.0.1:8765/tv/playlist.m3u8", video.getContentUrl());
        assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, video.getMetadata().getMediaType());
        player.finish();
        // Checks the receiver application id that the options provider returns.
        assertEquals("CC1AD845", new mCastOptionsProvider().getCastOptions(host.app).getReceiverApplicationId());
    }

}
