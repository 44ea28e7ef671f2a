/*
 * Runs a foreground Android service that streams one radio station at a time with ExoPlayer and
 * keeps an ongoing media notification with play and stop buttons. The station comes from an index
 * stored in shared preferences, which picks an entry from a string array of URLs; anything after
 * an "@" in that entry is cut off before playback. The player, title, subtitle, logo and state
 * text sit in static fields. Activities read them through the static getters, while the player
 * listener writes them from stream metadata and state changes. Commands arrive as intent actions
 * in onStartCommand, as broadcasts from the notification buttons and as audio focus changes, and
 * each becomes a call to startPlayer, stopPlayer or showNotification.
 */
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

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Tracks;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

public class Servico extends Service {
    /**
     * Set from outside through setAudioSessionId; -1 means "not set", and startPlayer then skips
     * passing it to the new player.
     */
    private static int audioSessionId = -1;
    /**
     * Holds the index last returned by loadSelectedIndex; onDestroy checks it before undoing the
     * receiver and audio focus set up through onCreate.
     */
    private static int stationIndex = 0;
    /**
     * Written by the player listener and by stopPlayer; while empty, showNotification shows the
     * app name and "Audio Player" instead.
     */
    private static String subtitle = "", title = "";
    /**
     * Given from outside through setLogo; when null, showNotification decodes the bundled logotipo
     * drawable and records that in usingDefaultLogo.
     */
    private static Bitmap logo = null;
    private static boolean usingDefaultLogo = false;
    /**
     * Display text set by onPlaybackStateChanged; empty until the first state change.
     */
    private static String playerState = "";
    /**
     * True after a stop asked for by the user (notification Stop button or the pararradio action),
     * so regaining audio focus does not restart playback; stops caused by focus loss store false.
     */
    private static boolean pausedByUser = false;
    private final  String logTag        = "branco:Servico";
    private final  boolean enabled      = false;
    private String[]   radioUrls;
    /**
     * Static so the static getters can reach it; each of them answers -1 or false while it is
     * null.
     */
    private static ExoPlayer player = null;
    private MediaSessionCompat mediaSession;
    private NotificationManager  notificationManager = null;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private final IBinder binder = new LocalBinder();
    /**
     * Returned by onBind, so a client bound in the same process gets this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public Servico getService() {
            // Return the Servico instance, so clients can call public methods.
            return Servico.this;
        }
    }
    /**
     * Only onMediaMetadataChanged and onPlaybackStateChanged do work; every other callback is left
     * empty.
     */
    Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackSuppressionReasonChanged(int i) {

        }

        @Override
        public void onIsLoadingChanged(boolean b) {

        }

        @Override
        public void onEvents(Player player, Player.Events details) {

        }

        @Override
        public void onCues(CueGroup data) {

        }

        @Override
        public void onVideoSizeChanged(VideoSize info) {

        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int i) {

        }

        @Override
        public void onMetadata(Metadata value) {

        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata metadata) {
            // Stream metadata arrives as "title - subtitle"
            if(metadata.title != null) {
                // Splitting at the first " - " only, so "A - B - C" gives title "A" and subtitle
                // "B - C", and "A-B - C" keeps "A-B". A title with no " - " gives one piece,
                // handled by the else branch.
                String[] v = metadata.title.toString().split(" - ", 2);
                if(v.length >= 2) {
                    setTitle(v[0].trim());
                    setSubtitle(v[1].trim());
                }
                else {
                    setTitle(v[0]);
                    setSubtitle(getResources().getString(R.string.descricao2));
                }
                Log.d("branco:MetaData: ", "valor: " + metadata.title);
            }
            else {
                setTitle(getResources().getString(R.string.descricao1));
                setSubtitle(getResources().getString(R.string.descricao2));
            }
            if(metadata.genre != null) {
                Log.d("branco:MetaData: ", "tipo: " + metadata.genre);
            }
        }

        @Override
        public void onTimelineChanged(Timeline data, int i) {

        }

        @Override
        public void onLoadingChanged(boolean b) {

        }

        @Override
        public void onPlayerError(PlaybackException value) {

        }

        @Override
        public void onPlayerErrorChanged(PlaybackException value) {

        }

        @Override
        public void onTracksChanged(Tracks value) {

        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Maps the player state to display text; for example STATE_BUFFERING gives
            // "Carregando...", and an unknown code such as 7 gives "Erro: 7".
            switch(state) {
                case Player.STATE_IDLE: {
                    playerState = "*Parado*";
                    break;
                }
                case Player.STATE_BUFFERING: {
                    playerState = "Carregando...";
                    break;
                }
                case Player.STATE_READY: {
                    playerState = "Tocando";
                    break;
                }
                case Player.STATE_ENDED: {
                    playerState = "Parado";
                    break;
                }
                default: {
                    playerState = "Erro: " + state;
                    break;
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean b) {

        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands value) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean b) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters value) {

        }

        @Override
        public void onRepeatModeChanged(int i) {

        }

        @Override
        public void onPositionDiscontinuity(int i) {

        }

        @Override
        public void onRenderedFirstFrame() {

        }

        @Override
        public void onSurfaceSizeChanged(int i, int i1) {

        }

        @Override
        public void onDeviceVolumeChanged(int i, boolean b) {

        }

        @Override
        public void onAudioSessionIdChanged(int i) {

        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo value) {

        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo previous, Player.PositionInfo current, int i) {

        }

        @Override
        public void onPlayWhenReadyChanged(boolean b, int i) {

        }

        @Override
        public void onTrackSelectionParametersChanged(TrackSelectionParameters value) {

        }

        @Override
        public void onPlayerStateChanged(boolean b, int i) {

        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean b) {

        }

        @Override
        public void onCues(List list) {

        }
    };
    /**
     * Handles the two notification button broadcasts. Stop only acts while a player exists and
     * Play only while none exists, so Play during playback does nothing.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.pause")) {
                if (player != null) {
                    stopPlayer(true);
                }
            }
            else if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.play")) {
                if (player == null) {
                    startPlayer();
                }
            }
        }
    };

    /**
     * Builds the media notification from the current title, subtitle and logo and hands it to
     * startForeground. Because the notification id stays the same, calling this again replaces the
     * shown notification, which is how the album action pushes new text and artwork.
     */
    private void showNotification() {
        Intent intent, intent_play;
        String title, artista;
        Bitmap bmp;
        int flags_intent;
        PendingIntent pendingIntent_pause, pendingIntent_play, pendingIntent_inicial;
        intent = new Intent("br.com.dordanex.rvsaplicativo.action.pause");
        // Both broadcast PendingIntents use request code 0 but differ by action, so they stay
        // distinct.
        pendingIntent_pause = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        intent_play = new Intent("br.com.dordanex.rvsaplicativo.action.play");
        pendingIntent_play = PendingIntent.getBroadcast(this, 0, intent_play, PendingIntent.FLAG_IMMUTABLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br.com.dordanex.rvsaplicativo.action.pause");
        intentFilter.addAction("br.com.dordanex.rvsaplicativo.action.play");
        // onDestroy unregisters this receiver.
        registerReceiver(actionReceiver, intentFilter);
        Intent inicial = new Intent(this, MainActivity.class);
        // Tapping the notification brings MainActivity to the front, clearing activities above it.
        inicial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags_intent = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        pendingIntent_inicial = PendingIntent.getActivity(this, 0, inicial, flags_intent);
        title = getTitle();
        artista = getSubtitle();
        // Empty before any metadata arrives, so the app name is shown instead.
        if(title.length() == 0) title = getResources().getString(R.string.app_name);
        if(artista.length() == 0) artista = "Audio Player";
        // One session serves every update of the notification; onDestroy releases it.
        if(mediaSession == null) mediaSession = new MediaSessionCompat(this, "MediaNotification");
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artista)
                .build();
        mediaSession.setMetadata(metadata);
        if(logo != null) {
            usingDefaultLogo = false;
            bmp = logo;
        }
        else {
            usingDefaultLogo = true;
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logotipo);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "radioID14011971");
        builder.setContentTitle(title);
        builder.setContentText(artista);
        builder.setSmallIcon(R.drawable.ic_notificacao);
        builder.setLargeIcon(bmp);
        builder.setContentIntent(pendingIntent_inicial);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.addAction(R.drawable.exo_icon_play,"Tocar", pendingIntent_play);
        builder.addAction(R.drawable.exo_icon_stop, "Parar", pendingIntent_pause);
        // Compact view shows actions 0 and 1, counted in addAction order: Tocar, then Parar.
        builder.setStyle(new MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1)
        );
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on; low importance and a null sound keep
        // repeated updates silent. Creating a channel whose id already exists does not add a
        // second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("radioID14011971", "radioID14011971", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        startForeground(14011971, builder.build());
    }

    public static boolean isDefaultLogo() {
        return usingDefaultLogo;
    }

    /**
     * Returns one of the Player.STATE_* constants, or -1 while no player exists.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public static int getPlayerStatus() {
        int retorno = -1;
        if (player != null) {
            retorno = player.getPlaybackState();
        }
        return retorno;
    }

    public static int getAudioSessionId() {
        // Returns -1 when no player exists, like getPlayerStatus.
        int retorno = -1;
        if (player != null) {
            retorno = player.getAudioSessionId();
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

    /**
     * False while no player exists; otherwise ExoPlayer's own isPlaying.
     */
    public static Boolean isPlaying() {
        Boolean retorno = false;
        if(player != null) {
            retorno = player.isPlaying();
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
     * Releases and drops the player instead of pausing it, so resuming means startPlayer builds a
     * new player and reconnects to the stream. Title and subtitle go back to the default strings,
     * and the flag is kept for the audio focus listener.
     */
    private void stopPlayer(boolean pausedByUser) {
        if(player != null) {
            player.stop();
            player.removeListener(playerListener);
            if(player.getMediaItemCount() > 0) player.removeMediaItem(0);
            player.release();
            player = null;
        }
        setTitle(getResources().getString(R.string.descricao1));
        setSubtitle(getResources().getString(R.string.descricao2));
        Servico.pausedByUser = pausedByUser;
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void startPlayer() {
        // Reads the index again on each call, so the trocarradio action picks up a station saved
        // after the service started.
        stationIndex = loadSelectedIndex();
        if(stationIndex >= 0) {
            // Only the static field refers to the old player, so it is released here before the
            // field is overwritten.
            if(player != null) {
                player.removeListener(playerListener);
                player.release();
                player = null;
            }
            // If the stored index exceeds the array length this throws. An entry with no "@" still
            // yields the whole URL in urlParts[0].
            String[] urlParts = radioUrls[stationIndex].split("@");
            player = new ExoPlayer.Builder(getApplicationContext()).build();
            if(audioSessionId != -1)  {
                player.setAudioSessionId(audioSessionId);
            }
            // For an entry such as "url@VIDEO", only "url" is handed to the player.
            MediaItem mediaItem = MediaItem.fromUri(urlParts[0]);
            player.setMediaItem(mediaItem);
            player.addListener(playerListener);
            // prepare starts loading the stream; play makes it start as soon as enough is
            // buffered.
            player.prepare();
            player.play();
        }
    }

    /**
     * Builds and registers the listener only when none exists, so repeated calls do not request
     * focus twice. An exception from the request is caught and ignored.
     */
    private void requestAudioFocus() {
        if(focusListener == null) {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch(focusChange) {
                        // Restarts only when there is no player and the last stop was not the
                        // user's.
                        case AudioManager.AUDIOFOCUS_GAIN: {
                            if (player == null) {
                                if (!isPlaying() && !pausedByUser) {
                                    startPlayer();
                                }
                            }
                            break;
                        }
                        // Transient loss is handled like permanent loss: the player is released
                        // with pausedByUser false, so the next focus gain starts it again.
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
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the listener after abandoning focus, so a later requestAudioFocus builds and
     * registers a new one.
     */
    private void abandonAudioFocus() {
        if(audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            focusListener = null;
        }
    }

    /**
     * Reads "tipoSelecionado" from the "tiporadio" preferences; a stored 3 returns 3, and a
     * missing key reads -1 and becomes 0, the first station.
     */
    private int loadSelectedIndex() {
        int retorno;
        SharedPreferences preferences = getSharedPreferences("tiporadio", MODE_PRIVATE);
        retorno = preferences.getInt("tipoSelecionado", -1);
        retorno = (retorno >= 0) ? retorno : 0;
        return retorno;
    }

    /**
     * Takes effect the next time showNotification runs.
     */
    public static void setLogo(Bitmap logo) {
        Servico.logo = logo;
    }

    /**
     * Only players built afterwards in startPlayer receive this id.
     */
    public static void setAudioSessionId(int audioSessionId) {
        Servico.audioSessionId = audioSessionId;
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
            if(!radioUrls[stationIndex].contains("@VIDEO")) {
                startPlayer();
            }
            showNotification();
        }
    }

    /**
     * Cancels the notification, releases the media session, unregisters the receiver, gives up
     * audio focus and releases any player, in that order.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(notificationManager != null) notificationManager.cancelAll();
        if(mediaSession != null) mediaSession.release();
        if(stationIndex >= 0) {
            unregisterReceiver(actionReceiver);
            abandonAudioFocus();
        }
        if(player != null) {
            if (player.isPlaying()) player.stop();
            player.removeListener(playerListener);
            if(player.getMediaItemCount() > 0) player.removeMediaItem(0);
            player.release();
            player = null;
        }
    }

    /**
     * Each action is compared on its own and unknown actions do nothing. START_REDELIVER_INTENT
     * asks the system to restart the service after killing it and deliver the last intent again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {
                // Removes the notification and stops the service, which leads to onDestroy.
                if (intent.getAction().equals("br.com.dordanex.rvsaplicativo.action.stopforeground")) {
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
