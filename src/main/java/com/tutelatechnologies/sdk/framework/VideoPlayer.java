/*
 * Each play builds a new ExoPlayer, gives it the HLS source for the URI, prepares it and sets it
 * to start once it has buffered; stop halts and releases whichever player play built last.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.net.Uri;

import app.telemetry.HlsSourceFactory;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Plays one test video with ExoPlayer from the HLS source that HlsSourceFactory builds. The player
 * belongs to the looper of the thread that calls play.
 */
public class VideoPlayer {
    public final Context context;
    public ExoPlayer player;

    public VideoPlayer(Context context) {
        this.context = context;
    }

    public void play(Uri uri) {
        player = new ExoPlayer.Builder(context).build();
        player.setMediaSource(HlsSourceFactory.createSource(context, uri, true));
        player.prepare();
        // Playback begins by itself once preparing completes, so no separate play call is needed.
        player.setPlayWhenReady(true);
    }

    /** Stops and releases the player; before play there is none and this throws. */
    public void stop() {
        player.stop();
        player.release();
    }
}
