package br.com.dordanex.rvsaplicativo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import server.StationServer;

/**
 * Does the host's part that Robolectric only records: creates Servico when MainActivity binds it,
 * hands back its binder, delivers the commands sent to it, and lets app time pass.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<Servico> serviceController = Robolectric.buildService(Servico.class);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private boolean created;
    private int startId;

    Host() throws Exception {
        StationServer.start();
        // A new process starts with none of the last test's playback state.
        for (String name : new String[]{"title", "subtitle", "playerState", "logo", "pausedByUser"}) {
            java.lang.reflect.Field field = Servico.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == String.class ? "" : field.getType() == boolean.class ? false : null);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Servico.class), serviceController.get().onBind(null));
    }

    /** Starts MainActivity as the launcher does, optionally with an intent of its own. */
    Host launch(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        return this;
    }

    Host launch() {
        return launch(null);
    }

    Servico service() {
        if (!created) {
            created = true;
            serviceController.create();
        }
        return serviceController.get();
    }

    /** Lets ms of app time pass, with the background threads running beside it. */
    void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            if (shadowOf(app).peekNextStartedService() != null) {
                service();
                Intent command;
                while ((command = shadowOf(app).getNextStartedService()) != null) {
                    serviceController.withIntent(command).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Runs until the condition holds, at most ms of app time. */
    boolean runUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** Leaves the app: the activity and the service end. */
    void close() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (created) {
            serviceController.destroy();
        }
    }

    /** Servico's player, as the service holds it. */
    static androidx.media3.exoplayer.ExoPlayer player() throws Exception {
        java.lang.reflect.Field field = Servico.class.getDeclaredField("player");
        field.setAccessible(true);
        return (androidx.media3.exoplayer.ExoPlayer) field.get(null);
    }

    /** The stream that Servico's player plays. */
    static String playing() throws Exception {
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The drawable resource an ImageView of the main screen shows. */
    int image(int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void saveStation(int station) {
        app.getSharedPreferences("tiporadio", 0).edit().putInt("tipoSelecionado", station).commit();
    }

    String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
