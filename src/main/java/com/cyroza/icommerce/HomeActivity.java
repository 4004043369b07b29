/*
 * Hosts the app's main screen: a five-page ViewPager driven by a bottom navigation bar, a left
 * sliding menu, a toolbar, and a media panel built around an ExoMedia VideoView. onCreate builds
 * the menu, wires the play, fullscreen and close buttons, the seek bar and a once-per-second
 * progress runnable. It also sets up the pager and bottom bar and registers a call-state listener
 * that pauses playback when the phone rings. Navigation from the bottom bar or from switchContent
 * first clears the fragment back stack, then either picks a pager page or adds one fragment over
 * the container. playMedia, the fullscreen button, close, completion, switchContent and Back all
 * rearrange the same containers by swapping shared LayoutParams objects, and they keep
 * isFullscreen in step. settings holds the stored user values that fragments read through this
 * activity.
 */
package com.cyroza.icommerce;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class HomeActivity extends AppCompatActivity implements OnPreparedListener {

    /**
     * Left drawer, opened by toggleLeftMenu and closed after every navigation if it is showing.
     */
    private SlidingMenu menu;
    private BottomNavigationView bottomBar;
    private ViewPager viewPager;
    private BottomBarAdapter bottomAdapter;
    private VideoView emVideoView;
    private LinearLayout controlsContainer;
    private Toolbar toolbar;
    private LinearLayout mediaContainer;
    private ImageButton playControl;
    private FrameLayout fragmentContainer;
    private TextView mediaProgress;
    private SeekBar mediaSeekBar;
    /**
     * handler and runnable drive the progress text. The runnable reposts itself every 1000 ms
     * until it is removed on close, on completion, in onDestroy, or just before playMedia posts it
     * again.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * True while the media panel fills the screen. Set by the fullscreen button and
     * playMedia(true); cleared by close, completion, switchContent and Back. onBackPressed uses it
     * to decide whether Back exits fullscreen or pops a fragment.
     */
    private boolean isFullscreen = false;
    private TelephonyManager telephonyManager;
    private ImageButton fullControl;
    public static final String PREFS_NAME = "userPrefs";
    /**
     * Package-private so fragments can read "userId", "userToken" and "user" through a cast to
     * HomeActivity, as GroupsFragment does.
     */
    SharedPreferences settings;

    // Resize params
    private LinearLayout.LayoutParams lowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
    private LinearLayout.LayoutParams lowParamPad = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
    private LinearLayout.LayoutParams midParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 7);
    private LinearLayout.LayoutParams highParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    private LinearLayout.LayoutParams highParamPad = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Assigned first because fragments created later in this method, and the navigation paths,
        // read from it.
        this.settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        this.menu = new SlidingMenu(this);
        this.menu.setMode(SlidingMenu.LEFT);
        this.menu.setShadowWidthRes(R.dimen.shadow_width);
        this.menu.setShadowDrawable(R.drawable.shadow);
        this.menu.setSecondaryShadowDrawable(R.drawable.sec_shadow);
        this.menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        this.menu.setFadeDegree(0.35f);
        // Attached after setContentView so the drawer wraps the content that was just inflated.
        this.menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        this.menu.setMenu(R.layout.menu);
        this.fragmentContainer = findViewById(R.id.fragment_container);
        this.mediaContainer = findViewById(R.id.media_container);
        this.controlsContainer = findViewById(R.id.media_controls);
        this.playControl = findViewById(R.id.media_control_play);
        this.fullControl = findViewById(R.id.media_control_full);
        ImageButton closeButton = findViewById(R.id.media_control_close);

        // The icon always shows the action the next tap will take: play while paused, pause while
        // playing.
        this.playControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (emVideoView.isPlaying()) {
                    emVideoView.pause();
                    playControl.setImageResource(R.drawable.play_button_orange);
                }
                else {
                    emVideoView.start();
                    playControl.setImageResource(R.drawable.pause_button_orange);
                }
            }
        });

        // Enters fullscreen without reloading the media and lets the sensor rotate the screen.
        // switchContent and Back later lock it back to portrait.
        this.fullControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                emVideoView.getVideoControls().setVisibility(View.VISIBLE);
                fragmentContainer.setLayoutParams(highParam);
                mediaContainer.setLayoutParams(lowParam);
                emVideoView.setLayoutParams(lowParam);
                controlsContainer.setLayoutParams(highParam);
                isFullscreen = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        // Reads the action bar height at click time, once the bar has been laid out. It then stops
        // playback, brings the bottom bar back and ends the progress loop, matching the completion
        // handler.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                emVideoView.getVideoControls().setVisibility(View.VISIBLE);
                lowParamPad.topMargin = getSupportActionBar().getHeight();
                fragmentContainer.setLayoutParams(lowParamPad);
                mediaContainer.setLayoutParams(highParam);
                emVideoView.stopPlayback();
                bottomBar.setVisibility(View.VISIBLE);
                isFullscreen = false;
                handler.removeCallbacks(runnable);
            }
        });

        this.mediaSeekBar = findViewById(R.id.media_seek_bar);
        this.mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                // Treats progress as a percentage, matching setMax(100) in onPrepared. For
                // example, progress 25 on a 200000 ms track seeks to 50000 ms. Since b is not
                // read, this also runs for changes made in code, so onPrepared's setProgress(0)
                // seeks to the start whenever the bar was elsewhere.
                final long newPosition = (long) (emVideoView.getDuration() * (progress/100F));
                emVideoView.seekTo(newPosition);
                mediaProgress.setText(timeConversion(emVideoView.getCurrentPosition(), emVideoView.getDuration()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        this.mediaProgress = findViewById(R.id.media_progress);
        this.handler = new Handler();
        // Each run refreshes the text and schedules the next run. If the player throws
        // IllegalStateException, the repost is skipped and the loop stops until playMedia posts it
        // again.
        this.runnable = new Runnable() {
            public void run() {
                try {
                    mediaProgress.setText(timeConversion(emVideoView.getCurrentPosition(), emVideoView.getDuration()));
                    handler.postDelayed(this, 1000);
                }  catch (IllegalStateException ex){
                    ex.printStackTrace();
                }
            }
        };
        this.emVideoView = findViewById(R.id.media_player);
        // onPrepared starts playback once the URI set in playMedia is ready.
        this.emVideoView.setOnPreparedListener(this);
        emVideoView.setBackgroundColor(Color.BLACK);
        // Completion runs the same reset as the close button.
        this.emVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                emVideoView.getVideoControls().setVisibility(View.VISIBLE);
                lowParamPad.topMargin = getSupportActionBar().getHeight();
                fragmentContainer.setLayoutParams(lowParamPad);
                mediaContainer.setLayoutParams(highParam);
                emVideoView.stopPlayback();
                bottomBar.setVisibility(View.VISIBLE);
                isFullscreen = false;
                handler.removeCallbacks(runnable);
            }
        });

        this.toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Custom views are enabled so fragments can put their own view in the toolbar through
        // setCustomView.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        this.viewPager = findViewById(R.id.home_pager);
        this.bottomAdapter = new BottomBarAdapter(getFragmentManager());
        this.bottomAdapter.addFragments(new HomeFragment());
        this.bottomAdapter.addFragments(new LibraryFragment());
        this.bottomAdapter.addFragments(new EventsCategoriesFragment());
        this.bottomAdapter.addFragments(new ConnectFragment());
        this.bottomAdapter.addFragments(new SharedFragment());
        this.viewPager.setAdapter(this.bottomAdapter);
        // With five pages, a limit of 4 keeps every page alive, so switching tabs never recreates
        // them or reloads their data.
        this.viewPager.setOffscreenPageLimit(4);

        this.bottomBar = findViewById(R.id.bottom_navigation);
        this.bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                final FragmentManager fragmentManager = getFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Popping with a null name and INCLUSIVE clears the whole back stack, removing any
                // fragment added over the container before the page changes.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The ids map to pages 0 to 4 in the same order the fragments were added to the
                // adapter.
                switch (item.getItemId()) {
                    case R.id.home_button:
                        viewPager.setCurrentItem(0);
                        break;

                    case R.id.library_button:
                        viewPager.setCurrentItem(1);
                        break;

                    case R.id.events_button:
                        viewPager.setCurrentItem(2);
                        break;

                    case R.id.connect_button:
                        viewPager.setCurrentItem(3);
                        break;

                    case R.id.docs_button:
                        viewPager.setCurrentItem(4);
                        break;
                }

                // Only a transaction that adds something goes on the back stack, so Back does not pop
                // an empty entry.
                if (!fragmentTransaction.isEmpty()) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();

                // Navigation can start from the drawer, so it is closed if it is open.
                if (menu.isMenuShowing()) {
                    menu.toggle();
                }

                return true;
            }
        });

        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Stops the call-state listener and the progress updates, which would otherwise keep this
     * activity referenced after it is gone.
     */
    @Override
    protected void onDestroy() {
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        this.handler.removeCallbacks(this.runnable);
        super.onDestroy();
    }

    /**
     * Field initializer, so the listener already exists when onCreate registers it. onDestroy
     * unregisters it.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Only RINGING acts: playback is paused and the icon flipped to play. Any exception from
        // the player is caught and logged, so a call never crashes the activity.
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        if (emVideoView.isPlaying()) {
                            emVideoView.pause();
                            playControl.setImageResource(R.drawable.play_button_orange);
                        }
                    } catch (Exception e) {
                        Log.e("ERROR", e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Central navigation entry. Ids 0 to 4 select a pager page and the matching bottom bar item.
     * Ids 5, 7, 8, 9, 10 and 11 add a fragment over the container, and 12 signs out. Any other id,
     * including 6, adds a HomeFragment. Afterwards the drawer is closed and fullscreen media is
     * shrunk back to the inline bar.
     */
    public void switchContent ( int id ) {

        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Clears toolbar items left by the previous screen, such as the groups menu.
        this.toolbar.getMenu().clear();

        switch (id) {

            case 0:
                this.viewPager.setCurrentItem(0);
                // setSelectedItemId also runs the bottom bar listener, which clears the back stack
                // again and sets the same page.
                this.bottomBar.setSelectedItemId(R.id.home_button);
                break;

            case 1:
                this.viewPager.setCurrentItem(1);
                this.bottomBar.setSelectedItemId(R.id.library_button);
                break;

            case 2:
                this.viewPager.setCurrentItem(2);
                this.bottomBar.setSelectedItemId(R.id.events_button);
                break;

            case 3:
                this.viewPager.setCurrentItem(3);
                this.bottomBar.setSelectedItemId(R.id.connect_button);
                break;

            case 4:
                this.viewPager.setCurrentItem(4);
                this.bottomBar.setSelectedItemId(R.id.docs_button);
                break;

            case 5:
                fragmentTransaction.add(R.id.fragment_container, new BbksFragment());
                break;

            case 7:
                fragmentTransaction.add(R.id.fragment_container, new PlaylistsFragment());
                break;

            case 8:
                fragmentTransaction.add(R.id.fragment_container, new ResourcesFragment());
                break;

            case 9:
                fragmentTransaction.add(R.id.fragment_container, new TermsFragment());
                break;

            case 10:
                // The stored "user" string must parse to an object that has a "sponsor_s" key.
                // When that key is JSON null, the transaction stays empty and adds no back stack
                // entry.
                if (!new JsonParser().parse(this.settings.getString("user", "")).getAsJsonObject().get("sponsor_s").isJsonNull()) {
                    fragmentTransaction.add(R.id.fragment_container, new StatsFragment());
                }
                break;

            case 11:
                fragmentTransaction.add(R.id.fragment_container, new ProfileFragment());
                break;

            case 12:
                signOut();
                break;

            default:
                fragmentTransaction.add(R.id.fragment_container, new HomeFragment());
                break;
        }

        // Only cases that added a fragment get a back stack entry. Cases 0 to 4 and 12, and case
        // 10 without a sponsor value, leave the stack empty.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();

        if (menu.isMenuShowing()) {
            menu.toggle();
        }

        // Leaving fullscreen here uses the same reset as Back: the video view is hidden, the
        // inline layout restored and portrait forced, so the new screen is visible.
        if (this.isFullscreen) {
            this.emVideoView.getVideoControls().setVisibility(View.INVISIBLE);
            this.highParamPad.topMargin = getSupportActionBar().getHeight();
            fragmentContainer.setLayoutParams(this.highParamPad);
            mediaContainer.setLayoutParams(this.midParam);
            emVideoView.setLayoutParams(this.highParam);
            controlsContainer.setLayoutParams(this.highParam);
            this.isFullscreen = false;
            if (emVideoView.isPlaying()) {
                playControl.setImageResource(R.drawable.pause_button_orange);
            }
            else {
                playControl.setImageResource(R.drawable.play_button_orange);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * The View parameter fits the android:onClick signature; its value is not used.
     */
    public void toggleLeftMenu ( View view ) {
        this.menu.toggle();
    }

    /**
     * fullscreen must not be null, since it is unboxed. When true, the video and its controls take
     * the screen and the seek bar and progress text are hidden. When false, the video view is gone
     * and an inline bar with seek bar and progress is shown. Both paths hide the bottom bar, show
     * the pause icon ahead of onPrepared starting playback, and let the sensor rotate the screen.
     */
    public void playMedia ( String videoUrl, Boolean fullscreen ) {

        if (fullscreen) {
            emVideoView.getVideoControls().setVisibility(View.VISIBLE);
            fragmentContainer.setLayoutParams(this.highParam);
            mediaContainer.setLayoutParams(this.lowParam);
            emVideoView.setLayoutParams(this.lowParam);
            emVideoView.setVisibility(View.VISIBLE);
            controlsContainer.setLayoutParams(this.highParam);
            fullControl.setEnabled(true);
            fullControl.setVisibility(View.VISIBLE);
            mediaSeekBar.setVisibility(View.GONE);
            mediaSeekBar.setLayoutParams(this.lowParam);
            mediaProgress.setVisibility(View.GONE);
            this.isFullscreen = true;
        }
        else {
            emVideoView.getVideoControls().setVisibility(View.INVISIBLE);
            this.highParamPad.topMargin = getSupportActionBar().getHeight();
            fragmentContainer.setLayoutParams(this.highParamPad);
            mediaContainer.setLayoutParams(this.midParam);
            emVideoView.setLayoutParams(this.highParam);
            emVideoView.setVisibility(View.GONE);
            controlsContainer.setLayoutParams(this.highParam);
            fullControl.setEnabled(false);
            fullControl.setVisibility(View.GONE);
            mediaSeekBar.setVisibility(View.VISIBLE);
            mediaSeekBar.setLayoutParams(this.highParam);
            mediaProgress.setVisibility(View.VISIBLE);
            // Removing before posting keeps a single progress loop when playMedia is called again
            // while one is already running.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }

        // Setting the URI triggers preparation, and onPrepared then starts playback.
        this.emVideoView.setVideoURI(Uri.parse(videoUrl));
        bottomBar.setVisibility(View.GONE);
        playControl.setImageResource(R.drawable.pause_button_orange);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onPrepared() {
        // Starting here and resetting the bar to 0 of 100 puts the seek bar's percentage mapping
        // in step with the new media.
        this.emVideoView.start();
        this.mediaSeekBar.setProgress(0);
        this.mediaSeekBar.setMax(100);
        mediaProgress.setText(timeConversion(emVideoView.getCurrentPosition(), emVideoView.getDuration()));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Hours appear in both halves only when
     * the duration is at least one hour. Example: position 75000, duration 3723000 gives "0:01:15
     * / 1:02:03", while position 5000, duration 125000 gives "00:05 / 02:05".
     */
    public String timeConversion ( long position, long duration ) {
        String result;

        int hours = (int) position / 3600000;
        int minutes = (int) position % 3600000 / 60000;
        int seconds = (int) position % 60000 / 1000 ;

        int totalHours = (int) duration / 3600000;
        int totalMinutes = (int) duration % 3600000 / 60000;
        int totalSeconds = (int) duration % 60000 / 1000;

        if (totalHours > 0) {
            result = String.format("%d:%02d:%02d / %d:%02d:%02d", hours, minutes, seconds, totalHours, totalMinutes, totalSeconds);
        }
        else {
            result = String.format("%02d:%02d / %02d:%02d", minutes, seconds, totalMinutes, totalSeconds);
        }

        return result;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. With no active
        // network, getActiveNetworkInfo returns null and the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Outside fullscreen, Back pops one added fragment, and the default behaviour runs only
        // when the stack is empty. In fullscreen, Back just shrinks the media panel and keeps
        // playback going.
        if (!this.isFullscreen) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }
            else {
                getFragmentManager().popBackStack();
            }
        }
        else {
            emVideoView.getVideoControls().setVisibility(View.INVISIBLE);
            this.highParamPad.topMargin = getSupportActionBar().getHeight();
            fragmentContainer.setLayoutParams(this.highParamPad);
            mediaContainer.setLayoutParams(this.midParam);
            emVideoView.setLayoutParams(this.highParam);
            controlsContainer.setLayoutParams(this.highParam);
            this.isFullscreen = false;
            if (emVideoView.isPlaying()) {
                playControl.setImageResource(R.drawable.pause_button_orange);
            }
            else {
                playControl.setImageResource(R.drawable.play_button_orange);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Only the "loggedIn" flag is cleared; userId, userToken and user stay stored. apply writes in
     * the background. finish() removes this activity, so Back from the sign-in screen does not
     * return here.
     */
    public void signOut() {

        SharedPreferences.Editor editor = this.settings.edit();

        editor.putBoolean("loggedIn", false);

        editor.apply();

        Intent startIntent = new Intent(this, SignInActivity.class);
        startActivity(startIntent);
        finish();

    }

}
