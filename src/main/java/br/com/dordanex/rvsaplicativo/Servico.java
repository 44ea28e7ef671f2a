package br.com.dordanex.rvsaplicativo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.m_2;
import androidx.media.app.b_2;

import j0.c0_2;
import j0.h1_2;
import j0.i0_2;
import j0.k0_2;
import j0.p1_2;
import j0.r0_2;
import j0.r_2;
import j0.s1_2;
import j0.t0_2;
import j0.u0_2;
import j0.u1_2;

import java.util.List;

import p0.u_2;

/**
 * Foreground service that plays the selected radio stream. Player, title, subtitle, logo and state
 * are static, so the public static getters work without a binding and reflect whichever instance
 * last wrote them.
 */
public class Servico extends Service {
    /**
     * Set from outside through setRadioIndex; -1 means "not set", and startPlayer then skips
     * passing it to the new player.
     */
    private static int radioIndex = -1;
    private static int stationIndex = 0;
    private static String subtitle = "", title = "";
    private static Bitmap logo = null;
    private static boolean usingDefaultLogo = false;
    private static String playerState = "";
    private static boolean pausedByUser = false;
    private final  String logTag        = "branco:Servico";
    private final  boolean enabled      = false;
    /**
     * Loaded in onCreate from R.array.radiosUrls_array. Each entry is a URL optionally followed by
     * "@" and a tag; only the part before the first "@" is played.
     */
    private String[]   radioUrls;
    private static u_2 player = null;
    private NotificationManager  notificationManager = null;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public Servico getService() {
            // Return the Servico instance, so clients can call public methods.
            return Servico.this;
        }
    }
    u0_2.d_2 playerListener = new u0_2.d_2() {
        @Override
        public void S(int i) {

        }

        @Override
        public void b(boolean b) {

        }

        @Override
        public void T(u0_2 player, u0_2.c_2 details) {

        }

        @Override
        public void x(l0.d_2 data) {

        }

        @Override
        public void t(u1_2 info) {

        }

        @Override
        public void k0(c0_2 mediaItem, int i) {

        }

        @Override
        public void z(k0_2 value) {

        }

        @Override
        public void F(i0_2 metadata) {
            // Stream metadata arrives as "title - subtitle"
            if(metadata.e != null) {
                // Splitting on every "-" keeps only the first two pieces, so "A - B - C" gives
                // title "A" and subtitle "B". A title with no dash gives one piece, handled by the
                // else branch.
                String[] v = metadata.e.toString().split("-");
                if(v.length >= 2) {
                    setTitle(v[0].trim());
                    setSubtitle(v[1].trim());
                }
                else {
                    // Unlike the two-part branch, this value is not trimmed.
                    setTitle(v[0]);
                    setSubtitle(getResources().getString(R.string.descricao2));
                }
                Log.d("branco:MetaData: ", "valor: " + metadata.e);
            }
            else {
                setTitle(getResources().getString(R.string.descricao1));
                setSubtitle(getResources().getString(R.string.descricao2));
            }
            // Only logged; it has no effect on title or subtitle.
            if(metadata.o != null) {
                Log.d("branco:MetaData: ", "tipo: " + metadata.o);
            }
        }

        @Override
        public void m0(h1_2 data, int i) {

        }

        @Override
        public void C(boolean b) {

        }

        @Override
        public void Y(r0_2 value) {

        }

        @Override
        public void O(r0_2 value) {

        }

        @Override
        public void o0(s1_2 value) {

        }

        @Override
        public void W(int i) {
            // Playback state: 1 idle, 2 buffering, 3 ready, 4 ended
            switch(i) {
                case 1: {
                    playerState = "*Parado*";
                    break;
                }
                case 2: {
                    playerState = "Carregando...";
                    break;
                }
                case 3: {
                    playerState = "Tocando";
                    break;
                }
                case 4: {
                    playerState = "Parado";
                    break;
                }
                default: {
                    playerState = "Erro: " + i;
                    break;
                }
            }
        }

        @Override
        public void f0(boolean b) {

        }

        @Override
        public void U(u0_2.b_2 value) {

        }

        @Override
        public void K(boolean b) {

        }

        @Override
        public void g(t0_2 value) {

        }

        @Override
        public void A(int i) {

        }

        @Override
        public void D(int i) {

        }

        @Override
        public void L() {

        }

        @Override
        public void g0(int i, int i1) {

        }

        @Override
        public void p0(int i, boolean b) {

        }

        @Override
        public void q(int i) {

        }

        @Override
        public void l0(r_2 value) {

        }

        @Override
        public void M() {

        }

        @Override
        public void G(u0_2.e_2 previous, u0_2.e_2 current, int i) {

        }

        @Override
        public void B(boolean b, int i) {

        }

        @Override
        public void I(p1_2 value) {

        }

        @Override
        public void X(boolean b, int i) {

        }

        @Override
        public void q0(boolean b) {

        }

        @Override
        public void h(List list) {

        }
    };
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is called without a null check, so an intent with no action would throw
            // here.
            if(intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.pause")) {
                if (player != null) {
                    stopPlayer(true);
                }
            }
            else if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.play")) {
                // Only starts when nothing is playing, so repeated taps on "Tocar" do not rebuild
                // the player.
                if (player == null) {
                    startPlayer();
                }
            }
        }
    };

    /**
     * Builds and posts the foreground notification. The broadcast receiver is registered again on
     * every call, including each "album" action from onStartCommand, while onDestroy unregisters
     * it only once.
     */
    private void showNotification() {
        Intent intent, intent_play;
        String title, artista;
        Bitmap bmp;
        int flags_intent;
        PendingIntent pendingIntent_pause, pendingIntent_play, pendingIntent_inicial;
        intent = new Intent("br.com.dordanex.rvsaplicativo.action.pause");
        // Both broadcast PendingIntents use request code 0, but their actions differ, so the
        // system keeps them as distinct intents.
        pendingIntent_pause = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        intent_play = new Intent("br.com.dordanex.rvsaplicativo.action.play");
        pendingIntent_play = PendingIntent.getBroadcast(this, 0, intent_play, PendingIntent.FLAG_IMMUTABLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br.com.dordanex.rvsaplicativo.action.pause");
        intentFilter.addAction("br.com.dordanex.rvsaplicativo.action.play");
        registerReceiver(actionReceiver, intentFilter);
        Intent inicial = new Intent(this, MainActivity.class);
        inicial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags_intent = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        pendingIntent_inicial = PendingIntent.getActivity(this, 0, inicial, flags_intent);
        title = getTitle();
        artista = getSubtitle();
        // Empty title or artist falls back to the app name and "Audio Player", so the notification
        // never shows blank text.
        if(title.length() == 0) title = getResources().getString(R.string.app_name);
        if(artista.length() == 0) artista = "Audio Player";
        MediaSessionCompat mediaSession = new MediaSessionCompat(this, "MediaNotification");
        MediaMetadataCompat metadata = new MediaMetadataCompat.b_2()
                .d(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .d(MediaMetadataCompat.METADATA_KEY_ARTIST, artista)
                .a();
        mediaSession.l(metadata);
        // Records which image was used, so isDefaultLogo() tells callers whether a custom logo has
        // been applied yet.
        if(logo != null) {
            usingDefaultLogo = false;
            bmp = logo;
        }
        else {
            usingDefaultLogo = true;
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logotipo);
        }
        // This channel id must match the channel created below on API 26+, or the notification
        // cannot be shown there.
        m_2.d_2 builder = new m_2.d_2(this, "radioID14011971");
        builder.l(title);
        builder.k(artista);
        builder.s(R.drawable.ic_notificacao);
        builder.n(bmp);
        builder.j(pendingIntent_inicial);
        builder.p(true);
        builder.g(false);
        builder.q(1);
        builder.h(Notification.CATEGORY_PROGRESS);
        builder.a(R.drawable.exo_icon_play,"Tocar", pendingIntent_play);
        builder.a(R.drawable.exo_icon_stop, "Parar", pendingIntent_pause);
        builder.t(new b_2()
                .h(mediaSession.d())
                .i(0, 1)
        );
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 26) {
            // Low importance with no sound, so updating the notification on each track or action
            // stays silent.
            NotificationChannel channel = new NotificationChannel("radioID14011971", "radioID14011971", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // The notification id must be non-zero for startForeground.
        startForeground(14011971, builder.c());
    }

    public static boolean isDefaultLogo() {
        return usingDefaultLogo;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public static int getPlayerStatus() {
        // Returns -1 when no player exists, so callers can tell "no player" apart from a real
        // state.
        int retorno = -1;
        if (player != null) {
            retorno = player.Y();
        }
        return retorno;
    }

    public static String getPlayerState() {
        return playerState;
    }

    public static String getSubtitle() {
        return subtitle;
    }

    public static String getTitle() {
        return title;
    }

    public static Boolean isPlaying() {
        Boolean retorno = false;
        if(player != null) {
            retorno = player.B();
        }
        return retorno;
    }

    private void setSubtitle(String subtitle) {
        Servico.subtitle = subtitle;
    }

    private void setTitle(String title) {
        Servico.title = title;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The flag is stored so that regaining audio focus does not restart a stream the user stopped.
     * Focus loss passes false, which allows that restart.
     */
    private void stopPlayer(boolean pausedByUser) {
        if(player != null) {
            player.stop();
            player.r(playerListener);
            // Clears items only when some are present before releasing the player.
            if(player.Z() > 0) player.X(0);
            player.a();
            player = null;
        }
        // Resets the labels to the default descriptions, so the UI stops showing the last track.
        setTitle(getResources().getString(R.string.descricao1));
        setSubtitle(getResources().getString(R.string.descricao2));
        Servico.pausedByUser = pausedByUser;
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void startPlayer() {
        String[] temp;
        // The station is re-read from preferences on every start, so a station change saved
        // elsewhere takes effect when "trocarradio" is sent.
        stationIndex = loadSelectedIndex();
        if(stationIndex >= 0) {
            // Any existing player is detached and released before a new one is built, so only one
            // player ever holds the stream.
            if(player != null) {
                player.r(playerListener);
                player.a();
                player = null;
            }
            // If the stored index exceeds the array length this throws. An entry with no "@" still
            // yields the whole URL in temp[0].
            temp = radioUrls[stationIndex].split("@");
            player = new u_2.b_2(getApplicationContext()).f();
            if(radioIndex != -1)  {
                player.e(radioIndex);
            }
            c0_2 mediaItem = c0_2.e(temp[0]);
            player.K(mediaItem);
            player.H(playerListener);
            player.k();
            player.l();
        }
    }

    private void requestAudioFocus() {
        // The listener and focus request are created once; abandonAudioFocus clears the listener
        // so a later request can register again.
        if(focusListener == null) {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {
                    switch(i) {
                        case AudioManager.AUDIOFOCUS_GAIN: {
                            if (player != null) {
                                // Restarts only if the user did not pause. Otherwise regaining
                                // focus would override the user's stop.
                                if (!isPlaying() && !pausedByUser) {
                                    startPlayer();
                                }
                            }
                            break;
                        }
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS: {
                            if(player != null) {
                                if(isPlaying()) {
                                    stopPlayer(false);
                                }
                            }
                            break;
                        }
                    }
                }
            };
            try {
                // Any failure from the focus request is swallowed, and playback proceeds without
                // focus.
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception e) {
            }
        }
    }

    private void abandonAudioFocus() {
        if(audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            focusListener = null;
        }
    }

    private int loadSelectedIndex() {
        int retorno;
        SharedPreferences preferences = getSharedPreferences("tiporadio", MODE_PRIVATE);
        retorno = preferences.getInt("tipoSelecionado", -1);
        // A missing or negative stored value becomes 0, so the result is never below 0 and the
        // "stationIndex >= 0" checks always pass.
        retorno = (retorno >= 0) ? retorno : 0;
        return retorno;
    }

    public static void setLogo(Bitmap logo) {
        Servico.logo = logo;
    }

    public static void setRadioIndex(int radioIndex) {
        Servico.radioIndex = radioIndex;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        radioUrls = res.getStringArray(R.array.radiosUrls_array);
        stationIndex = loadSelectedIndex();
        if(stationIndex >= 0) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            requestAudioFocus();
            // Stations tagged "@VIDEO" get no audio player here, but the notification is still
            // shown so the service can run in the foreground.
            if(!radioUrls[stationIndex].contains("@VIDEO")) {
                startPlayer();
            }
            showNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(notificationManager != null) notificationManager.cancelAll();
        // Mirrors onCreate, where the receiver and focus are set up under this same condition.
        if(stationIndex >= 0) {
            unregisterReceiver(actionReceiver);
            abandonAudioFocus();
        }
        if(player != null) {
            if (player.B()) player.stop();
            player.r(playerListener);
            if(player.Z() > 0) player.X(0);
            player.a();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.stopforeground")) {
                    // The service is stopped, but later checks still run on the same intent; none
                    // of them match this action.
                    stopForeground(true);
                    stopSelf();
                }
                if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.trocarradio")) {
                    startPlayer();
                }
                if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.pararradio")) {
                    stopPlayer(true);
                }
                if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.album")) {
                    showNotification();
                }
            } else {
                Log.d(logTag, "Erro: Intent ou getaction e nulo");
            }
        } else {
            Log.d(logTag, "Erro: Intent ou getaction e nulo");
        }
        return START_REDELIVER_INTENT;
    }
}
