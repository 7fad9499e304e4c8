package com.pelvavex.statussaverforwhatsapp2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class VideoPlayerActivity extends AppCompatActivity {
    public FirebaseAnalytics analytics;
    AdRequest adRequest;
    MediaController mediaController;
    /**
     * Used as the bundle key when the analytics event "VideoPlayerNulo" is logged, with the
     * exception message as its value.
     */
    String nullUriLabel = "VideoUri Nulo";
    /**
     * Holds the "npa" flag that is attached to the ad request for non-personalized consent.
     */
    Bundle extras = new Bundle();
    AdView adView;
    VideoView videoView;
    String videoUrl;
    Uri videoUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        //Firebase
        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.navigation_clear);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        // Null when the extra is absent; both setupVideoPlayer and the share handler check for
        // null before parsing.
        videoUrl = getIntent().getStringExtra("videoUrl");
        //Referencias UI
        videoView = findViewById(R.id.video_player);
        adView = findViewById(R.id.adView);
  //ADMOB
       ConsentInformation consentInformation = ConsentInformation.getInstance(VideoPlayerActivity.this);
        // NON_PERSONALIZED and UNKNOWN both add npa=1, which asks AdMob for non-personalized ads;
        // only PERSONALIZED sends a plain request.
        if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        } else if (consentInformation.getConsentStatus().equals(ConsentStatus.PERSONALIZED)){
            adRequest = new AdRequest.Builder()
                    .build();
        }else if (consentInformation.getConsentStatus().equals(ConsentStatus.UNKNOWN)){
            extras.putString("npa","1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.loadAd(adRequest);
        //Inicializar vars
        mediaController = new MediaController(this);
        setupVideoPlayer();
    }

    private void setupVideoPlayer() {
        //Linkear videoUrl con videoUri
        try {
        // When videoUrl is null, videoUri keeps its current value, which is null on a fresh
        // activity, and that value is passed to setVideoURI below.
        if (videoUrl != null){
            videoUri = Uri.parse(videoUrl);
        }
        }catch (NullPointerException exception){
            if (nullUriLabel != null) {
                Bundle bundle = new Bundle();
                bundle.putString(nullUriLabel,exception.getMessage());
                analytics.logEvent("VideoPlayerNulo",bundle);
            }
        }
        //Controlador del video
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoUri);
        //Listener onPrepared
        videoView.setOnPreparedListener(mp -> {
            videoView.requestFocus();
            videoView.start(); // auto play video when it is ready
            mediaController.show(0);
        });
        // Returning false leaves the error unhandled here, so VideoView still applies its own
        // default error handling after this log line.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.wtf("Video error", "what:" + what + " extra:" + extra);
            return false;
        });
        // listener callback when video ends to hide the controller
        videoView.setOnCompletionListener(mp -> mediaController.hide());
    }

    //Barra
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The address is parsed again so that the share uses the current videoUrl, whatever
        // videoUri held before.
        if (item.getItemId() == R.id.menu_share) {
            if (videoUrl != null) {
                videoUri = Uri.parse(videoUrl);
            }
            Log.i("vidUrl Activity ", String.valueOf(videoUri));
            Intent mIntent = new Intent();
            mIntent.setType("video/*");
            mIntent.setAction(Intent.ACTION_SEND);
            mIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            // The chooser lets the user pick a target app on every share instead of reusing a
            // default.
            startActivity(Intent.createChooser(mIntent,getString(R.string.share)));
            return true;
        }
        // Any item other than share is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    //Pausas
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
