/*
 * Runs a list screen for one playlist of audio tracks and drives playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The playlist is either built
 * directly from bundled resources or, when Playlist.isExpandable says so, loaded or expanded by
 * the Audio29999_PlaylistManager service, whose results arrive as broadcasts. Four receivers
 * registered in onStart and removed in onStop write back into package-private fields such as
 * playlist, seekBar and statusText and call the methods left package-private for them. Shuffle and
 * repeat modes live in a shared preferences file and the list scroll position in the activity's
 * own preferences, so both survive restarts. Long-pressing a row opens a context menu whose group
 * ids select per-track actions such as play, download, ringtone and track info.
 */
package com.solbezo.childrensongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio29999 extends SherlockListActivity 
        implements View.OnClickListener {

    private static boolean firstRun = true;

    /**
     * Static, so one resolver is shared by every instance of this activity.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and read back from
     * the bundle in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; onPrepareDialog hides the row of any that is null or
     * empty, and all of them are carried through saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper only in that case, and it
     * is later passed to the action bar and share-label helpers.
     */
    int themeId = -1;
    
    /**
     * True when the playlist comes from Audio29999_PlaylistManager rather than being built in
     * place; it enables saving in onStop and the reload logic in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updateListAdapter call may restart playback at track 0 and then clears
     * it; onCreate clears it on every creation.
     */
    boolean pendingPlaylistRefresh;
    
    /**
     * The list's playlist, possibly null until a build or load completes; PlaylistManagerReceiver
     * replaces it with the manager's loaded or expanded copy.
     */
    Playlist playlist;
    /**
     * Difference between list rows and playlist indexes: rows are added to it to get an index, and
     * it is subtracted when scrolling to an index.
     */
    private int playlistOffset;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    private boolean retainingConfiguration;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh spinner is owed to a menu item that does not exist yet; onCreateOptionsMenu
     * shows it once the item is found, and the value is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    
    /**
     * Package-private so AudioServiceReceiver can move it; looked up again by refreshSeekBar and
     * resetProgress and cleared in onStop.
     */
    SeekBar seekBar;
    TextView currentTimeView;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast statusToast = null;
    
    /**
     * Posts the track info error runnables so they run after onPrepareDialog returns.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Paused-state timer: startProgressTimer posts its task after progressTimer.delay and sets
     * running, and stopProgressTimer removes the task and clears running.
     */
    ProgressTimer progressTimer = new ProgressTimer(new ProgressRunnable(this));
    /**
     * Posted by refreshSeekBar one second after a refresh while the service reports progress.
     */
    Runnable progressUpdater = new ProgressUpdater(this);
    
    /**
     * Cancelled and dropped in onStop.
     */
    private LoadTask loadTask;
    private View trackInfoView;
    
    /**
     * showingTrackInfo controls whether onPrepareDialog fills the info view, and trackInfoItem is
     * the track being looked up, saved as GettingTrackInfo.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    /**
     * Background lookup started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask pendingTrackInfoTask;
    AudioCacheStore trackInfoTask;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; receivers
     * compare it with the no_track string, and it is saved as StatusText.
     */
    String statusText;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    
    /**
     * Bound playback service, null-checked at every use here and cleared in onDestroy; receivers
     * read it directly.
     */
    AudioService audioService;
    boolean serviceStarted;
    /**
     * serviceBound is tested before unbinding in onStop; bindRequested stops onStart and playTrack
     * from binding again while a bind is still pending.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Feature switches: each gates both adding its context menu item and acting on it;
     * shareProviderEnabled chooses between the share action provider and removing the share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;
    
    /**
     * Each receiver is non-null exactly while registered: onStart registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private Audio29999$AudioServiceReceiver audioServiceReceiver;
    private Audio29999$SetRingtoneReceiver setRingtoneReceiver;
    private Audio29999$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio29999$AudioCacheServiceReceiver audioCacheServiceReceiver;

    boolean stateSaved = false;
    
    /**
     * Display rotation recorded at creation, left at -1 if no display was returned.
     */
    private int displayRotation = -1;
    
    /**
     * Callbacks for bindService on the playback and cache services; the same objects are passed to
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Sets up views, theme and playlist. Saved instance state is read before the playlist decision
     * so that showingTrackInfo, the track info item and playlistExpandable are known when choosing
     * between loading, expanding and building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        // If the layout has no stub, this step is skipped and the buttons below are looked up from
        // the main layout.
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // View.NO_ID means the inflated layout keeps its own root id.
            placeholder.setInflatedId(View.NO_ID);
            View controls = placeholder.inflate();
            // If inflation yields no view, the stub is hidden.
            if (controls == null) {
                placeholder.setVisibility(View.GONE);
            } else {
                TextView title = (TextView)controls.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // A short form such as #abc (length 4) becomes #aabbcc, and #8abc (length
                        // 5) becomes #88aabbcc; this value has 7 characters, so it passes through
                        // unchanged.
                        String colorSpec = "#bebebe";
                        String color;
                        if (colorSpec.charAt(0) == '#') {
                            switch (colorSpec.length()) {
                            case 4:
                            case 5:
                                // Expand the short #rgb / #argb form by doubling each digit
                                color = "#";
                                for (int i = 1; i < colorSpec.length(); i++) {
                                    char digit = colorSpec.charAt(i);
                                    color = color + digit + digit;
                                }
                                break;
                            default:
                                color = colorSpec;
                            }
                        } else {
                            color = colorSpec;
                        }
                        // Color.parseColor throws IllegalArgumentException for text it cannot
                        // parse, which the catch below absorbs.
                        title.setTextColor(Color.parseColor(color));
                    } catch (IllegalArgumentException iae) {
                        // An unparsable color leaves the default one
                    }
                }
            }
        }
        
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other controls only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The shuffle and repeat boxes are clickable as a whole; onClick toggles or cycles the
        // mode for them.
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        
        // Only resolved when still -1, so a value already set is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getTheme(this);
        }
        
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.styleActionBar(bar, false, themeResolver.resolveTheme(this, "classic"));
            ActionBarHelper.applyTheme(this, bar, themeId);
        }
        
        ListView list = getListView();
        // Registering the list makes a long press call onCreateContextMenu for the pressed row.
        registerForContextMenu(list);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            Resources resources = getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two-pass decode: the first pass reads only the image bounds, from which BitmapHelper
            // picks a sample size for a 1024 by 1024 target, and the second pass decodes the
            // scaled-down bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, 
                    R.drawable.audio29999_background_image, options);
            options.inSampleSize = BitmapHelper.calculateSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, 
                    R.drawable.audio29999_background_image, options);
            // A failed decode returns null and leaves the view without an image.
            if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);
            }
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }
        
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // Reads back what onSaveInstanceState wrote, under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved track info item marks a lookup that was in progress, which also changes the
            // playlist age used below.
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // The saved key reflects the flag's meaning: the spinner still has to be shown once
            // the refresh menu item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // When the manager is already loading or expanding, no new request is sent;
        // PlaylistManagerReceiver picks up that work's result.
        if (!Audio29999_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this);
            
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // On a fresh start the cached playlist may be up to one day old. After a restore
                // that involves track info, age 0 is used instead.
                loadPlaylist(
                    (!showingTrackInfo && !restoredTrackInfo) ?
                            DateUtils.DAY_IN_MILLIS : 0L
                );
            } else {
                // A non-expandable playlist is built on the spot from the bundled file with the
                // saved shuffle and repeat modes, and the adapter is set right away.
                playlist = new PlaylistExpander(this)
                        .withFileName("Audio29999/playlist_276112_62321_29999")
                        .withContext(this)
                        .withMode(ExpandMode.AUTOMATIC)
                        .withShuffleMode(getShuffleMode())
                        .withRepeatMode(getRepeatMode())
                        .withClassName(getClass().getName())
                        .build();
                updateListAdapter(list);
            }
        } else {
            // Only a fresh start recomputes these; after a restore the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion already running keeps showing the refresh spinner; if the menu is not
            // built yet, refreshInProgress defers it.
            if (Audio29999_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityHooks.created(this);
        StartupTracker.track(this);
        
        // The rotation comes from the window manager's default display.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }
    
    /**
     * Builds the "listening to" text, e.g. "Song (Album, Artist, 1999) source". Missing parts are
     * left out along with their commas. With no title only the source is used, and with neither
     * the text is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackName = "";
        
        if (item != null) {
            String title = item.getTitle();
            
            if (title != null && title.length() > 0) {
                trackName = item.getTitle();
                
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                
                if (haveAlbum || haveArtist || haveYear) {
                    trackName += " (";
                    
                    // Album comes first, then artist, then year; for example no album, artist Ann
                    // and year 1999 give Song (Ann, 1999).
                    if (haveAlbum) {
                        trackName += album;
                        if (haveArtist) {
                            trackName += ", " + artist;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackName += artist;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }
                    
                    trackName += ")";
                }
                
                // A source name is appended after a space even when no parenthesis was added.
                if (item.hasSourceName()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    
                    trackName += item.getSource();
                }
            } else {
                String source = item.getSource();
                
                if (source != null && source.length() > 0) {
                    trackName = item.getSource();
                }
            }
        }
        
        // The assembled text is placed into the listening_to string; an empty result stays empty
        // so callers can substitute their own fallback.
        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Asks Audio29999_PlaylistManager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS; onCreate passes 0 after a track info restore and DAY_IN_MILLIS otherwise,
     * as does onRestart. PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the
     * playlist and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solbezo.childrensongs.Audio29999.PlaylistManager.action.LOAD", null, 
                this, Audio29999_PlaylistManager.class);
        intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", 
                "Audio29999_playlist.json");
        intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Points the list at the current playlist: the first call creates a PlaylistAdapter, later
     * calls swap the playlist into the existing one. It then scrolls to the position saved by
     * saveListPosition, so row and pixel offset survive a reload. With pendingPlaylistRefresh set
     * and a service bound, track 0 is started if the service is playing, or paused on a different
     * playlist, and the flag is cleared either way.
     */
    void updateListAdapter(ListView list) {
        // No list means nothing to update, including the pending refresh.
        if (list == null) {
            return;
        }
        if (null == getListAdapter()) {
            setListAdapter(new PlaylistAdapter(this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Missing values default to row 0 with offset 0, the top of the list.
            int index = settings.getInt("listIndex", 0);
            int top = settings.getInt("listTop", 0);

            getListView().setSelectionFromTop(index, top);
        }
        
        if (pendingPlaylistRefresh && playlist != null && audioService != null) {
            boolean playlistsMatch = 
                    playlist.matchesPlaylist(audioService.getPlaylist());
            if (audioService.isPlaying() || 
                    (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffle) {
            case SEQUENTIAL:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_shuffle_off));
            }
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, persists the mode, and shows userMessage if it is non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffle, String userMessage) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffle);
            // Turning shuffle on draws a fresh order; switching to SEQUENTIAL does not reshuffle.
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        
        if (serviceList != null) {
            serviceList.setShuffleMode(shuffle);
            if (shuffle == ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when it does not include the activity's
                // playlist, or when the activity has no playlist.
                boolean reshuffle = playlist != null ? 
                        !serviceList.includes(playlist) :
                        true;
                if (reshuffle) {
                    serviceList.reshuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffle);
        
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes synchronously before returning.
        SharedPreferences prefs = this
                .getSharedPreferences(
                        "com.solbezo.childrensongs.AudioActivity", 
                        MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        
        // The options menu passes null, so only the indicator box shows a toast.
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Each RepeatMode has its own icon; any other value shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon !=  null) {
            switch (repeat) {
            case OFF:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_repeat_all));
                break;
            default:
                icon.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_indicator_repeat_off));
            }
        }
    }
    
    /**
     * Follows setShuffleMode without any reordering: the mode is pushed to the service and the
     * local playlist, shown on the indicator and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeat, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        updateRepeatIndicator(repeat);
        
        SharedPreferences prefs = 
                getSharedPreferences(
                        "com.solbezo.childrensongs.AudioActivity", 
                        MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * While playing and this playlist is the one playing, pause is shown; otherwise play is shown.
     */
    void updatePlayPauseButtons(boolean playing) {

        // After this call exactly one of the two buttons is visible when both are found: pause
        // when showPause is true, play otherwise.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the track at a playlist index: the index becomes current, the whole playlist is
     * handed to the service and reloaded with autoplay off, and a play intent carrying TRACK_INDEX
     * is sent. If the adapter has no item at that position, it returns after moving the current
     * index but before touching the service.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter position and the playlist index are used interchangeably here.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reload();
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.playAction(), null, 
                    this, audioService.getClass());
            intent.putExtra("com.solbezo.childrensongs.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshSeekBar take the title from the service
            // again, since it only sets the title while this field is null.
            trackTitleView = null;
            
            // If the service is not bound yet, the play intent is also used to bind; otherwise the
            // seek bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }
    
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Checks preconditions in order and shows a toast for the first that fails: external storage
     * mounted, a playlist present, a valid index giving an item, an item that is not a live
     * stream, and, for a phone ringtone only, a device with a phone radio. On success
     * SetRingtoneService is started with the item, the playlist folder and the type; its
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.hasIndex(position)) {
                    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                        ringtoneTypeName(ringtoneType)
                                ), Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && 
                               ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = 
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.solbezo.childrensongs.SetRingtoneService.AUDIO_ITEM", 
                                item
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder()
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.SetRingtoneService.RINGTONE_TYPE", 
                                ringtoneType
                        );
                        
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, 
                            ringtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by the context menu to display names; any other
     * value throws, so callers must pass one of them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return name;
    }
    
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    final void setTrackTitle(String title) {
        // statusText is updated even when the view is not found, so saved state and the receivers'
        // no_track comparisons still see the latest text.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Requests a full rebuild of the playlist from resource arrays. The static playlist info is
     * placed in the manager's shared slot before the intent is sent, and SAVE_AFTER_EXPANDING asks
     * for the result to be written to the same JSON file that loadPlaylist reads. The refresh
     * spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.solbezo.childrensongs.Audio29999.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio29999_PlaylistManager.class);
        
        Playlist staticPlaylistInfo = new PlaylistExpander(this)
                .withFileName("Audio29999/playlist_276112_62321_29999")
                .withMode(ExpandMode.AUTOMATIC)
                .withShuffleMode(getShuffleMode())
                .withRepeatMode(getRepeatMode())
                .withClassName(getClass().getName())
                .build();
        // If the builder gives nothing, the user is told and the list is redrawn with whatever
        // playlist is current.
        if (staticPlaylistInfo != null) {
            Audio29999_PlaylistManager.setCurrentPlaylist(staticPlaylistInfo);
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio29999_track_files);
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio29999_track_titles);
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio29999_track_descriptions);
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio29999_track_types);
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", 
                    "Audio29999_playlist.json");
            intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }
    
    /**
     * Reads the mode stored by setRepeatMode. With nothing stored the default name OFF is parsed,
     * so a fresh install yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = this
                .getSharedPreferences("com.solbezo.childrensongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String mode = 
                    prefs.getString(
                            "REPEAT_MODE", 
                            RepeatMode.OFF.name()
            );
            repeat = RepeatMode.valueOf(mode);
        }
        // valueOf never returns null, so this fallback to the playlist, then the service, then OFF
        // runs only when no preferences object was returned.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(
                        "com.solbezo.childrensongs.AudioActivity", MODE_PRIVATE
        );
        if (prefs != null) {
            String mode = prefs.getString(
                    "PLAYLIST_MODE", 
                    ShuffleMode.SEQUENTIAL.name()
            );
            shuffle = ShuffleMode.valueOf(mode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, which updateListAdapter
     * passes back to setSelectionFromTop. For example, row 12 scrolled 30 pixels past the top is
     * stored as listIndex 12 and listTop -30; with no rows visible the offset is 0.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // The playlist's player state and current index are stored alongside when a
                // playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", 
                                        playlist.getPlayerState().name());
                    editor.putInt("currentTrack", 
                                        playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service currently holds a playlist matching this one, whatever its play state;
     * receivers and controls use it to decide whether service events and commands concern this
     * screen.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && 
                playlist != null && 
                playlist.matchesPlaylist(audioService.getPlaylist());
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone ringtone to set; if no TelephonyManager is
     * returned, the device is treated as capable.
     */
    private boolean canSetRingtone() {
        TelephonyManager manager = 
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null ? 
                true : 
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain text share intent. It prefers the service's title, skipping the no_track
     * placeholder, with the source name appended when the current item has one; without a service
     * track it formats the activity's current item. If both give nothing, the text falls back to
     * listening_to with the source label for the theme.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTitle();
            if (title != null && 
                title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, title);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasSourceName()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += current.getSource();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
        }
        
        if (nowPlayingText.length() == 0) {
            nowPlayingText = 
                    getString(R.string.listening_to, 
                              ActionBarHelper.getSourceLabel(this, themeId));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return intent;
    }

    /**
     * Without the menu item the request is remembered in refreshInProgress; with it, the spinner
     * is shown and nothing is left pending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears any pending request so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. The
     * bar is enabled only when this playlist is the one in the service; otherwise it is just
     * disabled and left as it is.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration and its progress the service
                    // position, in the same units that TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    // -1 means no position is known yet and is shown as 0:00; the duration below
                    // is handled the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While the track is progressing, progressUpdater runs again after one second.
                    if (audioService.isProgressing()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));

                updatePlayPauseButtons(audioService.isProgressing());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is put in the manager's shared
     * slot before the service is started.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.solbezo.childrensongs.Audio29999.PlaylistManager.action.SAVE", null, 
                this, Audio29999_PlaylistManager.class);
        intent.putExtra("com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", 
                "Audio29999_playlist.json");
        Audio29999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping playback on the same track. When the service
     * holds a different playlist that does not even match newPlaylist, it returns without touching
     * the service. Otherwise the current index is carried over, corrected by searching newPlaylist
     * for the service's current item when the stored index is -1 or points at another item, and
     * the service's player state is copied before setPlaylist and reload.
     */
    void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // isEqualTo compares against the playlist field; PlaylistManagerReceiver assigns
                // that field to newPlaylist before calling, so there it compares with newPlaylist
                // itself.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matchesPlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || 
                        !AudioItem.isSameItem(
                                serviceList.getItem(index), 
                                audioService.getCurrentItem())
                       ) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            // Search by item first, then by source string; only an index that
                            // newPlaylist reports as valid is applied.
                            index = newPlaylist.indexOf(newItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(newItem.getSource());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                newPlaylist.setPlayerState(audioService.getState());
            }

            // With no service playlist, the new one is installed directly.
            audioService.setPlaylist(newPlaylist);
            audioService.reload();
        }
    }

    /**
     * A source counts as cached when the cache service is bound and a file exists at its local
     * path; a null or empty source, or an unbound service, gives false.
     */
    boolean isCached(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getLocalPath(source)).exists();
    }

    void stopProgressTimer() {
        // Does nothing until currentTimeView has been looked up; when it acts, it also leaves the
        // time view visible.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.handler.removeCallbacks(progressTimer.task);
            progressTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startProgressTimer() {
        if (progressTimer != null) {
            // The running flag keeps repeated Paused broadcasts from posting the task more than
            // once.
            if (!progressTimer.running) {
                progressTimer.handler.postDelayed(progressTimer.task, progressTimer.delay);
                progressTimer.running = true;
            }
        }
    }

    /**
     * Used on Stopped: seek bar to 0 and time to 0:00, looking the bar up if needed.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void updateModeIndicators() {
        // The indicators follow the stored preferences, not the playlist's own modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the default back handling.
        ActivityHooks.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service whenever
     * it is bound; previous and next go to the service only while it holds this playlist, and
     * otherwise just move the local playlist's current track and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before playing, starting from the current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.reload();
                Intent intent = new Intent(audioService.playAction(), null, 
                        this, audioService.getClass());
                intent.putExtra("com.solbezo.childrensongs.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solbezo.childrensongs.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.previousAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.nextAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceType.MANUAL);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            ShuffleMode shuffle = getShuffleMode();
            if (shuffle == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeat = getRepeatMode();
            
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeat) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                break;
            }
        }
    }
    
    /**
     * The item id holds the list row given to menu.add in onCreateContextMenu and the group id
     * selects the action; the row plus playlistOffset gives the playlist index. Groups not listed
     * fall through to the default handling.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int origPosition = item.getItemId();
        // An id of -1 does not come from this menu and is passed to the default handling.
        if (origPosition == -1) {
            return super.onContextItemSelected(item);
        }
        
        int position = origPosition + playlistOffset;
        
        boolean handled = false;

        int group = item.getGroupId();
        switch (group) {
        case 1: // ringtone
            // handled is true even when the feature flag is off, so the click is consumed either
            // way.
            handled = true;
            if (ringtoneEnabled) {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // notification sound
            handled = true;
            if (notificationEnabled) {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // alarm sound
            handled = true;
            if (alarmEnabled) {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            break;
        case 4: // share
            handled = true;
            if (shareEnabled) {
                Intent intent = null;
                
                // Shares one row's track text, with the same source-label fallback
                // buildShareIntent uses.
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(position);
                    if (entry != null) {
                        String messageText = formatNowPlaying(entry);
                        
                        if (messageText.length() == 0) {
                            messageText = 
                                    getString(R.string.listening_to, 
                                              ActionBarHelper.getSourceLabel(this, themeId));
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // track info
            handled = true;
            if (playlist != null) {
                AudioItem entry = playlist.getItem(position);
                
                if (entry != null) {
                    entry.getType().isLiveStream();
                    // Remembering the item lets onPrepareDialog for dialog 3 start the matching
                    // lookup.
                    trackInfoItem = entry;
                    showDialog(3);
                }
            }
            break;
        case 11: // download and play
            handled = true;
            if (playlist != null) {
                AudioItem entry = playlist.getItem(position);
                
                // Only downloadable items that are not live streams are downloaded.
                if (entry != null && 
                    entry.isDownloadable() &&
                    !entry.getType().isLiveStream()) {
                    
                    // Uses the bound cache service when available; otherwise a DOWNLOAD intent
                    // with AUTOPLAY true, the flag AudioCacheServiceReceiver checks before playing
                    // a downloaded or already cached track.
                    if (audioCacheService != null) {
                        audioCacheService.download(
                                entry.getSource(), 
                                false, 
                                true
                        );
                    } else {
                        Intent intent = new Intent(
                                "com.solbezo.childrensongs.AudioCache.action.DOWNLOAD", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.extra.FROM_URI", 
                                entry.getSource()
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.extra.AUTOPLAY", 
                                true
                        );
                        startService(intent);
                    }
                }
            }
            break;
        case 12: // download only
            handled = true;
            if (playlist != null) {
                AudioItem entry = playlist.getItem(position);
                
                if (entry != null && 
                    entry.isDownloadable() &&
                    !entry.getType().isLiveStream()) {
                    
                    // Same as download and play, but with the last argument and the AUTOPLAY extra
                    // set to false.
                    if (audioCacheService != null) {
                        audioCacheService.download(
                                entry.getSource(), 
                                false, 
                                false
                        );
                    } else {
                        Intent intent = new Intent(
                                "com.solbezo.childrensongs.AudioCache.action.DOWNLOAD", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.extra.FROM_URI", 
                                entry.getSource()
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.extra.AUTOPLAY", 
                                false
                        );
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // cancel download
            handled = true;
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem entry = playlist.getItem(position);
                
                if (entry != null) {
                    audioCacheService.cancelDownload(
                            entry.getSource()
                    );
                }
            }
            break;
        case 14: // play
            handled = true;
            // Play and resume both go through playTrack, which sends a play intent for the row.
            playTrack(position);
            break;
        case 15: // resume
            handled = true;
            playTrack(position);
            break;
        case 16: // pause
            handled = true;
            
            // Pause and stop act only when the row is the service's current track in this
            // playlist, the same condition under which onCreateContextMenu offered them.
            if (audioService != null && 
                playlist != null &&
                playlist.matchesPlaylist(audioService.getPlaylist()) &&
                playlist.matchesIndex(position)) {
                
                audioService.reload();
                audioService.setAutoplay(false);
                
                Intent intent = new Intent(audioService.pauseAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // stop
            handled = true;
            
            if (audioService != null && 
                playlist != null &&
                playlist.matchesPlaylist(audioService.getPlaylist()) &&
                playlist.matchesIndex(position)) {
                
                audioService.reload();
                audioService.setAutoplay(false);
                
                Intent intent = new Intent(audioService.stopAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18: // restart
            handled = true;
            
            // For the track loaded in the service, restart seeks to 0 and resets its stored
            // progress; for any other track, only the cache service's stored progress is reset.
            // The list is redrawn if either happened.
            if (audioService != null && playlist != null) {
                boolean reload = 
                        playlist.matchesPlaylist(
                                audioService.getPlaylist()
                        ) && 
                        playlist.matchesIndex(position);
                
                if (reload) {
                    audioService.reload();
                    audioService.setAutoplay(false);
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getTrackId(position),
                                0
                        );
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(
                            playlist.getTrackId(position),
                            0
                    );
                    reload = true;
                }
                
                if (reload) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // delete from cache
            handled = true;
            if (playlist != null) {
                AudioItem entry = playlist.getItem(position);
                
                if (entry != null) {
                    // Delete uses the bound cache service when available, else a DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(entry.getSource());
                    } else {
                        Intent intent = new Intent(
                                "com.solbezo.childrensongs.AudioCache.action.DELETE", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.solbezo.childrensongs.extra.FROM_URI", 
                                entry.getSource()
                        );
                        
                        startService(intent);
                    }
                }
            }
            break;
        default:
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Builds the per-row menu from the row's state; each entry's group id is the action later read
     * by onContextItemSelected, and its item id is the raw row position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, 
                                    View view, 
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The list registered in onCreate supplies an AdapterContextMenuInfo here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        int origPosition = info.position;
        int position = origPosition + playlistOffset;
        
        // Rows outside the playlist get no menu items.
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6,
                         origPosition,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Pause or resume, stop and restart are offered only for the track the service has
            // loaded from this playlist; any other row gets play.
            if (audioService != null && 
                audioService.hasTrack() &&
                playlist.matchesPlaylist(audioService.getPlaylist()) &&
                playlist.matchesIndex(position)) {
                if (audioService.isPaused()) {
                    menu.add(15, origPosition, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, origPosition, 0, R.string.pause);
                }
                menu.add(17, origPosition, 0, R.string.stop);
                menu.add(18, origPosition, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(14, origPosition, 0, R.string.play);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                // A download's partial file already counts as cached, so cancel comes first.
                if (audioCacheService.getStatus(item.getSource()) == DownloadStatus.DOWNLOADING) {
                    menu.add(13, origPosition, 0, R.string.audio_context_menu_cancel_download);
                } else if (isCached(item.getSource())) {
                    menu.add(19, origPosition, 0, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(11, origPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, origPosition, 0, R.string.audio_context_menu_download);
                }
            }
            
            // The ringtone entry also requires a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1,
                         origPosition, 
                         0, 
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                         origPosition,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                         origPosition,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                         origPosition,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 0 comes from DialogFactory, id 3 is the cancellable progress dialog shown while track
     * info loads, and id 2 is the track info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog progress;
        
        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 3: // getting track info
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));
            break;
        case 2: // showing track info
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
                .setOnCancelListener(new DialogCancelListener(this))
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareProviderEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider shareProvider = 
                        (ShareActionProvider)shareMenu.getActionProvider();
                // The share provider keeps its history in share_history.xml, and its intent is
                // built now, reflecting the track at menu creation.
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.inflateExtras(inflater, menu);
        
        // The refresh item is kept only when needRefreshAction is set; a refresh requested before
        // the menu existed shows its spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels any pending track info lookup and drops the service and image references held by
     * this activity.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.destroyed(this);
        super.onDestroy();

        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the tapped row; a negative index after adding playlistOffset is ignored, and the
     * default handling gets the original position.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int origPosition = position;
        position = origPosition + playlistOffset;
        
        if (position >= 0) {
            playTrack(position);
        }
        
        super.onListItemClick(l, v, origPosition, id);
    }
    
    /**
     * Items not handled here, including both shuffle items, which set the mode but leave handled
     * false, go on to ActionBarHelper and then the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding so updateListAdapter can restore it once
            // the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat items apply only when a playlist exists; without one they fall through.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            if (audioService != null && audioService.hasTrack() && playlist != null &&
                playlist.matchesPlaylist(audioService.getPlaylist())) {
                // Converts the playlist index back to a list row by subtracting playlistOffset.
                getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
            } else {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        default:
            handled = false;
        }

        if (!handled) {
            if (!ActionBarHelper.handleOption(this, item)) {
                return super.onOptionsItemSelected(item);
            }
        }
        
        return true;
    }

    @Override
    protected void onPause() {
        ActivityHooks.paused(this);

        super.onPause();
        
        // Saves the scroll position every time the screen leaves the foreground.
        saveListPosition();
        retainingConfiguration = false;
    }

    /**
     * Fills the dialogs created by onCreateDialog each time they are shown: dialog 2 with the
     * stored track info, dialog 3 by starting the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Only runs while track info is being shown and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = 
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text instead of a blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = 
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = 
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, separator line and text together, or
                // hides all three when the value is null or empty; album, year, shoutcast and
                // description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = 
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = 
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = 
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = 
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = 
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = 
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = 
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = 
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = 
                        trackInfoView.findViewById(R.id.description_line);
                TextView description = 
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        
                        // The scroll to top is posted, so it runs on a later pass of the UI thread
                        // after the text has been set.
                        final ScrollView desc = 
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (desc != null) {
                            desc.post(new ScrollToTopRunnable(this, desc));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem trackToGet = trackInfoItem;
            
            if (trackToGet != null) {
                // The lookup is chosen by item type: live streams use the remote task on the
                // source, assets are opened from the app's assets, and anything else uses the file
                // task on the source.
                if (trackToGet.getType().isLiveStream()) {
                    trackInfoItem = trackToGet;
                    RemoteTrackInfoListener listener = 
                            new RemoteTrackInfoListener(this, trackToGet);
                    RemoteTrackInfoTask trackInfo = new RemoteTrackInfoTask(listener);
                    pendingTrackInfoTask = trackInfo;
                    trackInfo.execute(trackToGet.getSource());
                } else {
                    trackInfoItem = trackToGet;
                    TrackInfoListener listener = 
                            new TrackInfoListener(this, trackToGet);
                    if (trackToGet.isAsset()) {
                        AssetTrackInfoTask trackInfo = new AssetTrackInfoTask(listener);
                        pendingTrackInfoTask = trackInfo;
                        
                        try {
                            String assetFileName = trackToGet.getSource();
                            // Assets sit under the playlist folder when one is set; for example
                            // folder songs and source a.mp3 open songs/a.mp3.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            
                            // Setup the filename to include the asset folder
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + '/' + assetFileName;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            trackInfo.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                        new ShowTrackInfoErrorRunnable(this, trackToGet)
                                );
                            }
                        }
                    } else {
                        FileTrackInfoTask trackInfo = new FileTrackInfoTask(listener);
                        pendingTrackInfoTask = trackInfo;
                        trackInfo.execute(trackToGet.getSource());
                    }
                }
            } else {
                // Without an item there is nothing to look up; the message runs through the
                // handler after this method returns.
                if (uiHandler != null) {
                    uiHandler.post(new ShowNoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem check = shuffleMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id;
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                }
                MenuItem check = repeatMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * For expandable playlists, the manager's last status decides the refresh: after an expansion
     * the playlist is expanded again, after a save it is reloaded if at most a day old. Any other
     * status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.restarted();
            
            PlaylistStatus status = Audio29999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Only the list state is read here; onResume applies it once.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityHooks.resumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back, plus the list state read by
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The track info dialog's scroll offset is captured only while it is showing.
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
        
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds both services, registers the four receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.started(this);
        
        ActionBarHelper.updateBarColor(getSupportActionBar(), themeId);
        
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Both services are bound together once per start cycle; bindRequested blocks another bind
        // until onStop, after a completed bind, resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            Intent intent = new Intent("com.solbezo.childrensongs.audio.action.START", null, 
                    this, AudioService.class);
            intent.putExtra("com.solbezo.childrensongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent, so a second onStart without
        // onStop does not register it twice.
        if (audioServiceReceiver == null) {
            // Create a receiver for state changes in the audio service
            IntentFilter filter = 
                    new IntentFilter("com.solbezo.childrensongs.broadcast.STATE_CHANGED");
            filter.addAction("com.solbezo.childrensongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solbezo.childrensongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.solbezo.childrensongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.solbezo.childrensongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio29999$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.solbezo.childrensongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solbezo.childrensongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio29999$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.solbezo.childrensongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solbezo.childrensongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solbezo.childrensongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solbezo.childrensongs.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio29999$AudioCacheServiceReceiver(this);
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = 
                    new IntentFilter("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio29999$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Brings the seek bar in line with the service when it is already bound.
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * loading, unbinds both services, unregisters all receivers, drops cached views so they are
     * looked up again, and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio29999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // The same connection objects used to bind are passed to unbindService, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        seekBar = null;
        trackTitleView = null;
        
        hideRefreshProgress();
        
        ActivityHooks.stopped(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
}
