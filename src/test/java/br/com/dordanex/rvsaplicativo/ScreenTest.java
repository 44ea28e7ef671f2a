/*
 * Each test launches the app through a new Host and drives the main screen with clicks, menu
 * items, drawer selections and the back button. It then checks what follows: the music stream
 * volume, snackbar or toast text, the intents the activity starts, and the state of the service.
 * The host is kept in a field so that leave() can close it after every test. Started intents are
 * taken one at a time from the activity's shadow. Several tests turn on Robolectric's activity
 * checking partway through, so that only intents with a registered handler start and the app's
 * fallbacks can be reached.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Every test must assign this as its first step, because leave() calls close() on it without a
     * null check.
     */
    private Host host;

    @After
    public void leave() {
        host.close();
    }

    /**
     * Takes the oldest intent the activity has started that no earlier call has taken, or null
     * when there is none. Each check therefore consumes one intent, and tests read them in the
     * order they were started.
     */
    private Intent nextStarted() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    /**
     * Finds Material's snackbar text in the decor view. Null means no snackbar is shown, which
     * lets an assertion tell a missing snackbar apart from one with the wrong text.
     */
    private String snackbar() {
        TextView text = host.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void registerActivity(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void volumeButtonsStepATenthWithASnackbarAtTheEnds() throws Exception {
        host = new Host().launch();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        host.click(R.id.imgVolumeMais);
        assertEquals(max / 2 + max / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.click(R.id.imgVolumeMenos);
        host.click(R.id.imgVolumeMenos);
        assertEquals(max / 2 - max / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        host.click(R.id.imgVolumeMais);
        // Time is run on before the snackbar is read; only then is its text checked.
        host.run(100);
        // The expected text ends with the volume appended with no space, so max = 15 gives "O
        // volume está no máximo15".
        assertEquals("O volume está no máximo" + max, snackbar());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        host.click(R.id.imgVolumeMenos);
        host.run(100);
        // At zero, pressing down does not lower the volume further; the snackbar shows the minimum
        // text followed by "0".
        assertEquals("O volume está no mínimo0", snackbar());
    }

    @Test
    public void whatsAppOpensTheNumberElseSharesElseToasts() throws Exception {
        host = new Host().launch();
        host.click(R.id.imgWhatsapp);
        // Activity checking is still off here, so the app's first choice, the web link with the
        // number, starts as is.
        assertEquals("https://api.whatsapp.com/send/?phone=5511900000000&text&type=phone_number&app_absent=0",
                nextStarted().getDataString());
        // From here an intent with no matching activity does not start. With no handler registered
        // for either route, the click ends in the toast.
        shadowOf(host.app).checkActivities(true);
        host.click(R.id.imgWhatsapp);
        assertEquals("Rede social não configurada", ShadowToast.getTextOfLatestToast());
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("text/plain");
        // An ACTION_SEND handler for text/plain in com.whatsapp makes the second route available.
        // The app then starts a share intent aimed at that package.
        registerActivity("com.whatsapp", share);
        host.click(R.id.imgWhatsapp);
        Intent shared = nextStarted();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.whatsapp", shared.getPackage());
    }

    @Test
    public void tappingTheTrackTextSearchesIt() throws Exception {
        host = new Host().launch();
        TextView track = host.activity.findViewById(R.id.textViewCantor);
        // With empty text, the click starts nothing.
        track.setText("");
        host.click(R.id.textViewCantor);
        assertNull(nextStarted());
        track.setText("Banda Aurora - Luz do Norte");
        host.click(R.id.textViewCantor);
        Intent search = nextStarted();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        // The query is the track text wrapped in single quotes and left unencoded, spaces
        // included.
        assertEquals("https://www.google.com/search?q='Banda Aurora - Luz do Norte'", search.getStringExtra("BROWSER_URL"));
    }

    @Test
    public void drawerItemsOpenPagesShareRateAndTheAlarm() throws Exception {
        host = new Host().launch();
        NavigationView navigation = host.activity.findViewById(R.id.nav_view);
        // The entries of pages and links pair up by index, and the link order is not sequential:
        // web1, web3, web2, web5.
        int[] pages = {R.id.nav_camera, R.id.nav_slideshow, R.id.nav_gallery, R.id.nav_novo};
        int[] links = {R.string.link_web1, R.string.link_web3, R.string.link_web2, R.string.link_web5};
        for (int i = 0; i < pages.length; i++) {
            host.activity.onNavigationItemSelected(navigation.getMenu().findItem(pages[i]));
            Intent page = nextStarted();
            assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(host.activity.getString(links[i]), page.getStringExtra("BROWSER_URL"));
        }
        host.activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_share));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent, whose text carries the app's store
        // link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=br.com.dordanex.rvsaplicativo"));
        host.activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_alarme));
        assertEquals(AlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
        host.activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_favorito));
        // With checking off, rating opens the market: URI.
        assertEquals("market://details?id=br.com.dordanex.rvsaplicativo", nextStarted().getDataString());
        shadowOf(host.app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        // Once checking is on and only an https viewer exists, rating falls back to the Play Store
        // web address.
        registerActivity("org.browser", web);
        host.activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_favorito));
        assertEquals("https://play.google.com/store/apps/details?id=br.com.dordanex.rvsaplicativo", nextStarted().getDataString());
    }

    @Test
    public void exitLeavesAndTellsTheServiceToLeaveTheForeground() throws Exception {
        host = new Host().launch();
        host.run(1000);
        shadowOf(host.activity).clickMenuItem(R.id.action_sair);
        assertTrue(host.activity.isFinishing());
        // Time is run on after finishing before the service's state is checked.
        host.run(100);
        assertTrue(shadowOf(host.service()).isForegroundStopped());
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void backClosesTheDrawerThenLeavesStoppingAnIdleService() throws Exception {
        host = new Host().launch();
        // Waits up to 10000 ms for Servico to report playing, so that the back press later acts on
        // a running service.
        assertTrue(host.runUntil(10000, Servico::isPlaying));
        DrawerLayout drawer = host.activity.findViewById(R.id.drawer_layout);
        // Opening without animation leaves the drawer fully open, with no animation to wait for.
        drawer.openDrawer(Gravity.START, false);
        host.run(100);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back closes the drawer instead of finishing the activity.
        host.activity.onBackPressed();
        host.run(500);
        drawer.computeScroll(); // the frame that a screen would draw
        host.run(100);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(host.activity.isFinishing());
        // This click comes before the second back press; the test name describes the service as
        // idle at that point, and a back press with the drawer closed finishes the activity.
        host.click(R.id.imgPlayPause);
        host.run(300);
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
        host.run(100);
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }
}
