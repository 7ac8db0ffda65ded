/*
 * Network helpers: a throttled check for whether the device has a usable network, which also
 * records the link speed and sets WebCamUtils.READ_TIMEOUT; a TCP port prober that guesses the
 * protocol from the first bytes the peer replies with; and parsing of host strings (IPv6 brackets,
 * DNS resolution preferring IPv4, private IPv4 ranges, MAC and IP literal patterns). hasNetwork
 * writes the shared flags that wasHasSpeed and wasWifiOrWired then report. TcpPortProbeInfo caches
 * tcpProbeHostPort results per port for one host.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.NicUtils;
import com.obmetra.common.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NetworkUtils {

    /**
     * When set, hasNetwork skips all checks and reports a network.
     */
    public static boolean g_bDisableNetworkCheck = false;

    /**
     * Result and time of the last real hasNetwork check, reused for calls within one second.
     */
    static long g_lastNetworkCheck = 0;
    static boolean g_lastHasNetwork = false;
    static boolean g_bWasHighSpeed = false;
    static boolean g_bWasWifiOrWired = false;

    /**
     * Local values for connectivity types, used both in CHECK_NET_TYPES and in the type tests in
     * hasNetwork.
     */
    static final int ConnectivityManager_TYPE_BLUETOOTH = 7;
    static final int ConnectivityManager_TYPE_ETHERNET = 9;

    // -1 means the active network
    static final int CHECK_NET_TYPES[] = new int [] {
        -1,
        ConnectivityManager.TYPE_WIFI,
        NetworkUtils.ConnectivityManager_TYPE_ETHERNET,
        ConnectivityManager.TYPE_WIMAX,
        ConnectivityManager.TYPE_MOBILE,
        ConnectivityManager.TYPE_MOBILE_DUN,
        NetworkUtils.ConnectivityManager_TYPE_BLUETOOTH,
        ConnectivityManager.TYPE_MOBILE_HIPRI,
        ConnectivityManager.TYPE_MOBILE_MMS,
        ConnectivityManager.TYPE_MOBILE_SUPL
    };

    /**
     * Reports the speed found by the most recent real hasNetwork check, not a fresh check.
     */
    public static boolean wasHasSpeed()
    {
        return g_bWasHighSpeed;
    }

    public static boolean wasWifiOrWired()
    {
        return g_bWasWifiOrWired;
    }

    /**
     * Tries the active network first, then each listed type in order, and returns on the first
     * connected one that qualifies. Wi-Fi, Ethernet and WiMAX always qualify. A mobile network
     * qualifies when roaming is allowed or when it is not roaming. If nothing qualifies, any
     * non-local interface address counts as a network.
     */
    public synchronized static boolean hasNetwork(Context ctx, boolean bAllowRoaming)
    {
        if (ctx != null && !g_bDisableNetworkCheck) {
            long lMillis = System.currentTimeMillis();
            // Within one second of the last check the cached answer is returned, and the speed
            // flags and timeout stay as the last real check left them.
            if (lMillis - g_lastNetworkCheck < 1*1000)
                return g_lastHasNetwork;
            g_lastNetworkCheck = lMillis;

            // reset before checking
            g_bWasHighSpeed = false;
            g_bWasWifiOrWired = false;
            // The slow-network timeout is the default, and stays in effect whenever no high-speed
            // network is found.
            WebCamUtils.READ_TIMEOUT = WebCamUtils.READ_TIMEOUT_SLOW_NETWORK;

            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager, having an interface address is treated as a fast
            // wired or Wi-Fi link.
            if (cm == null) {
                if (NicUtils.getFirstNonLocalIpAddress() != null) {
                    g_bWasHighSpeed = true;
                    g_bWasWifiOrWired = true;
                    g_lastHasNetwork = true;
                    return true;
                }
                g_lastHasNetwork = false;
                return false;
            }

            for (int i=0; i<CHECK_NET_TYPES.length; ++i) {
                NetworkInfo ni = null;
                if (CHECK_NET_TYPES[i] >= 0)
                    ni = cm.getNetworkInfo(CHECK_NET_TYPES[i]);
                else
                    ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) {
                    continue;
                }

                int iType = ni.getType();
                // In this branch g_bWasHighSpeed is always true, so the fast-network timeout is
                // always chosen.
                if (iType == ConnectivityManager.TYPE_WIFI || iType == NetworkUtils.ConnectivityManager_TYPE_ETHERNET ||
                    iType == ConnectivityManager.TYPE_WIMAX) {
                    g_bWasHighSpeed = true;
                    if (iType ==  ConnectivityManager.TYPE_WIFI || iType == NetworkUtils.ConnectivityManager_TYPE_ETHERNET)
                        g_bWasWifiOrWired = true;
                    WebCamUtils.READ_TIMEOUT = g_bWasHighSpeed ? WebCamUtils.READ_TIMEOUT_FAST_NETWORK : WebCamUtils.READ_TIMEOUT_SLOW_NETWORK;
                    g_lastHasNetwork = true;
                    return true;
                }

                // Any mobile subtype other than these four counts as high speed; for example an
                // EDGE connection keeps the slow timeout.
                int iSubType = ni.getSubtype();
                if (iSubType != TelephonyManager.NETWORK_TYPE_EDGE &&
                        iSubType != TelephonyManager.NETWORK_TYPE_GPRS &&
                        iSubType != TelephonyManager.NETWORK_TYPE_1xRTT &&
                        iSubType != TelephonyManager.NETWORK_TYPE_IDEN) {
                    g_bWasHighSpeed = true;
                }

                // When roaming is allowed, the first connected mobile network is accepted without
                // checking its roaming state.
                if (bAllowRoaming) {
                    WebCamUtils.READ_TIMEOUT = g_bWasHighSpeed ? WebCamUtils.READ_TIMEOUT_FAST_NETWORK : WebCamUtils.READ_TIMEOUT_SLOW_NETWORK;
                    g_lastHasNetwork = true;
                    return true;
                }

                // roaming networks are not treated as connected
                if (ni.isRoaming())
                    g_bWasHighSpeed = false;
                else {
                    // Also checks the phone's roaming state, because the NetworkInfo may not
                    // report roaming. A roaming network is skipped and the loop moves on to the
                    // next type.
                    TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
                    if (telephonyManager != null && telephonyManager.isNetworkRoaming())
                        g_bWasHighSpeed = false;
                    else {
                        WebCamUtils.READ_TIMEOUT = g_bWasHighSpeed ? WebCamUtils.READ_TIMEOUT_FAST_NETWORK : WebCamUtils.READ_TIMEOUT_SLOW_NETWORK;
                        g_lastHasNetwork = true;
                        return true;
                    }
                }
            }
            // Last resort when no listed network qualified, including when the only connected ones
            // were roaming: any non-local address is treated as a fast wired link.
            if (NicUtils.getFirstNonLocalIpAddress() != null) {
                g_bWasHighSpeed = true;
                g_bWasWifiOrWired = true;
                g_lastHasNetwork = true;
                return true;
            }
            g_lastHasNetwork = false;
            return false;
        }
        else {
            // A null context or a disabled check both count as connected.
            g_lastHasNetwork = true;
            return true;
        }
    }

    /**
     * Probe results for one host and SSL setting, cached per port in a HashMap with no locking.
     */
    public static class TcpPortProbeInfo
    {
        String _strIp;
        boolean _bSsl;
        HashMap<Integer, TcpProtocolProbeInfo> _mapPortInfos;

        public TcpPortProbeInfo(String strIp, boolean bSsl)
        {
            this._strIp = strIp;
            this._bSsl = bSsl;
            _mapPortInfos = new HashMap<Integer, TcpProtocolProbeInfo>();
        }

        /**
         * Each port is probed over the network only the first time; later calls return the stored
         * result.
         */
        public TcpProtocolProbeInfo tcpProbePort(int iPort)
        {
            TcpProtocolProbeInfo tcpProtocolProbeInfo = _mapPortInfos.get(iPort);
            if (tcpProtocolProbeInfo == null) {
                tcpProtocolProbeInfo = NetworkUtils.tcpProbeHostPort(_strIp, iPort, _bSsl);
                if (tcpProtocolProbeInfo != null)
                    _mapPortInfos.put(iPort, tcpProtocolProbeInfo);
            }
            return tcpProtocolProbeInfo;
        }
    }

    public static enum YesMaybeNo
    {
        YES,
        MAYBE,
        NO,
    }

    /**
     * All three protocol guesses start at NO and are raised by tcpProbeHostPort.
     */
    public static class TcpProtocolProbeInfo
    {
        boolean _bCanConnect = false;
        YesMaybeNo _ymnHttp = YesMaybeNo.NO;
        YesMaybeNo _ymnRtspOverHttp = YesMaybeNo.NO;
        YesMaybeNo _ymnRtspOverTcpUdp = YesMaybeNo.NO;

        public boolean canConnect()
        {
            return _bCanConnect;
        }

        /**
         * MAYBE counts as a positive answer, and nothing counts if the connection failed.
         */
        public boolean isHttp()
        {
            return _bCanConnect && (_ymnHttp == YesMaybeNo.YES || _ymnHttp == YesMaybeNo.MAYBE);
        }

        public boolean isRtspOverHttp()
        {
            return _bCanConnect && (_ymnRtspOverHttp == YesMaybeNo.YES || _ymnRtspOverHttp == YesMaybeNo.MAYBE);
        }

        public boolean isRtspOverTcpUdp()
        {
            return _bCanConnect && (_ymnRtspOverTcpUdp == YesMaybeNo.YES || _ymnRtspOverTcpUdp == YesMaybeNo.MAYBE);
        }

        /**
         * True when connected and no protocol was confirmed as YES. For example, a port 9000
         * result (all MAYBE) reports both isHttp and isBinary as true.
         */
        public boolean isBinary()
        {
            if (_bCanConnect && _ymnHttp != YesMaybeNo.YES && _ymnRtspOverHttp != YesMaybeNo.YES &&
                    _ymnRtspOverTcpUdp != YesMaybeNo.YES)
                return true;
            return false;
        }
    }

    /**
     * A minimal RTSP DESCRIBE request; a real RTSP server is expected to answer starting with
     * "RTSP".
     */
    static final String JUNK_RTSP_REQUEST = "DESCRIBE rtsp://10.1.1.1/x RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\nUser-Agent: x\r\n\r\n";

    /**
     * Opens up to two connections: the first sends an HTTP GET and looks for "HTTP" in the first
     * four reply bytes; the second, made only if the first connected, sends an RTSP DESCRIBE and
     * looks for "RTSP". Any exception leaves the flags as they were set so far, and the sockets
     * are closed in finally.
     */
    public static TcpProtocolProbeInfo tcpProbeHostPort(String strIp, int iPort, boolean bSsl)
    {
        Socket socket = null;

        TcpProtocolProbeInfo info = new TcpProtocolProbeInfo();

        try {
            socket = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT,
                    15000, true);
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            // If the connect throws, _bCanConnect stays false and the RTSP probe below is skipped.
            info._bCanConnect = socket.isConnected();
            if (!info._bCanConnect)
                return info;

            // port 9000 could be anything, no further probing
            if (iPort == 9000) {
                // Returning here also skips the RTSP probe below; the finally block still closes
                // the socket.
                info._ymnHttp = YesMaybeNo.MAYBE;
                info._ymnRtspOverHttp = YesMaybeNo.MAYBE;
                info._ymnRtspOverTcpUdp = YesMaybeNo.MAYBE;
                return info;
            }
            else {
                os.write("GET /xxxxxxxx.html HTTP/1.0\r\n\r\n".getBytes());
                // it should be unlikely a binary protocol will send "HTTP" first.
                byte readBuf[] = ResourceUtils.getReadBuf();
                // A read that returns fewer than four bytes, or a match that fails, leaves the
                // HTTP guesses at NO.
                if (is.read(readBuf, 0, 4) == 4) {
                    if (readBuf[0] == 'H' || readBuf[0] == 'h') {
                        if (readBuf[1] == 'T' || readBuf[1] == 't') {
                            if (readBuf[2] == 'T' || readBuf[2] == 't') {
                                if (readBuf[3] == 'P' || readBuf[3] == 'p') {
                                    info._ymnHttp = YesMaybeNo.YES;
                                    info._ymnRtspOverHttp = YesMaybeNo.MAYBE;
                                }
                            }
                        }
                    }
                }
            }


        } catch (Exception e) {
        }

        finally {
            // Cleared so the second probe's finally does not act on this socket if the second
            // connect throws.
            CloseUtils.close(socket);
            socket = null;
        }

        // now test rtsp over tcp
        if (info._bCanConnect) {
            try {
                socket = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT,
                        15000, true);
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();
                os.write(JUNK_RTSP_REQUEST.getBytes());

                byte readBuf[] = ResourceUtils.getReadBuf();
                // The match is case-insensitive, as in the HTTP check; a match sets only the RTSP
                // over TCP/UDP guess.
                if (is.read(readBuf, 0, 4) == 4) {
                    if (readBuf[0] == 'R' || readBuf[0] == 'r') {
                        if (readBuf[1] == 'T' || readBuf[1] == 't') {
                            if (readBuf[2] == 'S' || readBuf[2] == 's') {
                                if (readBuf[3] == 'P' || readBuf[3] == 'p') {
                                    info._ymnRtspOverTcpUdp = YesMaybeNo.YES;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            finally {
                CloseUtils.close(socket);
            }
        }

        return info;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // strips the brackets of an ipv6 literal: [a:b:c:d] to a:b:c:d
    public static String removeLiteralIpv6Brackets(String strHost)
    {
        String strRet = strHost;
        // Strips the first and last characters whenever the string starts with '['; the string
        // "[]" has length 2 and is returned unchanged.
        if (strHost != null && strHost.length() > 2 && strHost.charAt(0) == '[')
            strRet = strHost.substring(1, strHost.length()-1);
        return strRet;
    }

    // returns the ip literal, preferring ipv4
    public static String resolveIpAddressIfNeeded(String strHost, boolean bRetainIpv6Brackets) throws UnknownHostException
    {
        // Returns an IP literal directly without a lookup; otherwise resolves through DNS, which
        // can throw UnknownHostException. Example: "[::1]" with bRetainIpv6Brackets false returns
        // "::1", and with it true returns "[::1]".
        String strHostNoBrackets = removeLiteralIpv6Brackets(strHost);

        // fast check in case already an ip address
        if (NetworkUtils.isDirectIpAddress(strHostNoBrackets))
            return bRetainIpv6Brackets ? strHost : strHostNoBrackets;

        // The first IPv4 address returned by the lookup is used as soon as it is found.
        InetAddress[] inetAddrs = InetAddress.getAllByName(strHostNoBrackets);
        String strIPv4 = null;
        String strIPv6 = null;
        if (inetAddrs != null) {
            for (InetAddress inetAddrThis : inetAddrs) {
                if (inetAddrThis instanceof Inet4Address) {
                    strIPv4 = inetAddrThis.getHostAddress();
                    break;
                }
                else if (inetAddrThis instanceof Inet6Address) {
                    // Overwritten on each IPv6 address, so when no IPv4 address exists the last
                    // IPv6 address is used.
                    strIPv6 = inetAddrThis.getHostAddress();
                    // keep looking for ipv4...
                }
            }
        }
        if (strIPv4 != null)
            return strIPv4;

        // Null when the lookup returned neither address family.
        if (strIPv6 != null)
            return bRetainIpv6Brackets ? "[" + strIPv6 + "]" : strIPv6;

        return null;
    }

    public static boolean isPrivateIP(String strIP) {
        if (StringUtils.isEmpty(strIP))
            return false;

        boolean bRet = false;

        String arr[] = strIP.split("\\.");

        short sCheck[] = null;

        try {
            sCheck = new short[] { Short.parseShort(arr[0]), Short.parseShort(arr[1]),
                    Short.parseShort(arr[2]), Short.parseShort(arr[3]) };

            if (sCheck[0] == 10 || (sCheck[0] == 172 && sCheck[1] >= 16 && sCheck[1] <= 31)
                    || (sCheck[0] == 192 && sCheck[1] == 168))
                bRet = true;

        } catch (NumberFormatException nfe) {
        } catch (ArrayIndexOutOfBoundsException oobe) {
        }
        return bRet;
    }

    static Pattern g_patternMacAddress = null;
    
    /**
     * Accepts six hex pairs separated by ':' or '-', or three dot-separated groups of four hex
     * digits; matches() requires the whole string to fit one of these forms.
     */
    public static boolean isMacAddressValid(String strMac) {
    	if (g_patternMacAddress == null) {
   		synchronized(NetworkUtils.class) {
			if (g_patternMacAddress == null) {
				String MACADDR_PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})|([0-9a-fA-F]{4}\\.[0-9a-fA-F]{4}\\.[0-9a-fA-F]{4})$";
				g_patternMacAddress = Pattern.compile(MACADDR_PATTERN);
			}
   			
   		}
   	}
   	
       return strMac != null && g_patternMacAddress.matcher(strMac).matches();
   }
   
   private static Pattern IPV4_PATTERN = null;

   public static boolean isDirectIPv4Address(String ip) {
       if (IPV4_PATTERN == null) {
           synchronized(NetworkUtils.class) {
               if (IPV4_PATTERN == null) {
                   IPV4_PATTERN =
                       Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
               }
           }
       }

       return ip != null && IPV4_PATTERN.matcher(ip).matches();

   }

   private static Pattern IPV6_STD_PATTERN = null;
   private static Pattern IPV6_HEX_COMPRESSED_PATTERN = null;

   /**
    * Requires all eight hex groups, with no "::" compression.
    */
   public static boolean isDirectIPv6StdAddress(String ip) {
       if (IPV6_STD_PATTERN == null) {
           synchronized(NetworkUtils.class) {
               if (IPV6_STD_PATTERN == null) {
                   IPV6_STD_PATTERN =
                       Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
               }
           }
       }

       return ip != null && IPV6_STD_PATTERN.matcher(ip).matches();
   }

   /**
    * Accepts exactly one "::" with optional hex groups on each side, for example "::1" or
    * "fe80::1". A dotted IPv4 tail is not accepted.
    */
   public static boolean isDirectIPv6HexCompressedAddress(String ip) {
       if (IPV6_HEX_COMPRESSED_PATTERN == null) {
           synchronized(NetworkUtils.class) {
               if (IPV6_HEX_COMPRESSED_PATTERN == null) {
                   IPV6_HEX_COMPRESSED_PATTERN =
                       Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");
               }
           }
       }

       return ip != null && IPV6_HEX_COMPRESSED_PATTERN.matcher(ip).matches();
   }

   public static boolean isDirectIPv6Address(String ip) {
       if (ip == null)
           return false;

       return isDirectIPv6StdAddress(ip) || isDirectIPv6HexCompressedAddress(ip);
   }

   /**
    * This is the shortcut resolveIpAddressIfNeeded uses to skip DNS; bracketed IPv6 must be
    * stripped first, since brackets never match.
    */
   public static boolean isDirectIpAddress(String ip) {
       if (ip == null)
           return false;

       return isDirectIPv4Address(ip) || isDirectIPv6Address(ip);
   }

}
