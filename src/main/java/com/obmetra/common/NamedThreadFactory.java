/*
 * Thread factory that gives every thread it creates the same fixed name, so pool threads share one
 * name.
 */
package com.obmetra.common;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory
{
   String m_strName;
   public NamedThreadFactory(String strThreadName)
   {
      m_strName=strThreadName;
   }
   @Override
   public Thread newThread(Runnable pRunnable)
   {
      Thread t=new Thread(pRunnable);
      t.setName(m_strName);
      return t;
   }
}
