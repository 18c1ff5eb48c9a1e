/*
 * Turns a page fetched by the parent resolver into a playable media URL. resolve fetches the
 * payload, and buildPattern supplies a regular expression. The expression's first group is
 * URL-decoded and passed through applyUrlDecoders, and the result is returned only if isValidUrl
 * accepts it. Each mode handles failures differently, but all end in resolveRemotely with the
 * payload, format and quality. Mode is fixed at construction; quality comes from the event's name
 * and format from its type.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.Locale;

/**
 * Extracts a playable media URL from a fetched payload using a mode-specific pattern and decoding.
 * Every path falls back to resolveRemotely when no valid URL results.
 */
public class StreamingSiteUrlResolver
  extends MediaUrlResolver
{
  public final int mode;
  public final int format;
  public final String quality;

  public StreamingSiteUrlResolver(NetworkEvent anEvent, int mode)
  {
    super(anEvent.url, anEvent);
    this.mode = mode;
    this.quality = anEvent.name;
    this.format = anEvent.type;
  }

  /**
   * A non-null videoTestPattern always replaces the built pattern. In mode 0, the format selects
   * the pattern: 1 matches on quality, 5 looks for a dash manifest URL, and any other value an hls
   * one. In other modes, quality "0" and "1" select sd_src and hd_src, anything else an og:video
   * tag, and format 2 requires an .mp4 URL.
   */
  public String buildPattern()
  {
    String pattern = null;
    switch (this.mode) {
    case 0: 
      if (videoTestPattern == null) {
        if (this.format == 1) {
          // Quality is inserted as given, so quality "22" yields a pattern for the "itag":22 entry
          // that captures the quoted URL after it.
          pattern = String.format(Locale.ENGLISH, "\"itag\":%s,\"url\":\"([^\"]+)\"", this.quality);
        } else if (this.format == 5) {
          // The lazy .*? stops at the first https URL after the key and ends at its first closing
          // quote.
          pattern = "dashManifestUrl.*?(https:\\/\\/.*?)\"";
        } else {
          pattern = "hlsManifestUrl.*?(https:\\/\\/.*?)\"";
        }
      }
      break;
    default: 
      if (videoTestPattern == null) {
        if (this.quality.equals("0")) {
          // Format 2 requires ".mp4" inside the captured URL and a comma after the closing quote.
          // Other formats take any https text up to the first quote.
          pattern = String.format(Locale.ENGLISH, "%s%s", "sd_src", this.format != 2 ? ":\"(https:.*?)\"" : ":\"(https:\\/\\/.*?.mp4.*?)\",");
        } else if (this.quality.equals("1")) {
          pattern = String.format(Locale.ENGLISH, "%s%s", "hd_src", this.format != 2 ? ":\"(https:.*?)\"" : ":\"(https:\\/\\/.*?.mp4.*?)\",");
        } else {
          pattern = "<meta\\sproperty=\"og:video\"\\scontent=\"(https:\\/\\/.*?.mp4.*?)\"\\s/>";
        }
      }
      break;
    }
    // Applied after the switch, so a test pattern replaces the result in every mode, including
    // modes where nothing was built.
    if (videoTestPattern != null) {
      pattern = videoTestPattern;
    }
    return pattern;
  }

  /**
   * Configured decoder pairs are applied in list order. Mode 2 falls back to built-in replacements
   * when none are configured. Mode 1 then returns the URL unchanged, and other modes defer to the
   * parent.
   */
  @Override
  public String applyUrlDecoders(String cleanUrl)
  {
    switch (this.mode) {
    case 2: 
      // A configured list replaces the built-in replacements entirely. Each pair is [search,
      // replacement], applied in order, so a later pair sees the output of earlier ones.
      if (this.urlDecoderValues.size() > 0) {
        for (String[] decoderValue : this.urlDecoderValues) {
          cleanUrl = cleanUrl.replace(decoderValue[0], decoderValue[1]);
        }
      } else {
        cleanUrl = cleanUrl.replace("&amp;", "&").replace("\\x3C", "<").replace("\\u0026", "&");
      }
      break;
    case 1: 
      if (this.urlDecoderValues.size() > 0) {
        for (String[] decoderValue : this.urlDecoderValues) {
          cleanUrl = cleanUrl.replace(decoderValue[0], decoderValue[1]);
        }
      }
      // With no pairs configured, mode 1 returns the URL untouched.
      break;
    default: 
      return super.applyUrlDecoders(cleanUrl);
    }
    return cleanUrl;
  }

  /**
   * Mode 0 retries the match on the URL-decoded payload and contains exceptions. Mode 1 tries only
   * videoTestPattern. Other modes always pass format 2 to the remote fallback.
   */
  public String resolve(Context context, String baseUrl, String deployment)
  {
    switch (this.mode) {
    case 0: 
      String payload = retrieveVideoPayload();
      // A null payload skips matching and goes straight to the remote fallback.
      if (payload != null) {
        try {
          String pattern = buildPattern();
          String media = matchFirstGroup(payload, pattern);
          // If the raw payload has no match, the same pattern is tried on its URL-decoded form,
          // for URLs that appear percent-encoded.
          if (media == null) {
            String decodedPayload = decodeUrl(payload);
            media = matchFirstGroup(decodedPayload, pattern);
          }
          if (media != null) {
            try {
              String mediaDecoded = decodeUrl(media);
              if (mediaDecoded != null) {
                String mediaFinal = applyUrlDecoders(mediaDecoded);
                if (isValidUrl(mediaFinal)) {
                  return mediaFinal;
                }
              }
            } catch (Exception invokeEx) {
              Logging.logToSink(LogLevel.WARNING.level, "TUYoutubeURLResolver", "Ex during network call.", invokeEx);
            }
          }
        } catch (Exception ex) {
          Logging.logToSink(LogLevel.ERROR.level, "TUYoutubeURLResolver", "Error parsing Youtube link.", ex);
        }
      }
      // The remote fallback also receives the payload, which may be null.
      return resolveRemotely(context, baseUrl, String.valueOf(this.format), this.quality, payload, deployment);

    case 1: 
      payload = retrieveVideoPayload();
      // Without videoTestPattern, mode 1 does no local matching, because buildPattern is not used
      // here.
      if (videoTestPattern != null) {
        String media = matchFirstGroup(payload, videoTestPattern);
        if (media != null) {
          String decodedMedia = decodeUrl(media);
          if (decodedMedia != null) {
            String playUrl = applyUrlDecoders(decodedMedia);
            if (isValidUrl(playUrl)) {
              return playUrl;
            }
          }
        }
      }
      return resolveRemotely(context, baseUrl, String.valueOf(this.format), this.quality, payload, deployment);
    }

    // Unlike mode 0, this path catches nothing and tries no decoded second match.
    String payload = retrieveVideoPayload();
    String pattern = buildPattern();
    String media = matchFirstGroup(payload, pattern);
    if (media != null) {
      media = decodeUrl(media);
      if (media != null) {
        String resolvedUrl = applyUrlDecoders(media);
        if (isValidUrl(resolvedUrl)) {
          return resolvedUrl;
        }
      }
    }
    return resolveRemotely(context, baseUrl, String.valueOf(2), this.quality, payload, deployment);
  }
}
