package app.telemetry;

public class ExportFlags {
    public static boolean isDebug;
    public static boolean isExportEnabled;
    public static boolean isLoggingEnabled;
    public static int mode;
    public static boolean isTestMode;

    /**
     * mode is 1 when preparing for upload and 2 otherwise.
     */
    public static void setMode(boolean forUpload) {
        mode = forUpload ? 1 : 2;
    }
}
