/*
 * Plays a list of video file paths passed in the intent, starting at a given index, with Save,
 * Share and Repost buttons and optional AdMob banner and interstitial ads. onCreate reads the
 * extras and builds one progressive ExoPlayer source per path, using FileProvider content URIs on
 * Android 7.0 and later and file URIs below. It prepares the player paused at the requested item,
 * then loads ads according to network state, the ad flag and the stored consent prefs. The buttons
 * act on the player's current window index, which matches the index in the path list. Repost
 * shares to a fixed package, and the static reposted flag makes the activity return result code
 * 113 when it ends through Back or Repost.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelvavex.statussaverforwhatsapp2.helper.Ayudante;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;

import java.io.File;
import java.util.ArrayList;

public class VidPlayer extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; onCreate resets it to false and Repost sets it to
     * true.
     */
    private static boolean reposted;
    private AdView adView;
    private SharedPreferences preferences ;

    private SimpleExoPlayer player;
    PlayerView playerView;
    DefaultRenderersFactory renderersFactory;
    DefaultTrackSelector trackSelector;
    DefaultLoadControl loadControl;
    private ConcatenatingMediaSource playlist;
    private ArrayList<String> videoPaths = new ArrayList<>();
    private Ayudante fileHelper;
    private AudioManager audioManager;

    RelativeLayout rootLayout;
    int position;
    Bundle extras;
    String adType, adEnabled;
    LinearLayout bannerContainer;
    InterstitialAd interstitialAd;

    Bundle adExtras = new Bundle();

    /**
     * Sets result 113 with an empty intent only after a repost; otherwise the result is left at
     * the Activity default.
     */
    private void setRepostResult() {
        if (reposted) {
            Intent intent = new Intent();
            setResult(113, intent);
        }
    }

    /**
     * Converts the screen width to dp for the adaptive banner. Example: 1080 px at density 2.75
     * gives 392 dp after truncation, and the SDK picks the banner height for that width.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        int adWidth = (int) (outMetrics.widthPixels / density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Calls setupAds first because adView and interstitialAd are only created there; both load
     * requests depend on them.
     */
    void loadPersonalizedAds() {
        setupAds();
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest2);
    }

    void loadNonPersonalizedAds() {
        setupAds();
        // "npa" set to "1" asks AdMob for non-personalized ads. adExtras is a field, so the key
        // stays in the bundle.
        adExtras.putString("npa", "1");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class,adExtras)
                .build();
        adView.loadAd(adRequest);

        AdRequest adRequest2 = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class,adExtras)
                .build();
        interstitialAd.loadAd(adRequest2);
    }

    void setupAds() {
        adView = new AdView(this);
        AdSize adSize = getBannerAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(Utilidad.adBannerId);
        // Index 0 puts the banner first in the container. Its layout params only exist after
        // addView, so the height is set next.
        bannerContainer.addView(adView, 0);
        adView.getLayoutParams().height = adSize.getHeightInPixels(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Utilidad.adInterstitialId);
    }

    /**
     * Shares the current video like the Share button, but setPackage limits the target to one
     * app's package.
     */
    void shareVideo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileprovider = FileProvider.getUriForFile(this, "com.pelvavex.statussaverforwhatsapp2.provider",
                    new File(getVideoPath(player.getCurrentWindowIndex())));

            System.out.println("getSingleVid: " + fileprovider);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileprovider);
            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } else {
            // Below Android 7.0 a plain file URI is passed, and no grant flag is needed.
            String fileUri = "file://" + new File(getVideoPath(player.getCurrentWindowIndex())).getAbsolutePath();
            System.out.println("getSingleVid: " + fileUri);
            Uri videoUri = Uri.parse(fileUri);
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("video/*");
            sharingIntent.setPackage("com.whatsapp");
            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity.
        setRepostResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRepost:
                // aqui lo pongo a true para saber que se reposteó
                reposted = true;
                if (videoPaths != null && videoPaths.size() != 0) {
                    // The ad-then-finish path runs only for a single-video list at index 0.
                    // Example: with three videos, Repost only calls shareVideo and the player
                    // stays open; with one video it may show the interstitial, then shares and
                    // finishes.
                    if (videoPaths.size() == 1 && player.getCurrentWindowIndex() == 0) {
                        if (Boolean.parseBoolean(adEnabled)) {
                            if (adType.equals("admob")) {
                                if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                    // The listener is attached right after show(); onAdClosed
                                    // shares the video, sets the result and finishes.
                                    interstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            super.onAdClosed();
                                            // Aqui, cuando se cierra el anuncio intersticial tambien compartimos el video
                                            shareVideo();
                                            setRepostResult();
                                            finish();
                                        }
                                    });
                                }
                                else
                                {
                                    // Compartiendo el video si el anuncio no esta cargado
                                    shareVideo();
                                    setRepostResult();
                                    finish();
                                }
                                // Si no carga, omito el anuncio y damos compartir.
                            } else {
                                // Other ad types show no interstitial here.
                                shareVideo();
                                setRepostResult();
                                finish();
                            }
                        }
                        else
                        {
                            // Compartir el video directamente si los anuncios estan deshabilitados
                            shareVideo();
                            setRepostResult();
                            finish();
                        }

                    } else {
                        // Procedo directamente a compartir el video normal
                        shareVideo();
                    }
                } else {
                    // With an empty or absent list there is nothing to share. It only sets the result
                    // and finishes, after the interstitial if one is loaded.
                    if (Boolean.parseBoolean(adEnabled)) {
                        if (adType.equals("admob")) {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        // Finalizo la finta
                                        setRepostResult();
                                        finish();
                                    }
                                });
                            } else {
                                // Finaliza la finta por autoreposteo
                                setRepostResult();
                                finish();
                            }
                        } else {
                            setRepostResult();
                            finish();
                        }
                    } else {
                        // Finalizo la finta
                        setRepostResult();
                        finish();
                    }
                }
                break;

            case R.id.buttonSave:
                // Save and Share act on the current video, so with none they do nothing.
                if (videoPaths == null || videoPaths.isEmpty()) break;
                // Copies the file at the current index through Ayudante, then confirms with a
                // snackbar on the root layout.
                fileHelper.transfervid(new File(getVideoPath(player.getCurrentWindowIndex())));
                Utilidad.showSnackbar(this, rootLayout, R.string.videosaved);
                break;

            case R.id.buttonShare:
                if (videoPaths == null || videoPaths.isEmpty()) break;
                // Unlike shareVideo, no package is set, so the chooser lists every app that
                // accepts video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Uri fileprovider = FileProvider.getUriForFile(this, "com.pelvavex.statussaverforwhatsapp2.provider",
                            new File(getVideoPath(player.getCurrentWindowIndex())));

                    System.out.println("getSingleVid: " + fileprovider);
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileprovider);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    String fileUri = "file://" + new File(getVideoPath(player.getCurrentWindowIndex())).getAbsolutePath();
                    System.out.println("getSingleVid: " + fileUri);
                    Uri videoUri = Uri.parse(fileUri);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("video/*");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                }
                break;


            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galeria_videos);
        fileHelper = new Ayudante(this);
        rootLayout = findViewById(R.id.root_video);

        bannerContainer = findViewById(R.id.linearBanner);

        playerView = findViewById(R.id.player);
        Intent intent = getIntent();
        // Null when the intent has no "list" extra; the playlist loop and the button handlers
        // check for that.
        videoPaths = intent.getStringArrayListExtra("list");
        extras = intent.getExtras();
        if (extras != null) {
            // position defaults to 0 when absent; adType and adEnabled fall back to "admob" and
            // "true" only when extras exist.
            position = extras.getInt("position");
            adType = extras.getString("tipoads","admob");
            adEnabled = extras.getString("habilitado", "true");
        }

        // Repost = false
        reposted = false;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Focus is requested only when other music is playing. AUDIOFOCUS_GAIN asks the other
            // player to stop for good.
            if (audioManager.isMusicActive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioFocusRequest audioFocusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .build();
                    audioManager.requestAudioFocus(audioFocusRequest);

                } else {
                    audioManager.requestAudioFocus(null,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }

        }
        // exo_progress is the time bar inside PlayerView's controller; both played parts use the
        // accent color and both remaining parts are white.
        DefaultTimeBar defaultTimeBar = findViewById(R.id.exo_progress);
        defaultTimeBar.setScrubberColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        defaultTimeBar.setPlayedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        defaultTimeBar.setUnplayedColor(Color.WHITE);
        defaultTimeBar.setBufferedColor(Color.WHITE);

        renderersFactory = new DefaultRenderersFactory(getApplicationContext());

        trackSelector = new DefaultTrackSelector();

        loadControl = new DefaultLoadControl();

        playlist = new ConcatenatingMediaSource();
        // The bound is 0 for a null list, which leaves an empty playlist.
        for (int i = 0; i < (videoPaths != null ? videoPaths.size() : 0); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileProvider = FileProvider.getUriForFile(this,
                        "com.pelvavex.statussaverforwhatsapp2.provider",
                        new File(videoPaths.get(i)));
                playlist.addMediaSource(buildMediaSource(fileProvider));
            } else {
                playlist.addMediaSource(buildMediaSource(Uri.fromFile(new File(videoPaths.get(i)))));


            }

        }
        player = new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory)
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // Seeking before prepare picks the starting item; prepare with resetPosition false keeps
        // that seek. Example: position 2 starts at the third path.
        player.seekTo(position, 0L);
        player.prepare(playlist, false, true);
        // Stays paused until the user presses play.
        player.setPlayWhenReady(false);

        playerView.setPlayer(player);

        playerView.setKeepScreenOn(true);
        playerView.requestFocus();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        loadAdsIfEnabled();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (player != null) {
                player.release();
            }
        }
        // removeAllViews and destroy free the banner's views when the activity ends.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .build();
            audioManager.abandonAudioFocusRequest(audioFocusRequest);

        } else {
            audioManager.abandonAudioFocus(null);

        }

    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

    }

    private MediaSource buildMediaSource(Uri uri) {
        // DefaultDataSourceFactory reads both content and file URIs, so one factory serves both
        // URI forms built in onCreate.
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)))).createMediaSource(uri);
    }

    /**
     * Index comes from the player's current window, which follows list order; an empty list would
     * throw, hence the checks in onClick.
     */
    synchronized String getVideoPath(int index) {
        return videoPaths.get(index);
    }

    void loadAdsIfEnabled() {
        // Boolean.parseBoolean gives false for null or any text other than "true", so ads load
        // only with a connection and an enabled flag.
        if (Utilidad.isNetworkConnected(this) && Boolean.parseBoolean(adEnabled)) {
            if (adType.equals("admob")) {
                try {
                    // Checamos si el consent esta en eu
                    boolean estaEnEu = preferences.getBoolean("estaEnEea", false);
                    boolean personalized = preferences.getBoolean("PERSONALIZED", false);
                    boolean noPersonalized = preferences.getBoolean("NON_PERSONALIZED", false);
                    // Non-personalized ads load only when the user is in the EEA and chose
                    // NON_PERSONALIZED. Every other case loads personalized ads, including EEA
                    // users with neither flag stored.
                    if (estaEnEu && noPersonalized) {
                        System.out.println("Mendez--> esta en eu y es no personalizado");
                        loadNonPersonalizedAds();
                    } else if (estaEnEu && personalized) {
                        System.out.println("Mendez--> esta en eu y es personalizado");
                        loadPersonalizedAds();
                    } else {
                        System.out.println("Mendez--> No esta en eu y es personalizado");
                        loadPersonalizedAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (adType.equals("facebook")) {
                // Los anuncios de facebook no se cargan aqui.
            }
        } else {
            bannerContainer.removeView(adView);
        }
    }
}
