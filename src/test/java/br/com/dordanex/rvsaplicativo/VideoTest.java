package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Host host;

    /**
     * Creates a new activity each call, taken through setup() to the resumed state, so a second
     * call reads the stored preferences again.
     */
    private PlayerActivity open() {
        Intent intent = new Intent(host.app, PlayerActivity.class).putExtra("BROWSER_URL", "2");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheWebTvStreamWithTheSavedBuffer() throws Exception {
        host = new Host();
        // commit() writes synchronously, so the value is stored before the activity reads it.
        host.app.getSharedPreferences("tiporadio", 0).edit().putInt("bufferSelecionado", 3).commit();
        PlayerActivity activity = open();
        assertEquals("Valor selecionado: 3", ShadowToast.getTextOfLatestToast());
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals("http://127.0.0.1:8765/tv/playlist.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Waits up to 20000 ms for the player to reach STATE_READY, that is, until it has loaded
        // enough of the stream to play.
        assertTrue(host.runUntil(20000, () -> player.getPlaybackState() == Player.STATE_READY));
        assertTrue(player.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.action_sair);
        assertTrue(activity.isFinishing());
        // Exiting releases the ExoPlayer and detaches it from the view, so the view's getPlayer()
        // is null afterwards.
        assertTrue(((androidx.media3.exoplayer.ExoPlayer) player).isReleased());
        assertNull(((PlayerView) activity.findViewById(R.id.player_view)).getPlayer());
    }

    @Test
    public void bufferDialogSavesTheChoiceForTheNextOpening() throws Exception {
        host = new Host();
        PlayerActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 4, 4);
        assertEquals(4, host.app.getSharedPreferences("tiporadio", 0).getInt("bufferSelecionado", -1));
        assertFalse(dialog.isShowing());
        // A fresh activity reads the stored 4 and reports it in its toast.
        open();
        assertEquals("Valor selecionado: 4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenButtonTogglesFullscreenAndBack() throws Exception {
        host = new Host();
        PlayerActivity activity = open();
        PlayerView view = activity.findViewById(R.id.player_view);
        view.findViewById(R.id.exo_fullscreen).performClick();
        // Fullscreen asks for landscape, stretches the player view to MATCH_PARENT and hides the
        // action bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertFalse(activity.getSupportActionBar().isShowing());
        view.findViewById(R.id.exo_fullscreen).performClick();
        // Time is run on before the restored state is checked.
        host.run(1000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Back in portrait, the player's layout height returns to 200 and the action bar shows
        // again.
        assertEquals(200, view.getLayoutParams().height);
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
