package com.obmetra.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils
{
      // deletes a directory recursively and returns true if successful
      // honors thread interruption, aborting if the thread is interrupted
      // honors pPtrCancelLoop - pass in a Ptr<Boolean> which can get set
      // to true externally to abort the deletion as it goes along
      public static boolean deleteDirRecursively(File pDirToDelete, Ptr<Boolean> pPtrCancelLoop)
      {
            // Interruption is checked before anything is deleted.
            Thread t=Thread.currentThread();
            if (t.isInterrupted()) {
                  return false;
            }
            
            boolean bAllOK=true;
            // listFiles also returns null if the path is not a directory or can't be read; then
            // only the delete of pDirToDelete itself is tried.
            File[] children = pDirToDelete.listFiles();  // null if no child files
            if (children != null) {
                  for (File child : children) {
                        if (child.isDirectory()) {
                              if (!deleteDirRecursively(child, pPtrCancelLoop)) {
                                    bAllOK=false;
                              }
                        } else {
                              // try deleting a file
                              if (!child.delete()) {
                                    bAllOK=false;
                              }
                        }              
                        
                        // honor thread interruption and cancellation
                        if (t.isInterrupted()) {
                              return false;
                        }
                        // Once a Ptr is passed it must hold a non-null Boolean, because get() is
                        // unboxed here.
                        if (pPtrCancelLoop != null && pPtrCancelLoop.get()) {
                              return false;
                        }
                  }
            }

            // A directory only deletes once empty, so it is attempted only when every child went.
            if (bAllOK) {
                  // only delete pDirToDelete if we got down here without problems deleting things
                  if (!pDirToDelete.delete()) {
                        bAllOK=false;
                  }
            }

            return bAllOK;
      }
      
      public static boolean copyFile(File src, File dest, boolean bPreserveTimestamp)
      {
            // Any exception yields false, and dest may be left partly written.
            boolean bResult=false;
            InputStream in=null;
            OutputStream out=null;
            try {
                  in=new FileInputStream(src);
                  out=new FileOutputStream(dest);
                  
                  // Transfer bytes from in to out
                  byte[] buf = new byte[4096];
                  int len;
                  // read returns -1 at end of stream; a zero-length read writes nothing and keeps
                  // looping.
                  while ((len = in.read(buf)) >= 0) {
                        out.write(buf, 0, len);
                  }
                  bResult=true;
            } catch (Exception ex) {
                  // ignore, result stays false
            } finally {
                  CloseUtils.close(in);
                  CloseUtils.close(out);
            }
            
            // The timestamp is set after both streams are closed, so a later flush or close can't
            // overwrite it. A failure to set it does not change the result.
            if (bResult && bPreserveTimestamp) {
                  dest.setLastModified(src.lastModified());
            }
            
            return bResult;
      }
      
      /**
       * Deletes an empty directory, and, if successful, repeats that action for the parent directory
       * all the way up iMaxRemoveSteps 
       * @param pDir
       * @param iMaxRemoveSteps - the number of directories to look at (including pDir) before returning
       * @return boolean
       */
      public static boolean deleteEmptyDirectoryAndUp(File pDir, int iMaxRemoveSteps)
      {
            if (pDir == null || !pDir.exists() || !pDir.isDirectory()) {
                  return false;
            }
            
            File parent=pDir.getParentFile();
            
            // Succeeds only if the directory is already empty.
            boolean bRet=pDir.delete();
            if (!bRet) {
                  // if it has no files then it should be deletable
                  boolean bCanRemove=false;
                  File[] children = pDir.listFiles();
                  if (children == null || children.length == 0)  {
                        bCanRemove=true;
                  } else if (children.length == 1) {
                        // special case for android/media store where there might be a .nomedia file which we should just remove
                        if (".nomedia".equals(children[0].getName()) && children[0].delete()) {
                              bCanRemove=true;
                        }
                  }

                  if (bCanRemove) {
                        bRet=pDir.delete();
                  }
            }
            
            // now do the same for the parent folders if we are asked to and this one was successfully removed
            if (bRet && iMaxRemoveSteps > 1) {
                  deleteEmptyDirectoryAndUp(parent, iMaxRemoveSteps-1);
            }
            
            return bRet;
      }
      
      /**
       * Get the oldest (modified date) folder in the path. Does NOT return files
       * 
       * @param strFirstLevelPath
       * @return File
       */
      public static File getOldestFolder(String strFirstLevelPath)
      {
            // Long.MAX_VALUE, so the first directory found always qualifies.
            final long ALL_ONES_LONG = 0x7FFFFFFFFFFFFFFFL;
            
            File fFirstLevel=new File(strFirstLevelPath);
            File[] files=fFirstLevel.listFiles();
            if (files == null || files.length == 0) {
                  return null;
            }
            
            File oldest=null;
            long lOldestTime=ALL_ONES_LONG;
            for (int i=0; i < files.length; i++) {
                  File thisone=files[i];
                  // Plain files are skipped, so null comes back if there are no subdirectories. On
                  // equal times the first one listed is kept.
                  if (thisone.isDirectory()) {
                        // this is a 2nd level folder (folder under a 1st level folder)
                        if (thisone.lastModified() < lOldestTime) {
                              oldest=thisone;
                              lOldestTime=oldest.lastModified();
                        }
                  }
            }
            
            return oldest;
      }
      
      // looks up the last element of 'path' among the entries of its parent directory
      // and, if found, returns that entry's absolute path
      // if nothing found, will return 'path' as is
      public static String replaceDirectoryPathWithAbsolutePath(String path)
      {
            if (StringUtils.isEmpty(path)) {
                  return path;  // nothing to do
            }

            // exceptions happen - tolerate them rather than crash
            try {
                  File f=new File(path);

                  // look for the entry in its parent directory
                  File parent=f.getParentFile();
                  // A bare name with no parent component is returned unchanged.
                  if (parent == null) {
                        return path;  // we're at the root, nothing to do here
                  }

                  final String name = f.getName();
                  File[] found=parent.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// Exact, case-sensitive name comparison.
							return StringUtils.equals(name, filename);
						}             
                  });
                  if (found != null && found.length > 0) {
                        // If the parent is relative, this resolves against the current working
                        // directory.
                        String new_path=found[0].getAbsolutePath();
                        if (!StringUtils.isEmpty(new_path)) {
                              path=new_path;
                        }
                  }
            } catch (Exception e) {
                  // fall thru
            }

            return path;
      }
      
      /**
       * Reads in the entire contents of the stream and interprets them as a utf-8 encoded string
       * 
       * @param stream
       * @return String
       * @throws IOException
       */
      public static String readAsStringFromInputStream(InputStream stream)
         throws IOException
      {
         try
         {
            // Line endings become "\n", and a trailing "\n" is added even if the input had none;
            // empty input gives "".
            BufferedReader r=new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                out.append(line).append("\n");
            }
            
            return out.toString();
         }
         finally
         {
            // The stream is always closed, including when reading throws, so the caller can't
            // reuse it.
            CloseUtils.close(stream);
         }
      }

      // writes strText to the file in UTF-8, replacing what was there
      public static void writeToFile(String strPath, String strText) throws IOException
      {
         OutputStream os = new FileOutputStream(strPath);
         try
         {
            os.write(strText.getBytes("UTF-8"));
         }
         finally
         {
            CloseUtils.close(os);
         }
      }
}
