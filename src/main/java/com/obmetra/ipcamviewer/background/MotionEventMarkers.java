/*
 * Keeps a capped, persisted list of motion event markers, each a path relative to a recordings
 * directory, and parses marker and frame file names for display. All state lives in static fields
 * shared by the synchronized methods. getMotionEventMarkersQueue creates the queue and lazily
 * loads it from a CRLF-separated text file in that directory. appendMotionEventMarker adds entries
 * and flags the file as out of sync, and saveToDiskIfNeeded or notifyRecordingsDeleted writes it
 * back. Both loading and saving drop markers whose file no longer exists under the directory,
 * while the remaining static helpers only slice strings at fixed positions and touch no shared
 * state.
 */
package com.obmetra.ipcamviewer.background;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MotionEventMarkers {

    /**
     * Name of the marker list file, kept inside the directory passed as the source path.
     */
    static final String MOTION_EVENTS_FILENAME = "motion_events-l.txt";
    /**
     * Cap enforced by appendMotionEventMarker; adding past it drops the oldest entry.
     */
    static final int MAX_EVENT_ENTRIES = 50;
    /**
     * Stays true until a load finds the file and reads it; while set, every queue access tries to
     * reread the file and, if it exists, replaces the in-memory list.
     */
    static boolean g_bNeedRetryLoadFromFile = true;
    /**
     * Set when the in-memory queue has changes not yet written; cleared by a load or by a
     * successful write.
     */
    static boolean g_bFileOutOfSync;
    static ArrayList<String> g_listMotionEventMarkers;

    /**
     * Creates the shared list on first use and reloads it from disk while a retry is pending;
     * callers receive the shared list itself, which the public getMotionEventMarkers copies into
     * an array.
     */
    static synchronized ArrayList<String> getMotionEventMarkersQueue(String sourceFilepath) {
        if (g_listMotionEventMarkers == null) {
            g_listMotionEventMarkers = new ArrayList<String>();
        }

        if (g_bNeedRetryLoadFromFile) {
            loadFromDisk(sourceFilepath, g_listMotionEventMarkers);

        }
        return g_listMotionEventMarkers;
    }

    static synchronized boolean loadFromDisk(String sourceFilepath,
                                             ArrayList<String> queue) {
        boolean b = true;

        String filepath = sourceFilepath + "/" + MOTION_EVENTS_FILENAME;

        File fileMotionEvents = new File(filepath);
        // With no file, a non-empty queue is kept as is and only an empty queue re-arms the retry
        // so a later access tries again; the out-of-sync flag is left untouched.
        if (!fileMotionEvents.exists()) {
            if (queue.size() == 0) {
                g_bNeedRetryLoadFromFile = true;
            }
            return false;
        }

        // The file replaces whatever was in memory, including entries appended since the last
        // save.
        queue.clear();

        String contents = ResourceUtils.readAsStringFromFilepath(filepath);
        if (contents != null) {
            // Entries are separated by CRLF, matching what saveToDiskIfNeeded writes; blank lines
            // are skipped.
            String lines[] = contents.split("\r\n");
            // skip markers whose files no longer exist
            for (int i = 0; lines != null && i < lines.length; i++) {
                String line = lines[i];
                if (!StringUtils.isEmpty(line)) {
                    String sourcePath = sourceFilepath + "/" + line;
                    if (new File(sourcePath).exists()) {
                        queue.add(line);
                    }
                }
            }

            // Only a successful read stops further reload attempts; a null read leaves the retry
            // pending and returns false.
            g_bNeedRetryLoadFromFile = false;
        } else {
            b = false;
        }

        // The queue now mirrors the file, so nothing is pending, even when the read failed and the
        // queue was left empty.
        g_bFileOutOfSync = false;

        return b;
    }

    /**
     * @param sourcePath path to source recordings
     * @return true if nothing needed saving or the file was written
     */
    static synchronized boolean saveToDiskIfNeeded(String sourcePath) {

        if (!g_bFileOutOfSync) {
            return true;
        }

        boolean b = true;
        String filepath;
        ArrayList<String> queue;


        // May reload from disk first if a retry is pending, in which case the list reflects the
        // file.
        queue = getMotionEventMarkersQueue(sourcePath);

        StringBuilder fileBuf = new StringBuilder();

        // populate file with queue. Also clean up entries where source
        // image file no longer exist
        ArrayList<String> listMarkersToRemove = new ArrayList<String>();
        for (int i = 0; i < queue.size(); i++) {
            String marker = queue.get(i);
            boolean bImageExist = new File(sourcePath + "/" + marker).exists();
            if (bImageExist) {
                fileBuf.append(marker);
                fileBuf.append("\r\n");
            } else {
                // Missing entries are only collected here; they leave the queue after the file is
                // written, so a failed write keeps them for the next attempt.
                listMarkersToRemove.add(marker);
            }
        }

        // If the directory still doesn't exist after mkdirs, the save fails and the out-of-sync
        // flag stays set so a later call retries.
        File dir = new File(sourcePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (dir.exists()) {
            filepath = sourcePath + "/" + MOTION_EVENTS_FILENAME;
            FileOutputStream streamFile = null;
            try {
                streamFile = new FileOutputStream(filepath);
                // Overwrites the whole file with the current list, encoded with the platform
                // default charset.
                streamFile.write(fileBuf.toString().getBytes());
                g_bFileOutOfSync = false;
            } catch (IOException e1) {
                // On failure the out-of-sync flag stays set, so the next call tries again.
                b = false;
                Log.e(MotionEventMarkers.class.getSimpleName(), "save motion events error", e1);
            } finally {
                CloseUtils.close(streamFile);
            }

            if (b) {
                // now it's safe to remove old recording filenames from queue
                for (int i = 0; i < listMarkersToRemove.size(); i++) {
                    String recordingFilename = listMarkersToRemove.get(i);
                    // Removes by value, so each collected name removes the first matching entry; a
                    // name collected twice removes two entries.
                    queue.remove(recordingFilename);
                }
            }
        } else {
            b = false;
        }

        return b;
    }

    public static synchronized boolean notifyRecordingsDeleted(
            String recordingsPath) {
        // Forces a write even without pending appends, so entries for deleted recordings are
        // pruned from both the file and the queue.
        g_bFileOutOfSync = true;
        return saveToDiskIfNeeded(recordingsPath);
    }

    public static synchronized void appendMotionEventMarker(
            String sourcePath, String marker) {
        // The queue may be loaded from disk here, before the new marker is added.
        ArrayList<String> queue = getMotionEventMarkersQueue(sourcePath);
        queue.add(marker);
        // Nothing is written here; the change reaches disk only on the next saveToDiskIfNeeded or
        // notifyRecordingsDeleted call.
        g_bFileOutOfSync = true;
        // Example: with 50 entries, adding one makes 51, so the oldest at index 0 is removed and
        // the size returns to 50.
        if (queue.size() > MAX_EVENT_ENTRIES) {
            queue.remove(0);
        }
    }

    public static synchronized String[] getMotionEventMarkers(
            String recordingsPath) {
        ArrayList<String> list = getMotionEventMarkersQueue(recordingsPath);
        // Returns a snapshot array, so later changes to the queue don't show in it.
        return list.toArray(new String[0]);
    }

    public static String getMotionEventMarkerFromFramePath(String dir,
                                                           String framePath) {
        // Skips the directory and the separator after it: for dir "/rec" and frame path
        // "/rec/a/b.jpg", n is 5 and the marker is "a/b.jpg"; the frame path is assumed to start
        // with dir plus one character.
        int n = dir.length() + 1;
        return framePath.substring(n);
    }

    public static String getFramePathFromMotionEventMarker(String dir,
                                                           String marker) {
        // Inverse of getMotionEventMarkerFromFramePath: joins directory and marker with a slash.
        String sourcePath = dir + "/" + marker;
        return sourcePath;
    }

    /**
     * @param strMarker motion event marker
     * @param refDate   first path segment
     * @param refCameraDir third path segment
     * @param refHour   number at characters 0-2 of the second segment
     * @param refMinute  number at characters 3-5 of the second segment
     * @param refName   fourth path segment
     * @return true if all info is valid. This does not mean the files exist.
     */
    public static boolean getMotionEventMarkerInfo(String strMarker,
                                                   Ptr<String> refDate, Ptr<String> refCameraDir,
                                                   Ptr<Integer> refHour, Ptr<Integer> refMinute,
                                                   Ptr<String> refName) {
        boolean b = false;
        if (strMarker != null) {
            try {

                // Expects at least four slash-separated segments; fewer makes an index throw,
                // which the catch turns into false.
                String items[] = strMarker.split("/");

                String date = items[0];
                refDate.set(date);

                String cameraDir = items[2];
                refCameraDir.set(cameraDir);

                String time = items[1];
                // toint gives -1 for text that doesn't parse, which fails the check below; for a
                // second segment "14-05", hour is 14 and minute 5, and a segment shorter than five
                // characters throws.
                int hour = StringUtils.toint(time.substring(0, 2), -1);
                refHour.set(hour);

                int minute = StringUtils.toint(time.substring(3, 5), -1);
                refMinute.set(minute);

                String filename = items[3];
                refName.set(filename);

                // Each out value is set as soon as it is parsed, so on failure some of them may
                // already hold values from this marker.
                if (date != null && cameraDir != null && hour >= 0 && minute >= 0
                        && filename != null) {
                    b = true;
                }

            } catch (Exception e) {

            }
        }
        return b;
    }

    public static void getEventParts(String source, StringBuilder dateTimeOut,
                                     StringBuilder titleOut) {
        // Keeps only the file name after the last slash; the name must follow the fixed layout
        // below or substring throws.
        int i = source.lastIndexOf('/');
        if (i >= 0) {
            source = source.substring(i + 1);
        }
        // strip the file extension
        source = source.substring(0, source.length() - 4);

        // Layout after stripping the four-character extension: year 0-4, month 4-6, day 6-8, hour
        // 9-11, minute 11-13, second 13-15, millis 17-20 and the title from 21; characters 8,
        // 15-16 and 20 are skipped.
        if (dateTimeOut != null) {
            String year = source.substring(0, 4);
            String month = source.substring(4, 6);
            String day = source.substring(6, 8);
            int hour = StringUtils.toint(source.substring(9, 11));
            String amPm = "PM";
            // Converts 24-hour to 12-hour: 0 becomes 12 AM, 1-11 stay AM, 12 stays 12 PM and 13-23
            // drop by 12, so 13 gives 1 PM.
            if (hour <= 11) {
                amPm = "AM";
                if (hour == 0) {
                    hour = 12;
                }
            } else {
                if (hour > 12) {
                    hour -= 12;
                }
            }

            // AM or PM follows the millis directly, with no space.
            dateTimeOut.append(year + "/" + month + "/" + day + " "
                    + StringUtils.toStringMinDecimalPlaces(hour, 2) + ":"
                    + source.substring(11, 13) + ":" + source.substring(13, 15)
                    + "." + source.substring(17, 20) + amPm);
        }

        if (titleOut != null) {
            titleOut.append(source.substring(21));
        }
    }

    public static String prettyPrintEventTitle(String eventName,
                                               boolean b24hr, boolean bShowMillis) {

        // Uses the same fixed name layout as getEventParts; 24-hour mode keeps the two hour digits
        // as written and leaves the AM/PM suffix empty.
        int i = eventName.lastIndexOf('/');
        if (i >= 0) {
            eventName = eventName.substring(i + 1);
        }
        // strip the file extension
        eventName = eventName.substring(0, eventName.length() - 4);

        String year = eventName.substring(0, 4);
        String month = eventName.substring(4, 6);
        String day = eventName.substring(6, 8);
        String hour24 = eventName.substring(9, 11);
        String hourString;
        String amPm = "";
        if (!b24hr) {
            int hour = StringUtils.toint(hour24);
            amPm = "PM";
            if (hour <= 11) {
                amPm = "AM";
                if (hour == 0) {
                    hour = 12;
                }
            } else {
                if (hour > 12) {
                    hour -= 12;
                }
            }
            hourString = StringUtils.toStringMinDecimalPlaces(hour, 2);
        } else {
            hourString = hour24;
        }

        String minute = eventName.substring(11, 13);
        String seconds = eventName.substring(13, 15);
        String name = eventName.substring(21);

        String s;
        // Without millis the result is year/month/day hour:minute:second, then AM/PM, " - " and
        // the title; with millis a dot and three digits come right after the seconds.
        if (!bShowMillis) {
            s = year + "/" + month + "/" + day + " " + hourString + ":"
                    + minute + ":" + seconds + amPm + " - " + name;
        } else {
            String millis = eventName.substring(17, 20);
            s = year + "/" + month + "/" + day + " " + hourString + ":"
                    + minute + ":" + seconds + "." + millis + amPm + " - "
                    + name;
        }

        return s;
    }

}
