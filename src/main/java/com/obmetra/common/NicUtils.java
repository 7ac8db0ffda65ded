package com.obmetra.common;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

// utilities for working with the network interfaces and their addresses & stuff

public class NicUtils {
	
   // helper for getting the first inetaddress for a nic
   public static InetAddress getFirstInetAddress(NetworkInterface nic, boolean bPrefer_IPv4InetAddress)
   {
      // With bPrefer_IPv4InetAddress set, this returns only an IPv4 address or null; there is no
      // fallback here.
      Enumeration<InetAddress> addrs=nic.getInetAddresses();
      while (addrs.hasMoreElements()) {
         InetAddress addr=addrs.nextElement();
         if (bPrefer_IPv4InetAddress) {
            if (addr instanceof Inet4Address) {
               return addr;
            }
         } else {
            return addr;
         }
      }
      return null;
   }
   
   public static ArrayList<NetworkInterface> getNonLocalNicList()
   {
      Enumeration<NetworkInterface> nics=null;
      ArrayList<NetworkInterface> nonlocalNics=new ArrayList<NetworkInterface>();
      try {
               // just get all nics
              nics=NetworkInterface.getNetworkInterfaces();
      } catch (Exception ex) {
              // On failure the returned list stays empty.
              Log.e("rc_commons", "could not get network interfaces", ex);
      }
      while (nics != null && nics.hasMoreElements()) {
              NetworkInterface nic=nics.nextElement();
              // If these checks throw, the nic is not skipped; it still goes through the name and
              // address tests.
              try {
                      // and try to filter out local stuff like loopback and "virtual"
                      boolean bUp=nic.isUp();
                      boolean bLoopback=nic.isLoopback();
                      boolean bVirtual=nic.isVirtual();
                      if (!bUp || bLoopback || bVirtual) {
                              continue;
                      }
              } catch (SocketException e) {
                              // just drop through and ignore
              }
              // just to be safe
              if (!StringUtils.contains(nic.getName(), "dummy") && !StringUtils.contains(nic.getName(), "p2p")) {
                      // and it needs to actually have an address on it
                      InetAddress inetaddr=getFirstInetAddress(nic, false);
                      // Only the first address is checked for loopback.
                      if (inetaddr != null && !inetaddr.isLoopbackAddress()) {
                              nonlocalNics.add(nic);
                      }
              }
      }
      
      return nonlocalNics;
   }
   
   public static InetAddress getFirstNonLocalIpAddress(boolean bPrefer_IPv4InetAddress)
   {
      InetAddress inetAddr=null;

      ArrayList<NetworkInterface> nics=getNonLocalNicList();
      // search thru the list again for 1st address
      for (Iterator<NetworkInterface> it=nics.iterator(); it.hasNext(); ) {
         NetworkInterface nic=it.next();

         // then return the 1st inetaddress
         if ((inetAddr=NicUtils.getFirstInetAddress(nic, bPrefer_IPv4InetAddress)) != null) {
            break;
         }
      }

      // The second pass runs only when IPv4 was preferred and no IPv4 address turned up on any
      // listed nic.
      if (inetAddr == null && bPrefer_IPv4InetAddress) {
         // didn't find an ipv4 address. so let's just take the first address of any kind
         for (Iterator<NetworkInterface> it=nics.iterator(); it.hasNext(); ) {
            NetworkInterface nic=it.next();

            // then return the 1st inetaddress
            if ((inetAddr=NicUtils.getFirstInetAddress(nic, false)) != null) {
               break;
            }
         }
      }
 
      return inetAddr;
   }

   public static InetAddress getFirstNonLocalIpAddress()
   {
	   // Takes the first address of any family.
	   return getFirstNonLocalIpAddress(false);
   }
      
   public static void dumpNonLocalNicList()
   {
           ArrayList<NetworkInterface> nonlocalNics=getNonLocalNicList();
           for (Iterator<NetworkInterface> it=nonlocalNics.iterator(); it.hasNext();) {
                   NetworkInterface nic=it.next();
                   // Each listed nic had an address when the list was built.
                   String strInet=getFirstInetAddress(nic, false).toString();
                   Log.d("rc_commons", "nic: " + nic.toString() + ", inet: " + strInet);
           }
   }


}
