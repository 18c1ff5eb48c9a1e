/*
 * Finds the download URL of a test video. It first searches the retrieved payload with a regex and
 * decodes and validates the match. If that yields nothing usable, it asks resolveRemotely.
 */
package app.telemetry;

import android.content.Context;

import java.util.Locale;

/**
 * Resolves the URL of a test video.
 */
public final class VideoUrlResolver extends MediaUrlResolver {
    public final String videoName;

    public VideoUrlResolver(NetworkEvent test) {
        super(test.url, test);
        this.videoName = test.name;
    }

    public String resolve(Context context, String baseUrl, String deployment) {
        String tempContent = retrieveVideoPayload();
        String videoURL = null;
        // A videoTestPattern from MediaUrlResolver takes precedence; the default pattern is built
        // from videoName.
        String pattern = videoTestPattern;
        if (pattern == null) {
            pattern = String.format(Locale.ENGLISH, "(https:\\/\\/[^:]*?%s.mp4)", this.videoName);
        }
        String tempURL = matchFirstGroup(tempContent, pattern);
        if (tempURL != null) {
            tempURL = decodeUrl(tempURL);
            if (tempURL != null) {
                videoURL = applyUrlDecoders(tempURL);
                if (!isValidUrl(videoURL)) {
                    videoURL = null;
                }
            }
        }
        // A missing match, a failed decode or an invalid URL all lead here, with the raw payload
        // passed along.
        if (videoURL == null) {
            videoURL = resolveRemotely(context, baseUrl, String.valueOf(3), this.videoName, tempContent, deployment);
        }
        return videoURL;
    }
}
