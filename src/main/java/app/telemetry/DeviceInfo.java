package app.telemetry;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.BucketStatus;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class encapsulates device information for the SDK.
 */
public class DeviceInfo {

	/**
	 * Sentinel meaning the root check has not run yet; getRootState replaces it with 0, 1 or 2 on
	 * its first call.
	 */
	public static int rootState = -16384;

	/**
	 * The edit is written with commit, so it finishes before returning. Any failure is logged and
	 * not thrown.
	 */
	public static void removeId(Context context, String anAppID) {

		try {
			final SharedPreferences.Editor editor = context.getSharedPreferences(SdkPrefs.getDefaultPrefsName(context), Context.MODE_PRIVATE).edit();
			editor.remove(anAppID);
			editor.commit();

		} catch (Exception e) {
			Logging.logToSink(
					LogLevel.WARNING.level,
					"TUDeviceInfo",
					"Removing ID failed." + e.getMessage(),
					e
			);
		}

	}

	/** Checks if a string contains only the letters A to Z, ignoring case. */
	public static boolean containsOnlyLetters(String aString) {

		// getBytes uses the platform charset, so a non-ASCII letter gives bytes outside A–Z and
		// the check fails. An empty string passes.
		for (byte c : aString.toUpperCase().getBytes()) {
			if (c < 'A' || c > 'Z') {
				return false;
			}
		}

		return true;
	}

	/** @return The value of the given device detail, or "-32768" if it is not known. */
	public static String getDeviceDetail(String anID) {

		// A null ID makes the string switch throw, which is caught, so it also yields "-32768".
		try {
			switch (anID) {
				case "BOARD":
					return Build.BOARD;
				case "BRAND":
					return Build.BRAND;
				case "HARDWARE_ID":
					return Build.ID;
				case "HOST":
					return Build.HOST;
			}
		} catch (Exception e) {
			Logging.logToSink(
					LogLevel.WARNING.level,
					"TUDeviceInfo",
					"Error getting device detail " + anID + " " + e.getMessage(),
					e
			);
		}

		return "-32768";

	}

	public static String getDeviceId(Context context) {

		final String model = Build.MODEL;

		final boolean isEmulator = model.toUpperCase().contains("ANDROID SDK BUILT")
				|| model.toUpperCase().contains("SDK_GPHONE")
				|| model.toUpperCase().contains("ANDYWIN")
				|| model.toUpperCase().contains("EMULATOR")
				|| Build.MANUFACTURER.equals("Genymotion");
		// Emulators always share one fixed ID. It is written only when the stored value differs.
		if (isEmulator) {
			final String fixedId = "ANDROID_EMULATOR";
			if (!fixedId.equals(SdkPrefs.getDeviceId(context)))
				SdkPrefs.putDeviceId(context, fixedId);
			return fixedId;
		}

		final boolean resetDeviceID = Config.getInstance().resetDeviceId;

		// With reset off, the ID is a fixed marker. The creation date is zeroed once, when the
		// marker is first stored.
		if (!resetDeviceID) {
			final String fixedId = "_NOT_APPLICABLE_";
			if (!fixedId.equals(SdkPrefs.getDeviceId(context))) {
				try {
					SdkPrefs.putString(context, null, "DeviceCreationDate", String.valueOf(0));
				} catch (Exception ignored) {}
				SdkPrefs.putDeviceId(context, fixedId);
			}
			return fixedId;
		}

		long deviceCreationDate = 0L;
		try {
			String ts = SdkPrefs.getDefaultString(context, "DeviceCreationDate");
			if (ts != null) deviceCreationDate = Long.parseLong(ts);
		} catch (Exception ex) {
			deviceCreationDate = 0L;
		}

		// Converts the reset interval from minutes to milliseconds, for example 2 → 120000.
		final long resetMillis = RemoteConfig.getDeviceIdResetMinutes(context) * 60L * 1000L;
		// Zero means the ID never expires. The marker from a disabled reset does not count as a
		// stored ID.
		if (resetMillis == 0) {
			//Return the existing device id if there is one
			final String deviceID = SdkPrefs.getDeviceId(context);
			if (deviceID != null && !"_NOT_APPLICABLE_".equals(deviceID)) {
				return deviceID;
			} else { //No saved device id create a new one and create the creation timestamp
				return createDeviceId(context);
			}
		} else {
			if (deviceCreationDate == 0L) { //No creation date create a new id and return it.
				return createDeviceId(context);
			}

			// 86400000 ms is one day. Longer intervals are also checked by UTC calendar day, so a
			// reset can happen before the exact millisecond span has passed.
			if (resetMillis >= 86400000L) {
				//We want to check by days (resetMillis)
				boolean resetDeviceIDByDays = isDateDifferent(
						RemoteConfig.getDeviceIdResetMinutes(context),
						deviceCreationDate
				);

				if (resetDeviceIDByDays) {
					return createDeviceId(context);
				}
			}

			if (deviceCreationDate + resetMillis < System.currentTimeMillis()) {
				//Expired, or the creation date is later than the current date: create a new id
				return createDeviceId(context);
			} else if (deviceCreationDate > System.currentTimeMillis()) {
				return createDeviceId(context);
			} else { //CD < current date. and the device id validity is OK. return the existing id.
				final String existingDeviceID = SdkPrefs.getDeviceId(context);
				if (existingDeviceID == null) {
					return createDeviceId(context);
				}
				return existingDeviceID;
			}

		}

	}

	/**
	 * @return Whether the reset interval, rounded to whole days, has passed between the UTC day of the
	 * creation date and the current UTC day.
	 */
	private static boolean isDateDifferent(long resetMinutes, long creationDate) {
		final long currentTimeMillis = System.currentTimeMillis();
		// A future creation date never counts as a day change here. The caller handles that case.
		if (creationDate > currentTimeMillis) {
			return false;
		}
		final Date currentDate = new Date(currentTimeMillis);
		final Date creation = new Date(creationDate);
		final long minutesPerDay = 1440;
		final long remainder = resetMinutes % minutesPerDay;
		// Half a day or more rounds up to a whole day
		final long resetMillis = (remainder != 0L ? remainder < 720L ? resetMinutes / minutesPerDay : resetMinutes / minutesPerDay + 1L : resetMinutes / minutesPerDay) * minutesPerDay * 60L * 1000L;
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		final SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		final long creationDay;
		final long currentDay;
		try {
			// Formatting and re-parsing in UTC truncates each time to UTC midnight, so the
			// difference is a whole number of days.
			creationDay = parser.parse(format.format(creation)).getTime();
			currentDay = parser.parse(format.format(currentDate)).getTime();
		} catch (Exception e) {
			Logging.logToSink(
					LogLevel.WARNING.level,
					"TUUtilityFunctions",
					"Parsing UTC date string failed. " + e.getMessage(),
					e
			);
			return false;
		}
		if (currentDay < creationDay) {
			Logging.logToSink(
					LogLevel.WARNING.level,
					"TUUtilityFunctions",
					"creationTS:" + creationDate + "/" + creationDay + " currentTS:" + currentTimeMillis + "/"
							+ currentDay + " diff[minutes]: " + (currentDay - creationDay) / 60000L,
					null
			);
			return false;
		}
		return resetMillis <= currentDay - creationDay;
	}

	public static String createDeviceId(Context context) {

		// creating hex string of random in Java:
		SecureRandom random = new SecureRandom();
		// 64 random bits form a non-negative value below 2^64. %016X zero-pads it to 16 uppercase
		// hex digits, for example 0xAB → "00000000000000AB".
		BigInteger bigInt = new BigInteger(64, random);
		String deviceID = String.format("%016X", bigInt);

		// The creation date is stored before the ID, and a failed write is ignored.
		final long creationDate = System.currentTimeMillis();
		try {
			SdkPrefs.putString(context, null, "DeviceCreationDate", String.valueOf(creationDate));
		} catch (Exception ignored) {}

		SdkPrefs.putDeviceId(context, deviceID);

		return deviceID;
	}

	/** @return 1 if not rooted, 0 if there is a suspicion of rooting, 2 if rooted. */
	public static int getRootState(Context context) {
		// The result is cached in the static field for the process, including the 0 stored after
		// an exception. A null Build.TAGS lands in that catch.
		if (rootState == -16384) {
			try {
				int counts = 0;

				if (!Build.TAGS.toLowerCase().equals("release-keys")) {
					++counts;
				}

				if (hasSuBinary()) {
					++counts;
				}

				// With two hits already, the package scan is skipped. Otherwise packages alone
				// make the device suspected, and packages plus one other hit make it rooted.
				if (counts > 1 || hasRootPackages(context)) {
					++counts;
				}

				if (counts == 1) {// suspected
					rootState = 0;
				} else if (counts > 1) {// rooted
					rootState = 2;
				} else {//not rooted
					rootState = 1;
				}

			} catch (Exception e) {
				Logging.logToSink(
						LogLevel.ERROR.level,
						"TUDeviceInfo",
						"Rooted Device check threw exception",
						e
				);
				rootState = 0;
			}
		}
		return rootState;
	}

	public static boolean hasRootPackages(Context context) {
		final List<String> rootPackages = new ArrayList<>(Arrays.asList(
				"eu.chainfire.supersu",
				"com.noshufou.android.su",
				"com.jmz.soft.twrpmanager",
				"cyanogenmod.platform",
				"com.cyanogenmod.lockclock",
				"com.cyanogenmod1.rom",
				"com.ramdroid.appquarantine",
				"com.thirdparty.superuser",
				"com.koushikdutta.superuser",
				"com.koushikdutta.rommanager",
				"com.zachspong.temprootremovejb",
				"com.kingoapp.apk",
				"com.mgyun.shua.su",
				"com.bitcubate.android.su",
				"superuser"
		));
		try {
			final PackageManager pm = context.getPackageManager();
			for (String packageName : rootPackages) {
				boolean installed;
				try {
					// An absent package throws NameNotFoundException. Any other exception ends the
					// whole scan and returns false.
					pm.getPackageInfo(packageName, 0);
					installed = true;
				} catch (PackageManager.NameNotFoundException e) {
					installed = false;
				}
				if (installed) {
					return true;
				}
			}
		} catch (Exception e) {
			Logging.logToSink(
					LogLevel.WARNING.level,
					"TUDeviceInfo",
					"Getting pckgs from PM failed.",
					e
			);
		}
		return false;
	}

	public static int getAppStandbyBucket(Context context) {
		// Standby buckets need API 28 (P). A null context or an older OS reports NOT_PERFORMED.
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				UsageStatsManager statsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
				if (statsManager != null) {
					switch (statsManager.getAppStandbyBucket()) {
						case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
							return BucketStatus.ACTIVE.value();
						case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
							return BucketStatus.WORKING_SET.value();
						case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
							return BucketStatus.FREQUENT.value();
						case UsageStatsManager.STANDBY_BUCKET_RARE:
							return BucketStatus.RARE.value();
						case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
							return BucketStatus.RESTRICTED.value();
						default:
							return BucketStatus.UNKNOWN.value();
					}
				} else {
					return BucketStatus.ERROR.value();
				}
			} catch (Exception e) {
				DebugLog.logWarning(DeviceInfo.class.getSimpleName(),"Error retrieving App standby bucket");
				return BucketStatus.ERROR.value();
			}
		} else {
			return BucketStatus.NOT_PERFORMED.value();
		}
	}

	/** @return The version of the current Android. */
	public static String getOsVersion() {
		return "Android_" + Build.VERSION.RELEASE;
	}

	/** @return The device language. */
	public static String getLanguage() {

		String language = Locale.getDefault().getLanguage();
		// Legacy language codes are mapped to their current ISO 639 forms before validation.
		if (language.equalsIgnoreCase("IW")) {
			language = "he";
		} else if (language.equalsIgnoreCase("IN")) {
			language = "id";
		} else if (language.equalsIgnoreCase("JI")) {
			language = "yi";
		}

		// A byte length of 2 plus the letter check accepts only two ASCII letters.
		if (language.getBytes().length == 2) {
			return containsOnlyLetters(language) ? language : "-32768";
		}

		return "-32768";
	}

	/**@return The device locale (country). */
	public static String getCountry() {
		final String locale = Locale.getDefault().getCountry();
		if (locale.getBytes().length == 2) {
			return containsOnlyLetters(locale) ? locale : "-32768";
		}

		return "-32768";
	}

	/** @return The value of the http user-agent property. */
	public static String getUserAgent() {
		// Returns null when the property is not set.
		return System.getProperty("http.agent");
	}

	/**@return A boolean value indicating whether the device is rooted. Note: it looks for the "su" command in the given paths. */
	public static boolean hasSuBinary() {

		final String[] paths = new String[]{
				"/system/app/Superuser.apk",
				"/sbin/su",
				"/system/bin/su",
				"/system/xbin/su",
				"/data/local/xbin/su",
				"/data/local/bin/su",
				"/system/sd/xbin/su",
				"/system/bin/failsafe/su",
				"/data/local/su",
				"/su/bin/su",
				"/system/su",
				"/system/xbin/mu",
				"/system/usr/we-need-root/su-backup",
				"/system/bin/.ext/.su"
		};

		for (String path : paths) {
			if ((new File(path)).exists()) {
				return true;
			}
		}

		return false;
	}

}
