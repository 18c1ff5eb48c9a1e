/*
 * Stores two kinds of per-technology history in SharedPreferences, one key per technology code as
 * a string: throughput records and per-day byte counts, each as a JSON array. getHistoricalRecords
 * loads one technology's records, keeps the newest maxRecords and rounds their values to
 * configured steps. purgeOldHistoricals computes a day-aligned cutoff, loads both stores in full,
 * drops older entries and writes everything back.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThrottlingHistoricals
{
  /**
   * A null payload gives an empty list. A missing or mistyped field in any element throws
   * JSONException for the whole call, so no partial list is returned.
   */
  public static List<HistoricalRecord> parseHistoricalRecords(String payload)
    throws JSONException
  {
    List<HistoricalRecord> list = new ArrayList();
    if (payload == null) {
      return list;
    }
    JSONArray arr = new JSONArray(payload);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject json = arr.getJSONObject(i);
      HistoricalRecord record = new HistoricalRecord(json
        .getLong("timeStamp"), json
        .getDouble("dltp"), json
        .getLong("transBytesSum"), json
        .getInt("numOfActiveDays"), json
        .getInt("dltpStatus"));
      list.add(record);
    }
    return list;
  }

  /**
   * Mutates and returns the same record. dltp is rounded to the nearest multiple of dltpStep, for
   * example dltp 1234.0 with step 100 gives round(12.34)=12, then 1200. A step of 0 leaves a value
   * unchanged.
   */
  public static HistoricalRecord normalizeRecord(HistoricalRecord hRecord) {
    double dltp = hRecord.dltp.doubleValue();
    long step = Config.getInstance().dltpStep;
    double rounded = step == 0L ? dltp : Math.round(dltp / step) * step;
    hRecord.dltp = Double.valueOf(rounded);
    hRecord.transBytesSum = roundToStep(hRecord.transBytesSum, Config.getInstance().transBytesStep);
    hRecord.timeStamp = roundToStep(hRecord.timeStamp, Config.getInstance().timeStampStep);
    return hRecord;
  }

  /**
   * LTE combined with a connected NR state is remapped to code 199, so that combination is stored
   * and read under its own key.
   */
  public static int fixTechnologyCode(int techCode, int connStatus) {
    if ((techCode == RadioTechnology.LTE.getCode()) && (connStatus == NrConnectionState.CONNECTED.getCode())) {
      techCode = 199;
    }

    return techCode;
  }

  /**
   * Rounds half up to the nearest multiple: 1499 with step 1000 gives round(1.499)*1000=1000, and
   * 1500 gives 2000. A step of 0 returns input unchanged.
   */
  public static long roundToStep(long input, long step) {
    if (step == 0L) {
      return input;
    }
    double inputD = input;
    double stepD = step;
    long rounded = Math.round(inputD / stepD) * step;
    return rounded;
  }

  /**
   * Stored dates are in seconds and become millisecond keys. A repeated date keeps the later
   * value, and a non-object element fails the cast.
   */
  public static Map<Long, Long> parseBytesMap(JSONArray bytesJsonArray) throws JSONException {
    Map<Long, Long> byteMap = new HashMap();
    for (int i = 0; i < bytesJsonArray.length(); i++) {
      JSONObject jsonObj = (JSONObject)bytesJsonArray.get(i);
      long dateMs = jsonObj.getLong("dateInSecs") * 1000L;
      long transBytes = jsonObj.getLong("transBytes");
      byteMap.put(Long.valueOf(dateMs), Long.valueOf(transBytes));
    }
    return byteMap;
  }

  /**
   * Reverses parseBytesMap, and integer division drops any sub-second part of a key. A null map
   * gives an empty array, and element order follows the HashMap's iteration order.
   */
  public static JSONArray toBytesJson(Map<Long, Long> bytesMap) throws JSONException {
    JSONArray bytesJson = new JSONArray();
    if (bytesMap == null) {
      return bytesJson;
    }
    for (Map.Entry<Long, Long> data : bytesMap.entrySet()) {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("dateInSecs", Long.valueOf(data.getKey().longValue() / 1000L));
      jsonObj.put("transBytes", data.getValue());
      bytesJson.put(jsonObj);
    }
    return bytesJson;
  }

  /**
   * The threshold is in milliseconds, matching the map keys. After pruning, every technology is
   * rewritten to preferences in one commit. Persisting is skipped when Config.context is null.
   */
  public static void purgeBytesHistoricals(long thresholdOnOldDate, Map<Integer, Map<Long, Long>> techBytesAllHistoricals)
  {
    Map<Long, Long> tempMap = null;
    for (Iterator<Integer> iterator = techBytesAllHistoricals.keySet().iterator(); iterator.hasNext();) { int techCode = iterator.next().intValue();
      if (techBytesAllHistoricals.get(Integer.valueOf(techCode)) != null) {
        // Removals go to a copy because the original key set is being iterated.
        tempMap = new HashMap<>(techBytesAllHistoricals.get(Integer.valueOf(techCode)));
        for (Long date : techBytesAllHistoricals.get(Integer.valueOf(techCode)).keySet()) {
          if (date.longValue() < thresholdOnOldDate) {
            tempMap.remove(date);
          }
        }
      }
      // Replacing the value of an existing key is not a structural change, so the outer key
      // iterator stays valid.
      techBytesAllHistoricals.put(Integer.valueOf(techCode), tempMap);
    }

    if (Config.context != null) {
      try {
        android.content.SharedPreferences.Editor prefEditor = Config.context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).edit();
        for (Integer key : techBytesAllHistoricals.keySet()) {
          JSONArray bytesJson = toBytesJson(techBytesAllHistoricals.get(key));
          prefEditor.putString(String.valueOf(key), bytesJson.toString());
        }
        // commit writes synchronously, so all technologies are saved together before returning.
        prefEditor.commit();
      } catch (JSONException jEx) {
        DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in setBytesHistoricalsStringPreference: " + jEx.getMessage());
      } catch (Exception ex) {
        ErrorLogHelper.logWithMessage(ex, new StringBuilder("Error in setBytesHistoricalsStringPreference: "), "TTQOSThrottlingDetectionSummary");
      }
    }
  }

  /**
   * Returns null when there is no context or reading or parsing fails. A technology never stored
   * reads as an empty array and gives an empty map.
   */
  public static Map<Long, Long> loadTransceivedBytes(int techCode)
  {
    String bytesInfoString = null;
    Map<Long, Long> bytesMap = null;
    try {
      bytesInfoString = getBytesHistoricalString(Config.context, techCode);
      if (bytesInfoString == null) {
        return null;
      }
      bytesMap = parseBytesMap(new JSONArray(bytesInfoString));
    } catch (JSONException e) {
      DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in loadTransceivedBytesData: " + e.getMessage());
    } catch (Exception e1) {
      ErrorLogHelper.logWithMessage(e1, new StringBuilder("Error in loadTransceivedBytesData: "), "TTQOSThrottlingDetectionSummary");
    }

    return bytesMap;
  }

  /**
   * Returns null when nothing is stored or an exception occurs. With 10 stored records and
   * maxRecords 7, startFrom is 3 and indices 3 to 9 are returned. Each returned record is
   * normalized in place, but nothing is saved back.
   */
  public static List<HistoricalRecord> getHistoricalRecords(int techCode, int connStatus)
  {
    List<HistoricalRecord> records = null;
    try {
      techCode = fixTechnologyCode(techCode, connStatus);
      List<HistoricalRecord> recs = loadTpHistoricals(Config.context, techCode);
      if ((recs != null) && (recs.size() > 0)) {
        records = new ArrayList();
        int maxDays = Config.getInstance().maxRecords;
        int startFrom = 0;
        if (recs.size() == 1) {
          HistoricalRecord hRecord = recs.get(0);
          hRecord = normalizeRecord(hRecord);
          records.add(hRecord);
        } else {
          startFrom = recs.size() > maxDays ? recs.size() - maxDays : startFrom;
          for (int i = startFrom; i < recs.size(); i++) {
            HistoricalRecord hRecord = recs.get(i);
            hRecord = normalizeRecord(hRecord);
            records.add(hRecord);
          }
        }
      }

      return records;
    } catch (Exception e) {
      ErrorLogHelper.logWithMessage(e, new StringBuilder("Error fetching TP historical records for Qos "), "TTQOSThrottlingDetectionSummary"); }
    return records;
  }

  /**
   * Each list is reversed to newest first and capped at 3 times maxRecords, for example 21 when
   * maxRecords is 7. Entries are then trimmed from the oldest end and the order restored, which
   * relies on stored lists being oldest first. Unlike the bytes purge, there is no check that
   * Config.context is non-null.
   */
  public static void purgeTpHistoricals(long thresholdOnOldDate, Map<Integer, List<HistoricalRecord>> techAllTPHistoricals)
  {
    int maxDays = Config.getInstance().maxRecords;
    int maxRecordsNeeded = maxDays * 3;
    List<HistoricalRecord> records = null;
    for (Iterator<Integer> iterator = techAllTPHistoricals.keySet().iterator(); iterator.hasNext();) { int techCode = iterator.next().intValue();
      if (techAllTPHistoricals.get(Integer.valueOf(techCode)) != null) {
        records = techAllTPHistoricals.get(Integer.valueOf(techCode));
        if (records == null) {
          continue;
        }

        Collections.reverse(records);
        if (records.size() > maxRecordsNeeded) {
          records = records.subList(0, maxRecordsNeeded);
        }
        // drop records from the oldest end until one is within the threshold
        int i = records.size();
        // timeStamp is in seconds, so it is scaled to milliseconds before truncating to the day.
        // The loop stops at the first record inside the window.
        while ((--i >= 0) && (NetworkUtils.truncateToDay(1000L * records.get(i).timeStamp) < thresholdOnOldDate)) {
          records.remove(i);
        }
        Collections.reverse(records);

        techAllTPHistoricals.put(Integer.valueOf(techCode), records);
      }
    }

    // Each key is serialized in its own try block, so one failure skips only that key and the rest
    // are still committed.
    android.content.SharedPreferences.Editor prefEditor = Config.context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).edit();
    for (Integer key : techAllTPHistoricals.keySet()) {
      try {
        JSONArray recordsJson = toRecordsJson(techAllTPHistoricals.get(key));
        prefEditor.putString(String.valueOf(key), recordsJson.toString());
      } catch (JSONException jEx) {
        DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in setTPHistoricalStringPreference: " + jEx.getMessage());
      } catch (Exception ex) {
        ErrorLogHelper.logWithMessage(ex, new StringBuilder("Error in setTPHistoricalStringPreference: "), "TTQOSThrottlingDetectionSummary");
      }
    }

    prefEditor.commit();
  }

  /**
   * A null context or a preference error gives null. An absent key gives the text of an empty
   * array, not null.
   */
  public static String getBytesHistoricalString(Context c, int techCode)
  {
    if (c == null) {
      return null;
    }
    android.content.SharedPreferences prefs = null;
    try {
      prefs = c.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0);
      return prefs.getString(String.valueOf(techCode), "[]");
    } catch (Exception e) {
      DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error getting the " + techCode + " preference.");
    }
    return null;
  }

  /**
   * Null means the records could not be read or parsed, while a missing key gives an empty list.
   */
  public static List<HistoricalRecord> loadTpHistoricals(Context c, int techCode)
  {
    String tpInfoString = null;
    android.content.SharedPreferences prefs = null;
    if (c != null) {
      try {
        prefs = c.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0);
        tpInfoString = prefs.getString(String.valueOf(techCode), "[]");
      } catch (Exception e) {
        DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error getting the " + techCode + " preference. ");
      }
    }

    if (tpInfoString == null) {
      return null;
    }
    List<HistoricalRecord> records = null;
    try {
      records = parseHistoricalRecords(tpInfoString);
    } catch (JSONException e) {
      DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in getHistoricalTPData: " + e.getMessage());
    } catch (Exception e1) {
      ErrorLogHelper.logWithMessage(e1, new StringBuilder("Error in getHistoricalTPData: "), "TTQOSThrottlingDetectionSummary");
    }

    return records;
  }

  /**
   * Field names match those read by parseHistoricalRecords, so records round-trip. The list must
   * not be null.
   */
  public static JSONArray toRecordsJson(List<HistoricalRecord> records) throws JSONException {
    JSONArray recordsJson = new JSONArray();
    for (HistoricalRecord r : records) {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("timeStamp", r.timeStamp);
      jsonObj.put("dltp", r.dltp);
      jsonObj.put("transBytesSum", r.transBytesSum);
      jsonObj.put("numOfActiveDays", r.numOfActiveDays);
      jsonObj.put("dltpStatus", r.dltpStatus);
      recordsJson.put(jsonObj);
    }
    return recordsJson;
  }

  /**
   * Keys must parse as integers, and a null value is treated as an empty array. A single failure
   * ends the whole loop, so only the entries added before it are returned.
   */
  public static Map<Integer, Map<Long, Long>> loadAllBytesHistoricals()
  {
    Map<String, ?> prefsMap = Config.context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).getAll();
    Map<Integer, Map<Long, Long>> bytesAllHistoricals = new HashMap();
    try
    {
      for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
        int key = Integer.parseInt(entry.getKey());
        String bytesHistoricalsString = "[]";
        if (entry.getValue() != null) {
          bytesHistoricalsString = (String)entry.getValue();
        }
        Map<Long, Long> bytesMap = parseBytesMap(new JSONArray(bytesHistoricalsString));
        bytesAllHistoricals.put(Integer.valueOf(key), bytesMap);
      }
    } catch (JSONException e) {
      DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in loadTransceivedBytesData: " + e.getMessage());
    } catch (Exception e1) {
      ErrorLogHelper.logWithMessage(e1, new StringBuilder("Error in loadTransceivedBytesData: "), "TTQOSThrottlingDetectionSummary");
    }
    return bytesAllHistoricals;
  }

  /**
   * Each entry is parsed in its own try block, so a bad entry is stored as an empty list. A
   * non-numeric key throws out of the method.
   */
  public static Map<Integer, List<HistoricalRecord>> loadAllTpHistoricals() {
    Map<String, ?> prefsMap = Config.context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).getAll();
    Map<Integer, List<HistoricalRecord>> historicals = new HashMap();
    for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
      List<HistoricalRecord> tpInfo = new ArrayList();
      try {
        if (entry.getValue() != null) {
          tpInfo = parseHistoricalRecords(String.valueOf(entry.getValue()));
        }
      }
      catch (JSONException e) {
        DebugLog.logWarning("TTQOSThrottlingDetectionSummary", "Error in getHistoricalTPData: " + e.getMessage());
      } catch (Exception e1) {
        ErrorLogHelper.logWithMessage(e1, new StringBuilder("Error in getHistoricalTPData: "), "TTQOSThrottlingDetectionSummary");
      }
      historicals.put(Integer.valueOf(Integer.parseInt(entry.getKey())), tpInfo);
    }
    return historicals;
  }

  /**
   * The window is 1.5 times historicalDays, truncated to int: 30 days gives 45, and 5 gives 7. The
   * cutoff is today's start minus that many days. The 86400L literal keeps the millisecond product
   * in long arithmetic. Byte counts are purged before throughput records, and any exception is
   * logged.
   */
  public static void purgeOldHistoricals() {
    try {
      int histDaysNeeded = (int)(Config.getInstance().historicalDays * 1.5D);
      long thresholdOnOldDate = NetworkUtils.truncateToDay(System.currentTimeMillis()) - histDaysNeeded * 86400L * 1000L;
      purgeBytesHistoricals(thresholdOnOldDate, loadAllBytesHistoricals());
      purgeTpHistoricals(thresholdOnOldDate, loadAllTpHistoricals());
    } catch (Exception e) {
      ErrorLogHelper.logWithMessage(e, new StringBuilder("Error purging old historicals "), "TTQOSThrottlingDetectionSummary");
    }
  }
}
