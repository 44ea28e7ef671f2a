package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void leave() {
        host.close();
    }

    @Test
    public void startsOnTheFirstStationAndPlaysIt() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new Host(); host.saveStation(1); host.launch();
        host.service();
        java.lang.reflect.Field f = Servico.class.getDeclaredField("player"); f.setAccessible(true);
        ((androidx.media3.exoplayer.ExoPlayer) f.get(null)).addAnalyticsListener(new androidx.media3.exoplayer.util.EventLogger());
        for (int i = 0; i < 10; i++) { host.run(1000); System.out.println("DBG playing=" + Servico.isPlaying() + " state=" + Servico.getPlayerState() + " title=" + Servico.getTitle() + " status=" + Servico.getPlayerStatus() + " text=" + host.text(R.id.textViewCantor)); }
        assertEquals("Rádio RVS", host.text(R.id.autoCompleteTextView));
        assertTrue(host.runUntil(15000, () -> host.text(R.id.textViewCantor).contains(" - ")));
        System.out.println("state=" + host.text(R.id.textViewEstado) + " track=" + host.text(R.id.textViewCantor));
    }
}
