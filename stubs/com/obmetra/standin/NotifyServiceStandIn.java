package com.obmetra.standin;

import com.obmetra.jsputils.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the motion e-mail notification service (RecreationManager.NOTIFY_SERVER, a remote
 * service): serves on 127.0.0.1 get_motion_email, post_motion_email, send_email_verify and
 * send_email_record_write_failed in the formats the app parses (CountAvailable, Status, Verified,
 * Enabled, LastMotionDatetime, LastEmailStatusDescr; "ok" for the verify e-mail). It sends no mail:
 * each e-mail it is asked to send is printed and kept (getEmails()). Every address has the credits
 * of an unpaid account, none; credits are bought, so only a test's own call to addCredits gives some.
 * An address counts as verified once its verify e-mail was sent (there is no link to follow here).
 * Run: main(port), and start the app with -Dipcamviewer.notifyServer=http://127.0.0.1:port
 */
public class NotifyServiceStandIn extends LoopbackServer {

	/** An e-mail the service was asked to send. */
	public static class Email {
		public final String strKind;	// "verify", "motion" or "record write failed"
		public final String strTo;
		public final String strCameraName;
		public final String strDateTime;
		public final byte[] jpeg;		// the motion frame, or null

		Email(String strKind, String strTo, String strCameraName, String strDateTime, byte[] jpeg) {
			this.strKind = strKind;
			this.strTo = strTo;
			this.strCameraName = strCameraName;
			this.strDateTime = strDateTime;
			this.jpeg = jpeg;
		}

		public String toString() {
			return strKind + " e-mail to " + strTo + (strCameraName != null ? ", camera " + strCameraName : "")
					+ (strDateTime != null ? ", " + strDateTime : "") + (jpeg != null ? ", JPEG of " + jpeg.length + " bytes" : "");
		}
	}

	final List<Email> _listEmails = Collections.synchronizedList(new ArrayList<Email>());
	final Map<String, Long> _mapCredits = new HashMap<String, Long>();
	final Set<String> _setVerified = new HashSet<String>();
	final Map<String, String[]> _mapLastMotion = new HashMap<String, String[]>();	// address: date-time, status

	public static void main(String[] args) throws Exception {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		new NotifyServiceStandIn().start(iPort);
		System.out.println("notification service stand-in on http://127.0.0.1:" + iPort + " (start the app with -Dipcamviewer.notifyServer=http://127.0.0.1:" + iPort + "); Ctrl-C stops it");
		Thread.currentThread().join();
	}

	/** Test code only: credits bought for an address. */
	public synchronized void addCredits(String strEmail, long lCount) {
		_mapCredits.put(strEmail, credits(strEmail) + lCount);
	}

	synchronized long credits(String strEmail) {
		Long l = _mapCredits.get(strEmail);
		return l == null ? 0 : l;
	}

	/** The e-mails it was asked to send, in order. */
	public List<Email> getEmails() {
		synchronized (_listEmails) {
			return new ArrayList<Email>(_listEmails);
		}
	}

	void serve(InputStream is, OutputStream os) throws IOException {
		Map<String, String> mapHeaders = new HashMap<String, String>();
		String strRequestLine = readHeaders(is, mapHeaders);
		if (strRequestLine == null)
			return;
		System.out.println("notification service stand-in: " + strRequestLine);
		String[] parts = strRequestLine.split(" ");
		String strTarget = parts.length > 1 ? parts[1] : "/";
		int iQuery = strTarget.indexOf('?');
		String strPath = iQuery < 0 ? strTarget : strTarget.substring(0, iQuery);
		Map<String, byte[]> mapParams = new HashMap<String, byte[]>();
		if (iQuery >= 0) {
			for (String strPair : strTarget.substring(iQuery + 1).split("&")) {
				int iEq = strPair.indexOf('=');
				if (iEq > 0)	// the app puts the encoded address in the query unescaped (its '+' is no space)
					mapParams.put(strPair.substring(0, iEq), URLDecoder.decode(strPair.substring(iEq + 1).replace("+", "%2B"), "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
		}
		String strLength = mapHeaders.get("content-length");
		if (strLength != null) {
			byte[] body = readFully(is, Integer.parseInt(strLength.trim()));
			String strType = mapHeaders.get("content-type");
			if (strType != null && strType.contains("boundary="))
				readMultipart(body, strType.substring(strType.indexOf("boundary=") + 9).trim(), mapParams);
		}
		String strBody = answer(strPath, mapParams);
		if (strBody == null) {
			os.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		} else {
			byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
			os.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(body);
		}
		os.flush();
	}

	static String text(Map<String, byte[]> mapParams, String strName) {
		byte[] value = mapParams.get(strName);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** The reply to one call, or null for a path the service doesn't have. */
	synchronized String answer(String strPath, Map<String, byte[]> mapParams) {
		String strEmail = EncodingUtils.decodeVar(text(mapParams, strPath.equals("/post_motion_email") ? "to" : "email"));
		if (strPath.equals("/get_motion_email")) {
			String[] last = _mapLastMotion.get(strEmail);
			return "<MotionEmail><CountAvailable>" + credits(strEmail) + "</CountAvailable>"
					+ "<Verified>" + (_setVerified.contains(strEmail) ? 1 : 0) + "</Verified><Enabled>1</Enabled>"
					+ (last != null ? "<LastMotionDatetime>" + last[0] + "</LastMotionDatetime><LastEmailStatusDescr>" + last[1] + "</LastEmailStatusDescr>" : "")
					+ "</MotionEmail>";
		}
		if (strPath.equals("/send_email_verify")) {
			send(new Email("verify", strEmail, null, null, null));
			_setVerified.add(strEmail);
			return "ok";
		}
		if (strPath.equals("/post_motion_email") || strPath.equals("/send_email_record_write_failed")) {
			boolean bMotion = strPath.equals("/post_motion_email");
			String strDateTime = text(mapParams, "dateTime");
			long lCredits = credits(strEmail);
			boolean bSent = lCredits > 0;
			if (bSent) {
				_mapCredits.put(strEmail, --lCredits);
				send(new Email(bMotion ? "motion" : "record write failed", strEmail, text(mapParams, "cameraName"), strDateTime, mapParams.get("image")));
			}
			if (bMotion)
				_mapLastMotion.put(strEmail, new String[] { strDateTime, bSent ? "Sent" : "Not sent: no credits" });
			return "<MotionEmail><Status>" + (bSent ? "OK" : "NoCredits") + "</Status><CountAvailable>" + lCredits + "</CountAvailable></MotionEmail>";
		}
		return null;
	}

	void send(Email email) {
		_listEmails.add(email);
		System.out.println("notification service stand-in: sends " + email);
	}

	/** Reads the form-data parts (name and content) of a multipart body into mapParams. */
	static void readMultipart(byte[] body, String strBoundary, Map<String, byte[]> mapParams) {
		String strBody = new String(body, StandardCharsets.ISO_8859_1);	// one char per byte
		String strDelimiter = "--" + strBoundary;
		int iPart = strBody.indexOf(strDelimiter);
		while (iPart >= 0) {
			int iStart = iPart + strDelimiter.length();
			if (strBody.startsWith("--", iStart))
				return;
			int iHeadersEnd = strBody.indexOf("\r\n\r\n", iStart);
			int iNext = strBody.indexOf("\r\n" + strDelimiter, iHeadersEnd);
			if (iHeadersEnd < 0 || iNext < 0)
				return;
			String strHeaders = strBody.substring(iStart, iHeadersEnd);
			int iName = strHeaders.indexOf("name=\"");
			if (iName >= 0) {
				String strName = strHeaders.substring(iName + 6, strHeaders.indexOf('"', iName + 6));
				mapParams.put(strName, Arrays.copyOfRange(body, iHeadersEnd + 4, iNext));
			}
			iPart = iNext + 2;
		}
	}

	static byte[] readFully(InputStream is, int iLength) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (bos.size() < iLength) {
			int iRead = is.read(buf, 0, Math.min(buf.length, iLength - bos.size()));
			if (iRead < 0)
				break;
			bos.write(buf, 0, iRead);
		}
		return bos.toByteArray();
	}
}
