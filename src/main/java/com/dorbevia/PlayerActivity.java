/*
 * Plays the URI from the starting intent with ExoPlayer on the layout's SurfaceView, and releases
 * the player when the activity is destroyed. The data source factory comes from MainApplication
 * with a fresh bandwidth meter.
 */
package com.dorbevia;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.hilisoftvn.noreturnnull.bivetv.R;

/**
 * The built-in player: plays the engine's playback URL that AceActivity passes as data, an HLS playlist or a
 * progressive stream.
 */
public class PlayerActivity extends Activity {
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        Uri uri = getIntent().getData();
        DataSource.Factory dataSourceFactory = ((MainApplication) getApplication())
                .createDataSourceFactory(new DefaultBandwidthMeter.Builder(this).build());
        MediaItem mediaItem = MediaItem.fromUri(uri);
        MediaSource mediaSource;
        // inferContentType looks at the URI. A path ending in ".m3u8" selects HLS, while an engine
        // URL such as /ace/r/123 falls to the progressive source.
        if (Util.inferContentType(uri) == C.TYPE_HLS)
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        else
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.surface_view));
        // The source must be set before prepare, and playWhenReady makes playback begin as soon as
        // buffering allows.
        player.setMediaSource(mediaSource);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the decoders and network connections. Tests read the player field, so it
        // stays set after release.
        player.release();
    }
}
