/*
 * Tracks a playback position through a recording tree made of date folders, then hour_minute
 * folders such as 07_05, then one folder per camera holding image files. The constructor lists the
 * date folders once, and doSearch fixes a starting position. The step methods then walk that
 * position image by image, crossing into neighbouring hour-minute and date folders. The image step
 * methods undo any multi-image move that runs off either end. The synchronized methods read and
 * rewrite the position fields together, while a separate volatile frame rate holds playback speed
 * and direction.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.util.Log;

import com.obmetra.androidutils.DialogUtils;
import com.obmetra.common.Ptr;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PlaybackTracker implements Serializable {
   static final String TAG = PlaybackTracker.class.getSimpleName();
   private static final long serialVersionUID = 1L;

   String               _strRecordPath;
   /**
    * Date folders sorted by name in descending order, so index 0 has the largest name and stepping
    * forward lowers the index.
    */
   ArrayList<File>      _filesDate;
   /**
    * Names of the entries in _filesDate, in the same order.
    */
   ArrayList<String>    _filenamesDate;
   /**
    * Playback rate in frames per second: the forward methods leave it positive, the backward ones
    * negative, and zero means stopped. It is volatile because the playback methods change it
    * without taking the lock.
    */
   volatile int         _iFramesPerSecond;
   String               _strCurrCameraDirName;
   /**
    * -1 means there is no valid position; the hour-minute and image fields are then null or -1 as
    * well.
    */
   int                  _iCurrDateIndex;
   /**
    * Hour-minute folders of the current date, ascending by name; _iCurrHourMinuteIndex indexes
    * into this list.
    */
   ArrayList<File>      _filesHourMinute;
   int                  _iCurrHourMinuteIndex;
   /**
    * Image files of the current camera folder, ascending by name; _iCurrImageIndex indexes into
    * this list.
    */
   ArrayList<File>      _filesImage;
   int                  _iCurrImageIndex;

   public PlaybackTracker(RecordSettings settings) {
      _strRecordPath = settings.getRecordPath();
      // getDates fills _filesDate as a side effect, so both date lists end up in the same order.
      _filenamesDate = getDates();
   }

   /**
    * Copies field by field; the lists are shared by reference with the source, so changes to their
    * contents show in both objects.
    */
   public PlaybackTracker(PlaybackTracker copyfrom) {
      _strRecordPath = copyfrom._strRecordPath;
      _filesDate = copyfrom._filesDate;
      _filenamesDate = copyfrom._filenamesDate;
      _iFramesPerSecond = copyfrom._iFramesPerSecond;
      _strCurrCameraDirName = copyfrom._strCurrCameraDirName;
      _iCurrDateIndex = copyfrom._iCurrDateIndex;
      _filesHourMinute = copyfrom._filesHourMinute;
      _iCurrHourMinuteIndex = copyfrom._iCurrHourMinuteIndex;
      _filesImage = copyfrom._filesImage;
      _iCurrImageIndex = copyfrom._iCurrImageIndex;

   }

   private ArrayList<String> getDates() {
      ArrayList<String> arrNames = new ArrayList();
      _filesDate = new ArrayList();
      try {
         File dirPath = new File(_strRecordPath);
         File[] files = dirPath.listFiles();
         if (files != null && files.length > 0) {
            for (File file : files) {
               // Hidden entries and any name not starting with a digit are skipped, so only
               // date-named folders remain.
               char firstChar = file.getName().charAt(0);
               if (firstChar == '.')
                  continue;
               if (firstChar < '0' || firstChar > '9')
                  continue;
               _filesDate.add(file);
            }
         }
         // File ordering compares path names as strings, so the result is not numeric: names 2, 10
         // and 3 sort to 10, 2, 3 and reverse to 3, 2, 10.
         Collections.sort(_filesDate);
         Collections.reverse(_filesDate);

         for (File file : _filesDate) {
            arrNames.add(file.getName());
         }
      } catch (Exception e) {
         // Names are only added after sorting, so a failure before that point returns an empty
         // list even though _filesDate may hold entries.
         Log.e(TAG, "failed to get recorded dates", e);
      }
      return (arrNames);
   }

   public ArrayList<File> getFilesDate() {
      return (_filesDate);
   }
   public ArrayList<String> getFilenamesDate() {
      return (_filenamesDate);
   }
   public String getRecordPath() {
      return (_strRecordPath);
   }


   public String getCameraDirName() {return (_strCurrCameraDirName);}
   /**
    * Returns null while there is no position.
    */
   public synchronized File getCurrentImageFile() {
      File file = null;
      if (_iCurrImageIndex >= 0 && _filesImage != null)
         file = _filesImage.get(_iCurrImageIndex);
      return (file);
   }

   /**
    * Lists a folder's entries in ascending name order, always skipping dot entries and, when
    * numbersOnly is true, skipping names that do not start with a digit. It never returns null: a
    * missing folder, a plain file or an error all give an empty list.
    */
   static ArrayList<File> getRecordDirFiles(File dirPath, boolean numbersOnly) {
      ArrayList<File> files = new ArrayList();
      try {
         if (dirPath.exists() && dirPath.isDirectory()) {
            File[] fileArray = dirPath.listFiles();
            if (fileArray != null && fileArray.length > 0) {
               for (File file : fileArray) {
                  char firstChar = file.getName().charAt(0);
                  if (firstChar == '.')
                     continue;
                  if (numbersOnly && (firstChar < '0' || firstChar > '9'))
                     continue;
                  files.add(file);
               }
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "failed to get recorded dir files", e);
      }
      Collections.sort(files);

      return (files);
   }

   /**
    * Finds the first hour-minute folder at or after iHour:iMinute on date iCurrDateIndex that
    * holds a non-empty folder for this camera, trying each minute in turn. After 23:59 the scan
    * continues from 00:00 on the date at the next lower index. On success the position points at
    * strFilename if that name is in the folder, or else at the first image; on failure every
    * position field is cleared.
    */
   public synchronized void doSearch(String strCurrCameraDirName, int iCurrDateIndex, int iHour, int iMinute, String strFilename) {
      _strCurrCameraDirName = strCurrCameraDirName;

      ArrayList<File> filesHourMinute = null;
      int iCurrHourMinuteIndex = -1;
      ArrayList<File> filesImage = null;

      boolean found = false;

      while (iCurrDateIndex >= 0 && iCurrDateIndex < _filesDate.size()) {
         File file = _filesDate.get(iCurrDateIndex);
         while (iHour < 24) {
            while (iMinute < 60) {
               // For hour 7 and minute 5 this gives 07_05, the folder name format, with the camera
               // folder beneath it.
               String strHourMinute = String.format("%02d_%02d", iHour, iMinute);
               String strHourMinuteCameraSubDir = String.format("%s/%s", strHourMinute, _strCurrCameraDirName);

               File dirPath = new File(file, strHourMinuteCameraSubDir);

               if (dirPath.exists() && dirPath.isDirectory()) {
                  // Relists the date folder so the matching folder's index can be recorded, since
                  // later steps move by index through that list.
                  filesHourMinute = getRecordDirFiles(file, true);
                  for (int count = 0; count < filesHourMinute.size(); ++count) {
                     File checkDir = filesHourMinute.get(count);

                     if (strHourMinute.equals(checkDir.getName()) == true) {

                        filesImage = getRecordDirFiles(dirPath, true);
                        if (filesImage != null && filesImage.size() > 0) {
                           found = true;
                           iCurrHourMinuteIndex = count;
                           break;
                        }
                        // The index is kept even when this camera folder is empty, but found stays
                        // false, so the scan continues.
                        iCurrHourMinuteIndex = count;
                     }
                  }
               }
               if (found == true)
                  break;
               ++iMinute;
            }
            // Only the first hour scanned starts at the requested minute; every later hour starts
            // at minute 0.
            iMinute = 0;
            if (found == true)
               break;
            ++iHour;
         }
         if (found == true)
            break;
         // Likewise, later dates are scanned from hour 0.
         iHour = 0;
         --iCurrDateIndex;
      }

      if (found == true) {
         this._iCurrDateIndex = iCurrDateIndex;
         this._filesHourMinute = filesHourMinute;
         this._iCurrHourMinuteIndex = iCurrHourMinuteIndex;
         this._filesImage = filesImage;
         // If strFilename is not found below, the image index stays 0.
         this._iCurrImageIndex = 0;
         // at this point,  the dir orientation is correct;  if filename is non-null,  search for file
         if (strFilename != null) {
            for (int count = 0 ; count < _filesImage.size() ; ++count) {
               if (strFilename.equals(_filesImage.get(count).getName()) == true) {
                  _iCurrImageIndex = count;
                  break;
               }
            }
         }

      } else {
         this._iCurrDateIndex = -1;
         this._filesHourMinute = null;
         this._iCurrHourMinuteIndex = -1;
         this._filesImage = null;
         this._iCurrImageIndex = -1;
      }
   }

   public int getFramesPerSecond() { return (_iFramesPerSecond); }

   public void playbackStop() {
      _iFramesPerSecond = 0;
   }

   /**
    * Moves toward normal forward speed: a rate above 1 is halved (8 becomes 4), a stopped or
    * backward rate becomes 1, and 1 stays 1.
    */
   public void playbackPlay() {
      if (_iFramesPerSecond > 1)
         _iFramesPerSecond = _iFramesPerSecond / 2;
      if (_iFramesPerSecond <= 0)
         _iFramesPerSecond = 1;
   }

   /**
    * Doubles a forward rate (4 becomes 8); from stopped or backward it starts at 2.
    */
   public void playbackFastForward() {
      if (_iFramesPerSecond > 0)
         _iFramesPerSecond = _iFramesPerSecond * 2;
      else
         _iFramesPerSecond = 2;
   }

   /**
    * Reverse mirror of playbackPlay: a rate below -1 is halved (-8 becomes -4), zero or forward
    * becomes -1, and -1 stays -1.
    */
   public void playbackBack() {
      if (_iFramesPerSecond < -1)
         _iFramesPerSecond = _iFramesPerSecond / 2;
      if (_iFramesPerSecond >= 0)
         _iFramesPerSecond = -1;
   }
   /**
    * Doubles a reverse rate (-2 becomes -4); from stopped or forward it starts at -2.
    */
   public void playbackFastRewind() {
      if (_iFramesPerSecond < 0)
         _iFramesPerSecond = _iFramesPerSecond * 2;
      else
         _iFramesPerSecond = -2;
   }

   /**
    * Moves to the date at the next lower index, clearing the whole position when already at index
    * 0 or when there is no position. It selects hour-minute entry 0 and leaves the image list
    * alone, because hourMinuteStepForward checks that entry next and loads its images itself.
    */
   public synchronized void dateStepForward() {
      if (_iCurrDateIndex == -1 || _iCurrDateIndex-1 < 0) {
         _iCurrDateIndex = -1;
         _iCurrHourMinuteIndex = -1;
         _filesHourMinute = null;
         _iCurrImageIndex = -1;
         _filesImage = null;
         return;
      }
      --_iCurrDateIndex;
      _filesHourMinute = getRecordDirFiles(_filesDate.get(_iCurrDateIndex), true);
      _iCurrHourMinuteIndex = 0;
   }
   /**
    * Steps to following hour-minute folders, crossing into later dates, until one holds a
    * non-empty folder for the current camera, then selects that folder's first image.
    * _filesHourMinute must be non-null on entry, since its size is read first. Empty dates,
    * missing camera folders and empty camera folders are skipped by looping, and running out of
    * dates clears the position.
    */
   public synchronized void hourMinuteStepForward() {
      do {
         // move to next date/hourminute
         if (_iCurrHourMinuteIndex+1 >= _filesHourMinute.size())
            dateStepForward();
         else {
            ++_iCurrHourMinuteIndex;
         }

         // if invalid,  blank out and return
         if (_iCurrHourMinuteIndex == -1) {
            _filesHourMinute = null;
            _iCurrImageIndex = -1;
            _filesImage = null;
            return;
         }

         // hourminute is valid but _filesHourMinute is empty ...  keep moving
         if (_filesHourMinute == null || _filesHourMinute.size() == 0)
            continue;

         // if current  camera does not exist in this date/hourminute, keep moving
         File fileHourMinute = _filesHourMinute.get(_iCurrHourMinuteIndex);
         File fileCurrCam = new File(fileHourMinute, _strCurrCameraDirName);
         if (fileCurrCam.exists() == false)
            continue;

         // date/hourminute valid && camera exists;  get camera content files
         _filesImage = getRecordDirFiles(fileCurrCam, true);

         // if no files,  keep moving
         if (_filesImage == null || _filesImage.size() == 0)
            continue;

         _iCurrImageIndex = 0;
         return;
      } while (true);
   }
   /**
    * Moves iNumImages images ahead, one at a time, crossing folders through hourMinuteStepForward.
    * The five position fields are saved first, so if any step runs off the end the whole move is
    * undone and false is returned. A count of 0 or less returns true without moving.
    */
   public synchronized boolean imageStepForward(int iNumImages) {
      // if empty,  returned a failed (unmoved) move ...  imageStepForward should only occur from a start valid pos
      if (_filesImage == null)
         return (false);

      int             iOldDateIndex = _iCurrDateIndex;
      ArrayList<File> filesOldHourMinute = _filesHourMinute;
      int             iOldHourMinuteIndex = _iCurrHourMinuteIndex;
      ArrayList<File> filesOldImage = _filesImage;
      int             iOldImageIndex = _iCurrImageIndex;

      // move
      for (int count = 0; count < iNumImages ; ++count) {
         // move to next image
         if (_iCurrImageIndex + 1 >= _filesImage.size())
            hourMinuteStepForward();
         else
            ++_iCurrImageIndex;

         // if image index is valid,  keep moving
         if (_iCurrImageIndex != -1)
            continue;

         // if we get here,  we failed a move, restore ...
         _iCurrDateIndex = iOldDateIndex ;
         _filesHourMinute = filesOldHourMinute ;
         _iCurrHourMinuteIndex = iOldHourMinuteIndex ;
         _filesImage = filesOldImage ;
         _iCurrImageIndex = iOldImageIndex ;
         return (false);
      }
      return (true);
   }

   /**
    * Moves to the date at the next higher index, clearing the whole position past the last date or
    * when there is no position. It selects the last hour-minute entry, or 0 when the date has
    * none, so the backward search starts from the end of that day.
    */
   public synchronized void dateStepBackward() {
      if (_iCurrDateIndex == -1 || _iCurrDateIndex+1 >= _filesDate.size()) {
         _iCurrDateIndex = -1;
         _iCurrHourMinuteIndex = -1;
         _filesHourMinute = null;
         _iCurrImageIndex = -1;
         _filesImage = null;
         return;
      }
      ++_iCurrDateIndex;
      _filesHourMinute = getRecordDirFiles(_filesDate.get(_iCurrDateIndex), true);
      _iCurrHourMinuteIndex = 0;
      if (_filesHourMinute != null && _filesHourMinute.size() > 0)
         _iCurrHourMinuteIndex = _filesHourMinute.size()-1;
   }
   /**
    * Backward counterpart of hourMinuteStepForward: it searches earlier folders and dates and
    * lands on the last image of the first folder it accepts.
    */
   public synchronized void hourMinuteStepBackward() {
      do {
         // move to previous date/hourminute
         if (_iCurrHourMinuteIndex-1 < 0)
            dateStepBackward();
         else {
            --_iCurrHourMinuteIndex;
         }

         // if invalid,  blank out and return
         if (_iCurrHourMinuteIndex == -1) {
            _filesHourMinute = null;
            _iCurrImageIndex = -1;
            _filesImage = null;
            return;
         }

         // hourminute is valid but _filesHourMinute is empty ...  keep moving
         if (_filesHourMinute == null || _filesHourMinute.size() == 0)
            continue;

         // if current  camera does not exist in this date/hourminute, keep moving
         File fileHourMinute = _filesHourMinute.get(_iCurrHourMinuteIndex);
         File fileCurrCam = new File(fileHourMinute, _strCurrCameraDirName);
         if (fileCurrCam.exists() == false)
            continue;

         // date/hourminute valid && camera exists;  get camera content files
         _filesImage = getRecordDirFiles(fileCurrCam, true);

         // if no files,  keep moving
         if (_filesImage == null || _filesImage.size() == 0)
            continue;

         _iCurrImageIndex = _filesImage.size()-1;
         return;
      } while (true);
   }
   /**
    * Backward counterpart of imageStepForward, with the same save-and-restore when a step fails.
    */
   public synchronized boolean imageStepBackward(int iNumImages) {
      // if empty,  returned a failed (unmoved) move ...  imageStepBackward should only occur from a start valid pos
      if (_filesImage == null)
         return (false);

      int             iOldDateIndex = _iCurrDateIndex;
      ArrayList<File> filesOldHourMinute = _filesHourMinute;
      int             iOldHourMinuteIndex = _iCurrHourMinuteIndex;
      ArrayList<File> filesOldImage = _filesImage;
      int             iOldImageIndex = _iCurrImageIndex;

      // move
      for (int count = 0; count < iNumImages ; ++count) {
         // move to previous image
         if (_iCurrImageIndex-1 < 0)
            hourMinuteStepBackward();
         else
            --_iCurrImageIndex;

         // if image index is valid,  keep moving
         if (_iCurrImageIndex != -1)
            continue;

         // if we get here,  we failed a move, restore ...
         _iCurrDateIndex = iOldDateIndex ;
         _filesHourMinute = filesOldHourMinute ;
         _iCurrHourMinuteIndex = iOldHourMinuteIndex ;
         _filesImage = filesOldImage ;
         _iCurrImageIndex = iOldImageIndex ;
         return (false);
      }
      return (true);
   }

   /**
    * Stops playback, then moves to another camera folder in the current hour-minute folder,
    * stepping by dir with wraparound and skipping cameras with no digit-named images. Returns
    * false when there is no position, when there are fewer than two entries, or when the search
    * returns to the starting camera; a dir of 0 returns false at once.
    */
   public synchronized boolean switchCamera(int dir) {

      playbackStop();

      if (_iCurrHourMinuteIndex == -1 || _filesHourMinute == null || _strCurrCameraDirName == null)
         return (false);

      // numbersOnly is false here so that camera folder names need not start with a digit.
      ArrayList<File> filesCameras = PlaybackTracker.getRecordDirFiles(_filesHourMinute.get(_iCurrHourMinuteIndex), false);
      if (filesCameras == null || filesCameras.size() <= 1)
         return (false);

      // find current
      int iStartCamIndex = 0;
      // If the current camera is not listed, the search starts from index 0.
      for (int index = 0; index < filesCameras.size(); ++index) {
         File fileCam = filesCameras.get(index);
         if (_strCurrCameraDirName.equals(fileCam.getName())) {
            iStartCamIndex = index;
            break;
         }
      }

      int iCurrCamIndex = iStartCamIndex;
      File fileNewCurrCam = null;
      ArrayList<File> newImageFiles = null;

      do {
         // move in the direction specified and check for wrap
         iCurrCamIndex += dir;
         // With three cameras and a dir of 1, index 2 becomes 3 and wraps to 0; with a dir of -1,
         // index 0 becomes -1 and wraps to 2.
         if (iCurrCamIndex >= filesCameras.size())
            iCurrCamIndex = 0;
         if (iCurrCamIndex < 0)
            iCurrCamIndex = filesCameras.size() - 1;

         // if wrapped backaround we're done
         if (iCurrCamIndex == iStartCamIndex)
            return (false);

         // load new dir and if it has images,  we're done
         fileNewCurrCam = filesCameras.get(iCurrCamIndex);
         newImageFiles = PlaybackTracker.getRecordDirFiles(fileNewCurrCam, true);
         if (newImageFiles != null && newImageFiles.size() > 0)
            break;

         // this camera has no images;  keep looking
      } while (true);

      _strCurrCameraDirName = fileNewCurrCam.getName();
      _filesImage = newImageFiles;
      // The image index is kept so playback stays near the same point, clamped when the new list
      // is shorter: index 40 with 30 images becomes 29.
      if (_iCurrImageIndex >= _filesImage.size())
         _iCurrImageIndex = _filesImage.size()-1;

      return (true);
   }

   /**
    * Dialog form of the camera switch: it stops playback, lists every entry in the current
    * hour-minute folder by name, and applies the user's pick in the callback. It returns at once
    * when there is no position or fewer than two entries.
    */
   public synchronized void switchCamera(final Activity activity, final Runnable run) {
      playbackStop();

      if (_iCurrHourMinuteIndex == -1 || _filesHourMinute == null || _strCurrCameraDirName == null)
         return;

      final ArrayList<File> filesCameras = PlaybackTracker.getRecordDirFiles(_filesHourMinute.get(_iCurrHourMinuteIndex), false);
      if (filesCameras == null || filesCameras.size() <= 1)
         return;

      final ArrayList<String> listNames = new ArrayList();
      // Holds the current camera's index for the callback to compare against; it stays 0 when the
      // current name is not in the list.
      final Ptr<Integer> iCurrIndex = new Ptr(0);
      for (int index = 0; index < filesCameras.size(); ++index) {
         File fileCam = filesCameras.get(index);
         listNames.add(fileCam.getName());
         if (_strCurrCameraDirName.equals(fileCam.getName()))
            iCurrIndex.set(index);
      }

      DialogUtils.askSimpleQuestionDialog(activity, R.string.select_camera_name, R.string.playback_switch_camera_descr, listNames, new DialogUtils.Stub() {
         @Override
         public void notifyOk(String name) {
            int iNewIndex = -1;

            for (int index = 0 ; index < listNames.size() ; ++index) {
               if (listNames.get(index).equals(name) == true) {
                  iNewIndex = index;
                  break;
               }
            }

            // A name that is not in the list, or the camera already shown, is ignored.
            if (iNewIndex == -1 || iNewIndex == iCurrIndex.get())
               return;

            File newCameraDir = filesCameras.get(iNewIndex);
            ArrayList<File> imageFiles = PlaybackTracker.getRecordDirFiles(newCameraDir, true);
            // A camera with no digit-named images leaves the position unchanged, and run is not
            // called.
            if (imageFiles == null || imageFiles.size() <= 0)
               return;

            // The callback takes the tracker's monitor itself because it rewrites fields that the
            // synchronized methods read.
            synchronized (PlaybackTracker.this) {
               _strCurrCameraDirName = newCameraDir.getName();
               _filesImage = imageFiles;
               if (_iCurrImageIndex >= _filesImage.size())
                  _iCurrImageIndex = _filesImage.size()-1;
            }

            // run is called only after a successful switch, outside the lock.
            run.run();
         }
      });
   }
}
