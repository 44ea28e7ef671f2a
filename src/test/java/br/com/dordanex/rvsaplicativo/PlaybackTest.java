/*
 * End-to-end playback tests of MainActivity and Servico against the local StationServer, driven
 * through Host, which starts the service and lets app time pass. They check the starting station,
 * the track title and album art as they arrive on screen and in the foreground notification, and
 * the rules for art lookups and metadata titles. They also check stopping and restarting from the
 * button, media keys and notification actions, changing stations, and the response to audio focus
 * changes. Waits use runUntil with a limit, since the streams and lookups arrive on background
 * threads.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.media3.common.MediaMetadata;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @After
    public void leave() {
        host.close();
    }

    /**
     * Compares the text with every title StationServer can serve.
     */
    private boolean isServerTitle(String text) {
        for (int track = 0; track < StationServer.TRACKS.length; track++) {
            if (StationServer.title(track).equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes the view holds a BitmapDrawable, which is what it shows once art has loaded or been
     * set as a bitmap.
     */
    private Bitmap art() {
        return ((BitmapDrawable) ((ImageView) host.activity.findViewById(R.id.imgAlbumArt)).getDrawable()).getBitmap();
    }

    @Test
    public void startsOnTheFirstStationWhenNoneIsSaved() throws Exception {
        host = new Host().launch();
        // With no station saved, index 0 is chosen and announced in a toast.
        assertEquals("Emissora selecionada: Rádio RVS", ShadowToast.getTextOfLatestToast());
        assertEquals("Rádio RVS", host.text(R.id.autoCompleteTextView));
        assertEquals(Servico.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        // Servico is both started and bound, through a single connection.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(host.runUntil(10000, () -> host.text(R.id.textViewEstado).equals("Tocando")));
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        assertEquals("http://127.0.0.1:8765/radio/1", Host.playing());
    }

    @Test
    public void startsOnTheSavedStation() throws Exception {
        host = new Host();
        // Saved station 1 has to play radio/2.
        host.saveStation(1);
        host.launch();
        assertEquals("Rádio RVS Clássicos", host.text(R.id.autoCompleteTextView));
        host.run(1000);
        assertEquals("http://127.0.0.1:8765/radio/2", Host.playing());
    }

    @Test
    public void showsTheStreamsTrackAndFollowsItsChanges() throws Exception {
        host = new Host().launch();
        assertTrue(host.runUntil(15000, () -> isServerTitle(host.text(R.id.textViewCantor))));
        assertEquals("Tocando", host.text(R.id.textViewEstado));
        assertEquals(R.drawable.btn_stop, host.image(R.id.imgPlayPause));
        String first = host.text(R.id.textViewCantor);
        // Its counter was reset as the track showed; one poll loop counts one tick each 150 ms,
        // also after a pause.
        host.controller.pause().resume();
        host.run(1500);
        java.lang.reflect.Field ticks = host.activity.updateTask.getClass().getDeclaredField("ticks");
        ticks.setAccessible(true);
        // 1500 ms at one tick per 150 ms gives 10 ticks; a limit of 11 allows one extra, and a
        // second loop left running after resume would count about twice as many.
        assertTrue(ticks.getInt(host.activity.updateTask) <= 11);
        // Waits for the stream to move to its next track.
        assertTrue(host.runUntil(15000, () -> !host.text(R.id.textViewCantor).equals(first)));
        assertTrue(isServerTitle(host.text(R.id.textViewCantor)));
    }

    @Test
    public void albumArtOfTheTrackReachesTheScreenAndTheNotification() throws Exception {
        host = new Host().launch();
        assertTrue(host.runUntil(30000, () -> host.image(R.id.imgAlbumArt) != R.drawable.albumart));
        assertEquals(300, art().getWidth());
        int colour = art().getPixel(150, 150);
        // The served art is a solid image in one of these three colours.
        assertTrue(Arrays.asList(Color.parseColor("#E53935"), Color.parseColor("#1E88E5"), Color.parseColor("#43A047")).contains(colour));
        // Gives the service time to put the new art into its notification.
        host.run(500);
        assertFalse(Servico.isDefaultLogo());
        Bitmap icon = shadowOf(host.service()).getLastForegroundNotification().getLargeIcon().getBitmap();
        assertEquals(colour, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void artLookupRules() throws Exception {
        host = new Host().launch();
        // Centova: a reply that is no JSON leaves the art; an empty imageurl shows the default.
        Bitmap marker = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        ((ImageView) host.activity.findViewById(R.id.imgAlbumArt)).setImageBitmap(marker);
        // The reply at /admin/info is not JSON, so the marker bitmap must stay.
        host.activity.new CentovaAlbumTask().execute(StationServer.BASE + "/admin/info");
        host.run(1000);
        assertEquals(marker, art());
        // onPostExecute is called directly with an empty imageurl, which must show the default
        // drawable.
        host.activity.new CentovaAlbumTask().onPostExecute(new JSONObject("{\"data\":[{\"track\":{\"imageurl\":\"\"}}]}"));
        assertEquals(R.drawable.albumart, host.image(R.id.imgAlbumArt));
        // Track lookup: the "300x300" image is shown; none leaves the art; an unknown track shows the default.
        String lookup = StationServer.BASE + "/2.0/?method=track.getInfo&format=json";
        host.activity.new LastFmTrackTask().execute(lookup + "&artist=Banda+Aurora&track=Luz+do+Norte");
        assertTrue(host.runUntil(3000, () -> host.image(R.id.imgAlbumArt) != R.drawable.albumart));
        // The lookup's "300x300" image for this track is solid red at its centre.
        assertEquals(Color.parseColor("#E53935"), art().getPixel(150, 150));
        Bitmap shown = art();
        host.activity.new LastFmTrackTask().execute(lookup + "&artist=Trio+Serrano&track=Estrada+de+Terra");
        host.run(1000);
        // This track has no image, so the art shown before stays.
        assertEquals(shown, art());
        host.activity.new LastFmTrackTask().execute(lookup + "&artist=Ninguem&track=Nada");
        assertTrue(host.runUntil(3000, () -> host.image(R.id.imgAlbumArt) == R.drawable.albumart));
    }

    @Test
    public void untitledStationShowsTheAdminText() throws Exception {
        host = new Host();
        host.saveStation(1);
        host.launch();
        // This station gives no track title, so the admin text is shown with "Programa:": the
        // station name and two more lines.
        assertTrue(host.runUntil(20000, () -> host.text(R.id.textViewCantor).contains("Programa:")));
        String[] lines = host.text(R.id.textViewCantor).split("\n");
        assertEquals("Rádio RVS Clássicos", lines[0]);
        assertEquals(3, lines.length);
    }

    @Test
    public void metadataTitleRules() throws Exception {
        host = new Host();
        // The service is created without an activity, and its listener is called directly; results
        // are read through Servico's static getters.
        Servico service = host.service();
        // The title is split at the first " - ": "A - B - C" gives "A" and "B - C".
        service.playerListener.onMediaMetadataChanged(new MediaMetadata.Builder().setTitle("A - B - C").build());
        assertEquals("A", Servico.getTitle());
        assertEquals("B - C", Servico.getSubtitle());
        // With no separator, the title is kept as it is, trailing space included, and the subtitle
        // becomes "Ao vivo".
        service.playerListener.onMediaMetadataChanged(new MediaMetadata.Builder().setTitle("Vinheta RVS ").build());
        assertEquals("Vinheta RVS ", Servico.getTitle());
        assertEquals("Ao vivo", Servico.getSubtitle());
        // Empty metadata falls back to the title "RVS Aplicativo".
        service.playerListener.onMediaMetadataChanged(MediaMetadata.EMPTY);
        assertEquals("RVS Aplicativo", Servico.getTitle());
    }

    @Test
    public void playButtonKeysAndNotificationStopAndRestart() throws Exception {
        host = new Host().launch();
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        host.click(R.id.imgPlayPause);
        // Host.run delivers the stop command to the service and lets it take effect.
        host.run(300);
        assertFalse(Servico.isPlaying());
        assertEquals(R.drawable.btn_play, host.image(R.id.imgPlayPause));
        host.click(R.id.imgPlayPause);
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        // The headset hook key and the play/pause key each toggle playback.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        host.run(300);
        assertFalse(Servico.isPlaying());
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        // Action 1, titled "Parar", stops playback; action 0 starts it again.
        Notification.Action[] actions = shadowOf(host.service()).getLastForegroundNotification().actions;
        assertEquals("Parar", actions[1].title);
        actions[1].actionIntent.send();
        host.run(300);
        assertFalse(Servico.isPlaying());
        actions[0].actionIntent.send();
        assertTrue(host.runUntil(10000, Servico::isPlaying));
    }

    @Test
    public void choosingAStationSavesAndSwitchesIt() throws Exception {
        host = new Host().launch();
        host.run(1000);
        AutoCompleteTextView stations = host.activity.findViewById(R.id.autoCompleteTextView);
        // Position 1 is a different station, so it is saved, announced in a toast and tuned in.
        stations.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Sintonizando a rádio Rádio RVS Clássicos, aguarde...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.app.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        host.run(1000);
        assertEquals("http://127.0.0.1:8765/radio/2", Host.playing());
        // Choosing the current station again only shows a toast.
        stations.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Essa rádio já está selecionada", ShadowToast.getTextOfLatestToast());
        // Position 2 is the video station, which opens PlayerActivity instead of switching the
        // stream.
        stations.getOnItemClickListener().onItemClick(null, null, 2, 2);
        assertEquals(PlayerActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioFocusLossStopsAndRegainRestartsUnlessTheUserStopped() throws Exception {
        host = new Host().launch();
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's latest focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A loss stops playback at once, without any app time passing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(Servico.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        // After the user stops playback, a focus gain must not restart it, even after 3000 ms.
        host.click(R.id.imgPlayPause);
        host.run(300);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(3000);
        assertFalse(Servico.isPlaying());
    }
}
