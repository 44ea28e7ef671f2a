package br.com.dordanex.rvsaplicativo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): launches MainActivity under Robolectric with the stand-in server
 * up, does the host's part, lets some seconds of app time pass and prints the main screen.
 * Not a test: surefire runs it only when named, mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().launch();
        for (int second = 2; second <= 16; second += 2) {
            host.run(2000);
            System.out.println("[" + second + " s] Emissora: " + host.text(R.id.autoCompleteTextView)
                    + " | Estado: " + host.text(R.id.textViewEstado) + " | Faixa: " + host.text(R.id.textViewCantor));
        }
        host.close();
    }
}
