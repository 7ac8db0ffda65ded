package com.obmetra.recreation;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmetra.ipcamviewer.Settings;
import com.obmetra.jsputils.EncodingUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's registration (upgrade) state over RecreationSettings. Unregistered by default; a key is
 * checked as RegKey says and then confirmed by the key server, as is a payment.
 */
public class RecreationManager implements RecreationListener
{
	public static final String TAG = RecreationManager.class.getSimpleName();

	/** The item number of the upgrade (the one the payment pages pass). */
	public static final int ITEM_NUMBER = 1;

	// remote services of the motion e-mail notifications; -Dipcamviewer.notifyServer points them elsewhere (e.g. at the stand-in in stubs/)
	static final String NOTIFY_SERVER = System.getProperty("ipcamviewer.notifyServer", "https://notifications.example");
	public static final String GET_MOTION_EMAIL = NOTIFY_SERVER + "/get_motion_email";
	public static final String POST_MOTION_EMAIL = NOTIFY_SERVER + "/post_motion_email";
	public static final String SEND_EMAIL_RECORD_WRITE_FAILED = NOTIFY_SERVER + "/send_email_record_write_failed";
	public static final String SEND_EMAIL_VERIFY = NOTIFY_SERVER + "/send_email_verify";

	/** Countries where no upgrade payment is offered. */
	static final List<String> COM_PROH_COUNTRIES = Arrays.asList("CU", "IR", "KP", "SY");

	/** Record mode loads frames only while this holds: while registered; a refused stored key clears it. */
	public static volatile boolean _rec;
	public static boolean g_bForcePaypal;
	/** Update notice of the server ("available: ", "message: ", "webpage: " lines), shown once. */
	public static volatile String g_strManualUpdate;

	static volatile boolean g_bFailedDoubleCheck;
	static Boolean g_isE;
	static RecreationManager g_singleton;

	Context _ctx;
	RecreationSettings _settings;

	RecreationManager(Context ctx)
	{
		_ctx = ctx;
		_settings = RecreationSettings.loadSharedPreferences(ctx);
		_rec = isRegistered();
	}

	public static synchronized RecreationManager getSingleton(Context context)
	{
		Context ctx = context.getApplicationContext();
		if (ctx == null)
			ctx = context;
		if (g_singleton == null || g_singleton._ctx != ctx)
			g_singleton = new RecreationManager(ctx);
		return g_singleton;
	}

	public boolean isRegistered()
	{
		return _settings.getRegistered();
	}

	public RecreationListener getRegistrationListener()
	{
		return this;
	}

	public synchronized void eraseRegistration()
	{
		_settings.setRegistered(false);
		_rec = false;
		_settings.setRegKey(null);
		_settings.setTransactionId(null);
		_settings.saveToSharedPreferences();
	}

	/** Checks a key as RegKey says, then asks the key server; registers only on its "OK". */
	public RegKey.KEY_RESULT enterRegKey(String strRegKey)
	{
		RegKey regKey;
		try
		{
			regKey = RegKey.decode(strRegKey);
		}
		catch (RegKeyException ex)
		{
			return RegKey.KEY_RESULT.INVALID_FORMAT;
		}

		if (regKey.getItemNumber() != ITEM_NUMBER)
			return RegKey.KEY_RESULT.WRONG_ITEM;
		if (regKey.getDateEnd().before(new Date()))
			return RegKey.KEY_RESULT.EXPIRED;

		String strReply = askServer(PaypalActivity.REG_KEY_CHECKSUM + "?k=" + EncodingUtils.urlEncode(strRegKey), 15000);
		if (strReply == null)
			return RegKey.KEY_RESULT.KEY_SERVER_NOT_AVAILABLE;
		// a key the server does not confirm is not a valid key
		if (!strReply.trim().equals("OK"))
			return RegKey.KEY_RESULT.INVALID_FORMAT;

		synchronized (this)
		{
			_settings.setRegKey(strRegKey);
			_settings.setRegistered(true);
			_rec = true;
			_settings.saveToSharedPreferences();
		}
		return RegKey.KEY_RESULT.VALID;
	}

	/** A payment page reported a payment: registers only when the key server confirms it. */
	public boolean notifyPayment(String strItem, String strTransactionId)
	{
		String strReply = askServer(PaypalActivity.REG_KEY_CHECKSUM + "?i=" + EncodingUtils.urlEncode(strItem)
				+ "&t=" + EncodingUtils.urlEncode(strTransactionId), 15000);
		if (strReply == null || !strReply.trim().equals("OK"))
			return false;

		synchronized (this)
		{
			_settings.setTransactionId(strTransactionId);
			_settings.setRegistered(true);
			_rec = true;
			_settings.saveToSharedPreferences();
		}
		return true;
	}

	/**
	 * Once per run of record mode: confirms a stored key with the server (a refusal erases the
	 * registration and stops record mode) and takes the server's update notice.
	 */
	public void rec(final Context context, final int iTimeoutMillis, final String strVersion)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				String strRegKey = _settings.getRegKey();
				if (isRegistered() && strRegKey != null)
				{
					String strReply = askServer(PaypalActivity.REG_KEY_ACK_URL + "?k=" + EncodingUtils.urlEncode(strRegKey)
							+ "&v=" + EncodingUtils.urlEncode(strVersion), iTimeoutMillis);
					if ("FAIL".equals(strReply))
					{
						eraseRegistration();
						setFailedDoubleCheck(true);
						_rec = false;
					}
				}

				String strUpdate = askServer(PaypalActivity.REG_KEY_UP_URL + "?v=" + EncodingUtils.urlEncode(strVersion), iTimeoutMillis);
				if (strUpdate != null && strUpdate.startsWith("available: "))
					g_strManualUpdate = strUpdate;
			}
		};
		t.setDaemon(true);
		t.start();
	}

	String askServer(String strUrl, int iTimeoutMillis)
	{
		String strDevice = EncodingUtils.urlEncode(getDeviceInstanceId(_ctx));
		return RegKeyServer.ask(strUrl + "&z=" + strDevice, getRegKeyU(), getRegKeyP(), iTimeoutMillis);
	}

	public static String getRegKeyU()
	{
		return EncodingUtils.decodeVar(PaypalActivity.REG_KEY_U_E);
	}

	public static String getRegKeyP()
	{
		return EncodingUtils.decodeVar(PaypalActivity.REG_KEY_P_E);
	}

	public static boolean getFailedCheck()
	{
		return g_bFailedDoubleCheck;
	}

	public static void setFailedDoubleCheck(boolean b)
	{
		g_bFailedDoubleCheck = b;
	}

	/** The id that ties a registration (and its backup file) to this device. */
	public static String getDeviceInstanceId(Context context)
	{
		if (RecreationSettings._strAndroidId == null)
			RecreationSettings.loadSharedPreferences(context);
		return RecreationSettings._strAndroidId;
	}

	public static String getInstallerPackageName(Context context)
	{
		try
		{
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static boolean isInstalledFromMarket(Context context)
	{
		return Settings.isAm(context);
	}

	/** The device's country: of its SIM, else of its locale. */
	public static String getC(Context context)
	{
		String strCountry = null;
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				strCountry = tm.getSimCountryIso();
		}
		catch (Exception ex)
		{
			Log.w(TAG, "no sim country", ex);
		}
		if (strCountry == null || strCountry.length() == 0)
			strCountry = Locale.getDefault().getCountry();
		return strCountry.toUpperCase(Locale.US);
	}

	/** True where upgrade payments are prohibited for the device's country. */
	public static boolean isDeviceInComProhUpg(Context context)
	{
		return COM_PROH_COUNTRIES.contains(getC(context));
	}

	/** Beside ApplicationUtils.isD (debuggable): true when the app runs on an emulator. */
	public static boolean isE(Context context)
	{
		if (g_isE == null)
		{
			g_isE = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
					|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
					|| "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.contains("goldfish")
					|| Build.HARDWARE.contains("ranchu");
		}
		return g_isE;
	}
}
