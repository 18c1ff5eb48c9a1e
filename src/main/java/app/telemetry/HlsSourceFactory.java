package app.telemetry;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class HlsSourceFactory {

    /**
     * Builds an HLS source over a default data source with user agent "exoplayer". ExoPlayer 2.19
     * has no Uri overload, so both forms go through a MediaItem.
     */
    public static MediaSource createSource(Context context, Uri uri, boolean useMediaItem) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer", null);
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        if (!useMediaItem) {
            return factory.createMediaSource(MediaItem.fromUri(uri));
        }
        MediaItem item = MediaItem.fromUri(uri);
        return factory.createMediaSource(item);
    }
}
