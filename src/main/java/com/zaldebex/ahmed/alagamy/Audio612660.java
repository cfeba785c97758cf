/*
 * Shows one audio playlist as a scrolling list above a control bar and drives playback through a
 * bound AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding
 * and saving through the Audio612660_PlaylistManager service. Both services are bound, and the
 * local broadcast receivers registered, in onStart; all are released in onStop. Replies from the
 * services arrive as local broadcasts that update the list and the controls. The playlist is
 * either built at once from four resource arrays or, when expandable, loaded from or expanded into
 * a JSON file. Shuffle and repeat choices are kept in shared preferences, and a long press on a
 * row opens a per-track action menu.
 */
package com.zaldebex.ahmed.alagamy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio612660 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Ids for the two managed dialogs run through showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is an indeterminate progress dialog shown while track details are
     * fetched, and DIALOG_SHOW_TRACK_INFO then presents them.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code sent with the system write-settings screen; onActivityResult recognises the
     * return by it and resumes the pending sound action.
     */
    private static final int RESULT_REQUEST_PERMISSION_SET_WRITE_SETTINGS = 50;
    /**
     * Each PLAYLIST_ACTION value is the group id of a context menu entry whose item id is the
     * track position. The three sound values also serve as runtime permission request codes, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int PLAYLIST_ACTION_SET_RINGTONE = 1;
    private static final int PLAYLIST_ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_ACTION_SET_ALARM_SOUND = 3;
    private static final int PLAYLIST_ACTION_SHARE = 4;
    private static final int PLAYLIST_ACTION_VIEW_TRACK_INFO = 6;
    private static final int PLAYLIST_ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_ACTION_ADD_TO_DEVICE = 12;
    private static final int PLAYLIST_ACTION_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_ACTION_PLAY = 14;
    private static final int PLAYLIST_ACTION_PLAY2 = 15;
    private static final int PLAYLIST_ACTION_PAUSE = 16;
    private static final int PLAYLIST_ACTION_STOP = 17;
    private static final int PLAYLIST_ACTION_RESET_PROGRESS = 18;
    private static final int PLAYLIST_ACTION_REMOVE_FROM_DEVICE = 19;
    /**
     * Shared by every instance of this activity and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Position of this class's name in the activity_000_classes array. It is looked up once in
     * onCreate and is -1 until then or when the name is absent. Share texts use it to fetch this
     * screen's title.
     */
    int activityIndex = -1;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. A non-null value means the progress dialog is pending,
     * and it is saved as a parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri that isHtmlChanged compares a live stream's uri against. When the two are equal, the
     * remote metadata lookup is skipped and only the item's own details are shown.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private String currentTrackTitle;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistSyncTask playlistSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is captured on save and applied again after the
     * dialog's layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, filled by showTrackInfo. An empty or null value hides the
     * matching section, and all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * The refresh entry of the options menu, or null when the menu has not been built yet or the
     * entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry is kept in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by the list. It may be replaced by the service's own instance or by one the
     * playlist manager loaded.
     */
    private Playlist playlist;
    /**
     * Sound action and track position waiting on a permission step; -1 in either means nothing is
     * pending. Refusals and completed actions reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF, which is 223 of 255, or about 87 percent opaque.
     * defaultTintColor paints active controls, and tintColor paints the shuffle and repeat
     * indicators while they are off; applyThemeColors replaces both.
     */
    private int defaultTintColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * audioServiceBound follows the connection callbacks. audioServiceBindRequested stops onStart
     * from calling bindService again while an earlier bind has not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Switches that decide which context menu entries appear and which of their actions run; all
     * of them stay true in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface trackInfoLoader;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) instead of being
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once the service is bound. It is cleared as soon as either
     * autoplay path runs.
     */
    private boolean playFirstTrackPending;
    /**
     * Visibility the blink runnable will apply next; it flips on every run.
     */
    private boolean titleBlinkVisible = false;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * Created with the activity, so it posts onto the main thread. It runs UI work from task
     * callbacks and defers dialog removal.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 when there is none. It
     * is played once, by whichever of onServiceConnected and refreshPlaylistView first runs with a
     * bound service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection for AudioService, set up in onStart or playTrackAt and released in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through its serviceReference, and the result is
            // checked for null below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Controls are refreshed first, since the service may already be playing.
            updatePlaybackUi();
            // A service that is paused on this playlist makes the elapsed time blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            // When the service already holds a non-empty playlist matching this one, the activity
            // adopts the service's instance, so the list shows the service's current track and
            // state. When the service has nothing, it receives this playlist. A non-matching
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // The intent's autoplay index wins over the play-first request. Both requests are
                // cleared, so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }

            // Indicators show the stored modes, which take precedence over the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it makes sure the shared cache file is the open
     * one, merges any per-activity cache, and starts the playlist sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // An open cache under another name is saved and closed before switching. When no name
            // was recorded, the switch is made with its flag true; when no cache is open at all,
            // with false.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // A per-activity cache file that exists (not marked not found) and is not the open one
            // is handed to AudioCacheLoader with MERGE_AND_DELETE set. Its entries then join the
            // current cache and the file is removed.
            if ("Audio612660_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio612660_cache.dat")
                    && !"Audio612660_cache.dat".equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", "Audio612660_cache.dat");
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new sync task runs on each connection, and its reference is kept so onStop can
            // cancel it. The task reads the activity's fields from its worker thread.
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = Audio612660.this;
            playlistSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // trackInfoLoader is usable only while the cache service is bound.
            trackInfoLoader = null;
        }
    };
    /**
     * Each run flips the elapsed-time view. Because titleBlinkVisible starts false, the first run
     * hides the view and the next shows it again. Nothing happens before currentTimeView has been
     * looked up.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE));
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. A position of -1 means there is no position
     * yet, and 0:00 is shown. The runnable posts itself again only while isPlaying is true, so
     * pausing or stopping ends the loop; updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base activity is told not to colour the window; the control bar is coloured in
        // onToolbarSwatchReady instead.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int mutedColor) {
        // -1 means there is no swatch colour. The bar then keeps its background, and only the
        // tints are recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A mutedColor of -1 makes applyThemeColors fall back to the toolbar theme's control
        // colour.
        applyThemeColors(mutedColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio612660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and contentAdLayout, which
        // are looked up below.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers below, and every broadcast they listen for, go through this
        // in-process manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612660_activity_title);

        // The stub is inflated with music_controls. An inflated id of NO_ID leaves the inflated
        // root with the id from its own layout. If inflation gives no view, the stub is hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields; updatePlayPauseButtons repeats the same
        // lookup when they are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control in the bar routes to onClick, which tells them apart by view id.
        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Finds this class among the activity classes by full name. For example, with package name
        // "p" and the array ["Home", "Audio612660"], "p.Audio612660" matches index 1. With no
        // match, the field stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            int activityCount = activityClasses.length;
            String thisClass = getClass().getName();
            // This local shadows the field; the field is written once, after the loop.
            int activityIndex = -1;
            String prefix = this.getPackageName() + ".";

            for (int index = 0; index < activityCount; ++index) {
                if (thisClass.equals(prefix + activityClasses[index])) {
                    activityIndex = index;
                    break;
                }
            }
            this.activityIndex = activityIndex;
        }

        // True when the saved state shows a track info dialog open or a lookup pending. It decides
        // the age limit passed to loadPlaylist.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item also counts as a lookup in progress.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                // Puts the restored title back on screen before the services reconnect.
                setTrackTitle(currentTrackTitle);
            }
            // Restores the refresh spinner and menu flags, so onCreateOptionsMenu rebuilds the
            // same menu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackPending = false;
        // When the manager is busy loading or expanding, its result will arrive as a broadcast and
        // no new request is made. Otherwise an expandable playlist is requested from the manager,
        // and a plain one is built here at once.
        if (!Audio612660_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable = Playlist.isExpandable(this)) {
                // Shows the refresh action for a manager-driven playlist.
                needRefreshAction = true;
                // While a track-info dialog is shown or being fetched, the age limit passes 0
                // instead of a day.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? Audio612660_PlaylistManager.DAY_MILLISECONDS : 0L);
            } else {
                // Static playlist: the four arrays are parallel, so entry i of each describes
                // track i. LISTS_FETCHED tells the expander the lists are already supplied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.prefix = "Audio612660/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.LISTS_FETCHED;
                Resources resources = this.getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio612660_track_files),
                        resources.getStringArray(R.array.Audio612660_track_titles),
                        resources.getStringArray(R.array.Audio612660_track_descriptions),
                        resources.getStringArray(R.array.Audio612660_track_types));
                expander.mode = Playlist.LoadMode.AUTOMATIC;
                // The stored shuffle and repeat choices are applied to the new playlist.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // The adapter can be attached now, since the static playlist is ready without any
                // service.
                refreshPlaylistView();
            }
        } else {
            // A fresh start recomputes the flags; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner again.
            if (Audio612660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants.
            lastRotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme until a palette swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed. The
        // request flag blocks a second bind until onStop resets it.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent =
                    new Intent("com.zaldebex.ahmed.alagamy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Cache binding has no request flag, so a start between bind and connect binds again.
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so registrations never pile up across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldebex.ahmed.alagamy.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldebex.ahmed.alagamy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldebex.ahmed.alagamy.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldebex.ahmed.alagamy.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldebex.ahmed.alagamy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldebex.ahmed.alagamy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldebex.ahmed.alagamy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connects and calls this again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers both leaving the screen and being destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save is requested only when the manager is neither saving nor expanding. Expansion
        // requests already carry SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Audio612660_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled with interruption; its loops check isCancelled, and
        // onPostExecute skips the redraw.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        // The flags are cleared with the unbind, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and their fields nulled, so the matching checks in onStart
        // register fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // setTrackTitle and updatePlaybackUi look these views up again. A null trackTitleView also
        // makes updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        progressBar = null;

        // Clears the spinner and the deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible. Otherwise the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to the screen, an expandable playlist follows the manager's last status.
        // EXPANDED starts a new expansion, and SAVED loads the saved file with a one-day age
        // limit. Other statuses request nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio612660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio612660_PlaylistManager.DAY_MILLISECONDS);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }


        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built without a playlist or for a position outside it.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            // The header shows the track title, and the info entry needs a real item.
            menu.setHeaderTitle(selectedItem.title);
            menu.add(PLAYLIST_ACTION_VIEW_TRACK_INFO,
                    position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a telephony radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(PLAYLIST_ACTION_SET_RINGTONE,
                    position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(PLAYLIST_ACTION_SET_NOTIFICATION_SOUND,
                    position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(PLAYLIST_ACTION_SET_ALARM_SOUND,
                    position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(PLAYLIST_ACTION_SHARE,
                    position, 0, R.string.audio_context_menu_share);
        }
        // The playback and download entries follow the checks their handlers make.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        // A playing current track offers Pause. Otherwise Play is offered: PLAY2 for a paused
        // current track and PLAY in every other case. Both run playTrackAt.
        if (current && audioService.isPlaying()) {
            menu.add(PLAYLIST_ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(current && audioService.isPaused() ? PLAYLIST_ACTION_PLAY2 : PLAYLIST_ACTION_PLAY,
                    position, 0, R.string.audio_context_menu_play);
        }
        // Stop is offered for the current track unless the service is already stopped.
        if (current && !audioService.isStopped()) {
            menu.add(PLAYLIST_ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Download entries appear only for downloadable items that are not live streams. Without a
        // bound cache service the state counts as NONE, which gives the two download entries.
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            CacheItem.State state = audioCacheService != null
                    ? audioCacheService.getItem(selectedItem.uri).state : CacheItem.State.NONE;
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                menu.add(PLAYLIST_ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isCached(selectedItem.uri)) {
                menu.add(PLAYLIST_ACTION_REMOVE_FROM_DEVICE, position, 0, R.string.audio_context_menu_remove_from_device);
            } else {
                menu.add(PLAYLIST_ACTION_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(PLAYLIST_ACTION_ADD_TO_DEVICE, position, 0, R.string.audio_context_menu_add_to_device);
            }
        }
        // Reset Progress appears for the current track, or for any track whose stored playback
        // position is above zero; both services must be bound.
        if (selectedItem != null && audioService != null && audioCacheService != null
                && (current || audioCacheService.getItem(selectedItem.uri).playbackPosition > 0)) {
            menu.add(PLAYLIST_ACTION_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean logEvent = false;
        // The item id is the track position set by onCreateItemContextMenu; -1 falls through to
        // the base class.
        int menuItemId = menuItem.getItemId();
        if (menuItemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup.
                case PLAYLIST_ACTION_VIEW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_SET_RINGTONE:
                    // Sound actions first need permission to change system settings. With it, the
                    // storage permission step follows; without it, the user is sent to grant it.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PLAYLIST_ACTION_SET_RINGTONE, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_ACTION_SET_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PLAYLIST_ACTION_SET_NOTIFICATION_SOUND, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_ACTION_SET_NOTIFICATION_SOUND, menuItemId);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PLAYLIST_ACTION_SET_ALARM_SOUND, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PLAYLIST_ACTION_SET_ALARM_SOUND, menuItemId);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                // The share text is the item's now-playing text, or the activity's
                                // title in the listening_to string when that text is empty.
                                String shareThisText = getNowPlayingText(selectedItem);
                                if (shareThisText.length() == 0) {
                                    shareThisText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareThisText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        // Download and Play: a PLAY intent for the service is wrapped in a
                        // PendingIntent and handed to the cache download. It carries the track
                        // index, playlist id, manager prefix, the title when one exists, and a
                        // second PendingIntent that loads the saved playlist JSON.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Extras do not count when the system matches PendingIntents, so
                            // distinct codes keep one request from reusing another's extras.
                            int requestCode = IdGenerator.nextId();
                            String title = selectedItem.title;
                            Intent autoIntent =
                                    new Intent("com.zaldebex.ahmed.alagamy.audio.action.PLAY", null, this,
                                            AudioService.class);
                            autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.TRACK_INDEX", menuItemId);
                            autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYER_TYPE", 0);
                            autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYLIST_ID", playlist.playlistId);
                            autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio612660_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.TITLE", title);
                            }
                            Intent serviceIntent = Audio612660_PlaylistManager.loadIntent(this,
                                    "Audio612660_playlist.json");
                            autoIntent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), serviceIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes through
                                // startService with the DOWNLOAD action, the item uri, AUTOPLAY
                                // true and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.app.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.example.app.extra.AUTOPLAY",
                                            true);

                                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                // Only a started request marks the action, so the event name and
                                // analytics title are fetched afterwards.
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case PLAYLIST_ACTION_ADD_TO_DEVICE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Add to Device downloads without autoplay: directly when the cache
                            // service is bound, and through a DOWNLOAD intent otherwise.
                            if (audioCacheService == null) {
                                intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.app.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.example.app.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case PLAYLIST_ACTION_CANCEL_DOWNLOAD:
                    // Cancel needs the bound cache service and a non-empty uri.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.State state = audioCacheService.currentCache.getItemState(uri);
                                // only queued or running downloads can be cancelled
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    // The cancel request goes to FileDownloader with the uri, the
                                    // current time and the open cache file name.
                                    Intent cancelIntent = new Intent(
                                            "com.example.app.FileDownloader.action.CANCEL", null,
                                            audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.example.app.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFilename);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case PLAYLIST_ACTION_PLAY:
                case PLAYLIST_ACTION_PLAY2:
                    // Both play variants restart the chosen track through playTrackAt.
                    playTrackAt(menuItemId);
                    logEvent = true;
                    break;
                case PLAYLIST_ACTION_PAUSE:
                    if (audioService != null) {
                        // Pause and Stop act only when the chosen row is the current track of the
                        // playlist the service is playing, the same test the menu used.
                        if (playlist != null && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemId)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemId)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case PLAYLIST_ACTION_RESET_PROGRESS: {
                    boolean refreshAdapter = false;
                    if (audioService != null && playlist != null) {
                        // For the playing track, the service seeks to 0 and the stored position is
                        // cleared. For any other track, only the stored position is cleared. The
                        // list is then redrawn to show the reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(menuItemId), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(menuItemId), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case PLAYLIST_ACTION_REMOVE_FROM_DEVICE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            // Remove from Device deletes the cached copy: directly, or through a
                            // DELETE intent when the cache service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.example.app.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.app.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the base class.
                    return super.onContextItemSelected(menuItem);
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon; when disabled, it is removed from the
        // menu.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needed. A spinner requested earlier, while the entry
        // did not exist, is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the sub-menu entries matching the current modes are checked.
        // SEQUENTIAL checks shuffle-off, and any other mode checks shuffle-on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Repeat off is the default; ONE_TRACK and ALL_TRACKS pick their own entries.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Shows a no-current-track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service only when it is bound, yet the selection counts as
                // handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // A prepared service supplies the text: listening_to with its now-playing title,
                // skipping the no-track placeholder, then the item's uri after a space when it is
                // shareable. Without a prepared service, the playlist's current item is used. As a
                // last resort, the activity title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries leave handled false, so the base class also receives the
                // selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the base class.
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.zaldebex.ahmed.alagamy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is playing this playlist, Previous and Next are sent to it.
            // Otherwise only the local selection moves and the list is redrawn. With no playlist,
            // a message is shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info view is filled from the saved fields on every show, so a recreated dialog shows
        // the same texts.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                String string;
                TextView textView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no-title string.
                    string =
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(string);
                }
                // Each optional section has a heading, a divider line and a text. All three are
                // shown when its text is non-empty and hidden otherwise. The same pattern repeats
                // for album, year, stream status and description.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and the offset can take effect.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A live stream queries its remote metadata unless its uri matches lastBadHtml. An
            // asset is read through its file descriptor, and any other item is read from its uri.
            // Each task reports through the listener to showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // A matching uri skips the query and shows only the item's own details.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set, for
                            // example folder "a" and uri "b.mp3" give "a/b.mp3". While the playlist
                            // still loads there is none, and the item's own info is shown.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                assetPath = path + "/" + assetPath;
                            }
                            // openFd throws an IOException for a missing asset, and the catch then
                            // shows the item's own details instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // The task and pending item are cleared, so the saved state no longer
                            // records a lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                // Posted so showTrackInfo runs after onPrepareDialog returns.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, the progress dialog is removed on the next turn of the
                // main loop instead of during preparation.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory = null;
        AlertDialog.Builder builder = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads the scroll position from it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog =
                        builder
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Dismissal by OK or back clears the flag, so the
                                                // dialog is not reopened after recreation.
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup and removes the
                                // dialog, so the next request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; the permission is checked again instead.
        switch (requestCode) {
            case RESULT_REQUEST_PERMISSION_SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // With permission granted and an action pending, the storage permission step
                    // follows.
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    // A refusal drops the pending action.
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // The request code is the sound action, so each branch knows the sound type; the track
            // comes from pendingItemIndex.
            case PLAYLIST_ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PLAYLIST_ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PLAYLIST_ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being kept for a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The UI part is posted to uiHandler, so it runs on the main thread whichever thread calls
     * this. The task and pending item are cleared first, so a save made before the post runs no
     * longer records a lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed before the info dialog is shown.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            String separator = System.getProperty("line.separator");
                            // With no metadata, the dialog shows the item title and an empty
                            // status section.
                            if (info == null || info == TrackInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                // A non-empty stream title is added below the item title after a
                                // blank line. For example, item title "Radio" and stream title
                                // "Live" give "Radio", an empty line, then "Live".
                                trackInfoTitle =
                                        info.getStreamTitle().length() > 0 ?
                                                item.title + separator + separator + info.getStreamTitle() :
                                                item.title;
                                // The status section lists, one per line: online or offline (any
                                // status other than 0 counts as online), current and unique
                                // listeners, peak listeners, maximum listeners and bitrate.
                                trackInfoShoutcast = (info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        separator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners
                                        ) + separator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate, info.bitrate)
                                ;
                            }
                            // Artist, album and year are cleared here, so their sections stay
                            // hidden in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new dialog starts at the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            isHtmlChanged(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Builds listening_to text for an item: the title, then artist, album and year in parentheses
     * joined by ", " when present, then the uri after a space if shareable. For example, title
     * "Song", artist "A" and album "B" give "Song (A, B)". With no title, the uri is used alone. A
     * null item gives the string with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist =
                        item.artist;
                String album =
                        item.album;
                String year =
                        item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    text += " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum) {
                            text += ", " + album;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showAlbum) {
                        text += album;
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }

                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isHtmlChanged(String html) {
        // Null counts as unchanged; any other value counts as changed unless it equals lastBadHtml
        // exactly.
        return html == null ? false : !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise it asks
        // the cache service for the file's path and checks that path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private SharedPreferences getAppPrefs() {
        // Preferences shared by name and private to the app, holding the PLAYLIST_MODE and
        // REPEAT_MODE choices.
        return getSharedPreferences("com.zaldebex.ahmed.alagamy.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the visible playlist and to the service's playlist, redraws the
     * indicator and stores the choice. The toast appears only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE makes a new order each time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedFromUi = false;
                if (playlist != null) {
                    // reuse the shuffle order of the visible playlist if it fits the service's playlist
                    if (playlist.shuffleOrder != null
                            && (audioServicePlaylist.items == null
                            || audioServicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        // Copying keeps the service and the list on the same order. For example, a
                        // 5-entry order and a service playlist of 5 items share the copy, while a
                        // service playlist of 6 items shuffles on its own.
                        audioServicePlaylist.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);
                        copiedFromUi = true;
                    }
                }
                if (!copiedFromUi) {

                    audioServicePlaylist.shuffle();
                }

            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference file before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Applies a repeat mode to the service and the visible playlist, redraws the indicator and
     * stores the choice. The toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. The age limit is passed on as MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.LOAD", null, this,
                Audio612660_PlaylistManager.class);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILENAME", "Audio612660_playlist.json");
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.SAVE", null, this,
                        Audio612660_PlaylistManager.class);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILENAME", "Audio612660_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the SAVE request finds it.
        Audio612660_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Brings the service's playlist in line with a newly loaded playlist, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the visible playlist equals the service's in every compared field and in current
        // index, the service simply gets the new playlist. Otherwise the service's playlist must
        // match the new one, or nothing changes at all. When it matches, the playing item is
        // located in the new list so the same track stays selected.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // The instanceof check fails only for a null playlist, which counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.areEqual(servicePlaylist.prefix, current.prefix)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.className, current.className)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // When the service's own index does not point at the playing item, the item is
                    // searched for by equals, then by a case-insensitive uri match. For example, a
                    // playing "A.MP3" matches "a.mp3" at index 2, giving 2.
                    if (itemIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        itemIndex = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int fileCount = newPlaylist.items.size();
                                for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                                    if (playingItem.equals(newPlaylist.items.get(fileIndex))) {
                                        itemIndex = fileIndex;
                                        break;
                                    }
                                }
                            }
                            if (itemIndex == -1) {
                                String playingFile = playingItem.uri;
                                if (newPlaylist.items != null && playingFile != null) {
                                    int fileCount = newPlaylist.items.size();
                                    for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                                        if (playingFile.equalsIgnoreCase(newPlaylist.items.get(fileIndex).uri)) {
                                            itemIndex = fileIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Copies the player state so the list shows playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshPlaylistView() {
        // Attaches an adapter the first time and swaps the playlist afterwards, then restores the
        // saved scroll. Pending autoplay is handled once a service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {

            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist; a service that is playing anything is left alone. The request is
                    // dropped either way.
                    if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (playFirstTrackPending) {
                    boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending, the method returns before clearing the play-first
                    // flag, which is already false.
                    return;
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Selects the track locally. When the adapter has an item there and the service is bound, it
     * hands over the playlist and sends PLAY with the index; without a bound service, nothing is
     * sent.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(selectedIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldebex.ahmed.alagamy.extra.TRACK_INDEX", selectedIndex);
            startService(intent);
            // A null title view makes the next updatePlaybackUi reload the title from the service.
            trackTitleView = null;
            // When unbound, the same PLAY intent is used to bind, and onServiceConnected refreshes
            // the controls.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent,
                        audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void restoreListPosition() {
        // Preferences private to this activity. The list scrolls to the saved row, or to 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved. -1 means no row is fully visible, and 0 is
            // stored instead. The player state name and current index go to the same file.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the dim tint. SHUFFLE uses the
     * active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the active tint,
     * and ALL_TRACKS shows the repeat icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, passed as ids, and
     * to save the result to the JSON file. An empty template playlist with the stored modes goes
     * along. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio612660_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio612660/playlist_0";
        expander.mode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio612660_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio612660_track_files);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio612660_track_titles);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio612660_track_descriptions);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio612660_track_types);
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILENAME"
                , "Audio612660_playlist.json");
        intent.putExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A ProgressBar set as the action view replaces the refresh icon with a spinner. The
            // deferred flag is cleared, since the spinner has started.
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshAnimating = false;
        } else {
            // the menu item is not there yet; start the animation once the menu is created
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain icon.
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; the playlist, the service and the default are used only when
        // preferences are unavailable.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    void updatePlaybackUi() {
        // The seek bar is looked up on each call; without it, nothing is updated.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // The bar follows the service only while it plays this playlist. In every other case the
        // controls show an idle track.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The seek range is the track duration, so seek positions and progress share its
                // units.
                progressBar.setMax(audioService.getDuration());
                // The title is reloaded from the service when the view was reset, when no title is
                // stored, or when the stored title is the no-track placeholder.
                if (trackTitleView == null
                        || currentTrackTitle == null
                        || currentTrackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String text;
                // -1 means there is no position; the bar and text then show 0.
                if (position != -1) {
                    progressBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    progressBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                position = audioService.getDuration();
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                // The once-a-second updater starts only while the service is playing.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only changes made by the user seek, and only when this playlist is
                            // the one playing. Changes the updater makes do not loop back into the
                            // service.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Idle state: the bar is disabled and zeroed, play shows, both times read 0:00, the
            // title shows no track, blinking stops, and the list is redrawn.
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The shared test for whether the service's playlist matches this screen's.
        return audioService != null &&
                playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The title is stored even when the view is missing, for state saving and for the
        // comparisons in the receivers.
        currentTrackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this playlist is playing; otherwise Play shows. One of the pair
        // shows at a time.
        boolean buttonsVisible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(buttonsVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            // The running flag keeps a second start from posting the runnable twice.
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    private void resetTitleBlink() {
        if (titleBlinker != null) {
            // The blinker is disabled only once currentTimeView exists, and the time is left
            // visible.
            if (currentTimeView != null) {
                titleBlinker.disable();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws an IllegalArgumentException
            // for a stored name that is not a constant.
            retVal = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return retVal;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored.
            retVal = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return retVal;
    }

    private boolean canWriteSettings() {
        boolean writeGranted = true;
        // From API 23, changing system settings needs the user's explicit grant; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeGranted = Settings.System.canWrite(this);
        }
        return writeGranted;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a writable mount counts; read-only storage returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers the action, then asks the user. OK opens the system write-settings page for this
     * package, and the answer comes to onActivityResult. Cancel or dismissal drops the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        String requestReason = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.zaldebex.ahmed.alagamy"));
                        startActivityForResult(
                                intent, RESULT_REQUEST_PERMISSION_SET_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(requestReason, listener, onCancelListener);
    }

    /**
     * Second permission step: storage access. When it is granted, the sound is set at once and the
     * pending state is cleared. Otherwise the permission is requested with the action as request
     * code, after a rationale dialog when the system asks for one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            final Activity activity = this;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestReason = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(requestReason, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PLAYLIST_ACTION_SET_RINGTONE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAYLIST_ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAYLIST_ACTION_SET_ALARM_SOUND:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks storage, the playlist and the index, then sends the item, the playlist folder and the
     * sound type to SetRingtoneService. Live streams are refused, and so is a ringtone on a device
     * without telephony. Each failure shows a toast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String soundType = getSoundTypeName(ringtoneType);
                        String message;
                        message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class)
                                        .putExtra(
                                                "com.zaldebex.ahmed.alagamy.SetRingtoneService.AUDIO_ITEM",
                                                selectedItem
                                        )
                                        .putExtra("com.zaldebex.ahmed.alagamy.SetRingtoneService.AUDIO_FOLDER",
                                                playlist.folder)
                                        .putExtra("com.zaldebex.ahmed.alagamy.SetRingtoneService.RINGTONE_TYPE",
                                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist
                        ,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        // Only the three sound types have names; any other value throws an
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    private void showConfirmDialog(
            String reason,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same listener serves OK and Cancel and tells them apart by the button code.
        new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // PHONE_TYPE_NONE means no telephony. Without a TelephonyManager, the device is
            // assumed to have telephony.
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasService = false;
                    break;
                default:
                    hasService = true;
                    break;
            }
        }
        return hasService;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so each new message goes into the same toast rather than a
            // new one.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void applyThemeColors(int dominantColor) {
        // -1 takes the control colour of the toolbar theme as the active tint. With no toolbar
        // theme, the previous tint remains.
        if (dominantColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTintColor = dominantColor = ThemeUtils.getControlColor(
                        ThemeUtils.getThemedContext(
                                this,
                                toolbarTheme)
                );
            }
        } else {
            defaultTintColor = dominantColor;
        }
        // The indicator tint comes from ThemeUtils.getSecondaryColor applied to the toolbar theme
        // and the active tint. Without a toolbar theme, it equals the active tint.
        tintColor = defaultTintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(
                            this,
                            toolbarTheme)
                    , defaultTintColor
            );
        }
        // Play, pause, previous, next and the time texts take the active tint. Shuffle and repeat
        // take the indicator tint until updateShuffleIcon and updateRepeatIcon colour them again.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTintColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldebex.ahmed.alagamy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldebex.ahmed.alagamy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the visible one, gets the stored modes, is synced into
            // the service, is shown, and is saved back.
            if ("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or one matching the old visible playlist; the service then receives the
                // new one.
                final boolean mustRestartPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio612660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (mustRestartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the loading path without the save, since the expansion request
                // already carries SAVE_AFTER_EXPANDING. The spinner is stopped afterwards.
                final boolean mustRestartPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio612660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustRestartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR status is parsed by name. Only ERROR_EXPANDING is acted on, by stopping
                // the spinner. valueOf throws an IllegalArgumentException on an unknown name.
                String statusName = intent.getStringExtra("com.zaldebex.ahmed.alagamy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zaldebex.ahmed.alagamy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zaldebex.ahmed.alagamy.extra.STATE");
                intent.getIntExtra("com.zaldebex.ahmed.alagamy.extra.PLAYER_TYPE", 0);
                // The state name is turned back into the enum; valueOf throws when the extra is
                // missing or unknown.
                AudioService.State state = AudioService.State.valueOf(
                        stateName
                );
                switch (state) {
                    // Preparing already shows the track title and the pause button, and resets the
                    // bar before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and buttons, and blanks a real title while leaving
                    // the no-track placeholder.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (currentTrackTitle != null
                                && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change, so the current row's state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldebex.ahmed.alagamy.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Jumps the bar and time to a position the service reports.
                    int seekPosition = intent.getIntExtra("com.zaldebex.ahmed.alagamy.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zaldebex.ahmed.alagamy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zaldebex.ahmed.alagamy.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. While the service is stopped with
                // a real title shown, the title is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && currentTrackTitle != null
                        && !currentTrackTitle.equals(getString(R.string.no_track))
                ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.zaldebex.ahmed.alagamy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldebex.ahmed.alagamy.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title.
                String text = intent.getStringExtra("com.zaldebex.ahmed.alagamy.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on storage and the player state.
    final class PlaylistSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; every read of the activity goes through it.
         */
        Audio612660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read-only storage counts as mounted here, unlike in isExternalStorageMounted.
                String storageState = Environment.getExternalStorageState();
                boolean externalStorageMounted;
                if (!Environment.MEDIA_MOUNTED.equals(storageState)
                        && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageMounted = false;
                } else {
                    externalStorageMounted = true;
                }
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // For the playlist the service is playing, the service's current item is the
                    // one to mark. For any other playlist, an empty item matches nothing.
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem;
                    if (isPlaylistPlaying) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        audioServiceItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean followsServiceUri;
                            // Uris are compared after normalizeUri, ignoring case.
                            if (audioServiceItem != null && item.uri != null && audioServiceItem.uri != null) {
                                followsServiceUri = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(audioServiceItem.uri));
                            } else {
                                followsServiceUri = false;
                            }
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cache = activity.audioCacheService.getItem(itemUri);
                                // A kept entry loses its keep mark when its file is gone or
                                // storage is unmounted. A downloaded entry not yet kept becomes
                                // kept when its file exists, and falls back to NONE otherwise.
                                if (cache.keep) {
                                    if (!(externalStorageMounted && activity.cachedFileExists(cache.fileName))) {
                                        activity.audioCacheService.setKeep(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cache.state == CacheItem.State.DOWNLOADED) {
                                    if (externalStorageMounted && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setKeep(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.NONE);
                                    }
                                    modified = true;
                                }
                                // oldState is read from the entry fetched before the updates
                                // above.
                                CacheItem.State oldState = cache.state;
                                // When downloading is allowed, queued downloads are requested
                                // again for downloadable items that are not live streams.
                                if (downloadAllowed && oldState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((oldState == CacheItem.State.PLAYING
                                        || oldState == CacheItem.State.STREAMING)
                                        && (!isPlaylistPlaying || !followsServiceUri)) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.State.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (isPlaylistPlaying && followsServiceUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.State.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the keep and downloaded marks are
                    // reconciled, by the same rules.
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cache = activity.audioCacheService.getItem(itemUri);
                                if (cache.keep) {
                                    if (externalStorageMounted && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(itemUri, false);
                                } else {
                                    if (cache.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setKeep(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.State.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
