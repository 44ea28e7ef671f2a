/*
 * Plays a live HLS stream picked by an index passed in the launching intent, either locally
 * through a Media3 ExoPlayer or on a Google Cast receiver. onCreate finds the URL in a string
 * array and builds the Cast MediaInfo and the local player. The player's start-up buffer comes
 * from a saved choice that the buffer dialog writes. onResume attaches the Cast state and session
 * listeners and onPause detaches them; when a session starts, the listener sends mediaInfo to the
 * receiver. The menu exit path and onDestroy both release the player and detach the Cast
 * listeners, and null checks make the second of them skip work already done.
 */
package br.com.dordanex.rvsaplicativo;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.RepeatModeUtil;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Set in onCreate and nulled together with player when playback is torn down.
     */
    private PlayerView playerView;

    // Ambiente Google Cast
    private CastContext castContext;
    /**
     * Set by onResume from the session manager and by the session listener; loadMedia does nothing
     * while it is null.
     */
    private CastSession castSession;
    /**
     * Added in onResume and removed in onPause, onDestroy and the menu exit path; it only writes
     * to the log.
     */
    private CastStateListener castStateListener;
    /**
     * Kept as one instance so that the listener removed is the same one that was added.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();
    private MenuItem mediaRouteMenuItem;
    /**
     * Single worker thread handed to CastContext.getSharedInstance in onResume and shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ExoPlayer player;
    /**
     * True while the fullscreen button has put the view in landscape with the system bars hidden;
     * each branch of the click handler flips it at its end.
     */
    boolean isFullscreen = false;
    /**
     * Slot 0 holds the dialog's selected buffer position, read from preferences when the dialog
     * opens and updated on each pick.
     */
    final int[] selectedBufferIndex = {-1};
    /**
     * Cast description of the stream, built in onCreate and sent by loadMedia.
     */
    private MediaInfo mediaInfo;

    /**
     * Lists six buffer choices with the saved one checked; picking one saves it and closes the
     * dialog, but the running player keeps its load control until onCreate builds a new one.
     */
    private void showBufferDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_menu_manage);
        builder.setTitle("Selecione um novo valor");
        String[] items = {"2.5 (Padrão)", "5 segundos", "10 segundos", "15 segundos", "20 segundos", "30 segundos"};
        // With nothing saved this is -1, which leaves no item checked.
        selectedBufferIndex[0] = loadBufferSetting();
        // The position in items is what gets saved, so the order of items must line up with
        // startBuffersMs in onCreate.
        builder.setSingleChoiceItems(items, selectedBufferIndex[0], (dialog, which) -> {
            selectedBufferIndex[0] = which;
            saveBufferSetting(which);
            dialog.dismiss();
        });
        builder.setNeutralButton("Informação", (dialog, which) -> {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(PlayerActivity.this);
            builder2.setIcon(R.drawable.ic_menu_manage);
            builder2.setMessage("O buffer é a quantidade de dados armazenados antes do player ser iniciado.\n\nUm valor alto evita travamento no vídeo, porém o vídeo demora um pouco mais a iniciar.\n\nVocê deverá reiniciar o vídeo para que o novo valor tenha efeito");
            builder2.setPositiveButton("Fechar", (dialog1, which1) -> dialog1.dismiss());
            builder2.create().show();
        });
        builder.setPositiveButton("Fechar", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Stores the chosen position under the same file and key that loadBufferSetting reads; apply
     * writes asynchronously.
     */
    private void saveBufferSetting(int sel) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("bufferSelecionado", sel);
        editor.apply();
        showToast("Opção gravada com sucesso");
    }

    /**
     * Loads the current media on the connected cast device
     */
    private void loadMedia(boolean continuous) {

        RemoteMediaClient remoteMediaClient;
        MediaLoadRequestData.Builder mediaLoadRequestData;
        // Without a connected session or its media client there is nothing to load on, so the
        // request is dropped without notice.
        if (castSession == null) {
            return;
        }
        remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        // One-shot callback: it unregisters itself on the first status update after this load.
        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                remoteMediaClient.unregisterCallback(this);
            }
        });

        mediaLoadRequestData = new MediaLoadRequestData.Builder();
        mediaLoadRequestData.setMediaInfo(mediaInfo);
        // continuous decides whether the receiver starts playing as soon as the stream loads;
        // handleSession passes true.
        mediaLoadRequestData.setAutoplay(continuous);
        remoteMediaClient.load(mediaLoadRequestData.build());

    }

    private void showToast(String msg) {
        // Uses the application context and the long duration; every status message in the activity
        // goes through here.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the saved dialog position, or -1 when none was ever saved, and shows it in a toast
     * on each call, so both opening the dialog and creating the activity show one.
     */
    private int loadBufferSetting() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        int bufferSetting = preferences.getInt("bufferSelecionado", -1);
        showToast("Valor selecionado: " + bufferSetting);
        return bufferSetting;
    }


    @SuppressLint("UnsafeOptInUsageError")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Inicializa a variável para indicação de que o cast está conectado a um dispositivo ou não
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    Log.d("branco:PlayerActivity", "Nenhum dispositivo cast encontrado");
                }
            }
        };

        // Inicializando o contexto do chromecast
        try {
            // The context is made here at once, so later calls get a completed Task. If Cast is
            // unavailable, castContext stays null and every Cast step below is skipped by its null
            // checks.
            castContext = CastContext.getSharedInstance(PlayerActivity.this);
        } catch (IllegalStateException e) {
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro0: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro1: " + e.getMessage());
        }


        // The extra carries the station position as text; Integer.parseInt throws
        // NumberFormatException on null or non-numeric input, and a position outside the array
        // throws when it is used as an index below.
        int stationIndex = Integer.parseInt(getIntent().getStringExtra("BROWSER_URL"));

        // Each array entry is split on '@', and only the first part, the stream URL, is used for
        // both Cast and local playback.
        String[] urlRadio = getResources().getStringArray(R.array.radiosUrls_array)[stationIndex].split("@");

        // Media Metadata
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, getResources().getString(R.string.descricao1));
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, getResources().getString(R.string.descricao2));
        movieMetadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
        movieMetadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));

        // Informações para o ChromeCast
        mediaInfo = new MediaInfo.Builder().setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("application/x-mpegURL").setMetadata(movieMetadata).setContentUrl(urlRadio[0]).build();

        // Inicializo a ExoPlayerView
        playerView = findViewById(R.id.player_view);

        // Esconde os botões de navegação do player
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        // No repeat options are offered, which fits a live stream.
        playerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_NONE);
        // Isto é para esconder expos - dur da tela
        playerView.findViewById(R.id.exo_position).setVisibility(View.INVISIBLE);
        // Position and duration are hidden, since a live stream has no fixed length to show.
        playerView.findViewById(R.id.exo_duration).setVisibility(View.INVISIBLE);

        DefaultLoadControl loadControl;
        int bufferIndex = loadBufferSetting();
        // The index selects the startup buffer in ms: 0 maps to 2500 (the "2.5 (Padrão)" dialog
        // entry), 3 maps to 15000. The order must match the items array in showBufferDialog, since
        // both are indexed by the same saved position.
        int[] startBuffersMs = new int[]{2500, 5000, 10000, 15000, 20000, 30000};

        // -1 means nothing is saved, so the choice falls back to position 0, the 2500 ms default;
        // a saved 2 gives 10000 ms.
        if (bufferIndex < 0) bufferIndex = 0;
        // Aqui decido a quantidade de buffer para iniciar a reprodução
        int speedBuffer = startBuffersMs[bufferIndex];
        // Parâmetros: buffer mínimo, buffer máximo, buffer para iniciar a reprodução e buffer para retomar após rebuffer
        DefaultLoadControl.Builder loadControlBuilderData = new DefaultLoadControl.Builder();
        // Minimum and maximum are both 50000 ms, and every start choice, up to 30000, stays within
        // that.
        loadControlBuilderData.setBufferDurationsMs(50000, 50000, speedBuffer, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        loadControl = loadControlBuilderData.build();

        // Abro o player
        player = new ExoPlayer.Builder(getApplicationContext()).setLoadControl(loadControl).build();
        // Coloco o player na tela
        playerView.setPlayer(player);

        // Pegar a referência para o botão fullscreen na ExoPlayerView
        ImageView fullscreenButton = playerView.findViewById(R.id.exo_fullscreen);
        // The fullscreen control is made visible here; each click toggles between the two layouts
        // below.
        fullscreenButton.setVisibility(View.VISIBLE);
        // Configurar um ouvinte de clique para o botão fullscreen
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void onClick(View v) {
                // Verificar o estado atual e alternar entre tela cheia e tela pequena
                if (isFullscreen) {
                    // Se estiver em tela cheia, retornar para tela pequena
                    // Lógica para sair da tela cheia
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_expand));
                    // Leaving fullscreen brings back the system bars and action bar, then locks
                    // portrait with a fixed player height.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
                    layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    // 200 dp converted to pixels: at density 2.0 the player is 400 px tall.
                    layoutParams.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
                    playerView.setLayoutParams(layoutParams);
                    isFullscreen = false;
                } else {
                    // Se estiver em tela pequena, entrar em tela cheia
                    // Lógica para entrar em tela cheia
                    fullscreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_shrink));
                    // Immersive sticky mode keeps the status and navigation bars hidden, and lets
                    // them reappear only briefly on a swipe.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
                    layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                    playerView.setLayoutParams(layoutParams);
                    isFullscreen = true;
                }
            }
        });



        // Coloco a url no media item
        MediaItem mediaItem = MediaItem.fromUri(urlRadio[0]);
        // Carrego a variável no player
        player.setMediaItem(mediaItem);
        // Preparo
        player.prepare();
        // Dou play
        player.play();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // Binds the Cast button to its menu item; invalidateOptionsMenu in the session listener
        // rebuilds the menu through this method.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the buffer item keeps the activity open; any other selected item tears down
        // playback and the Cast listeners and then finishes.
        if (item.getItemId() == R.id.action_buffer) showBufferDialog();
        else {
            if (player != null) {
                player.stop();
                // Rewinds to the first item only when a later one is current; with the single item
                // set in onCreate, the index stays 0.
                if (player.getCurrentMediaItemIndex() > 0) {
                    player.seekToDefaultPosition(0);
                }
                // The view is detached before release so it stops using the player; nulling player
                // makes the same block in onDestroy skip.
                playerView.setPlayer(null);
                player.release();
                player = null;
                playerView = null;
            }
            if (castContext != null) {
                castContext.removeCastStateListener(castStateListener);
                castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
            }
            // Cleared so that onDestroy does not remove the listeners a second time.
            castContext = null;
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            if (player.getCurrentMediaItemIndex() > 0) {
                player.seekToDefaultPosition(0);
            }
            playerView.setPlayer(null);
            player.release();
            player = null;
            playerView = null;
        }
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        castContext = null;
        // Stops the worker thread given to CastContext in onResume.
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        // The listeners come off on every pause so that the add in onResume does not register them
        // twice.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // Task.getResult throws IllegalStateException if the task has not completed;
            // castContext then keeps the value from onCreate or the previous resume.
            castContext = CastContext.getSharedInstance(PlayerActivity.this, executor).getResult();
        } catch (IllegalStateException e) {
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro2: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro3: " + e.getMessage());
        }
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // Picks up a session that was already running before this activity resumed, so
            // loadMedia has one without waiting for a callback.
            if (castSession == null) {
                castSession = CastContext.getSharedInstance(this, executor).getResult().getSessionManager().getCurrentCastSession();
            }
        }
        super.onResume();
    }

    /**
     * Session listener thats manages the life cycle of the {@link CastSession}
     */
    private class SessionListener implements SessionManagerListener<CastSession> {

        /**
         * onCreate builds mediaInfo before onResume registers this listener, so the load branch is
         * the one normally taken, and the receiver starts the stream with autoplay.
         */
        private void handleSession(CastSession session) {
            castSession = session;
            if (mediaInfo != null) loadMedia(true);
            else invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Cleared only when the ending session is the one held, so an end event for another
            // session leaves castSession unchanged.
            if (session == castSession) castSession = null;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is stored without sending mediaInfo again, unlike a newly started
            // session.
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // handleSession stores the session again and loads the stream; the menu is then
            // rebuilt whichever branch handleSession took.
            castSession = session;
            handleSession(session);
            invalidateOptionsMenu();
        }


        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

    }

}
