/*
 * Runs the radio app's main screen. It loads the station list from resources, keeps the chosen
 * index in shared preferences, and drives a separate playback service, Servico, by sending it
 * intents whose action names a command: start foreground, switch station, stop, album image or
 * stop foreground. It also binds to that service to learn when it is connected. A Handler loop,
 * updateTask, runs about every 150 ms: it reads the title, subtitle and state that Servico exposes
 * statically, updates the screen and, when the text changes, chains AsyncTasks that fetch image
 * JSON, download the picture and hand the bitmap back to Servico. Cast listeners are added in
 * onResume and removed in onPause, and buildMediaInfo turns the station entry into a MediaInfo
 * whose type comes from the text after '@'. Equalizer values are restored from a JSON preference
 * on each resume and written back on stop.
 */
package br.com.dordanex.rvsaplicativo;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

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
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bullhead.equalizer.DialogEqualizerFragment;
import com.bullhead.equalizer.EqualizerModel;
import com.bullhead.equalizer.EqualizerSettings;
import com.bullhead.equalizer.Settings;

/**
 * The activity is its own drawer listener, so onCreate registers it directly with the
 * NavigationView.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read in parallel with stationUrls and albumArtUrls through the same stationIndex, so the
     * three string-array resources must keep matching positions.
     */
    private String[] stationNames;          // Nome das emissoras
    private String[] stationUrls;           // Urls das emissoras
    /**
     * An empty entry for a station makes the poll loop use the track-info query instead of this
     * per-station lookup.
     */
    private String[] albumArtUrls;          // Urls para buscar a imagem do album na base da Centova Cast
    private TextView artistText, stateText; // Cantor/musica e estado do player
    private ImageView playPauseButton, webTvButton, albumArtView;
    /**
     * Rebuilt in onResume as well as in onCreate, each time from the radiosNome_array resource.
     */
    ArrayAdapter<CharSequence> stationAdapter; // Lista de itens do selecionador de emissoras
    private AudioManager audioManager;         // Handler Gerenciador de audio
    private MediaInfo mediaInfo;               // Obejto usado para transmitir infromações para o GoogleCast
    private CastStateListener castListener; // Listener para GoogleCast
    private final boolean ready= false;
    /**
     * Reset to "" when playback stops, when the admin fallback runs and when the display-off
     * branch returns. The next poll then treats any title as new and repeats the image lookup.
     */
    private String lastTrackInfo = "";         // Ultima track cantando
    private int stationIndex = 0;              // Emissora selecionada
    /**
     * Static, so it survives recreation of the activity within one process. -1 means no id has
     * been made yet; only then does onCreate generate one and pass it to Servico.
     */
    private static int sessionAudioId = -1;    // Id de audio para o equalizador
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The poll loop waits and
     * togglePlayPause refuses while it is null.
     */
    private Servico service;                   // Handler para service de playback
    /**
     * Set as soon as bindService is called, before the connection arrives. unbindPlaybackService
     * checks it so that it unbinds only once.
     */
    private boolean serviceBound = false;      // status da ligação do serviço
    private ServiceConnection serviceConnection;//  objeto de ligação do serviço
    /**
     * Null until startPlaybackService first runs. stopRadio and stopForegroundService do nothing
     * while it is null, and switchRadio creates it first.
     */
    private Intent serviceIntent = null;       // Objeto para o serviço de playback
    /**
     * Holds the drawable last put on playPauseButton, so the 150 ms poll calls setImageResource
     * only when the play state changes.
     */
    private int playIcon = 0;                  // Icone atual do botao play/stop
    /**
     * URL of the last image sent to AlbumArtTask. buildMediaInfo sends it as the second cast image
     * when it is non-empty.
     */
    private String albumArtUrl = "";           // Url para a imagem do album
    private CastContext castContext;  // Contexto para transmissao Google Cast
    private CastSession castSession; // Contexto da sessão Google Cast
    /**
     * A single listener instance, so the object that onResume adds is the same one that onPause,
     * onDestroy and the exit menu item remove.
     */
    private final  SessionManagerListener<CastSession> sessionListener = new CastSessionListener();
    // Executor usado para obter o contexto do Google Cast
    private final   ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is being constructed, so it posts to the main thread. onDestroy
     * sets it to null, which onResume checks.
     */
    Handler handler = new Handler();
    /**
     * Each run reposts itself 150 ms later, except the display-off branch, which returns without
     * reposting. ticks counts polls since the last text change or reset: 33 ticks is about 5 s and
     * 90 ticks about 13.5 s.
     */
    Runnable updateTask = new Runnable() {
        private int ticks = 0;
        @Override
        public void run() {
            // The service reference arrives asynchronously after bindService. Until it does, the
            // loop keeps polling without touching the UI.
            if (stationIndex < 0 || service == null){
                handler.postDelayed(this, 150);
                ticks = 0;
                return;
            }
            // If any display reports STATE_OFF, the loop ends here without reposting and stays
            // stopped until onResume posts it again.
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_OFF) {
                    ticks = 0;
                    lastTrackInfo = "";
                    return;
                }
            }
            // isPlaying, getTitle, getSubtitle and getPlayerState are static on Servico, so they
            // are read directly rather than through the bound service field.
            if (Servico.isPlaying()) {
                if (!(playIcon == R.drawable.btn_stop)) {
                    playPauseButton.setImageResource(R.drawable.btn_stop);
                    playIcon = R.drawable.btn_stop;
                }
                String trackInfo;
                String subTitle, title;
                title = Servico.getTitle();
                // Sem titulo valido por muito tempo: busca as informacoes no site administrativo
                if( ((title.equals(getResources().getString(  R.string.descricao1))) || (title.length() == 0)) && (ticks >= 90)) {
                    String siteInfoUrl = getString(R.string.link_web4);
                    AdminInfoTask siteInfoTask = new AdminInfoTask();
                    siteInfoTask.execute(siteInfoUrl);
                    // The header image goes back to the bundled default. Servico's logo is cleared
                    // and the album action is sent only when Servico reports a non-default logo
                    // and serviceIntent exists.
                    albumArtView = findViewById(R.id.imgAlbumArt);
                    albumArtView.setImageResource(R.drawable.albumart);
                    if(!Servico.isDefaultLogo()){
                        Servico.setLogo(null);
                        if (serviceIntent != null){
                            serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.album");
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                startForegroundService(serviceIntent);
                            } else {
                                startService(serviceIntent);
                            }
                        }
                    }
                    // Resetting ticks makes this fallback wait another 90 ticks before fetching
                    // again. Clearing lastTrackInfo makes the next real title count as a change.
                    ticks = 0;
                    lastTrackInfo="";
                    stateText.setText(Servico.getPlayerState());
                    handler.postDelayed(this, 150);
                    return;
                }
                title = Servico.getTitle();
                subTitle = Servico.getSubtitle();
                // Joins the parts with " - " only when both are non-empty. Title "A" with subtitle
                // "B" gives "A - B"; an empty title with subtitle "B" gives just "B".
                trackInfo = title + (((title.length() > 0) && (subTitle.length()>0)) ? " - " : "") + subTitle;
                // A change is acted on only after at least 33 ticks since the last one. This damps
                // flickering metadata and limits image lookups to about one every 5 s.
                if ((ticks >= 33) && (!trackInfo.equals(lastTrackInfo))) {
                    ticks = 0;
                    lastTrackInfo = trackInfo;
                    artistText.setText(lastTrackInfo);
                    boolean jaChamou = false;
                    String urlCentova = "";
                    // A non-empty per-station entry takes priority and jaChamou records that it
                    // was used, so the track-info query below is skipped. CentovaAlbumTask then
                    // parses the reply and chains AlbumArtTask.
                    if (albumArtUrls.length > 0) {
                        urlCentova = albumArtUrls[stationIndex];
                        if (urlCentova.length() > 0) {
                            new CentovaAlbumTask().execute(urlCentova);
                            jaChamou = true;
                        }
                    }
                    if (!jaChamou) {
                        try {
                            // The title goes in the artist parameter and the subtitle in the track
                            // parameter, both URL-encoded as UTF-8. If encoding throws, the
                            // default image is shown and no request is made.
                            urlCentova = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo&api_key=YOUR_LASTFM_API_KEY&artist=" + URLEncoder.encode(title, "utf-8");
                            urlCentova += "&track=" + URLEncoder.encode(subTitle, "utf-8");
                            urlCentova += "&format=json";
                        } catch (Exception e) {
                            urlCentova = "";
                            albumArtView = findViewById(R.id.imgAlbumArt);
                            albumArtView.setImageResource(R.drawable.albumart);
                        }
                        if (urlCentova.length() > 0) {
                            // LastFmTrackTask picks one image URL from the JSON reply and chains
                            // AlbumArtTask to download it.
                            new LastFmTrackTask().execute(urlCentova);
                        }
                    }
                } else {
                    // No change to act on yet, so ticks counts up and wraps to 0 once it passes
                    // 100. The 90-tick fallback above falls inside that range.
                    ticks++;
                    if (ticks > 100) {
                        ticks = 0;
                    }
                }
                stateText.setText(Servico.getPlayerState());
                handler.postDelayed(this, 150);
            } else {
                if (!(playIcon == R.drawable.btn_play)) {
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playIcon = R.drawable.btn_play;
                }
                stateText.setText(Servico.getPlayerState());
                ticks = 0;
                lastTrackInfo = "";
                handler.postDelayed(this, 150);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards each cast state change to logCastState. The listener is made here so onResume
        // can register it on the cast context.
        castListener = castState -> logCastState(castState);
        try {
            // The context is made here at once, so later calls get a completed Task. A failure
            // throws, and both catches leave castContext null, which the cast calls below check for.
            castContext = CastContext.getSharedInstance(this);
        } catch (IllegalStateException e) {
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro0: "+e.getMessage());
        }catch (RuntimeException er){
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro1: "+er.getMessage());
        }

        setContentView(R.layout.activity_main);
        // The name, URL and image arrays are loaded before loadSavedStation, which indexes
        // stationNames to build its toast.
        stationNames = getResources().getStringArray(R.array.radiosNome_array);
        stationUrls = getResources().getStringArray(R.array.radiosUrls_array);
        albumArtUrls = getResources().getStringArray(R.array.urlsAlbumArt);
        stationIndex = loadSavedStation();
        // A saved index that no longer fits the array falls back to station 0, and that value is
        // saved again.
        if(stationIndex >= stationNames.length){
            stationIndex = 0;
            saveStation( stationIndex);
        }
        // Binding starts early, but the service reference only comes later through
        // onServiceConnected, which is why the poll loop tolerates a null service.
        bindPlaybackService();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The "lock" extra from the starting intent lets the window show over the lock screen and
        // turn the screen on. Without it neither flag is added.
        boolean keepScreenOn = intent.getBooleanExtra("lock", false);
        if (keepScreenOn){
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        artistText = findViewById(R.id.textViewCantor);
        stateText = findViewById(R.id.textViewEstado);
        artistText.setOnClickListener(view ->  openWebSearch(view));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only the first onCreate in the process generates the id; later ones reuse the static
        // value already handed to Servico.
        if(sessionAudioId == -1){
            sessionAudioId = audioManager.generateAudioSessionId();
            Servico.setAudioSessionId(sessionAudioId);
        }
        albumArtView = findViewById(R.id.imgAlbumArt);
        ImageView volumeDownButton = findViewById(R.id.imgVolumeMenos);
        volumeDownButton.setOnClickListener(view -> decreaseVolume(view));
        ImageView volumeUpButton = findViewById(R.id.imgVolumeMais);
        volumeUpButton.setOnClickListener(view -> increaseVolume(view));
        ImageView whatsappButton = findViewById(R.id.imgWhatsapp);
        whatsappButton.setOnClickListener(view -> openWhatsApp(view));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The picker uses the same resource as stationNames, so a list position equals the station
        // index that onStationSelected stores.
        stationAdapter = ArrayAdapter.createFromResource(this,R.array.radiosNome_array, R.layout.dropdown_item);
        AutoCompleteTextView stationListView = findViewById(R.id.autoCompleteTextView);
        stationListView.setAdapter(stationAdapter);
        stationListView.setOnItemClickListener((adapterView, view, position, id) -> onStationSelected(adapterView, view, position,  id));
        // Passing false for filtering shows the saved station's name without opening the
        // suggestion list.
        stationListView.setText(stationNames[stationIndex],false);
        TextInputLayout hintButton = findViewById(R.id.txtImputLayout);
        // With a single station the picker is hidden, after its hint is set to that station's
        // name.
        if ((stationNames.length < 2)){
            hintButton.setHint(stationNames[stationIndex]);
            hintButton.setVisibility(View.INVISIBLE);
        }
        webTvButton = findViewById(R.id.btnWebTv);
        // The web TV button is enabled only when there are exactly two stations and the second is
        // a video entry. openWebTv depends on this because it always opens index 1.
        if( (stationUrls.length == 2) && (stationUrls[1].contains("@VIDEO"))){
            hintButton.setVisibility(View.INVISIBLE);
            webTvButton.setOnClickListener(view -> openWebTv(view));
        }
        else{
            webTvButton.setEnabled(false);
            webTvButton.setVisibility(View.INVISIBLE);
        }
        playPauseButton = findViewById(R.id.imgPlayPause);
        playPauseButton.setOnClickListener(view -> togglePlayPause(view));
        // A video station starts no audio service here, only the poll loop after 2 s. A radio
        // station starts the foreground service and polls after 150 ms.
        if(stationIndex >= 0) {
            if (stationUrls[stationIndex].contains("@VIDEO")){
                handler.postDelayed(updateTask, 2000);
            }else{
                startPlaybackService();
                handler.postDelayed(updateTask, 150);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Places the Cast route button into the R.id.media_route_menu_item entry of the inflated
        // menu.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        MenuItem equalizerButton = menu.findItem(R.id.action_buffer);
        equalizerButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_equalizador));
        equalizerButton.setTitle(R.string.eq);
        // The equalizer entry is hidden for a video station, matching the toast check in
        // onOptionsItemSelected.
        if(stationUrls[stationIndex].contains("@VIDEO")){
            equalizerButton.setVisible( false);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The headset button acts on key release only, so one press toggles once. The icon and
        // playIcon are set right away instead of waiting for the next poll.
        if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP ) {
            if( (stationIndex  >= 0) && Servico.isPlaying()){
                stopRadio();
                // Indica que o stop já foi feito
                playPauseButton.setImageResource(R.drawable.btn_play);
                playIcon = R.drawable.btn_play;
            }
            else if( (stationIndex  >= 0) && (!Servico.isPlaying())){
                switchRadio();
                // Indica que o PLAY já foi feito
                playPauseButton.setImageResource(R.drawable.btn_stop);
                playIcon = R.drawable.btn_stop;
            }
            return true;
        }
        // The media play/pause key gets the same toggle as the headset branch. Both branches
        // return true, so the key event stops here.
        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP  ) {
            if( (stationIndex  >= 0) && Servico.isPlaying()){
                stopRadio();
                // Indica que o stop já foi feito
                playPauseButton.setImageResource(R.drawable.btn_play);
                playIcon = R.drawable.btn_play;
            }
            else if( (stationIndex  >= 0) && (!Servico.isPlaying())){
                switchRadio();
                // Indica que o PLAY já foi feito
                playPauseButton.setImageResource(R.drawable.btn_stop);
                playIcon = R.drawable.btn_stop;
            }
            return true;
        }
        super.dispatchKeyEvent(event);
        return false;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Exit: the service is asked to leave the foreground, the cast listeners are removed
            // and the activity finishes. castContext is nulled so onPause and onDestroy skip a
            // second removal.
            case R.id.action_sair: {
                stopForegroundService();
                if (castContext != null) {
                    castContext.removeCastStateListener(castListener);
                    castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
                }
                castContext = null;
                finish();
                break;
            }
            case R.id.action_buffer:
                if( stationUrls[stationIndex].contains("@VIDEO")) {
                    showToast("Equalizador disponivel somente para rádios");
                }
                else {
                    // The gate reads the id held by Servico, while the dialog is built with the
                    // activity's static sessionAudioId.
                    if (Servico.getAudioSessionId() > -1) {
                        DialogFragment builder = DialogEqualizerFragment.newBuilder()
                                .setAudioSessionId(sessionAudioId)
                                .themeColor(ContextCompat.getColor(this, R.color.EQprimaryColor))
                                .textColor(ContextCompat.getColor(this, R.color.EQtextColor))
                                .accentAlpha(ContextCompat.getColor(this, R.color.EQplayingCardColor))
                                .darkColor(ContextCompat.getColor(this, R.color.EQprimaryDarkColor))
                                .setAccentColor(ContextCompat.getColor(this, R.color.EQsecondaryColor))
                                .build();
                        // Not cancelable, so back presses and outside touches do not dismiss the
                        // equalizer dialog.
                        builder.setCancelable(false);
                        builder.show(getSupportFragmentManager(), "eq");
                        }
                        else{
                            showToast("Uma música deverá estar tocando para ativar o equalizador");
                        }
                    }
                    break;
            default:
                throw new IllegalStateException("Unexpected value: " + item.getItemId());
        }
        return true;
    }

    @Override
    protected void onResume() {
        // onDestroy sets handler to null, and this check skips posting in that case. This is also
        // the only place that restarts the poll loop after it stopped for a display-off state. A
        // post still pending, from onCreate or the running loop, is removed first, so one loop runs.
        if( handler != null){
            handler.removeCallbacks(updateTask);
            handler.postDelayed(updateTask, 150);
        }
        // The picker adapter is replaced on every resume, from the same resource used in onCreate.
        stationAdapter = ArrayAdapter.createFromResource(this,R.array.radiosNome_array, R.layout.dropdown_item);
        AutoCompleteTextView stationListView = findViewById(R.id.autoCompleteTextView);
        stationListView.setAdapter(stationAdapter);
        try {
            // If this lookup throws, the exception is logged and castContext keeps whatever value
            // it had, possibly the one set in onCreate.
            castContext = CastContext.getSharedInstance(this,executor).getResult();
        } catch (IllegalStateException e) {
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro2: "+e.getMessage());
        }catch (RuntimeException er){
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro3: "+er.getMessage());
        }
        // Listeners added here are removed in onPause, so they are active only between onResume
        // and onPause.
        if (castContext != null) {
            castContext.addCastStateListener(castListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // Fills castSession from the current session only when none has been recorded yet.
            if (castSession == null) {
                castSession = CastContext.getSharedInstance(this, executor).getResult().getSessionManager().getCurrentCastSession();
            }
        }
        // Equalizer values are reloaded from preferences on every resume, which also marks the
        // equalizer enabled and reloaded.
        restoreEqualizer();
        Log.d("branco:Eq","valor da sessao no onResume: "+sessionAudioId );
        super.onResume();

    }

    @Override
    protected void onPause() {
        if (castContext != null) {
            castContext.removeCastStateListener(castListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Equalizer values are saved each time the activity stops, so settings changed in the
        // dialog are stored before the next restoreEqualizer.
        saveEqualizer();
    };

    @Override
    protected void onDestroy() {
        // Callbacks are removed before handler is nulled, so no queued poll runs afterwards, and
        // the null makes onResume's guard skip posting.
        if(handler != null) {
            handler.removeCallbacks(updateTask);
            handler = null;
        }
        if (castContext != null) {
            castContext.removeCastStateListener(castListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        castContext = null;
        // Stops the single-thread executor that onResume passes to CastContext.getSharedInstance.
        executor.shutdown();
        unbindPlaybackService();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise, when nothing is playing, the service is
        // asked to leave the foreground before the activity goes back; while playing it is left
        // running.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            } else {
            if (!Servico.isPlaying()) {
                stopForegroundService();
            }
            super.onBackPressed();
        }
    }

    // Este metodo é chamado quando uma nova opcao é escolhida pelo usuario
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // Four drawer items open the in-app BrowserActivity with a URL from string resources under
        // the BROWSER_URL extra. The rest share a store link, open the store listing or open
        // AlarmActivity.
        if (id == R.id.nav_camera) {
            intent = new Intent(
                    this,
                    BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web1));
            startActivity(intent);
       } else if (id == R.id.nav_slideshow) {
            intent = new Intent(
                    this,
                    BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web3));
            startActivity(intent);
        } else if (id == R.id.nav_gallery) {
            intent = new Intent(
                    this,
                    BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web2));
            startActivity(intent);
        } else if (id == R.id.nav_novo) {
            intent = new Intent(
                    this,
                    BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web5));
            startActivity(intent);
        }else if (id == R.id.nav_share) {
            String link = getApplicationContext().getPackageName();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The shared text is the public store link built from this app's package name, wrapped
            // in blank lines.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "Recomendado - https://play.google.com/store/apps/details?id="+link +"\n\n");
            Intent shareIntent = Intent.createChooser(sendIntent, "Compartilhar app via...");
            startActivity(shareIntent);
        }else if (id == R.id.nav_favorito) {
            String link = getApplicationContext().getPackageName();
            link = "https://play.google.com/store/apps/details?id="+link;
            // The market: scheme is tried first. If no app handles it, ActivityNotFoundException
            // is caught and the same listing opens as a web link.
            String market = "market://details?id="+getApplicationContext().getPackageName();
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            try {
                goToMarket.setData(Uri.parse(market));
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                goToMarket.setData(Uri.parse(link));
                startActivity(goToMarket);
            }
        }else if (id == R.id.nav_alarme) {
            intent = new Intent(this, AlarmActivity.class);
            startActivity(intent);
        }
        // The drawer is closed after any item, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Tracks the current CastSession. A started session also loads the current station on the
     * receiver, a resumed one is only recorded, and started, resumed and ended sessions refresh
     * the options menu.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            updateSession(session);
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Only the session this activity holds is cleared, so an end event for a different
            // session leaves castSession as it is.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int i) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        /**
         * castSession is assigned again here so that loadCastMedia sees it. With a null session
         * only the menu is refreshed.
         */
        private void updateSession(CastSession session) {
            castSession = session;
            if (castSession != null) {
                loadCastMedia();
            } else {
                invalidateOptionsMenu();
            }
        }
    }

    /**********************************************************************************************
     *                  Tarefas para baixar a imagem do album mostrada no cabeçalho               *
     **********************************************************************************************/
    class CentovaAlbumTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole response line by line with the default charset and parses it as one JSON
         * object. Any IO or JSON error is logged and yields null, and the connection and reader
         * are closed in every case.
         */
        @Override
        protected JSONObject doInBackground(String... strings) {

            BufferedReader reader = null;
            HttpURLConnection apiLink = null;
            try {
                URL jasonURL = new URL(strings[0]);
                apiLink = (HttpURLConnection) jasonURL.openConnection();
                apiLink.connect();
                InputStream stream = apiLink.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String linha = "";
                while ((linha = reader.readLine()) != null) {
                    buffer.append(linha).append("\n");
                }
                return new JSONObject(buffer.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
            } finally {
                if (apiLink != null) {
                    apiLink.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.d("branco", "Erro baixando JSON lastfm, erro: " + ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jasonObject) {
            super.onPostExecute(jasonObject);
            // A null result leaves both the current image and albumArtUrl as they were.
            if (jasonObject == null) {
                return;
            }
            try {
                // Expects data[0].track.imageurl. A missing key throws JSONException and shows the
                // default image, while a non-empty URL is stored in albumArtUrl and downloaded by
                // AlbumArtTask.
                String url = jasonObject.getJSONArray("data").getJSONObject(0).getJSONObject("track").getString("imageurl");
                if( url.length() > 0){
                    albumArtUrl = url;
                    new AlbumArtTask().execute(albumArtUrl, "albumArt");
                }else {
                    albumArtUrl = "";
                    albumArtView = findViewById(R.id.imgAlbumArt);
                    albumArtView.setImageResource(R.drawable.albumart);
                }
            } catch (JSONException e) {
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource(R.drawable.albumart);
                Log.d("branco", "Erro CentovaAlbum: " + e.getMessage());
            }
        }
    }

    class LastFmTrackTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same download steps as CentovaAlbumTask: the body is read as one JSON object, and null
         * is returned on any IO or parse error.
         */
        @Override
        protected JSONObject doInBackground(String... strings) {

            BufferedReader reader = null;
            HttpURLConnection apiLink = null;
            try {
                URL jasonURL = new URL(strings[0]);
                apiLink = (HttpURLConnection) jasonURL.openConnection();
                apiLink.connect();
                InputStream stream = apiLink.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String linha = "";
                while ((linha = reader.readLine()) != null) {
                    buffer.append(linha).append("\n");
                }
                return new JSONObject(buffer.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
            } finally {
                if (apiLink != null) {
                    apiLink.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.d("branco", "Erro baixando JSON lastfm, erro: " + ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jasonObject) {
            super.onPostExecute(jasonObject);
            if (jasonObject == null) {
                return;
            }
            try {
                // Takes the first entry of track.album.image whose #text URL contains 300x300 and
                // downloads it. When no entry matches, neither the view nor albumArtUrl changes; a
                // missing key shows the default image.
                JSONArray array = jasonObject.getJSONObject("track").getJSONObject("album").getJSONArray("image");
                for (int i = 0; i<array.length(); i++){
                    String url = array.getJSONObject(i).getString("#text");
                    if(url.contains("300x300")){
                        albumArtUrl = url;
                        new AlbumArtTask().execute(albumArtUrl, "albumArt");
                        return;
                    }
                }
            } catch (JSONException e) {
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource(R.drawable.albumart);
            }
        }

    }




    class AlbumArtTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urlSite) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlSite[0]);
                try (InputStream stream = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }

            } catch (Exception ex) {
                Log.d("branco", "Erro baixando a imagem do AlbumArt, erro: " + ex.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // The bitmap is scaled to 300x300 without filtering, shown in the header and given
                // to Servico as its logo, then the album action is sent if serviceIntent exists.
                // An exception at any step is logged and the remaining steps are skipped.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
                albumArtView.setImageBitmap(bitmap);
                albumArtView.setVisibility(View.VISIBLE);
                Servico.setLogo(bitmap);
                if (serviceIntent != null){
                    serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.album");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }

                Log.d("branco", "carregando a imagem: AlbumArt");
            } catch (Exception ex) {
                Log.d("branco", "Erro carregando a imagem do AlbumArt, erro: " + ex.getMessage());
            }
        }
    }

    // Classe para recuperar informacoes basicas do site administador online
    class AdminInfoTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection apiLink = null;
            BufferedReader reader = null;
            try {
                URL jasonURL = new URL(strings[0]);
                apiLink = (HttpURLConnection) jasonURL.openConnection();
                apiLink.connect();
                InputStream stream = apiLink.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
                StringBuilder buffer = new StringBuilder();
                String linha = "";
                while ((linha = reader.readLine()) != null) {
                    buffer.append(linha).append("\n");
                }
                return buffer.toString();
            } catch (IOException e) {
                Log.d("branco", "Erro baixando informacoes do site administrativo [" + strings[0] + "], erro: " + e.getMessage());
            } finally {
                if (apiLink != null) {
                    apiLink.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    Log.d("branco", "Erro baixando informacoes site administrativo, erro: " + ex.getMessage());
                }
            }
            return  getString(R.string.descricao1);
        }

        @Override
        protected void onPostExecute(String title) {
            String defaultTitle = getString(R.string.descricao1);
            try {
                // Text containing <br> is split on it, and each piece is trimmed and followed by
                // the system line separator, so "Song <br> Singer" becomes "Song", newline,
                // "Singer", newline. Text without <br> is shown as received, and empty text
                // becomes descricao1.
                if(title.length() > 0) {
                    String delimiter = "<br>";
                    String[] lines = title.split(delimiter);
                    if (lines.length >= 2) {
                        title = "";
                        for (int i = 0; i < lines.length; i++) {
                            lines[i] = lines[i].trim();
                            title += lines[i] + System.getProperty("line.separator");
                        }
                    }
                }else{
                    title = defaultTitle;
                }
            } catch (Exception ex) {
                Log.d("branco:MainActivity", "Erro ao receber o valor do site administravel, erro: "+ex.getMessage());
                title = defaultTitle;
            }
            artistText.setText(title);
        }
    }

    /**********************************************************************************************
     *                            Metodos designados para o Google Cast                           *
     **********************************************************************************************/
    private static void logCastState(int castState) {
        // Logs every cast state except NO_DEVICES_AVAILABLE. The state is not stored anywhere.
        if (castState != CastState.NO_DEVICES_AVAILABLE) {
            Log.d("branco:PlayerActivity", "Dispositivo cast encontrado");
        }
    }

    /**
     * Does nothing without a session, and also when the session has no remote media client.
     */
    private void loadCastMedia() {
        if (castSession == null) {
            return;
        }
        RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null) {
            return;
        }

        // The callback unregisters itself the first time its onStatusUpdated method runs.
        remoteClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                remoteClient.unregisterCallback(this);
            }
        });
        // An exception from building the MediaInfo or from load is caught and only refreshes the
        // options menu.
        try {
            buildMediaInfo();
            remoteClient.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .build());
        }catch (Exception ex){
            invalidateOptionsMenu();
        }
    }

    private void buildMediaInfo() {
        // The station entry is split on '@'. For example, "addr@SHOUT_MP3" gives the address and
        // the type SHOUT_MP3, which select the content type and URL form below. Fewer than two
        // parts shows a toast and returns without assigning mediaInfo.
        String[] selectUrl = stationUrls[stationIndex].split("@");
        if(selectUrl.length < 2) {
            Log.d("branco:MainActivity", "A url informada nao esta correta");
            showToast("A URL dessa rádio não está correta");
            return;
        }
        // Audio metadata uses the app name as title and Servico's title and subtitle as album and
        // artist. The large cast image comes first, then the album image URL if one was found,
        // otherwise the small cast image.
        MediaMetadata streamMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        streamMetadata.putString("com.google.android.gms.cast.metadata.TITLE", getString(R.string.app_name));
        streamMetadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", Servico.getTitle());
        streamMetadata.putString("com.google.android.gms.cast.metadata.ARTIST", Servico.getSubtitle());
        streamMetadata.putInt("com.google.android.gms.cast.metadata.TRACK_NUMBER", 1);
        streamMetadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
        streamMetadata.addImage(albumArtUrl.length() > 0 ? new WebImage(Uri.parse(albumArtUrl)) :
                new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));
        MediaInfo.Builder mediaBuilder;
        String contentUrl;
        // Every case is a live stream with its own content type, and the audio cases add duration
        // -1. SHOUT types append ';' to the address, HLS types add the segment format, and VIDEO
        // builds movie metadata from descricao1 and descricao2.
        switch(selectUrl[1]) {
            case "ICE_AAC":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp4")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0];
                break;
            case "ICE_MP3":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp3")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0];
                break;
            case "VIDEO": {
                MediaMetadata videoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                videoMetadata.putString("com.google.android.gms.cast.metadata.TITLE", getResources().getString(R.string.descricao1));
                videoMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", getResources().getString(R.string.descricao2));
                videoMetadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
                videoMetadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegURL")
                        .setMetadata(videoMetadata);
                contentUrl = selectUrl[0];
                break;
            }
            case "SHOUT_AAC":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp4")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0] + ";";
                break;
            case "SHOUT_MP3":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp3")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0] + ";";
                break;
            case "HLS_AAC":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegurl")
                        .setHlsSegmentFormat("aac")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0];
                break;
            case "HLS_MP3":
                mediaBuilder = new MediaInfo.Builder()
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegurl")
                        .setHlsSegmentFormat("mp3")
                        .setStreamDuration(-1)
                        .setMetadata(streamMetadata);
                contentUrl = selectUrl[0];
                break;
            // An unknown type is logged and shown in a toast, and the method returns without
            // assigning mediaInfo.
            default:
                Log.d("branco:MainActivity", "Algo errado na url, valor separado: "+selectUrl[1]);
                showToast("Algo errado na url, valor separado: "+selectUrl[1]);
                return ;
        }
        mediaInfo = mediaBuilder.setContentUrl(contentUrl).build();
    }


    /**********************************************************************************************
     *                       Metodos para controlar a tela principal (Activity então)             *
     *                                                                                            *
     **********************************************************************************************/

    // Método chamado ao tocar no texto do cantor, abre uma busca no navegador interno
    private void openWebSearch(View view) {
        // Nothing happens while the artist text is empty. Otherwise the text, wrapped in single
        // quotes, becomes a web search query opened in BrowserActivity.
        if (artistText.length() > 0){
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("BROWSER_URL","https://www.google.com/search?q='"+artistText.getText()+"'");
            startActivity(intent);
        }

    }

    private void decreaseVolume(View view) {
        // The step is a tenth of the stream maximum using integer division, so a maximum of 15
        // moves 1 per tap. FLAG_SHOW_UI shows the system volume panel.
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVol > 0){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (currentVol-(maxVol/10)), AudioManager.FLAG_SHOW_UI);
        }else {
            // At volume 0 a Snackbar reports the minimum, with the current value appended directly
            // to the text.
            Snackbar.make(view, "O volume está no mínimo" + currentVol, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    private void increaseVolume(View view) {
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Same step upward. At the maximum a Snackbar reports it together with the current value.
        if (currentVol < maxVol){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (currentVol+(maxVol/10)), AudioManager.FLAG_SHOW_UI);
        }else {
            Snackbar.make(view, "O volume está no máximo" + currentVol, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    // Método para acessar o app Whatsapp com o numero configurado
    private void openWhatsApp(View view) {
            // When the whatsAppNumero resource is non-empty, the web send link with that number is
            // opened first. Any exception falls through to the package-targeted share intent
            // below.
            String telephone = getString(R.string.whatsAppNumero);
            if (telephone.length() > 0){
                try {
                    String url = "https://api.whatsapp.com/send/?phone=" + telephone + "&text&type=phone_number&app_absent=0";
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return;
                }catch(Exception e){
                    // continua e tenta abrir o whatsapp abaixo
                }
            }

        try {
            Intent sendIntent = new Intent();
            String msg = "Olá";
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");
            // A null resolveActivity result means no installed app with that package can take the
            // share, so a toast is shown instead of starting the intent.
            if (sendIntent.resolveActivity(getPackageManager())==null){
                showToast("Rede social não configurada");
                return;
            }
            startActivity(sendIntent);
        } catch(ActivityNotFoundException ex) {
        }
    }

    /***********************************************************************************************
     *                                                                                             *
     * Funcoes para controlar a emissora de radio                                                  *
     *                                                                                             *
     ***********************************************************************************************/
    private  void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    // Método chamado quando um dos itens da lista de estações é selecionado
    private void onStationSelected(AdapterView adapterView, View view, int position, long id) {
        // Choosing the current station again only shows a toast; a different station is saved at
        // once.
        if (stationIndex != position) {
            stationIndex = position;
            saveStation(position);
            // With the service bound, the play button is disabled and playback stopped before
            // switching. enablePlayButton re-enables the button 5 s later through a new Handler,
            // which onDestroy's removeCallbacks does not touch.
            if (service != null) {
                playPauseButton.setEnabled(false);
                stopRadio();
            }
            // A video entry opens PlayerActivity with the index as a string under BROWSER_URL. A
            // radio entry shows a toast and sends the switch action.
            if(stationUrls[stationIndex].contains("@VIDEO")){
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("BROWSER_URL", String.valueOf(stationIndex));
                startActivity(intent);
            }else {
                showToast("Sintonizando a rádio "+stationNames[position]+", aguarde...");
                switchRadio();
            }
            new Handler().postDelayed(this::enablePlayButton, 5000);
        } else {
            showToast("Essa rádio já está selecionada");
        }
    }

    // Método para parar, iniciar, reiniciar uma emissora de radio
    private void togglePlayPause(View view) {
        // service stays null until onServiceConnected, so a tap before binding completes only
        // shows the error toast.
        if (service == null) {
            showToast("Ocorreu um erro ao carregar essa radio, toque em reiniciar o aplicativo");
            return;
        }
        if(stationUrls[stationIndex].contains("@VIDEO")){
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("BROWSER_URL", String.valueOf(stationIndex));
            startActivity(intent);
        }
        else {
            // The icon changes right away, and playIcon is updated with it so the next poll does
            // not set the same image again.
            if (Servico.isPlaying()) {
                stopRadio();
                playPauseButton.setImageResource(R.drawable.btn_play);
                playIcon = R.drawable.btn_play;
            } else {
                switchRadio();
                playPauseButton.setImageResource(R.drawable.btn_stop);
                playIcon = R.drawable.btn_stop;
            }
        }
    }

    private void stopForegroundService( ){
        // Each command reuses the one serviceIntent and changes only its action. On Android O and
        // later it is sent with startForegroundService, earlier with startService.
        if(serviceIntent != null ) {
            serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.stopforeground");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }


    private void switchRadio(){
        // Without an intent, startPlaybackService creates one and sends the start action, then the
        // switch action follows, so the service receives two intents in that order.
        if(serviceIntent != null) {
            serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.trocarradio");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
        else{
            startPlaybackService();
            if(serviceIntent != null) {
                serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.trocarradio");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }
        }
    }

    private void stopRadio(  ){
        // Does nothing until startPlaybackService has created serviceIntent.
        if(serviceIntent != null) {
            serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.pararradio");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    // Método chamado quando utilizar a interface de video do botão WEB TV
    private void openWebTv(View view) {
        // Index 1 is the video entry that onCreate checked before wiring this button. Radio is
        // stopped before the video player opens, and the button is disabled only while the intent
        // is sent.
        webTvButton.setEnabled(false);
        stopRadio();
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("BROWSER_URL", String.valueOf(1));
        startActivity(intent);
        webTvButton.setEnabled(true);
    }

    private void startPlaybackService() {
        // serviceIntent is created once and reused by every command method; the start action is
        // sent on every call.
        if(serviceIntent == null){
            serviceIntent = new Intent(this, Servico.class);
        }
        serviceIntent.setAction("br.com.dordanex.rvsaplicativo.action.startforeground");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

    }

    void bindPlaybackService() {
        // Guarded by serviceConnection, so repeated calls bind only once. BIND_AUTO_CREATE creates
        // the service if it is not already running.
        if (serviceConnection == null) {
            createServiceConnection();
            Intent intent = new Intent(this, Servico.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true; // indicates you are now bound to the service.
        }
    }

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                // Casts the binder to Servico.LocalBinder and keeps the service for the null
                // checks in the poll loop and togglePlayPause.
                service = ((Servico.LocalBinder) iBinder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing service makes the poll loop idle and togglePlayPause refuse until a new
                // connection arrives.
                service = null;
            }
        };
    }

    void unbindPlaybackService() {
        // Clearing serviceConnection after unbinding lets a later bindPlaybackService call bind
        // again.
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceConnection = null;
        }
    }

    // Grava o tipo de radio escolhida a partir do spinner
    private void saveStation(int escolha) {
        Context context = getApplicationContext();
        // Stored in the "tiporadio" preferences under "tipoSelecionado", the same file and key
        // that loadSavedStation reads. apply writes in the background.
        SharedPreferences sharedPref = context.getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("tipoSelecionado", escolha);
        editor.apply();
        showToast("Opção gravada com sucesso");
    }

    private int loadSavedStation() {
        int savedStation = 0;
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        // A missing value (-1) or any negative value becomes 0. The toast appears only for an
        // index inside stationNames, and an out-of-range value is returned unchanged for onCreate
        // to reset.
        savedStation = sharedPref.getInt("tipoSelecionado", -1);
        if(savedStation < 0 ) savedStation = 0;
        if(savedStation < stationNames.length){
            showToast("Emissora selecionada: "+stationNames[savedStation]);
        }
        return savedStation;
    }

    private void enablePlayButton() {
        playPauseButton.setEnabled(true);
    }

    // Funcoes para buscar o objeto de configuracao do equalizador armazenado
    private void restoreEqualizer(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the "equalizer" preference is missing, "{}" is parsed, so every field keeps the
        // default that EqualizerSettings gives it.
        EqualizerSettings settings = new Gson().fromJson(preferences.getString("equalizer", "{}"), EqualizerSettings.class);
        EqualizerModel setting = new EqualizerModel();
        // Field pairs must match saveEqualizer.
        setting.setSeekbarpos(settings.seekbarpos);
        setting.setPresetPos(settings.presetPos);
        setting.setBassStrength(settings.bassStrength);
        setting.setReverbPreset(settings.reverbPreset);
        // Marks the equalizer enabled and reloaded and copies each value into the library's static
        // Settings, next to the new model.
        Settings.isEqualizerEnabled = true;
        Settings.isEqualizerReloaded = true;
        Settings.seekbarpos = settings.seekbarpos;
        Settings.presetPos = settings.presetPos;
        Settings.bassStrength = settings.bassStrength;
        Settings.reverbPreset = settings.reverbPreset;
        Settings.equalizerModel = setting;
    }

    private void saveEqualizer() {
         // Skipped while no model exists. restoreEqualizer assigns one on every onResume, so a
         // stop after a resume saves.
         if(Settings.equalizerModel != null) {
             EqualizerSettings settings = new EqualizerSettings();
             settings.seekbarpos = Settings.equalizerModel.getSeekbarpos();
             settings.presetPos = Settings.equalizerModel.getPresetPos();
             settings.bassStrength = Settings.equalizerModel.getBassStrength();
             settings.reverbPreset = Settings.equalizerModel.getReverbPreset();
             SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
             Gson gson = new Gson();
             // Stored as JSON with apply under "equalizer" in the default preferences, the key
             // that restoreEqualizer reads.
             preferences.edit().putString("equalizer", gson.toJson(settings)).apply();
         }
    }
}
