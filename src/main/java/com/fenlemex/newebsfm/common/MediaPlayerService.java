/*
 * Runs audio playback for a list of lessons as an Android service. A start intent or a posted
 * PlayNewAudioEvent picks an entry from StorageUtil, and initMediaPlayer resets the shared
 * MediaPlayer. licenseTask then resolves a playback URL off the main thread before preparing it,
 * and onPrepared starts playback and applies any pending start offset. A scheduled executor posts
 * to a Handler every 500 ms so mediaPlayerMonitor can push position, titles and button images into
 * views the screens registered as weak references, and can publish the state to the media session.
 * Notification buttons send intents back to this service, where handleIncomingActions routes them
 * to the session's transport controls or to the skip and close methods; focus loss, calls and the
 * becoming-noisy broadcast pause playback, and pausing or closing saves the entry's position
 * through StorageUtil.
 */
package com.fenlemex.newebsfm.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.bumptech.glide.Glide;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.views.TextViewR;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The class itself is every MediaPlayer listener and the focus listener, so initMediaPlayer and
 * requestAudioFocus register this instance; the service is used both started (onStartCommand) and
 * bound (onBind).
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    //binder
    public MediaPlayer getMediaPlayer() {
        // Returns the static player, which is null before the first initMediaPlayer and again
        // after destroyMediaPlayer.
        return mediaPlayer;
    }

    /**
     * Duration in ms cached by the last start in playMedia; it stays 0 until playMedia has started
     * a player once.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Handed to bound clients by onBind; getService returns this running instance, so clients call
     * its public methods directly in the same process.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Set in onCreate, so code that did not bind can still reach the running service.
     */
    private static MediaPlayerService instance;

    static public MediaPlayerService getInstance() {
        return instance;
    }

    private final IBinder iBinder = new LocalBinder();
    /**
     * Used as a marker: once it is non-null, onStartCommand and initMediaSession skip building the
     * session and player again.
     */
    private MediaSessionManager mediaSessionManager;
    /**
     * Built on each start; the skip methods and the monitor read its "repeat" int, where 0 stops
     * at the list ends, 1 replays the current entry and any other value wraps around.
     */
    private TinyDB tinyDB;
    /**
     * Controls of this service's own session, so calling them runs the callback installed in
     * initMediaSession.
     */
    private MediaControllerCompat.TransportControls transportControls;

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    public MediaControllerCompat.TransportControls getTransportControls() {
        return transportControls;
    }

    //PlayList & ActiveAudio
    private ArrayList<Audio> audioList;
    private Audio activeAudio;
    /**
     * -1 means no entry is chosen; onStartCommand treats -1 or an index at or past the list size
     * as nothing to play.
     */
    private int audioIndex = -1;
    /**
     * The same id is passed to startForeground and to cancel, so each buildNotification replaces
     * the single notification and removeNotification clears it.
     */
    private static final int NOTIFICATION_ID = 101;

    //Audio File Attr
    public static MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;

    //UI
    private WeakReference<TextView> playerTitle;
    /**
     * These views are held weakly and are set or cleared by the setters below; the monitor and
     * skip methods touch only the fields that are non-null.
     */
    private WeakReference<TextView> playerSubTitle;
    private WeakReference<Button> playerPlay;
    private WeakReference<SeekBar> playerProgress;
    private WeakReference<TextViewR> currentTimeText;
    private WeakReference<TextViewR> durationTimeText;
    private WeakReference<ProgressBar> mainProgress;
    private WeakReference<ImageView> mainImage;
    private WeakReference<TextView> mainTitle;
    private WeakReference<TextView> mainDesc;
    private WeakReference<Button> mainPlay;
    private WeakReference<MuPDFReaderView> pdf;
    private WeakReference<TextView> pdfTitle;
    private WeakReference<Button> toggle;
    private WeakReference<Button> repeat;

    //PlayStatus
    public int toggle_a = 0, toggle_b = 0;
    public boolean isToggle = false;
    public boolean isRepeat = false;
    public boolean isUserPause = false;
    /**
     * Set when a PlayNewAudioEvent switches entries and cleared in onCompletion after the skip to
     * the next entry.
     */
    public boolean isReset = false;

    /**
     * Pending start offset in ms taken from a bookmark or continue value; onPrepared applies it
     * once and then zeroes it.
     */
    private int continueSeek = 0;

    /**
     * True only while a call has paused playback that was audible, so the idle state resumes just
     * that playback.
     */
    private boolean ongoingCall = false;

    /**
     * Position saved by pauseMedia that resumeMedia seeks back to; pauseMedia is the only place
     * that writes it.
     */
    private int resumePosition;
    /**
     * Last position sampled while playing; the monitor reports it in the paused session state.
     */
    private int currentPosition;
    private int duration;

    //Notification Info
    private PlaybackStatus lastStatus = PlaybackStatus.PAUSED;
    /**
     * Holds the status of the notification last built by buildNotification.
     */
    private PlaybackStatus currentStatus = PlaybackStatus.PAUSED;
    private NotificationCompat.Builder notificationBuilder = null;
    private static final String NOTIFICATION_CHANNEL_ID = "ebs";
    private static final String NOTIFICATION_CHANNEL_NAME = "medio";
    private static final String NOTIFICATION_CHANNEL_DESC = "Medio Channel";
    /**
     * Intent actions carried by playbackAction's PendingIntents and matched in
     * handleIncomingActions; ACTION_STOP is matched there, but no playbackAction number creates
     * it.
     */
    public static final String ACTION_PLAY = "com.fenlemex.newebsfm.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.fenlemex.newebsfm.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.fenlemex.newebsfm.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.fenlemex.newebsfm.ACTION_NEXT";
    public static final String ACTION_STOP = "com.fenlemex.newebsfm.ACTION_STOP";
    public static final String ACTION_CLOSE = "com.fenlemex.newebsfm.ACTION_CLOSE";

    /**
     * Becomes true once onPrepared has applied continueSeek; destroyMediaPlayer and onMessageEvent
     * reset it so a later preparation may seek again.
     */
    private boolean isFirst = false;
    private boolean isDestroy = false;


    /**
     * Single-thread executor that drives the 500 ms monitor tick; a non-null schedule means the
     * tick is running, and destroyMediaPlayer is the only place that nulls it.
     */
    private ScheduledExecutorService myScheduledExecutorService;
    private ScheduledFuture<?> schedule;
    /**
     * Pending URL task for the current entry, kept so initMediaPlayer can cancel it when the
     * player is reset again.
     */
    private licenseTask myLicenseTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder.
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and the EventBus registration are set up first so posted PlayNewAudioEvents
        // reach this service; onDestroy unregisters it.
        instance = this;
        EventBus.getDefault().register(this);
        S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    onCreate");
        // Both listeners are registered once per service instance; destroyMediaPlayer stops the
        // phone listener, and only onDestroy unregisters the noisy receiver.
        callStateListener();

        registerBecomingNoisyReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built on each start command; the skip methods and the monitor read the repeat setting
        // from it.
        tinyDB = new TinyDB(this);
        try {
            S.Log("Notifi onStartCommnad Call " + audioIndex);

            // The playlist and selected index come from StorageUtil rather than from the intent,
            // which supplies only the start offset and an action.
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
            audioList = storage.loadAudio();
            audioIndex = storage.loadAudioIndex();

            // With no entry to play there is nothing to set up: the service stops here.
            if (audioIndex != -1 && audioIndex < audioList.size()) {
                activeAudio = audioList.get(audioIndex);
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }

            // A positive bookmark offset wins; otherwise the continue offset is used, and 0 means
            // start from the beginning. For example, bookmark 0 with continue 45000 gives
            // continueSeek 45000.
            if(intent.getIntExtra("bookmark", 0) > 0)
                continueSeek = intent.getIntExtra("bookmark", 0);
            else
                continueSeek = intent.getIntExtra("continue", 0);

        } catch (NullPointerException e) {
            // A null intent or a null loaded list ends up in this catch.
            S.Log("Notifi onStartCommnad Call Catch");
            stopSelf();
        }

        // The request also registers this service as the focus listener, so onAudioFocusChange can
        // pause and resume playback later.
        if (!requestAudioFocus()) {
            stopSelf();
        }

        // Only the first start builds the session and player; later starts, such as notification
        // button presses, go straight on to handleIncomingActions.
        if (mediaSessionManager == null) {
            try {
                S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    onStartCommand");
                initMediaSession();
                initMediaPlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }


        handleIncomingActions(intent);

        return START_NOT_STICKY;
    }

    /**
     * Runs when the last client unbinds. It drops the notification, even if a started command
     * keeps the service alive. The session stays until onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        removeNotification();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    onDestroy");
        EventBus.getDefault().unregister(this);
        // cancel(false) stops further ticks without interrupting one already running, and shutdown
        // then ends the executor thread.
        if(schedule != null) {
            schedule.cancel(false);
            myScheduledExecutorService.shutdown();
        }

        if(playerPlay != null)
            playerPlay.get().setBackgroundResource(R.drawable.player_play);
        if(mainPlay != null)
            mainPlay.get().setBackgroundResource(R.drawable.player_bottom_play);

        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

        // A final paused state at the current position is published before the session is
        // released, so controllers stop showing it as playing.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PAUSE)
                .setState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition(), 0)
                .build();

        // No session was built when the start found no entry to play.
        if (mediaSession != null) {
            mediaSession.setPlaybackState(state);
            mediaSession.release();
        }

        // pauseMedia saves the entry's position and duration only when the player was playing.
        if (mediaPlayer != null) {
            pauseMedia();

        }
        removeAudioFocus();

        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(becomingNoisyReceiver);
        removeNotification();
        // Drops the foreground status together with its notification.
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        S.Log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ onCompletion ???? " + mediaPlayer + " / " + activeAudio.getTitle());
        // Completion advances by the repeat setting; at the last entry with repeat 0, skipToNext
        // only shows a message and leaves the player completed.
        skipToNext();
        isReset = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        S.Log("###################### MediaPlayerService error !!!!!!!!!!!! " + what + " / " + extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                S.Log("MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                S.Log("MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                S.Log("MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Returning false reports the error as unhandled, and MediaPlayer then calls onCompletion,
        // which moves on to the next entry.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        S.Log("################# MediaPlayerService   onPrepared ====== " + continueSeek + " / " + isFirst);
        playMedia();
        // The offset applies only to the first preparation after a start or event. For example,
        // continueSeek 90000 starts playback and jumps to 90 s; later skips prepare with
        // continueSeek 0 and isFirst true, so they do not seek.
        if(!isFirst && continueSeek > 0) {
            mediaPlayer.seekTo(continueSeek);
            isFirst = true;
            continueSeek = 0;
        }
    }

    //Audio Focus
    private boolean isAudioFocus = false;
    /**
     * Fetched again on each request; removeAudioFocus treats null as nothing to abandon.
     */
    private AudioManager audioManager;
    int lastAudioFocus = -1;
    /**
     * Marks that a focus loss paused playback, so a later gain may resume it.
     */
    boolean isAudiofocusChange = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        S.Log("================== AudioFocus ...... " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: // 지속적 audiofocus enable  = resume playback

                S.Log("============== audio focus gain   ");

                // Resumes only when a loss had paused playback, so a user pause stays paused after
                // focus returns; without a player, initMediaPlayer rebuilds it and onPrepared
                // starts playback.
                if (isAudiofocusChange) {
                    isAudiofocusChange = false;
                    if (mediaPlayer == null) initMediaPlayer();
                    else if (!mediaPlayer.isPlaying()) resumeMedia();
                }
                // Undoes the 0.1 ducking volume set by the CAN_DUCK case.
                if (lastAudioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS: // 지속적 audiofocus disable = stop playback
                S.Log("============== audio focus loss   " + mediaPlayer.isPlaying());

                // The flag is set only when audio was playing, so the next gain resumes only
                // playback that this service paused.
                if (mediaPlayer.isPlaying()) {
                    isAudiofocusChange = true;
                    pauseMedia();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // 일시적 audiofocus disable = can't playback
                S.Log("============== audio focus transient   " + mediaPlayer.isPlaying());
                if (mediaPlayer.isPlaying()) {
                    isAudiofocusChange = true;
                    pauseMedia();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // 일시적 audiofocus disable = lower volume
                // Ducking lowers both channels to 10% instead of pausing playback.
                if(mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(.1f, .1f);
                break;
        }
        // Remembered so the next gain knows whether to restore full volume.
        lastAudioFocus = focusChange;
    }

    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Uses the stream-based request with AUDIOFOCUS_GAIN for long playback; only GRANTED
        // counts as success, so any other result returns false.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean removeAudioFocus() {
        // Counts as done when focus was never requested (no AudioManager) or when abandoning is
        // granted; no caller here reads the result.
        if (audioManager == null || AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == audioManager.abandonAudioFocus(this)) {
            return true;
        }
        return false;
    }

    //onPrepared
    private void initMediaPlayer() {
        // Reuses the static player when there is one: its listeners are set again, and reset
        // returns it to the idle state, the only state where a new data source can be set.
        S.Log("============== InitMediaPlayer ");
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.reset();

        // AudioAttributes exist from Lollipop on; older versions fall back to the music stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    initMediaPlayer");
        // The data source is set only after licenseTask resolves the file, so playback starts
        // later, from onPrepared. A task still pending for the reset player is cancelled, so only
        // the newest one sets the source.
        if (myLicenseTask != null)
            myLicenseTask.cancel(false);
        myLicenseTask = new licenseTask();
        myLicenseTask.execute();

        // The first tick comes after 500 ms and each later one 500 ms after the previous run ends;
        // the Handler moves each tick onto its own Looper's thread, where views may be changed.
        if (schedule == null) {
            myScheduledExecutorService = Executors.newScheduledThreadPool(1);
            schedule = myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }
            }, 500, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Resolves the active entry's path into a playback URL in the background, then sets that URL
     * as the player's data source in onPostExecute on the main thread.
     */
    class licenseTask extends AsyncTask<Void, Void, Void> {
        String playbackUrl;
        /**
         * True only when the resolved URL is non-null and non-empty.
         */
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    LicenseTask  ...  isSuccess " + isSuccess);
            // With no URL the player stays reset and idle: nothing plays and this task reports
            // nothing further.
            if (isSuccess) {
                try {
                    mediaPlayer.setDataSource(playbackUrl);
                    // prepare() blocks until the source is ready, and updateMetaData runs after it
                    // so the session receives the real duration instead of 0.
                    mediaPlayer.prepare();
                    updateMetaData();
                } catch (IOException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    LicenseTask  ...  audio Path " + activeAudio.getPath() + " / " + new File(activeAudio.getPath()).length());

            // The file length is passed along with the path; File.length() gives 0 for a missing
            // file.
            playbackUrl = Ncg2SdkWrapper.getInstance().getPlaybackUrl(activeAudio.getPath(), new File(activeAudio.getPath()).length());

            S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    LicenseTask  ... playback Url " + playbackUrl);

            if (playbackUrl != null && !playbackUrl.isEmpty()) {
                isSuccess = true;
            }

            return null;
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that constructs
     * the service.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mediaPlayerMonitor();
        }
    };

    private void mediaPlayerMonitor() {
        // While playing, every registered view is refreshed and the session gets STATE_PLAYING;
        // otherwise only the play buttons and a paused state are set.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if(playerProgress != null) {
                // Max is changed only when it differs, so a new entry's duration is picked up on
                // its first playing tick.
                if(playerProgress.get().getMax() != mediaPlayer.getDuration())
                    playerProgress.get().setMax(mediaPlayer.getDuration());

                playerProgress.get().setProgress(mediaPlayer.getCurrentPosition());
            }
            // The text is replaced only when the formatted position has changed.
            if(currentTimeText != null)
                if (!currentTimeText.get().getText().equals(S.milliSecondsToTimer(mediaPlayer.getCurrentPosition())))
                    currentTimeText.get().setText(S.milliSecondsToTimer(mediaPlayer.getCurrentPosition()));
            // Shows the time remaining: for example, duration 300000 and position 120000 pass
            // 180000 ms to the formatter.
            if(durationTimeText != null)
                durationTimeText.get().setText(S.milliSecondsToTimer(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
            if(mainProgress != null) {
                if(mainProgress.get().getMax() != mediaPlayer.getDuration())
                    mainProgress.get().setMax(mediaPlayer.getDuration());
                mainProgress.get().setProgress(mediaPlayer.getCurrentPosition());
            }

            if(playerPlay != null)
                playerPlay.get().setBackgroundResource(R.drawable.player_pause);
            if(mainPlay != null)
                mainPlay.get().setBackgroundResource(R.drawable.player_bottom_pause);

            // Joins the entry title with the first two '-'-separated fields of its date and fixed
            // suffixes, so the date needs at least one '-'; both title views add the last suffix
            // only for MP3 entries, though their ternaries are written differently.
            if(mainTitle != null)
                mainTitle.get().setText(activeAudio.getTitle() + " " + activeAudio.getDate().split("-")[0] + "년 " + activeAudio.getDate().split("-")[1] + "월호" + (activeAudio.isMp3()?" 본문":""));
            if(mainDesc != null)
                mainDesc.get().setText(activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle());

            if(playerTitle != null)
                playerTitle.get().setText(activeAudio.getTitle() + " " + activeAudio.getDate().split("-")[0] + "년 " + activeAudio.getDate().split("-")[1] + "월호" + (!activeAudio.isMp3()?"":" 본문"));
            if(playerSubTitle != null)
                playerSubTitle.get().setText(activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle());

            if(pdfTitle != null)
                pdfTitle.get().setText(activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle());

            // toggle_a and toggle_b count as set when nonzero: both set shows the on image, only
            // toggle_a shows the A image, and anything else shows the off image.
            if(toggle != null) {
                if (toggle_a == 0 || toggle_b == 0) {
                    if (toggle_a != 0)
                        toggle.get().setBackgroundResource(R.drawable.player_ab_a);
                    else
                        toggle.get().setBackgroundResource(R.drawable.player_ab_off);
                } else
                    toggle.get().setBackgroundResource(R.drawable.player_ab_on);

            }

            // The repeat image is read from TinyDB on every playing tick, so a change to the
            // setting shows within 500 ms.
            if(repeat != null) {
                int repeatState = tinyDB.getInt("repeat", 0);
                if(repeatState == 0)
                    repeat.get().setBackgroundResource(R.drawable.player_repeat_off);
                else if(repeatState == 1)
                    repeat.get().setBackgroundResource(R.drawable.player_repeat_1);
                else
                    repeat.get().setBackgroundResource(R.drawable.player_repeat_on);
            }
            // The position is cached so the paused branch can report where playback stopped; speed
            // 1.0 lets controllers advance the position between ticks.
            currentPosition = mediaPlayer.getCurrentPosition();
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, currentPosition, 1.0f)
                    .build();
            mediaSession.setPlaybackState(state);

        } else {
            if(playerPlay != null)
                playerPlay.get().setBackgroundResource(R.drawable.player_play);
            if(mainPlay != null)
                mainPlay.get().setBackgroundResource(R.drawable.player_bottom_play);

            // The paused state reports the last position sampled while playing, with speed 0.
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PAUSED, currentPosition, 0.0f)
                    .build();
            mediaSession.setPlaybackState(state);
        }
    }

    /**
     * Each setter stores its view weakly so a closed screen can be collected; passing null clears
     * the field, and the monitor then skips that view.
     */
    public void setPlayerPlay(Button playerPlay) {
        if(playerPlay != null)
            this.playerPlay = new WeakReference<>(playerPlay);
        else
            this.playerPlay = null;
    }

    public void setPlayerTitle(TextView playerTitle) {
        if(playerTitle != null)
            this.playerTitle = new WeakReference<TextView>(playerTitle);
        else
            this.playerTitle = null;
    }

    public void setPlayerSubTitle(TextView playerSubTitle) {
        if(playerSubTitle != null)
            this.playerSubTitle = new WeakReference<TextView>(playerSubTitle);
        else
            this.playerSubTitle = null;
    }

    public void setMainTitle(TextView mainTitle) {
        if(mainTitle != null)
            this.mainTitle = new WeakReference<TextView>(mainTitle);
        else
            this.mainTitle = null;
    }

    public void setMainDesc(TextView mainDesc) {
        if(mainDesc != null)
            this.mainDesc = new WeakReference<TextView>(mainDesc);
        else
            this.mainDesc = null;
    }

    public void setMainPlay(Button mainPlay) {
        if(mainPlay != null)
            this.mainPlay = new WeakReference<Button>(mainPlay);
        else
            this.mainPlay = null;
    }

    public void setPlayerProgress(SeekBar playerProgress) {
        if(playerProgress != null)
            this.playerProgress = new WeakReference<SeekBar>(playerProgress);
        else
            this.playerProgress = null;
    }

    public void setCurrentTimeText(TextViewR currentTimeText) {
        if(currentTimeText != null)
            this.currentTimeText = new WeakReference<TextViewR>(currentTimeText);
        else
            this.currentTimeText = null;
    }

    public void setDurationTimeText(TextViewR durationTimeText) {
        if(durationTimeText != null )
            this.durationTimeText = new WeakReference<TextViewR>(durationTimeText);
        else
            this.durationTimeText = null;
    }

    public void setMainProgress(ProgressBar mainProgress) {
        if(mainProgress != null)
            this.mainProgress = new WeakReference<ProgressBar>(mainProgress);
        else
            this.mainProgress = null;
    }

    public void setToggle(Button toggle) {
        if(toggle != null)
            this.toggle = new WeakReference<Button>(toggle);
        else
            this.toggle = null;
    }

    public void setRepeat(Button repeat) {
        if(repeat != null)
            this.repeat = new WeakReference<Button>(repeat);
        else
            this.repeat = null;
    }

    /**
     * The skip methods turn this view to the new entry's page.
     */
    public void setPDF(MuPDFReaderView pdf) {
        if(pdf != null)
            this.pdf = new WeakReference<MuPDFReaderView >(pdf);
        else
            this.pdf = null;
    }

    /**
     * The skip methods load the new entry's image into this view with Glide.
     */
    public void setMainImage(ImageView mainImage) {
        if(mainImage != null)
            this.mainImage = new WeakReference<ImageView>(mainImage);
        else
            this.mainImage = null;
    }

    public void setPDFTitle(TextView pdfTitle) {
        if(pdfTitle != null)
            this.pdfTitle = new WeakReference<TextView>(pdfTitle);
        else
            this.pdfTitle = null;
    }

    public void playMedia() {
        // Without a player, playback starts later through initMediaPlayer, licenseTask and
        // onPrepared, not here.
        if (mediaPlayer == null) {
            S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    playMedia ... mediaPlayer is null");
            initMediaPlayer();
        } else if (!mediaPlayer.isPlaying()) {
            requestAudioFocus();
            mediaPlayer.start();
            // Duration is cached at start for getDuration.
            duration = mediaPlayer.getDuration();
            buildNotification(PlaybackStatus.PLAYING);

            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
            // Records which entry last started, by its three ids.
            storage.storeLastAudio(activeAudio.getPid(), activeAudio.getCid(), activeAudio.getLessonId());
        }
    }

    private void stopMedia() {
        if (mediaPlayer == null) return;

        // Stops only while playing; a paused or idle player is left as it is.
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
    }

    public void pauseMedia() {
        if (mediaPlayer == null) return;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Position and duration are stored under the entry's ids, so the saved position
            // outlives this player.
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
            storage.storePosition(activeAudio.getPid(), activeAudio.getCid(), activeAudio.getLessonId(), mediaPlayer.getCurrentPosition());
            storage.storeDuration(activeAudio.getPid(), activeAudio.getCid(), activeAudio.getLessonId(), mediaPlayer.getDuration());

            // Kept so that resumeMedia continues from the same point.
            resumePosition = mediaPlayer.getCurrentPosition();

            buildNotification(PlaybackStatus.PAUSED);
        }
    }

    public void resumeMedia() {
        if (mediaPlayer == null) {
            S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    playMedia ... mediaPlayer is null");
            initMediaPlayer();

        } else if (!mediaPlayer.isPlaying()) {
            requestAudioFocus();
            // Seeks to resumePosition, which only pauseMedia writes, and then starts.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
            buildNotification(PlaybackStatus.PLAYING);
        }
    }

    public void skipToNext() {
        int repeat = tinyDB.getInt("repeat", 0);
        S.Log("repeat state .. " + repeat + " / " + audioIndex + " / " + audioList.size());
        // Repeat 0 stops at the end with a message, 1 replays the same index, and any other value
        // wraps. For example, with 3 entries, index 2 and repeat 2 give index 0; index 1 and
        // repeat 0 give index 2.
        if (audioIndex == audioList.size() - 1) {
            if(repeat == 0) {
                S.Log("######### MESSAGE 1 ");
                Toast.makeText(this, "재생할 강의가 없습니다", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if(repeat == 1)
                    activeAudio = audioList.get(audioIndex);
                else
                    activeAudio = audioList.get(audioIndex = 0);
            }

        } else {
            if(repeat == 1)
                activeAudio = audioList.get(audioIndex);
            else
                activeAudio = audioList.get(++audioIndex);
        }

        //Update stored index
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        // The new index is stored before the player is rebuilt, so a later start or
        // PlayNewAudioEvent loads the same entry.
        storage.storeAudioIndex(audioIndex);
        initMediaPlayer();

        if(pdf != null) {
            S.Log(activeAudio.pageNum);
            // The stored page number minus one is used as the view index, so pageNum "5" shows
            // view index 4; pageNum must parse as an integer.
            pdf.get().setDisplayedViewIndex(Integer.parseInt(activeAudio.pageNum) - 1);
        }
        if(mainImage != null) {
            // Glide loads the image asynchronously into the weakly held view.
            Glide.with(this)
                    .load(S.getImage(this, activeAudio.getPid()))
                    .into(mainImage.get());
        }

    }

    public void skipToPrevious() {
        int repeat = tinyDB.getInt("repeat", 0);
        // Mirrors skipToNext at index 0: repeat 0 stops with a message, repeat 2 wraps to the last
        // index and repeat 1 keeps index 0. For example, 4 entries at index 0 with repeat 2 give
        // index 3.
        if (audioIndex == 0) {

            if(repeat == 0) {
                S.Log("######### MESSAGE 2 ");
                Toast.makeText(this, "재생할 강의가 없습니다", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if(repeat == 2)
                    audioIndex = audioList.size() - 1;
                activeAudio = audioList.get(audioIndex);
            }
        } else {
            // Away from the start, repeat 1 replays the current entry and any other value steps
            // back one.
            if(repeat == 1)
                activeAudio = audioList.get(audioIndex);
            else
                activeAudio = audioList.get(--audioIndex);
        }

        //Update stored index
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        storage.storeAudioIndex(audioIndex);
        // Stops before initMediaPlayer, which resets the player (or makes one after a close).
        stopMedia();
        initMediaPlayer();

        if(pdf != null) {
            S.Log(activeAudio.pageNum);
            pdf.get().setDisplayedViewIndex(Integer.parseInt(activeAudio.pageNum) - 1);
        }
        if(mainImage != null) {
            Glide.with(this)
                    .load(S.getImage(this, activeAudio.getPid()))
                    .into(mainImage.get());
        }
    }

    public void skipToNext10() {
        if (mediaPlayer == null) return;

        // Jumps ahead 10000 ms only while playing; a paused player is not moved.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
        }
    }

    public void skipToPrevious10() {
        if (mediaPlayer == null) return;

        // Jumps back 10000 ms only while playing, the same way as skipToNext10.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when audio output is about to move to the speaker, as when headphones are
            // unplugged; playback pauses and is not resumed automatically.
            S.Log("============== audio focus becomingNoisyreceier");
            pauseMedia();
            // After a close there is no player and no notification to show.
            if (mediaPlayer != null)
                buildNotification(PlaybackStatus.PAUSED);
        }
    };

    private void registerBecomingNoisyReceiver() {
        S.Log("============ Regist receivers .... ");
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    private void callStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Ringing or off-hook pauses only audible playback and marks it, so the idle
                    // state resumes only playback that a call interrupted.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                S.Log("============== call state ringing   ");
                                pauseMedia();
                                ongoingCall = true;
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:

                        S.Log("============== call state idle   ");
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                S.Log("Calling ... playing resume??");
                                if (!mediaPlayer.isPlaying()) resumeMedia();

                            }
                        }
                        break;

                }
            }
        };
        // Listening starts in onCreate; onDestroy and destroyMediaPlayer pass LISTEN_NONE to stop
        // it.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void initMediaSession() throws RemoteException {
        if (mediaSessionManager != null) return;

        S.Log("init media session");
        // Besides being fetched, the manager acts as the marker that the session exists.
        mediaSessionManager = (MediaSessionManager)getSystemService(Context.MEDIA_SESSION_SERVICE);

        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");

        // Controls come from this session's own controller, so transport calls from
        // handleIncomingActions land in the callback below.
        transportControls = mediaSession.getController().getTransportControls();

        //Set mediaSession to be active
        mediaSession.setActive(true);

        //Handle media buttons and transport controls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Metadata reads activeAudio, so the session can be built only after onStartCommand has
        // picked an entry.
        updateMetaData();

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // resumeMedia builds the PLAYING notification when it starts playback; this call
                // rebuilds it whatever resumeMedia did.
                super.onPlay();
                resumeMedia();
                buildNotification(PlaybackStatus.PLAYING);
                S.Log("================= mediasession .... onPlay()");
            }

            @Override
            public void onPause() {
                super.onPause();

                // pauseMedia saves the position and builds the PAUSED notification only when the
                // player was playing.
                pauseMedia();
                S.Log("================= mediasession .... onPause()");
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                // Session skips also refresh metadata and the notification, while the headset and
                // NEXT-intent paths call the skip methods alone.
                skipToNext();
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
                S.Log("================= mediasession .... onSkipToNext()");

            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                skipToPrevious();
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
                S.Log("================= mediasession .... onSkipToPrevious()");
            }

            @Override
            public void onStop() {
                super.onStop();
                // Removes the notification and stops the service; the remaining cleanup runs in
                // onDestroy.
                removeNotification();
                stopSelf();
                S.Log("================= mediasession .... onStop()");
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                //headset event
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_UP is acted on, so each press is handled once; returning true
                // consumes every media button, and the callback's default key routing to onPlay
                // and the like never runs.
                if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    int keyCode = keyEvent.getKeyCode();
                    S.Log("============= headset button code = " + keyCode);
                    //86 : stop
                    //87 : next
                    //88 : pre
                    //79 : headset hook
                    if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                    {
                        S.Log("===========  Next Pressed");
                        skipToNext();
                    }
                    else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    {
                        S.Log("===========   Previous pressed");
                        skipToPrevious();
                    }

                    else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK )
                    {
                        S.Log("=============   Head Set Hook pressed");
                        // Hook, play, pause and play-pause keys all toggle by the current playing
                        // state, so a PLAY key pressed while playing pauses.
                        if(mediaPlayer.isPlaying())
                            pauseMedia();
                        else
                            resumeMedia();
                    }
                    else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    {
                        if(mediaPlayer.isPlaying())
                            pauseMedia();
                        else
                            resumeMedia();
                    }
                }

                return true;
            }
        });

    }

    private void updateMetaData() {
        // The app icon is the album art, the subtitle is the artist, the title fills both album
        // and title, and duration is 0 without a player.
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio.getSubTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeAudio.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeAudio.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer == null ? 0 : mediaPlayer.getDuration())
                .build());
    }

    public void buildNotification(PlaybackStatus playbackStatus) {

        // Records the status this notification shows.
        currentStatus = playbackStatus;


        S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    buildNotification status ... " + playbackStatus + " / " + (playbackStatus == PlaybackStatus.PLAYING) + " / " + mediaPlayer.getCurrentPosition() + " / " + activeAudio.getSubTitle());



        int notificationAction = R.drawable.comm_noti_pause;
        PendingIntent play_pauseAction = null;

        // PLAYING shows the pause icon with action 1 (pause), and PAUSED shows the play icon with
        // action 0 (play).
        if (playbackStatus == PlaybackStatus.PLAYING) {
            play_pauseAction = playbackAction(1);

        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = R.drawable.comm_noti_play;
            play_pauseAction = playbackAction(0);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        //오레오
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, a notification must name an existing channel; createChannel creates it
            // only once.
            createChannel();
        }

        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("notifi", true);
        // Tapping the notification opens MainActivity with the "notifi" extra set.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        // The order of addAction sets the action indexes: previous 0, play/pause 1, next 2, close
        // 3. Only a playing notification is ongoing, so a paused one can be swiped away, which
        // sends ACTION_CLOSE through the delete intent.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2, 4)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(playbackAction(4))
                )
                .setColor(getResources().getColor(R.color.colorAccent))
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(activeAudio.getTitle() + " " + activeAudio.getDate().split("-")[0] + "년 " + activeAudio.getDate().split("-")[1] + "월호")
                .setContentText(activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle())
                .setSubText(activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle())
                .setOngoing(playbackStatus == PlaybackStatus.PLAYING) //Disable Swipe Dismiss
                .addAction(R.drawable.comm_noti_prev, "previous", playbackAction(3))
                .addAction(notificationAction, "pause", play_pauseAction)
                .addAction(R.drawable.comm_noti_next, "next", playbackAction(2))
                .addAction(R.drawable.login_close, "close", playbackAction(4))
                .setContentIntent(notifyPendingIntent) //Click activate App
                .setDeleteIntent(playbackAction(4)) //Swipe to remove button:ACTION_CLOSE
        ;

        //Custom Layout Set
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        // The custom layout wires the same PendingIntents and play/pause icon as the standard
        // actions.
        contentView.setOnClickPendingIntent(R.id.notifi_prev, playbackAction(3));
        contentView.setOnClickPendingIntent(R.id.notifi_play, play_pauseAction);
        contentView.setOnClickPendingIntent(R.id.notifi_next, playbackAction(2));
        contentView.setOnClickPendingIntent(R.id.notifi_close, playbackAction(4));
        contentView.setImageViewResource(R.id.notifi_play, notificationAction);
        contentView.setTextViewText(R.id.notifi_title, activeAudio.getTitle() + " " + activeAudio.getDate().split("-")[0] + "년 " + activeAudio.getDate().split("-")[1] + "월호");
        contentView.setTextViewText(R.id.notifi_subtitle, activeAudio.getLessonIndex() + "강 " + activeAudio.getSubTitle());

        notificationBuilder.setCustomContentView(contentView);

        S.Log("=========================== Disable Ongoing Action State ==  " + (playbackStatus == PlaybackStatus.PLAYING));


        // startForeground with the same id both posts the rebuilt notification and keeps the
        // service in the foreground on every status change.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

        // The channel is created only when missing, so later calls leave its settings as they are.
        if(notificationChannel == null) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MediaSession", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("MediaSession and MediaPlayer");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    public PendingIntent playbackAction(int actionNumber) {

        Intent playbackIntent = new Intent(this, MediaPlayerService.class);

        // Numbers map to 0 play, 1 pause, 2 next, 3 previous and 4 close; any other number returns
        // null. The number is also the request code, so each button keeps its own PendingIntent.
        switch (actionNumber) {
            case 0:
                playbackIntent.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackIntent, 0);
            case 1:
                playbackIntent.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackIntent, 0);
            case 2:
                playbackIntent.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackIntent, 0);
            case 3:
                playbackIntent.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackIntent, 0);
            case 4:
                playbackIntent.setAction(ACTION_CLOSE);
                return PendingIntent.getService(this, actionNumber, playbackIntent, 0);
            default:
                break;
        }
        return null;

    }

    private void removeNotification() {
        S.Log("removeNotification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void handleIncomingActions(Intent playbackAction) {
        // A start without an action ends here after the player setup in onStartCommand.
        if (playbackAction == null || playbackAction.getAction() == null) return;
        S.Log("######################## MediaPlayerService    ====== handleIncomingActions " + playbackAction.getAction());
        String actionString = playbackAction.getAction();

        // Matching ignores case. Play, pause, previous and stop go through the session callback;
        // next calls skipToNext directly, and close tears down the player without the callback.
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            transportControls.pause();
        } else if (actionString.equalsIgnoreCase(ACTION_NEXT)) {
            skipToNext();
        } else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS)) {
            transportControls.skipToPrevious();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        } else if (actionString.equalsIgnoreCase(ACTION_CLOSE)) {
            destroyMediaPlayer();
        }
    }

    public void destroyMediaPlayer() {
        S.Log("Destroy Media Player call  ==== ");
        // schedule is nulled so the next initMediaPlayer starts a new executor and tick.
        if(schedule != null) {
            schedule.cancel(false);
            myScheduledExecutorService.shutdown();
            schedule = null;
        }

        if(playerPlay != null)
            playerPlay.get().setBackgroundResource(R.drawable.player_play);
        if(mainPlay != null)
            mainPlay.get().setBackgroundResource(R.drawable.player_bottom_play);

        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        // Position and duration are saved here whether or not audio is playing; pauseMedia below
        // saves them again only when it is.
        if (activeAudio != null && mediaPlayer != null) {
            storage.storePosition(activeAudio.getPid(), activeAudio.getCid(), activeAudio.getLessonId(), mediaPlayer.getCurrentPosition());
            storage.storeDuration(activeAudio.getPid(), activeAudio.getCid(), activeAudio.getLessonId(), mediaPlayer.getDuration());
        }

        // Cleared so a later preparation may apply a new continueSeek.
        isFirst = false;
        if (mediaPlayer != null) {
            pauseMedia();

        }
        removeAudioFocus();

        // callStateListener runs only in onCreate, so this listener stays off for the rest of this
        // service instance.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        removeNotification();
        stopForeground(true);
        // The player is released and the static cleared, so the next playMedia or resumeMedia
        // builds a fresh one through initMediaPlayer.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        // stopSelf ends the started state; clients still bound keep the service alive until they
        // unbind.
        stopSelf();
    }


    //EventBus
    public static class PlayNewAudioEvent {
        /**
         * Offsets in ms that reach seekTo through continueSeek; a positive _bookmark is used in
         * preference to _continue.
         */
        public int _continue;
        public int _bookmark;
    }

    /**
     * Switches to the entry whose index was stored before posting. MAIN mode runs this on the
     * main thread, where the monitor and the screens read the same fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlayNewAudioEvent event) {
        // Reset so onPrepared applies this event's offset even when an earlier start has already
        // seeked.
        isFirst = false;
        isReset = true;
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        // Index and list are reloaded from StorageUtil; the event carries only offsets.
        audioIndex = storage.loadAudioIndex();

        storage = StorageUtil.getInstance(getApplicationContext());
        audioList = storage.loadAudio();

        //Get active Audio
        activeAudio = audioList.get(audioIndex);

        S.Log("@@@@@@@@@@@@@@@ MediaPlayerSevice   =====    playNewAudio " + audioIndex + " / " + activeAudio.getSubTitle() + " / " + event._bookmark + " / " + event._continue);

        if(event._bookmark > 0)
            continueSeek = event._bookmark;
        else
            continueSeek = event._continue;

        // Resets the player for the new entry, cancels any pending URL task and starts a new one,
        // which prepares the entry and leads to onPrepared.
        initMediaPlayer();
    }
}
