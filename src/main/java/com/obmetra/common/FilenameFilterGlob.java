package com.obmetra.common;

import java.io.File;
import java.io.FilenameFilter;

public class FilenameFilterGlob implements FilenameFilter 
{
   protected boolean m_bCaseSensitive=true;

   protected String[] m_strPattern;

   public FilenameFilterGlob(String strGlobPattern)
   {
      m_strPattern=new String[1];
      m_strPattern[0]=strGlobPattern;
   }

   public FilenameFilterGlob(String[] pPatterns)
   {
      // Copied so later changes to the caller's array don't alter this filter.
      m_strPattern=pPatterns.clone();
   }

   public void setCaseSensitivity(boolean b)
   {
      m_bCaseSensitive=b;
   }

   /**
    * This function does glob pattern matching (with *, ?, and case
    * sensitivity). It is not efficient, but it is simple.
    */
   public static boolean match(String strText, String strPattern, boolean bCaseSensitive)
   {
      // Each '*' branches two ways, so patterns with many stars can take exponential time.
      int pLen = strText.length();
      int patLen = strPattern.length();
      int pCur;

      // Scan pattern and string considering only "?"
      if (bCaseSensitive) {
         // Consumes the leading run of chars that match literally or by '?'.
         for (pCur = 0; ((pCur < pLen) && (pCur < patLen)
               && ((strPattern.charAt(pCur) == '?') || (strPattern.charAt(pCur) == strText.charAt(pCur))))
               ; pCur++)
            // No body
         ;
      } else {
         // Chars are compared after upper-casing both sides.
         for (pCur = 0; ((pCur < pLen) && (pCur < patLen)
               && ((strPattern.charAt(pCur) == '?') || (Character.toUpperCase(strPattern.charAt(pCur)) == Character.toUpperCase(strText.charAt(pCur)))))
               ; pCur++)
            // No body
            ;
      }

      // If we've exhausted the pattern, it's a match only if the string is exhausted too
      if (pCur == patLen)
         return pCur == pLen;

      // If our next pattern char is not a "*", we don't have a match
      if (strPattern.charAt(pCur) != '*')
         return false;

      // "*" here: either it matches nothing, or it swallows one more char of the string
      return match(strText.substring(pCur), strPattern.substring(pCur + 1), bCaseSensitive)
            || (pCur < pLen && match(strText.substring(pCur + 1), strPattern.substring(pCur), bCaseSensitive));
   }

   /**
    * The directory is ignored; a name is accepted if any pattern matches, so an empty pattern
    * array rejects everything.
    */
   @Override
   public boolean accept(File dir, String name)
   {
      for (int i=0; i < m_strPattern.length; i++) {
         if (match(name, m_strPattern[i], m_bCaseSensitive)) {
            return true;
         }
      }

      return false;
   }
}
