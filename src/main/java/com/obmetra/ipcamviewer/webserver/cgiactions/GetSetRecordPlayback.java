/*
 * Serves web requests whose key starts with "record_playback." so a viewer can list recent motion
 * events, step through recorded frames around one motion event, and browse or search recordings by
 * camera, date, hour and minute. The serve method checks the caller's user level and the upgrade
 * state, then dispatches GET requests by key and builds either JSON-style text or a filled XHTML
 * template. Playback positions live in PlaybackTracker objects held in one static LRU cache keyed
 * by motion frame id or playback id, so repeated requests with the same id carry on from the last
 * position. Every cache lookup and insert, and every tracker search or step, runs while holding
 * the lock on that cache. Each frame position is turned back into a motion frame id, and an image
 * path on the playback_frame stream is built from it.
 */
package com.obmetra.ipcamviewer.webserver.cgiactions;

import android.content.Context;
import android.text.TextUtils;

import com.obmetra.WebCamViewerCommon.MiniTemplator.MiniTemplator;
import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.common.LRUCache;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.PlaybackTracker;
import com.obmetra.ipcamviewer.PlaybackViewActivity;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.ipcamviewer.UpgradeUtils;
import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;
import com.obmetra.ipcamviewer.webserver.CgiAction;
import com.obmetra.ipcamviewer.webserver.CgiAuthUtils;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One handler instance answers the four record_playback keys below, and the playback cache it uses
 * is shared across all instances.
 */
public class GetSetRecordPlayback extends CgiAction.GetSetHandlerStub {
  /**
   * Prefix for every key this handler accepts. The other key constants are built from it plus a
   * dot and a suffix.
   */
  public static String KEY_SECTION = "record_playback";

  /**
   * Lists the recorded motion event markers. The same full string is also used as the field name
   * of the array in the non-HTML output.
   */
  public static String KEY_LIST_RECENT_MOTION = KEY_SECTION + ".list_recent_motion";
  /**
   * Returns one motion frame, optionally stepped forward or backward from a given motion frame id.
   */
  public static String KEY_GET_MOTION_FRAME = KEY_SECTION + ".get_motion_frame";


  /**
   * Steps through recordings under a playback id, creating a default search for that id when it
   * has none cached.
   */
  public static String KEY_GET_PLAYBACK_FRAME = KEY_SECTION + ".get_playback_frame";
  /**
   * Positions a playback id at an explicit camera, date, hour and minute, or at defaults when any
   * of them is missing.
   */
  public static String KEY_PLAYBACK_SEARCH = KEY_SECTION + ".playback_search";

  @Override
  public boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo info) {
    // Any key with the prefix is accepted, including ones that match none of the constants. Such a
    // key reaches serve and gets an empty body.
    return strKey != null && strKey.startsWith(KEY_SECTION + ".");
  }
  
  // playback trackers keyed by motion frame id or playback id
  static final LRUCache<String, PlaybackTracker> g_lruCachePlaybackTrackers =
          new LRUCache<String, PlaybackTracker>(50);

  /**
   * Builds the recording directory name of every camera row, in the order the database returns
   * them. These names are the values the "camera" parameter and the camera drop-down options are
   * matched against.
   */
  List<String> getCamNames(final Context context) {
    ArrayList<String> arrayStrings = new ArrayList<String>();
    WebCamCamerasDb camerasDb = new WebCamCamerasDb(context);
    try {
      camerasDb.open();
      ArrayList<CameraRow> cameraRows = (ArrayList<CameraRow>) camerasDb.fetchAllRows(false);
      for (int j = 0; j < cameraRows.size(); j++) {
        CameraRow cameraRow = cameraRows.get(j);
        String strDir = BackgroundRecord.createDirNameForCameraRow(cameraRow);
        arrayStrings.add(strDir);
      }
    } finally {
      // The database is closed in finally, so it is released even when fetching or naming throws.
      // Exceptions from close itself are swallowed so they cannot hide the original failure.
      try { camerasDb.close(); } catch (Exception e) {}
    }

    return arrayStrings;
  }

  @Override
  public NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo info) {
    NanoHTTPD.Response r = null;
    if (supports(strKey, strAction, info)) {
      StringBuilder sb = new StringBuilder();
      CgiAuthUtils.USER_TYPE userType = (CgiAuthUtils.USER_TYPE)info.authInfo;
      // Callers below VIEWER level get 401 with an authentication-request header, so a browser can
      // prompt for credentials before retrying.
      if (userType.getLevel() < CgiAuthUtils.USER_TYPE.VIEWER.getLevel()) {
        sb.append("{ result : 0 }");
        NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html", sb.toString());
        CgiAuthUtils.addHeaderRequestAuth(resp);
        return resp;
      }
      
      Context context = IpCamWebServerSingleton.getApplicationContext();
      // On a device that is not upgraded, the reply is a localized message instead of any
      // recording data.
      if (!UpgradeUtils.isUpgraded(context))
        return new NanoHTTPD.Response(context.getString(R.string.determine_type_upgrade));
      
      RecordSettings rs = RecordSettings.getSingleton(context);
      // Only the GET action is handled. Any other action falls through and produces an empty body.
      if (CgiAction.ACTION_GET.equals(strAction)) {
        if (strKey.equals(KEY_LIST_RECENT_MOTION)) {
          // With outputType=html, each marker becomes one "event" block in the
          // recent_motion_events template, with the raw marker as motionFrameId and a
          // pretty-printed title.
          if ("html".equals(info.parms.get("outputType"))) {
            try {
              MiniTemplator t = MiniTemplator.buildFromStringContent(
                      StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/recent_motion_events.xhtml", 10 * 1024))
              );
              t.setVariable("webroot", "");
              String[] aEventInfos = MotionEventMarkers.getMotionEventMarkers(rs.getRecordPath());
              // Markers are walked from the last array element to the first, so the last marker
              // returned appears first.
              for (int i = aEventInfos.length - 1; i >= 0; i--) {
                String strEventInfo = aEventInfos[i];
                String strOut = MotionEventMarkers.prettyPrintEventTitle(strEventInfo, false, true);
                t.setVariable("motionFrameId", strEventInfo);
                t.setVariable("eventTitle", strOut);
                t.addBlock("event");
              }
              sb.append(t.generateOutput());
            } catch (Exception e) { sb.append("Internal Error: " + e.toString()); }
          } else {
            // This output uses unquoted keys, for example { result : 1,
            // record_playback.list_recent_motion : [ { frameId : "...", dateTime : "...", name :
            // "..." } ] }.
            sb.append("{ result : 1");

            String[] aEventInfos = MotionEventMarkers.getMotionEventMarkers(rs.getRecordPath());
            sb.append(",\r\n");
            sb.append(" ");
            String strKeyEventInfos = KEY_LIST_RECENT_MOTION;
            sb.append(strKeyEventInfos);
            sb.append(" : [\r\n");
            StringBuilder sbDateTime = new StringBuilder();
            StringBuilder sbEventTitle = new StringBuilder();
            for (int i = aEventInfos.length - 1, iOut = 0; i >= 0; i--, iOut++) {
              String strEventInfo = aEventInfos[i];
              sbDateTime.setLength(0);
              sbEventTitle.setLength(0);
              MotionEventMarkers.getEventParts(strEventInfo, sbDateTime, sbEventTitle);
              // iOut counts the entries already written, so a separator goes before every entry
              // except the first.
              if (iOut > 0)
                sb.append(",\r\n");
              sb.append("  { frameId : \"");
              sb.append(strEventInfo);
              sb.append("\", dateTime : \"");
              sb.append(sbDateTime);
              sb.append("\", name : \"");
              sb.append(sbEventTitle);
              sb.append("\" }");
            }
            sb.append("\r\n ]");
            sb.append("\r\n}");
          }
        } else if (strKey.equals(KEY_GET_MOTION_FRAME)) {
          String strMotionFrameId = info.parms.get("motionFrameId");
          String error = null;
          if (StringUtils.isEmpty(strMotionFrameId))
            error = "motionFrameId is required";
          else if (strMotionFrameId.startsWith("..") || strMotionFrameId.endsWith("..") || strMotionFrameId.indexOf("../") >= 0)
            error = "motionFrameId is invalid";

          // The sentinel marks a direction that is missing or not numeric. In that case no tracker
          // is touched and the requested frame id is echoed back unchanged. A direction of 0 still
          // creates and positions a tracker but does not step it.
          final int iInvalid = -99999;
          int iDirection = StringUtils.toint(info.parms.get("direction"), iInvalid);
          if (iDirection != iInvalid && error == null) {
            PlaybackTracker pt = null;
            synchronized (g_lruCachePlaybackTrackers) {
              pt = g_lruCachePlaybackTrackers.get(strMotionFrameId);
              // On a cache miss the marker is parsed into its date, camera directory, hour, minute
              // and image parts. If parsing fails, pt stays null with no error, so the response
              // echoes the requested id.
              if (pt == null) {
                Ptr<String> ptrDateName = new Ptr<String>();
                Ptr<String> ptrCameraDirName = new Ptr<String>();
                Ptr<Integer> ptrHourIndex = new Ptr<Integer>();
                Ptr<Integer> ptrMinuteIndex = new Ptr<Integer>();
                Ptr<String> ptrImageName = new Ptr<String>();
                if (MotionEventMarkers.getMotionEventMarkerInfo(strMotionFrameId, ptrDateName, ptrCameraDirName,
                        ptrHourIndex, ptrMinuteIndex, ptrImageName)) {
                  String strDateName = ptrDateName.get();
                  String strCameraDirName = ptrCameraDirName.get();
                  int iHourIndex = ptrHourIndex.get();
                  int iMinuteIndex = ptrMinuteIndex.get();
                  String strImageName = ptrImageName.get();
                  pt = new PlaybackTracker(rs);
                  List<File> dateFiles = pt.getFilesDate();
                  int iDateIndex = -1;
                  // The date index is the position in the tracker's date list whose file name
                  // equals the marker's date name. It stays -1 when there is no match.
                  for (int i = 0; i < dateFiles.size(); i++) {
                    File file = dateFiles.get(i);
                    if (strDateName.equals(file.getName())) {
                      iDateIndex = i;
                      break;
                    }
                  }
                  // The marker's date must appear among the tracker's date files; otherwise the
                  // request fails and nothing is cached.
                  if (iDateIndex < 0)
                    error = "frame not found";
                  if (error == null) {
                    // The tracker is positioned on the marked frame and then cached under the
                    // requested id. A later request with the same id and a direction moves on from
                    // wherever the last request left it.
                    pt.doSearch(strCameraDirName, iDateIndex, iHourIndex, iMinuteIndex, strImageName);
                    g_lruCachePlaybackTrackers.put(strMotionFrameId, pt);
                  }
                }
              }

              if (pt != null && error == null) {
                boolean bSuccess = true;
                // A positive direction steps forward that many images and a negative one steps
                // backward by its magnitude. For example, direction -3 calls imageStepBackward(3).
                // A failed step reports "no more data".
                if (iDirection > 0)
                  bSuccess = pt.imageStepForward(iDirection);
                else if (iDirection < 0)
                  bSuccess = pt.imageStepBackward(-iDirection);
                if (!bSuccess) {
                  error = "no more data";
                }
              }

              if (pt != null && error == null) {
                File file = pt.getCurrentImageFile();
                if (file != null) {
                  String strPath = file.getAbsolutePath();
                  // The returned frame id is rebuilt from the tracker's current image path
                  // relative to the record path. If there is no current image, the requested id is
                  // kept. The cache key stays the id originally sent.
                  strMotionFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(rs.getRecordPath(), strPath);
                }
              }
            }
          }
          if (error == null) {
            StringBuilder sbDateTime = new StringBuilder();
            StringBuilder sbEventTitle = new StringBuilder();
            // Unlike the list output, this reply quotes its keys and HTML-encodes its values. The
            // frame id goes into the image URL as is, and the whole URL is then encoded.
            MotionEventMarkers.getEventParts(strMotionFrameId, sbDateTime, sbEventTitle);
            sb.append("{ \"result\" : 1,\r\n");
            sb.append(" \"frameId\" : \"");
            sb.append(TextUtils.htmlEncode(strMotionFrameId));
            sb.append("\",\r\n");
            sb.append(" \"dateTime\" : \"");
            sb.append(TextUtils.htmlEncode(sbDateTime.toString()));
            sb.append("\",\r\n");
            sb.append(" \"name\" : \"");
            sb.append(TextUtils.htmlEncode(sbEventTitle.toString()));
            sb.append("\",\r\n");
            String strImagePath = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s", strMotionFrameId);
            sb.append(" \"imagePath\" : \"");
            sb.append(TextUtils.htmlEncode(strImagePath));
            sb.append("\"\r\n");
            sb.append("}");
          }

          if (error != null) {
            sb.append("{ \"result\" : 0, \"error\" : \"");
            sb.append(error);
            sb.append("\" }");
          }
        } else if (strKey.equals(KEY_GET_PLAYBACK_FRAME)) {
          // Without a playbackId, a new one is made from the current time in milliseconds. It is
          // returned in the reply so the client can send it back to continue stepping the same
          // tracker.
          String strPlaybackId = info.parms.get("playbackId");
          if (StringUtils.isEmpty(strPlaybackId))
            strPlaybackId = StringUtils.toString(Long.valueOf(System.currentTimeMillis()));

          final int iInvalid = -99999;
          String error = null;
          int iDirection = StringUtils.toint(info.parms.get("direction"), iInvalid);
          String strFrameId = null;
          // Without a valid direction, strFrameId stays null and the reply is "no more data".
          if (iDirection != iInvalid) {
            PlaybackTracker pt = null;
            synchronized (g_lruCachePlaybackTrackers) {
              pt = g_lruCachePlaybackTrackers.get(strPlaybackId);
              // On a first request for this id, a tracker is created over all camera directories,
              // searched with _bFindDefaultSettings set rather than an explicit camera and time,
              // and then cached.
              if (pt == null) {
                List<String> strings = getCamNames(context);
                pt = new PlaybackTracker(rs);
                PlaybackViewActivity.SearchUtil su = new PlaybackViewActivity.SearchUtil(rs, strings, pt);
                su._bFindDefaultSettings = true;
                su.doSearch();
                g_lruCachePlaybackTrackers.put(strPlaybackId, pt);
              }

              if (pt != null) {
                boolean bSuccess = true;
                if (iDirection > 0)
                  bSuccess = pt.imageStepForward(iDirection);
                else if (iDirection < 0)
                  bSuccess = pt.imageStepBackward(-iDirection);
                // A failed step is reported as an error even if the tracker still has a current
                // image.
                if (!bSuccess) {
                  error = "no more data";
                }
              }

              File file;
              if (pt != null && error == null) {
                if ((file = pt.getCurrentImageFile()) != null) {
                  String strPath = file.getAbsolutePath();
                  strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(rs.getRecordPath(), strPath);
                }
              }
            }
          }
          // A null frame id covers both a missing direction and a tracker with no current image
          // file.
          if (strFrameId == null)
            error = "no more data";
          if (error == null) {
            StringBuilder sbDateTime = new StringBuilder();
            StringBuilder sbEventTitle = new StringBuilder();
            MotionEventMarkers.getEventParts(strFrameId, sbDateTime, sbEventTitle);
            sb.append("{ \"result\" : 1,\r\n");
            sb.append(" \"playbackId\" : \"");
            sb.append(TextUtils.htmlEncode(strPlaybackId));
            sb.append("\",\r\n");
            sb.append(" \"dateTime\" : \"");
            sb.append(sbDateTime);
            sb.append("\",\r\n");
            sb.append(" \"name\" : \"");
            sb.append(sbEventTitle);
            sb.append("\",\r\n");
            String strImagePath = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s", strFrameId);
            sb.append(" \"imagePath\" : \"");
            sb.append(strImagePath);
            sb.append("\"\r\n");
            sb.append("}");
          }

          if (error != null) {
            sb.append("{ \"result\" : 0, \"error\" : \"");
            sb.append(error);
            sb.append("\" }");
          }
        } else if (strKey.equals(KEY_PLAYBACK_SEARCH)) {
          // Every search parameter is optional. The numeric ones default to -1 when missing or not
          // numeric.
          String strPlaybackId = info.parms.get("playbackId");
          String strCameraDirName = info.parms.get("camera");
          int iDate = StringUtils.toint(info.parms.get("date"), -1);
          int iHour = StringUtils.toint(info.parms.get("hour"), -1);
          int iMinute = StringUtils.toint(info.parms.get("minute"), -1);

          boolean bFindDefaultSettings = false;
          // If any one value is missing or negative, all given values are ignored and a default
          // search runs. For example, camera=cam1&date=2&hour=-1 ignores cam1 and date 2.
          if (StringUtils.isEmpty(strPlaybackId) ||
                  StringUtils.isEmpty(strCameraDirName) ||
                  iDate < 0 ||
                  iHour < 0 ||
                  iMinute < 0) {
            bFindDefaultSettings = true;
          }
          String error = null;
          List<String> strings = getCamNames(context);

          // A playback id is created before the cache lookup so the new tracker can be stored
          // under it and returned to the client.
          if (StringUtils.isEmpty(strPlaybackId))
            strPlaybackId = StringUtils.toString(Long.valueOf(System.currentTimeMillis()));
          PlaybackTracker pt = null;
          String strFrameId = null;
          // The tracker is cached before the search. The lookup, insert, search and reading of
          // the current frame all happen under one lock.
          synchronized (g_lruCachePlaybackTrackers) {
            // An existing tracker for this id is reused and searched again, so a search resets
            // that id's position for later get_playback_frame steps.
            pt = g_lruCachePlaybackTrackers.get(strPlaybackId);
            if (pt == null) {
              pt = new PlaybackTracker(rs);
              g_lruCachePlaybackTrackers.put(strPlaybackId, pt);
            }
          PlaybackViewActivity.SearchUtil su = new PlaybackViewActivity.SearchUtil(rs, strings, pt);
          if (bFindDefaultSettings)
            su._bFindDefaultSettings = true;
          else {
            su._strCameraDirName = strCameraDirName;
            su._iDateIndex = iDate;
            su._iHourIndex = iHour;
            su._iMinuteIndex = iMinute;
            su._iMinuteOffset = 0;
          }
          su.doSearch();
          // The values are read back from the search helper so the response shows the position the
          // search actually chose, which matters most after a default search.
          strCameraDirName = su._strCameraDirName;
          iDate = su._iDateIndex;
          iHour = su._iHourIndex;
          iMinute = su._iMinuteIndex;

          File file;
          if ((file = pt.getCurrentImageFile()) != null) {
            String strPath = file.getAbsolutePath();
            strFrameId = MotionEventMarkers.getMotionEventMarkerFromFramePath(rs.getRecordPath(), strPath);
          }
          }
          // When the search leaves no current image, the request fails as "no data found" instead
          // of returning a frame.
          if (strFrameId == null)
            error = "no data found";
          if (error == null) {
            StringBuilder sbDateTime = new StringBuilder();
            StringBuilder sbEventTitle = new StringBuilder();
            MotionEventMarkers.getEventParts(strFrameId, sbDateTime, sbEventTitle);
            String strImagePath = String.format("/v1/stream/playback_frame.jpg?frameId=%1$s", strFrameId);
            // With outputType=html, the playback_view template is filled with the frame title, the
            // image path and drop-downs for camera, date, hour and minute, each marking the chosen
            // entry as selected.
            if ("html".equals(info.parms.get("outputType"))) {
              try {
                MiniTemplator t = MiniTemplator.buildFromStringContent(
                        StringUtils.toString(IpCamWebServerSingleton.getSingleton().getCachedStaticContent("/templates/playback_view.xhtml", 10 * 1024))
                );
                t.setVariable("webroot", "");

                t.setVariable("playbackId", TextUtils.htmlEncode(strPlaybackId));
                t.setVariable("spanTitle", sbDateTime + " - " + sbEventTitle);
                // strImagePath is always non-null at this point, so the template always receives a
                // quoted path.
                t.setVariable("strImagePath", strImagePath == null ? "null" : "\"" + strImagePath + "\"");

                // Camera options are the directory names from getCamNames, and the chosen camera
                // is marked by exact string match.
                for (String strName : strings) {
                  t.setVariable("cameraDir", strName);
                  String strSelected = strName.equals(strCameraDirName) ? "selected" : "";
                  t.setVariable("selected", strSelected);
                  t.addBlock("optionCamera");
                }

                if (pt != null) {
                  // Date options use the tracker's date file names as labels and their list
                  // positions as values. The option at position iDate is selected.
                  List<String> filenamesDate = pt.getFilenamesDate();
                  for (int i = 0; i < filenamesDate.size(); i++) {
                    String strDateName = filenamesDate.get(i);
                    t.setVariable("dateValue", i);
                    String strSelected = i == iDate ? "selected" : "";
                    t.setVariable("selected", strSelected);
                    t.setVariable("dateName", strDateName);
                    t.addBlock("optionDate");
                  }
                }

                // hour drop down options
                final List<SpinnerUtils.Option<String>> hours =
                        SpinnerUtils.loadSpinnerOptions(context, R.array.playback_hour_entries, R.array.playback_hour_values, String.class);
                // The selected hour is found by its position in the resource array, not by its
                // value, so iHour is an index into playback_hour_values.
                for (int i = 0; i < hours.size(); i++) {
                  SpinnerUtils.Option<String> op = hours.get(i);
                  t.setVariable("hourValue", op.value);
                  String strSelected = i == iHour ? "selected" : "";
                  t.setVariable("selected", strSelected);
                  t.setVariable("hourName", op.label);
                  t.addBlock("optionHour");
                }

                // minute drop down options
                final List<SpinnerUtils.Option<String>> minutes =
                        SpinnerUtils.loadSpinnerOptions(context, R.array.playback_minute_entries, R.array.playback_minute_values, String.class);
                // Minutes work like hours: iMinute is a position in playback_minute_values,
                // compared with i.
                for (int i = 0; i < minutes.size(); i++) {
                  SpinnerUtils.Option<String> op = minutes.get(i);
                  t.setVariable("minuteValue", op.value);
                  String strSelected = i == iMinute ? "selected" : "";
                  t.setVariable("selected", strSelected);
                  t.setVariable("minuteName", op.label);
                  t.addBlock("optionMinute");
                }


                sb.append(t.generateOutput());
              } catch (Exception e) { sb.append("Internal Error: " + e.toString()); }
            } else {
              // The non-HTML reply gives the chosen camera and the date, hour and minute indexes
              // as quoted strings, so a client can send them back as search parameters.
              sb.append("{ \"result\" : 1,\r\n");
              sb.append(" \"cameraDir\" : \"");
              sb.append(strCameraDirName);
              sb.append("\",\r\n");
              sb.append(" \"dateIndex\" : \"");
              sb.append(iDate);
              sb.append("\",\r\n");
              sb.append(" \"hourIndex\" : \"");
              sb.append(iHour);
              sb.append("\",\r\n");
              sb.append(" \"minuteIndex\" : \"");
              sb.append(iMinute);
              sb.append("\",\r\n");
              sb.append(" \"playbackId\" : \"");
              sb.append(TextUtils.htmlEncode(strPlaybackId));
              sb.append("\",\r\n");
              sb.append(" \"dateTime\" : \"");
              sb.append(sbDateTime);
              sb.append("\",\r\n");
              sb.append(" \"name\" : \"");
              sb.append(sbEventTitle);
              sb.append("\",\r\n");
              sb.append(" \"imagePath\" : \"");
              sb.append(strImagePath);
              sb.append("\"\r\n");
              sb.append("}");
            }
          }

          if (error != null) {
            sb.append("{ \"result\" : 0, \"error\" : \"");
            sb.append(error);
            sb.append("\" }");
          }
        }
      }

      // The single-argument NanoHTTPD response uses its default OK status, so error results
      // written into sb are still sent with that status.
      r = new NanoHTTPD.Response(sb.toString());
    }
    return r;
  }

  /**
   * Tells the web server to authenticate callers before serve runs, which gives serve the user
   * type it reads from info.authInfo.
   */
  @Override
  public boolean isAuthRequired() { return true; }
}
