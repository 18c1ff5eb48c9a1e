package reports

/** The app's versions, config and permissions at report time. */
data class AppConfigReport(
    val cohortId: String?,
    val appVersionCode: Int?,
    val dcVersionCode: Int?,
    val dbVersionCode: Int?,
    val androidVersion: String?,
    val androidSdk: Int?,
    val clientVersionCode: Long?,
    val reportConfigRevision: Int?,
    val reportConfigId: Int?,
    val configHash: String?,
    val time: Long?,
    val networkRoaming: Boolean,
    val pmReadPhoneState: Int?,
    val pmAccessFineLocation: Int?,
    val pmAccessCoarseLocation: Int?,
    val pmAccessBackgroundLocation: Int?,
    val exoplayerVersion: String?,
    val exoplayerDashAvailable: Boolean?,
    val exoplayerHlsAvailable: Boolean?,
    val kotlinVersion: String?,
    val androidMinSdk: Int?,
    val appStandbyBucket: Int?
)
