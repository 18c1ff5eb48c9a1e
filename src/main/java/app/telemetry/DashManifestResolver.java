/*
 * Extracts a DASH manifest from the video payload of a network event. It matches a regex against
 * the payload, URL-decodes the captured group and applies string replacements. The result is
 * accepted only if it contains an XML version declaration; otherwise the payload is handed to
 * resolveRemotely.
 */
package app.telemetry;

import android.content.Context;

public final class DashManifestResolver
  extends MediaUrlResolver
{
  public DashManifestResolver(NetworkEvent anEvent)
  {
    super(anEvent.url, anEvent);
  }

  /**
   * Configured decoder pairs replace element 0 with element 1, in list order. A built-in set of
   * escape replacements is used only when no pairs are configured.
   */
  @Override
  public String applyUrlDecoders(String stringToClean)
  {
    if (this.urlDecoderValues.size() > 0) {
      for (String[] decoderValue : this.urlDecoderValues) {
        stringToClean = stringToClean.replace(decoderValue[0], decoderValue[1]);
      }
      return stringToClean;
    }
    return stringToClean.replace("\\u0026", "&").replace("\\n", "").replace("\\x3C", "<").replace("\\\"", "\"");
  }

  public String resolve(Context context, String baseUrl, String deployment)
  {
    String payload = retrieveVideoPayload();
    // A configured videoTestPattern overrides the default; capture group 1 is the manifest text.
    String pattern = this.videoTestPattern == null ? "dash_manifest.*?(.x3C.*MPD\\>)" : this.videoTestPattern;
    String match = matchFirstGroup(payload, pattern);
    if (match != null) {
      String manifest = decodeUrl(match);
      if (manifest != null) {
        manifest = applyUrlDecoders(manifest);
        if (manifest.contains("xml version=\"1.0\"")) {
          return manifest;
        }
      }
    }

    // Reached on no match, on a null decode, or on output without the XML declaration.
    return resolveRemotely(context, baseUrl, String.valueOf(6), "", payload, deployment);
  }
}
