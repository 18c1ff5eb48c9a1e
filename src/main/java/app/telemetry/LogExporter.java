/*
 * Collects log records in memory, appends them to a pipe-separated tlog file on a background
 * executor, and packages the pending records with device info as JSON into a zip in the log
 * directory for upload. A call to write only stores a record once init has set ready. A warning,
 * an error or a large log queues a LogWriteTask, which can call onStart; onStart queues a
 * FlushTask that runs onReset, which exports through exportLogFile and then re-runs init. A
 * successful upload purges the directory through onStateChange. Shared state covers the byte count
 * and over-limit flag, the export and retry flags with a one-hour retry timer, and pending-export
 * and has-error flags saved to preferences.
 */
package app.telemetry;

import android.os.Build;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.FileUtils;
import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class exports the logs collected on the device as a zip file to the server
 */
public final class LogExporter extends LogSink {
	/**
	 * The exporter that FlushTask calls onReset on; onStart sets it before queuing the task.
	 */
	public static LogSink current;
	/**
	 * initLock guards init, stateLock guards onStateChange, exportLock guards onStart and onStop,
	 * sendLock guards onReset, fileLock guards exportLogFile and logLock guards write.
	 */
	public static final Object initLock = new Object();
	public static final Object stateLock = new Object();
	public static final Object checkLock = new Object();
	public static final Object sendLock = new Object();
	public static final Object exportLock = new Object();
	public static final Object logLock = new Object();
	public static final Object fileLock = new Object();
	public Timer timer;
	/**
	 * Directory size measured by init, plus the character count and one newline for each line
	 * LogWriteTask appends; it counts chars, not encoded bytes.
	 */
	public long bytesWritten;
	/**
	 * Once true, LogWriteTask appends nothing, though it still flags errors and starts exports;
	 * only init recomputes it.
	 */
	public boolean overLimit;
	public CircularStringBuffer buffer = null;
	public volatile boolean exporting = false;
	public volatile boolean ready = false; // tracks valid config
	/**
	 * canRetry and failCount work together in canSend: three failed exports block sending until
	 * RetryTimerTask resets both.
	 */
	public boolean canRetry = true;
	public boolean hasError = false;
	public int failCount = 0;
	public final LogFileSet config;

	/**
	 * Restores the saved error flag before init, then calls onStateChange(true, true), which
	 * resets the directory only when the stored device ID differs from the current one.
	 */
	public LogExporter(final LogFileSet config) {
		this.config = config;
		buffer = new CircularStringBuffer();
		if (config.context != null) {
			try {
				// Boolean.valueOf gives true only for the text "true" in any case, so a missing or
				// other value leaves the flag false.
				hasError = Boolean.valueOf(SdkPrefs.getDefaultString(config.context, "GetHasErrorInLogs"));
			} catch (Exception e) {
				hasError = false;
			}
		}
		init();
		onStateChange(true, true);
	}

	/**
	 * Adds up file sizes recursively; a missing or unlistable directory counts as 0.
	 */
	public static long getDirectorySize(File directory) {
		long length = 0;
		if (!directory.exists()) {
			return 0;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				length += getDirectorySize(file);
			} else {
				length += file.length();
			}
		}
		return length;
	}

	@Override
	public void write(final int code, final String className, final String message,
			final String stackTrace) {
		// Records are dropped silently until init has set ready, including while onStateChange is
		// purging files.
		synchronized (logLock) {
			if (ready == true) {
				final boolean warningOrError = LogLevel.isWarningOrError(code);
				final boolean error = LogLevel.isErrorLevel(code);
				final long timestamp = System.currentTimeMillis();
				String safeStackTrace = (stackTrace == null) ? "" : stackTrace;
				String safeMessage = message;
				try {
					// The platform line separator in the stack trace is turned into a space first;
					// the regex below then catches any pipe, CR or LF that is left.
					String NEW_LINE = System.getProperty("line.separator");
					if (null == NEW_LINE) {
						NEW_LINE = "\n";
					}
					if (safeStackTrace.contains(NEW_LINE)) {
						safeStackTrace = safeStackTrace.replace(NEW_LINE, " ");
					}
					// A pipe or line break in the message or stack trace would split the record's
					// fields or its line, so they become spaces too.
					safeMessage = String.valueOf(safeMessage).replaceAll("[|\\r\\n]", " ");
					safeStackTrace = safeStackTrace.replaceAll("[|\\r\\n]", " ");
				} catch (final Exception e) {
					//Cannot replace NEW_LINE of stack trace.
					safeMessage += "" + " + (Error getting sys property-NEW_LINE: "
							+ System.getProperty("line.separator") + ")";
				}
				// The ninth field is the label of the current foreground state, which
				// readLogMessages reads back as appState.
				String appState = ForegroundState
						.fromState(ForegroundTracker.state).getLabel();

				// Nine fields: timestamp, code, message, stack trace, class name, latitude,
				// longitude, altitude and app state, with the location fields fixed at 0.0 by
				// default.
				String myMessage = String
						.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s", timestamp, code, safeMessage,
								safeStackTrace, className, "0.0", "0.0", "0.0",
								appState);
				if (warningOrError == true) {
					final double lastRoundedLatitude = GoogleLocationService.lastRoundedLat, lastRoundedLongitude = GoogleLocationService.lastRoundedLng, lastAltitude = GoogleLocationService.lastAltitude;
					// Real coordinates replace the zeros only for warnings and errors, and only
					// when none of the three values equals -32768.
					if (!(lastRoundedLatitude == -32768
							|| lastRoundedLongitude == -32768
							|| lastAltitude == -32768)) {
						myMessage = String.format("%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s", timestamp, code,
								safeMessage, safeStackTrace, className,
								lastRoundedLatitude, lastRoundedLongitude,
								lastAltitude, appState);
					}
				}
				// This test uses >= while init uses >, so a directory of exactly
				// ByteUnits.MEGABYTE stops appends here but not at init.
				if (bytesWritten >= ByteUnits.MEGABYTE) {
					overLimit = true;
				}
				if (buffer == null) {
					buffer = new CircularStringBuffer();
				}
				buffer.add(myMessage);
				// A flush drains every buffered line. For example, an info record at 100000 bytes
				// stays buffered, while a warning drains it together with all earlier lines, marks
				// the error flag and starts an export once the write finishes.
				if (bytesWritten >= 512 * 1024 || warningOrError || error) {
					try {
						Config.getExecutor().execute(
								new LogWriteTask(buffer.drain(),
										bytesWritten >= 512 * 1024 || warningOrError,
										warningOrError));
					} catch (final Exception e) {
					}
				}
			}
		}
	}

	@Override
	public void onStateChange(final boolean saveZip, final boolean newConfig) {
		// With saveZip true, the reset goes ahead only when the stored device ID differs from the
		// current one; an unreadable device file or a missing field returns early.
		synchronized (stateLock) {
			if (saveZip == true) {
				boolean mismatch = false;
				try {
					final JSONObject obj = readDeviceInfo();
					if (obj != null) {
						final String deviceId = obj.getString("deviceId");
						if (!deviceId.equals(DeviceInfo.getDeviceId(config.context))) {
							mismatch = true;
						}
					}
				} catch (final Exception e) {
				}
				// only reset when the stored device ID differs from the current one
				if (mismatch == false) {
					return;
				}
			}
			// Pending records with an error are zipped first so the purge below keeps them.
			if (saveZip == true && config.tlogFile.length() > 0L && hasError == true) {
				zipPendingLogs();
			}
			// Cleared so write drops records while files are deleted; an early return below leaves
			// it false until a later init.
			ready = false;
			final File[] lf = config.logDir.listFiles();
			if (lf != null) {
				for (final File file : lf) {
					// With newConfig true, zip files are kept; with false, as after an upload,
					// every file goes, zips included.
					if (newConfig == false || !file.getName().contains(".zip")) {
						if (file.isFile()) {
							if (file.delete() == false) {
								return;
							}
						}
					}
				}
			} else {
				return;
			}
			// Recreates the device info file that the purge just deleted, and sets ready again.
			init();
			setPendingExport(false);
			setHasError(false);
		}
	}

	@Override
	public void onStart() {
		// With nothing to send, the directory is reset instead, keeping zips.
		if (config.tlogFile.length() > 0L || hasZippedLogs() == true) {
			synchronized (exportLock) {
				if (exporting == false) {
					// canSend runs before the network check, so it can start the one-hour retry
					// wait even while the export network is down.
					final boolean canSend = canSend();
					if (NetworkUtils.isWifiConnected(config.context, Config.getSettings().exportNetworkType) && canSend) {
						if (exporting == false) {
							exporting = true;
							current = this;
							// The FlushTask goes to the front of the queue under the "_E_LSDK" tag
							// and runs onReset on the stored current exporter.
							RequestQueue.pushFirst(new FlushTask(), "_E_LSDK");
						}
					} else {
						// Saves that an export is still owed when the network or retry limit
						// blocks it now.
						setPendingExport(true);
					}
				}
			}
		} else {
			onStateChange(false, true);
		}
	}

	@Override
	public void onStop() {
		synchronized (exportLock) {
			final boolean emptyTlog = config.tlogFile.length() == 0L,
					hasZip = hasZippedLogs();

			if (emptyTlog == true && hasZip == false) {
				onStateChange(false, true);
			} else {
				final boolean canSend = canSend();
				if (NetworkUtils.isWifiConnected(config.context, Config.getSettings().exportNetworkType) && canSend) {
					if (exporting == false) {
						exporting = true;
						try {
							// resend is true only when the tlog is empty and a zip exists, so the
							// saved zip is uploaded as it is without zipping again.
							RequestQueue.pushFirst(new ExportTask(emptyTlog && hasZip),
									"_E_LSDK");
						} catch (final Exception e) {

						}
					}
				}
			}
		}
	}

	@Override
	public void onReset() {
		// Runs the export on the caller's thread, usually a FlushTask, and clears exporting
		// afterwards on each branch.
		synchronized (sendLock) {
			final boolean emptyTlog = config.tlogFile.length() == 0L,
					hasZip = hasZippedLogs();
			if (emptyTlog == true && hasZip == false) {
				exporting = false;
				return;
			} else {
				final boolean canSend = canSend();
				if (NetworkUtils.isWifiConnected(config.context, Config.getSettings().exportNetworkType) && canSend) {
					exporting = true;
					boolean result = exportLogFile(emptyTlog && hasZip);
					// After a failed upload, zipPendingLogs has already deleted the device info
					// file, so init writes it again.
					init();
					if (result == true) {
						failCount = 0;
						setPendingExport(false);
					} else {
						failCount++;
						setPendingExport(true);
					}
					exporting = false;
				} else {
					exporting = false;
					setPendingExport(true);
				}
			}
		}
	}

	/**
	 * With resend false, pending tlog records are zipped and uploaded; with resend true, the first
	 * zip found is uploaded. A successful upload calls onStateChange(false, false), which deletes
	 * every file, the uploaded zip included.
	 */
	public final boolean exportLogFile(final boolean resend) {
		synchronized (fileLock) {
			try {
				boolean result = false;
				if (resend == false) {
					final File zipFile = zipPendingLogs();
					if (null == zipFile || zipFile.length() == 0L) {
						// With nothing to zip, the directory is purged in the same way as after a
						// successful upload.
						onStateChange(false, false);
					} else {
						result = false;
						try {
							result = FileUploader.uploadFile(
									config.context,
									config.deploymentKey,
									config.sdkReportingName,
									zipFile,
									true);
						} catch (final Exception e) {

						}
						if (result == true) {
							result = true;
							onStateChange(false, false);
						}
					}
				} else {
					final File zipFile = findZipFile();
					if (zipFile != null) {
						try {
							result = FileUploader.uploadFile(
									config.context,
									config.deploymentKey,
									config.sdkReportingName,
									zipFile,
									true);
						} catch (final Exception e) {
						}
						if (result == true) {
							result = true;
							onStateChange(false, false);
						}
					}
				}
				return result;
			} catch (final Exception e) {
				e.getMessage();
				return false;
			}
		}
	}

	/**
	 * Saves the flag as the text "true" or "false".
	 */
	public void setPendingExport(final boolean state) {
		if (config.context != null) {
			try {
				SdkPrefs.putString(config.context,
						null, "sharedPreferencePendingExportLogs",
						String.valueOf(state));
			} catch (final Exception e) {
				// Could not save pending export state.
				e.getMessage();
			}
		}
	}

	/**
	 * Updates the field even when there is no context to save it with.
	 */
	public void setHasError(final boolean value) {
		hasError = value;
		if (config.context != null) {
			try {
				SdkPrefs.putString(config.context,
						null, "GetHasErrorInLogs", String.valueOf(hasError));
			} catch (final Exception e) {
				// Could not save error state
				e.getMessage();
			}
		}
	}

	@SuppressWarnings("null")
	public final void init() {
		// Every config field must be set; otherwise ready stays false and write drops all records.
		synchronized (initLock) {
			// verify config non null
			boolean validConfig = config != null && config.context != null
					&& config.dbVersion != null && config.deploymentKey != null
					&& config.dinfoFile != null && config.logDir != null
					&& config.tlogFile != null && config.sdkReportingName != null
					&& config.sdkVersion != null;
			if (validConfig == false) {
				return;
			}
			if (config.logDir.exists() || config.logDir.mkdirs()) {
				// The device info file is written only when it is missing; ready is set only after
				// both the directory and that file exist.
				if (config.dinfoFile.exists() || writeDeviceInfo()) {
					bytesWritten = getDirectorySize(config.logDir);
					overLimit = bytesWritten > ByteUnits.MEGABYTE;
					ready = true;
				}
			}
		}
	}

	/**
	 * Overwrites the device info file with one JSON object; a JSON error is logged and whatever
	 * keys were already added are still written.
	 */
	public final boolean writeDeviceInfo() {
		boolean result = false;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			fos = new FileOutputStream(config.dinfoFile, false);
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);
			// data
			String deviceId = SdkPrefs.getDeviceId(config.context);
			// Falls back to the ID that DeviceInfo derives when none is stored in the preferences.
			if (deviceId == null) {
				deviceId = DeviceInfo.getDeviceId(config.context);
			}
			final int rootState = DeviceInfo.rootState;
			final String model = Build.MODEL, os = DeviceInfo.getOsVersion(),
					build = Build.DISPLAY;
			final String manufacturer = Build.MANUFACTURER;
			final String key = config.deploymentKey, version = config.sdkVersion,
					dbVersion = config.dbVersion,
					gpsVersion = config.gpsVersion;
			JSONObject json = new JSONObject();
			try {
				json.put("deviceId", deviceId);
				json.put("deviceManufacturer", manufacturer);
				json.put("deviceModel", model);
				json.put("deviceOperatingSystem", os);
				json.put("deviceBuildNumber", build);
				json.put("deploymentKey", key);
				json.put("sdkVersion", version);
				json.put("dbVersion", dbVersion);
				json.put("gpsVersion", gpsVersion);
				json.put("platform", "Android");
			} catch (final Exception e) {
				Logging.logToSink(LogLevel.WARNING.level, "TUDeviceInformation",
						"Error during converting JSON to Strings:" + e.getMessage(), e);
			}
			final String data = json.toString();
			bw.write(data);
			result = true;
		} catch (final Exception e) {

		} finally {
			FileUtils.closeQuietly(bw);
			FileUtils.closeQuietly(osw);
			FileUtils.closeQuietly(fos);
		}
		return result;
	}

	public boolean hasZippedLogs() {
		final File[] lf = config.logDir.listFiles();
		if (lf == null) {
			return false;
		}
		for (final File file : lf) {
			// A zip counts only when its name contains both "tlog_" and ".zip".
			if (file.getName().contains("tlog_") && file.getName().contains(".zip")) {
				return true;
			}
		}
		return false;
	}

	// Synchronized with LogWriteTask's append, so no line is written between the read and the
	// delete of the tlog.
	public synchronized File zipPendingLogs() {
		// Writes the pending records as JSON to a file named after the tlog path plus "_" and the
		// current milliseconds, for example "x.tlog_123". It then deletes the tlog and device info
		// files and zips the JSON as "x.tlog_123.zip".
		try {
			File outputFile = null;
			File zipFile = null;
			final String path = config.tlogFile.getAbsolutePath() + "_"
					+ System.currentTimeMillis();
			final JSONObject json = readLogMessages();
			if (json == null) {
				// With no device info or no readable records, it returns before anything is
				// deleted.
				return null;
			}
			// when over the size limit, the json file is only written if there are messages
			boolean hasMessages = true;
			if (overLimit == true) {
				hasMessages = false;
				if (json.has("messages")) {
					try {
						hasMessages = ((JSONArray) json.get("messages")).length() > 0;
					} catch (final Exception e) {
					}
				}
			}
			if (hasMessages == true) {
				BufferedWriter bw = null;
				OutputStreamWriter osw = null;
				FileOutputStream fos = null;
				try {
					zipFile = new File(path);
					fos = new FileOutputStream(zipFile);
					osw = new OutputStreamWriter(fos, "UTF-8");
					bw = new BufferedWriter(osw);
					String data = json.toString();
					bw.write(data);
				} catch (final Exception e) {
					if (zipFile != null && zipFile.isFile()) {
						zipFile.delete();
					}
				} finally {
					// Closing the BufferedWriter also closes the writer and stream inside it.
					FileUtils.closeQuietly(bw);
				}
				outputFile = zipFile;
			}
			try {
				config.tlogFile.delete(); //delete data from .tlog file
				config.dinfoFile.delete(); // delete data from .dinfo file

				// now create new zip file or append data to current one
				final String zipFileName = path + ".zip";
				zipFile = new File(zipFileName);
				File currentZipFile = findZipFile();
				// An existing zip takes the new JSON and is renamed to the new name; without one,
				// the whole log directory, which now holds the JSON file, is zipped.
				if (currentZipFile != null) {
					FileUtils.addToZip(currentZipFile, outputFile, 0L);
					currentZipFile.renameTo(zipFile);
				} else {
					FileUtils.zipDirectory(config.logDir, zipFile);
				}

				// The JSON file lives on only inside the zip.
				if (outputFile != null && outputFile.exists() == true) {
					outputFile.delete();
				}
			} catch (final Exception ex) {
				ex.getMessage();
				return null;
			}

			if (zipFile.exists() == false) {
				return null;
			}
			return zipFile;
		} catch (final Exception e) {
			e.getMessage();
		}
		return null;
	}

	/**
	 * Returns the first .zip in the directory listing, whose order is not fixed, or null when
	 * there is none.
	 */
	public final File findZipFile() {
		File result = null;
		File[] zipFiles = null;
		final File dir = config.logDir;
		final int MAX_LIMIT = 1;
		final FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(final File file) {
				return file.getName().endsWith(".zip");
			}
		};
		final List<File> fileList = new ArrayList<File>();
		if (dir.isDirectory()) {
			final File[] fileArr = dir.listFiles();
			if (fileArr != null) {
				for (File aFileArr : fileArr) {
					if (fileFilter.accept(aFileArr)) {
						fileList.add(aFileArr);
					}
				}
			}
		}
		if (fileList != null) {
			zipFiles = fileList.toArray(new File[fileList.size()]);
		}
		if (zipFiles != null) {
			if (zipFiles.length >= MAX_LIMIT + 1) {
				result = zipFiles[0];
			} else if (zipFiles.length == MAX_LIMIT) {
				result = zipFiles[0];
			}
		}
		return result;
	}

	/**
	 * Returns an object with "device" and "messages" keys, or null when the device info can't be
	 * read, the tlog is missing, any line fails to parse, or there are no lines.
	 */
	public final JSONObject readLogMessages() throws JSONException {
		BufferedReader br = null;
		JSONObject json = null;
		JSONArray array = null;
		final JSONObject device = readDeviceInfo();
		if (device == null) {
			return null;
		}
		array = new JSONArray();
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(config.tlogFile), "UTF-8")); // set encoding on open
			String line = null;
			String[] tokens = null;
			while ((line = br.readLine()) != null) {
				if (!line.isEmpty()) {
					// For example, "1000|5|boom||Main|0.0|0.0|0.0|bg" gives an empty stack trace
					// at index 3, because split keeps empty fields in the middle of the line.
					tokens = line.split("\\|"); // split takes a regex, pipe is regex reserved
					if (tokens != null) {
						final Map<String, Object> message = new HashMap<String, Object>();
						message.put("timestamp", Long.parseLong(tokens[0]));
						message.put("code", Integer.parseInt(tokens[1]));
						message.put("message", tokens[2]);
						message.put("stackTrace", tokens[3]);
						message.put("className", tokens[4]);
						message.put("appState", tokens[8]);
						Map<String, Object> location = new HashMap<String, Object>();
						location.put("latitude", Double.parseDouble(tokens[5]));
						location.put("longitude", Double.parseDouble(tokens[6]));
						location.put("altitude", Double.parseDouble(tokens[7]));
						message.put("location", new JSONObject(location));
						array.put(new JSONObject(message));
						tokens = null;
					}
				}
			}
			if (array.length() == 0) {
				array = null;
			}
		} catch (final Exception e) {
			e.getMessage();
			array = null;
		} finally {
			FileUtils.closeQuietly(br);
		}
		if (array == null) {
			return null;
		}
		json = new JSONObject();
		json.put("device", device);
		json.put("messages", array);
		return json;
	}

	/**
	 * Joins the file's lines and parses them as JSON; any failure, including a missing file,
	 * returns null.
	 */
	public JSONObject readDeviceInfo() {
		BufferedReader br = null;
		JSONObject json = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(config.dinfoFile), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			json = new JSONObject(builder.toString());
		} catch (final Exception e) {

		} finally {
			FileUtils.closeQuietly(br);
		}
		return json;
	}

	public boolean canSend() {
		// Once failCount reaches 3, the first blocked call starts the one-hour wait; later calls
		// stay blocked without restarting it.
		if ((failCount < 3) && (canRetry == true)) {
			canRetry = true;
		} else if (canRetry == true) {
			canRetry = false;
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			timer = new Timer();
			// 60 * 60 * 1000 is 3,600,000 ms, one hour; any earlier timer is cancelled first, so
			// only one is pending.
			timer.schedule(new RetryTimerTask(), 60 * 60 * 1000);
		}
		return canRetry;
	}

	/**
	 * After the hour, it allows sending again and clears the failure count.
	 */
	public class RetryTimerTask extends TimerTask {
		@Override
		public void run() {
			canRetry = true;
			failCount = 0;
			this.cancel();
		}
	}

	/**
	 * useBackup is passed to exportLogFile as resend. Unlike onReset, this task does not update
	 * the pending-export flag.
	 */
	public class ExportTask implements Runnable {
		public boolean useBackup;

		public ExportTask(final boolean useBackup) {
			this.useBackup = useBackup;
		}

		@Override
		public void run() {
			try {
				exporting = true;
				boolean result = exportLogFile(useBackup);
				init();
				exporting = false;
				if (result == true) {
					failCount = 0;
				} else {
					failCount++;
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Appends a drained batch to the tlog; afterwards it can set the error flag and start an
	 * export.
	 */
	public class LogWriteTask implements Runnable {
		public boolean sendLogs;
		public boolean markError;
		public List<String> lines;

		public LogWriteTask(final List<String> list, final boolean sendLogs,
				final boolean markHasError) {
			this.sendLogs = sendLogs;
			this.markError = markHasError;
			this.lines = list;
		}

		@Override
		public void run() {
			boolean finished = false;
			FileOutputStream out = null;
			OutputStreamWriter osw = null;
			try {
				// The append holds zipPendingLogs's lock, so a zip in progress never deletes
				// these lines unread.
				synchronized (LogExporter.this) {
					// Append mode keeps lines already in the file until zipPendingLogs deletes it.
					out = new FileOutputStream(config.tlogFile, true);
					osw = new OutputStreamWriter(out, "UTF-8");
					BufferedWriter bw = new BufferedWriter(osw);
					try {
						if (overLimit == false) {
							for (int i = 0; i < lines.size(); i++) {
								bw.write(lines.get(i) + "\n");
								// Example: a line of 3 chars adds 4, counting its newline.
								bytesWritten += lines.get(i).length() + 1;
							}
						}
						// Set even when overLimit skipped writing, so the error flag and onStart
						// still run.
						finished = true;
					} catch (final Exception e) {
					} finally {
						try {
							bw.close();
						} catch (final Exception e) {

						}
					}
				}
				if (finished == true) {
					// The flag is saved outside the file lock, once the lines are on disk.
					if (markError) {
						setHasError(true);
					}
					if (sendLogs) {
						// Called only for a size flush or a warning or error, as decided in write.
						onStart();
					}
				}
			} catch (final Exception e) {
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (final Exception e) {

					}
				}
				if (osw != null) {
					try {
						osw.close();
					} catch (final Exception e) {

					}
				}
			}
		}

	}

	/**
	 * Static, so it reaches the exporter only through current, which onStart sets before queuing
	 * it.
	 */
	public static class FlushTask implements Runnable {
		@Override
		public void run() {
			if (current != null) {
				current.onReset();
			}
		}
	}
}
