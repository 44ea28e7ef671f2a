/*
 * Tests for the equalizer dialog that MainActivity opens from its action_buffer menu item as a
 * DialogFragment tagged "eq". openEqualizer collects the dialog's seek bars by walking its view
 * tree. equalizer() reads the dialog's private Equalizer by reflection, so a bar can be compared
 * with the band level it sets. The tests check that the dialog uses Servico's audio session, that
 * levels are saved on stop and restored on the next launch, and that a toast appears instead when
 * nothing is playing or a video station is chosen.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private Host host;

    @After
    public void leave() {
        host.close();
    }

    /**
     * A depth-first walk in child order, so the list follows the layout order of the bars and
     * index 1 is the second band.
     */
    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /** Opens the equalizer from the menu; gives its band controls. */
    private List<SeekBar> openEqualizer() throws Exception {
        shadowOf(host.activity).clickMenuItem(R.id.action_buffer);
        // Running 100 ms lets the fragment transaction commit before the fragment is looked up.
        host.run(100);
        DialogFragment dialog = (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag("eq");
        List<SeekBar> bars = new ArrayList<>();
        collect(dialog.requireDialog().getWindow().getDecorView(), bars);
        return bars;
    }

    /** The Equalizer that the open dialog works on. */
    private Equalizer equalizer() throws Exception {
        Object dialog = host.activity.getSupportFragmentManager().findFragmentByTag("eq");
        Field field = dialog.getClass().getDeclaredField("equalizer");
        field.setAccessible(true);
        return (Equalizer) field.get(dialog);
    }

    @Test
    public void opensOnThePlayersSessionAppliesAndRestoresTheLevels() throws Exception {
        host = new Host().launch();
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        List<SeekBar> bars = openEqualizer();
        DialogFragment dialog = (DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag("eq");
        // The dialog gets Servico's audio session through its "session" argument.
        assertEquals(Servico.getAudioSessionId(), dialog.requireArguments().getInt("session"));
        assertEquals(equalizer().getNumberOfBands(), bars.size());
        short flat = equalizer().getBandLevel((short) 1);
        bars.get(1).setProgress(300);
        short level = equalizer().getBandLevel((short) 1);
        assertNotEquals(flat, level);
        // Stopping the activity stores the levels in "<package>_preferences" under "equalizer", as
        // text in which each level stands between commas.
        host.controller.pause().stop();
        assertTrue(host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", 0)
                .getString("equalizer", "").contains("," + level + ","));
        host.controller.destroy();
        // The new launch replaces the activity and controller held by host, so close ends the new
        // activity.
        Host next = new Host().launch();
        host.activity = next.activity;
        host.controller = next.controller;
        bars = openEqualizer();
        // The reopened dialog must show progress 300 again and apply the same band level.
        assertEquals(300, bars.get(1).getProgress());
        assertEquals(level, equalizer().getBandLevel((short) 1));
    }

    @Test
    public void equalizerToastsWithNothingPlayingAndOnAVideoStation() throws Exception {
        host = new Host().launch();
        shadowOf(host.activity).clickMenuItem(R.id.action_buffer);
        assertEquals("Uma música deverá estar tocando para ativar o equalizador", ShadowToast.getTextOfLatestToast());
        // Closed before a new Host is built so that station 2 can be saved before the next launch.
        host.close();
        host = new Host();
        host.saveStation(2);
        host.launch();
        shadowOf(host.activity).clickMenuItem(R.id.action_buffer);
        assertEquals("Equalizador disponivel somente para rádios", ShadowToast.getTextOfLatestToast());
    }
}
