/*
 * Shows a purchase and registration page in a WebView and acts on where that page navigates.
 * Callers launch it through one of the two static startActivity methods, which pass a return
 * intent and a RecreationListener through the IntentExtraUtils singleton, and onCreate reads them
 * back. The WebViewClient catches URLs ending in fixed keywords to close, ask for a registration
 * key or open install pages, and on finished thank-you pages parses the URL to report a payment to
 * the listener. A typed key is checked on a background thread and the result is handed back to the
 * UI thread; a valid key is then acknowledged to a server on a daemon thread. The outcome travels
 * either as an extra on the return intent, which is started after finish, or as the activity
 * result.
 */
package com.obmetra.recreation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.DialogUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.ViewUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.IntentExtraUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.lang.reflect.Method;

public class PaypalActivity extends Activity {

	public static final String TAG = PaypalActivity.class.getSimpleName();

	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";

	/**
	 * Both keys index values in the IntentExtraUtils singleton, not extras of the launching
	 * Intent, so the intent and listener objects need not be parcelable.
	 */
	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	public static final String EXTRA_KEY_REG_LISTENER = "registrationListener";

	/**
	 * Boolean extra written by setResult(boolean) and read by getReturnIntentRegChanged.
	 */
	public static final String RESULT_KEY_REG_CHANGED = "regChanged";

	/**
	 * The URL constants are decoded by EncodingUtils.decodeVar once, when the class is
	 * initialised; this one is the base of the acknowledgement request built in notifyRegCode.
	 */
	public static final String REG_KEY_ACK_URL = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovBg0e");

	public static final String REG_KEY_NEG_URL = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovCQsS");

	public static final String APP_CRACKED_URL = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wRFx4qFwEb");

	public static final String REG_KEY_EXT_URL = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovAhYB");

	/**
	 * Managed dialog ids passed to showDialog and dismissDialog and built in onCreateDialog.
	 */
	static final int DIALOG_LOADING = 1;
	static final int DIALOG_CHECKING = 2;

	/**
	 * Message code posted by onKeyDown and handled by m_handler.
	 */
	public static final int HANDLER_FINISH = 1;

	public static final String REG_KEY_CHECKSUM = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wTDwsWHwAFCg==");
	public static final String REG_KEY_UP_URL = EncodingUtils
			.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwYASRoNAA==");

	static final String REG_KEY_U_E = "_EncodedFxsXGBoT";
	static final String REG_KEY_P_E = "_EncodedFxsXGBoTUwMQ";

	WebView _webView;
	Thread _threadChecking;

	Intent _returnIntent;

	/**
	 * Set in onCreateDialog and cleared after each dismissal of the loading dialog; the page
	 * callbacks test it before calling showDialog.
	 */
	boolean _bShowingLoading;
	
	/**
	 * Cache for the reflective lookup in getMethodSetBuiltInZoomControls; the flag records that
	 * the lookup has already run, even if it found nothing.
	 */
	static boolean g_checkedSetBuiltInZoomControls;
	static Method g_methodSetBuiltInZoomControls;
	/**
	 * Holds the WebView of the most recently created activity, so the static clearCache can reach
	 * it.
	 */
	static WebView _lastWebView;
	
	/**
	 * Stores null under the return-intent key so a return intent left by an earlier launch is not
	 * picked up; the outcome then comes back to the caller as an activity result under
	 * requestCode.
	 */
	public static void startActivity(final Activity act, int requestCode,
			String title, String url, RecreationListener listener) {
		Intent i = new Intent(act, PaypalActivity.class);

		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, null);
		i.putExtra(EXTRA_KEY_TITLE, title);
		i.putExtra(EXTRA_KEY_URL, url);
		IntentExtraUtils.getSingleton()
				.putExtra(EXTRA_KEY_REG_LISTENER, listener);

		act.startActivityForResult(i, requestCode);
	}

	/**
	 * With a return intent, the result is written into that intent, which this activity starts
	 * itself when it closes, so a plain startActivity is enough here.
	 */
	public static void startActivity(final Activity act, Intent returnIntent,
			String title, String url, RecreationListener listener) {
		Intent i = new Intent(act, PaypalActivity.class);

		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT,
				returnIntent);
		i.putExtra(EXTRA_KEY_TITLE, title);
		i.putExtra(EXTRA_KEY_URL, url);
		IntentExtraUtils.getSingleton()
				.putExtra(EXTRA_KEY_REG_LISTENER, listener);

		act.startActivity(i);
	}

	public boolean getReturnIntentRegChanged(Intent result) {
		// Yields false when the extra is absent.
		return result.getBooleanExtra(RESULT_KEY_REG_CHANGED, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.paypal);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.camera);

		_returnIntent = (Intent) IntentExtraUtils.getSingleton().getExtra(
				EXTRA_KEY_RETURN_INTENT);

		// Writes false into the return intent up front, so closing without a purchase still
		// carries the flag.
		if (_returnIntent != null)
			setResult(false);

		_regListener = (RecreationListener) IntentExtraUtils.getSingleton()
				.getExtra(EXTRA_KEY_REG_LISTENER);

		String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
		if (strTitle != null)
			setTitle(strTitle);

		// Also kept statically for clearCache.
		_lastWebView = _webView = (WebView) findViewById(R.id.web_content);

		ViewGroup zoomContainer = (ViewGroup) findViewById(R.id.zoom);

		// If WebSettings exposes setBuiltInZoomControls, it is used; otherwise a separate
		// zoom-controls view, when one is returned, is added to the zoom container.
		if (!useBuiltinZoom()) {
			View zoom = ViewUtils.WebViewGetZoomControls(_webView);
			if (zoom != null)
				zoomContainer.addView(zoom);
		} else {
			setBuiltInZoomControls(_webView, true);
		}

		// Shown before the first load; onPageFinished or onReceivedError dismisses it.
		showDialog(DIALOG_LOADING);

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				if (!_bShowingLoading)
					showDialog(DIALOG_LOADING);

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Each endsWith test matches any URL with that suffix, such as an asset link whose
				// path ends in "close"; returning true keeps the WebView from loading it.
				if (url.endsWith("close")) {
					finish();

					if (_returnIntent != null)
						startActivity(_returnIntent);

					return true;
				}

				if (url.endsWith("enter_regkey")) {
					// The URL is consumed even when getFailedCheck() is true, so the prompt is
					// then silently skipped.
					if (!RecreationManager.getFailedCheck()){
						enterRegKey();
					}

					return true;
				}

				// Cameras are exported to cameras4paid.xml in the internal files directory before
				// the install page opens; export errors are ignored and the database is closed in
				// finally, so the page still opens.
				if (url.endsWith("install_paid")) {
					WebCamCamerasDb db = new WebCamCamerasDb(PaypalActivity.this);
					
					try {
						db.open();
						
						// export the cameras so they can be picked up after installing
						SdCardUtils.writeToFile(FragmentationUtils.getInternalFilesDir(getApplicationContext()) + "/cameras4paid.xml",
								WebCamCamerasDbUtils.exportCamerasToXml(db, null));
					}
					catch (Exception ex) {
						
					}
					finally {
						db.close();
					}

					
					Uri uri = Uri.parse("https://vendor-site.example/install_paid.html");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(it);
					finish();
					
					return true;
				}
				
				// Same export as above, but this branch does not finish the activity.
				if (url.endsWith("install_amazon")) {
					WebCamCamerasDb db = new WebCamCamerasDb(PaypalActivity.this);
					
					try {
						db.open();
						
						// export the cameras so they can be picked up after installing
						SdCardUtils.writeToFile(FragmentationUtils.getInternalFilesDir(getApplicationContext()) + "/cameras4paid.xml",
								WebCamCamerasDbUtils.exportCamerasToXml(db, null));
					}
					catch (Exception ex) {
						
					}
					finally {
						db.close();
					}

					Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.obmetra.WebCamViewerPaid");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(it);
					
					return true;
				}

				if (url.endsWith("install_lite")) {
					Uri uri = Uri.parse("https://vendor-site.example/forums/viewtopic.php?f=7&t=988");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(it);
					finish();
					
					return true;
				}
				
				// Opened by whichever app handles ACTION_VIEW for the address; if none can, the
				// exception is logged and the URL is still consumed.
				if (url.startsWith("mailto:")) {
					try {
						Uri uri = Uri.parse(url);

						Intent it = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(it);
					} catch (Exception ex) {
						Log.w(TAG, "mailto failed", ex);
					}
					return true;
				}

				if (url.startsWith("bitcoin:")) {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse(url));
					// resolveActivity is checked first, so a device without a wallet app gets a
					// toast instead of a failed launch.
					boolean bHandled = (getPackageManager()
							.resolveActivity(sendIntent, 0) != null);
					
					if (bHandled)
						startActivityForResult(sendIntent, RESULT_BITCOIN_INTENT);
					else {
						Toast toast = Toast.makeText(PaypalActivity.this, R.string.bitcoin_wallet_missing, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					return true;
				}

				// Every other URL is loaded by the WebView itself, which return false allows.
				if (!_bShowingLoading)
					showDialog(DIALOG_LOADING);

				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				try {
					// dismissDialog throws if the dialog was never shown, hence the try.
					dismissDialog(DIALOG_LOADING);
					_bShowingLoading = false;
				} catch (Exception ex) {
				}

				return;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {

				String strTitle = getResources().getString(R.string.paypal_name);

				// An https page shows its own URL as the title; anything else, such as an asset
				// page, shows the string resource.
				if (url.startsWith("https:"))
					strTitle = url;

				setTitle(strTitle);

				try {
					dismissDialog(DIALOG_LOADING);
					_bShowingLoading = false;
				} catch (Exception ex) {
				}

				if (url.contains("paypal_thankyou.html")) {
					boolean bSuccess = false;

					UrlQuerySanitizer urlq = new UrlQuerySanitizer(url);

					// Only st values Completed or Pending count; for example
					// "...paypal_thankyou.html?st=Completed&item_number=K&tx=T" calls
					// notifyPayment("K", "T"). Any other status, a missing value, or a false reply
					// from the listener loads the failed asset page.
					if ("Completed".equals(urlq.getValue("st"))
							|| "Pending".equals(urlq.getValue("st"))) {
						String strRegKey = urlq.getValue("item_number");
						String strTransId = urlq.getValue("tx");

						if (strRegKey != null && strTransId != null)
							bSuccess = _regListener.notifyPayment(strRegKey,
									strTransId);
					}

					if (bSuccess)
						setResult(true);
					else
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
				} else if (url.contains("bitcoin_thankyou.html")) {
					boolean bSuccess = false;

					// Values are cut out of the raw URL with getValueBetween, where
					// "order%5Bstatus%5D=" is the URL-encoded form of "order[status]=".
					if ("completed".equals(StringUtils.getValueBetween(url, "order%5Bstatus%5D=", "&"))) {
						// completed order: key in the custom field, transaction id prefixed with "btc_"
						String strRegKey = StringUtils.getValueBetween(url, "order%5Bcustom%5D=", "&");
						String strTransId = StringUtils.getValueBetween(url, "order%5Btransaction%5D%5Bid%5D=", null);

						if (strRegKey != null && !StringUtils.isEmpty(strTransId))
							bSuccess = _regListener.notifyPayment(strRegKey, "btc_" + strTransId);
					} else {
						// Pages without a completed order status carry the key after "&item=" and
						// the transaction id after "&key=", the latter up to the end of the URL.
						String strRegKey = StringUtils.getValueBetween(url, "&item=", "&");
						String strTransId = StringUtils.getValueBetween(url, "&key=", null);

						if (strRegKey != null && !StringUtils.isEmpty(strTransId))
							bSuccess = _regListener.notifyPayment(strRegKey, strTransId);
					}

					if (bSuccess)
						setResult(true);
					else
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
				} else if (url.startsWith("https://coinbase.com/checkouts/")) {
					// warn only once per activity
					if (!_bCoinbaseWarned) {
						_bCoinbaseWarned = true;
						Toast toast = Toast.makeText(PaypalActivity.this, R.string.coinbase_warn_click_return, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				else if (url.contains("stripe_thankyou.html")) {
					boolean bSuccess = false;

					UrlQuerySanitizer urlq = new UrlQuerySanitizer(url);

					// Only the session id is read; the key argument passed to notifyPayment is
					// always the string "1".
					String strTransId = urlq.getValue("session_id");
					
					if (strTransId != null)
						bSuccess = _regListener.notifyPayment(Integer.toString(1), strTransId);

					if (bSuccess)
						setResult(true);
					else
						_webView.loadUrl("file:///android_asset/paypal_failed.html");
				}
			}
		});

		String url = getIntent().getStringExtra(EXTRA_KEY_URL);

		if (url == null) {
			// Without a URL extra, an asset page is chosen by install source in this order;
			// g_bForcePaypal skips the first three so that paypal.html is used.
			if (RecreationManager.isInstalledFromMarket(this) 
					&& !RecreationManager.g_bForcePaypal)
				url = "file:///android_asset/paypal_google.html";
			else if (Settings.isAz(this) && !RecreationManager.g_bForcePaypal)
				url = "file:///android_asset/paypal_amazon.html";
			else if (RecreationManager.isDeviceInComProhUpg(this) && !RecreationManager.g_bForcePaypal)
				url = "file:///android_asset/paypal_none.html";
			else
				url = "file:///android_asset/paypal.html";
		}

		_webView.setWebChromeClient(new WebChromeClient());		
		
		_webView.getSettings().setJavaScriptEnabled(true);

		// The test is strictly greater than 21, so API 21 itself skips this block.
		if(Build.VERSION.SDK_INT > 21){
			CookieManager.getInstance().setAcceptCookie( true );
			CookieManager.getInstance().setAcceptThirdPartyCookies( _webView, true );
		}
		
		_webView.loadUrl(url);

		// Created inside onCreate, so its messages run on the UI thread; it closes the activity
		// the same way the "close" URL does.
		m_handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {

				if (msg.what == HANDLER_FINISH) {
					finish();

					if (_returnIntent != null)
						startActivity(_returnIntent);
				}
			}

		};
	}

	private Handler m_handler;

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOADING) {
			_bShowingLoading = true;

			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);

			// Cancelling the loading dialog closes the page just like the "close" URL, including
			// restarting the return intent.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					finish();

					if (_returnIntent != null)
						startActivity(_returnIntent);
				}
			});

			return dialog;
		}

		if (id == DIALOG_CHECKING) {
			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage("Checking...");
			dialog.setIndeterminate(true);
			// Not cancelable, so the user waits for the key check to report back.
			dialog.setCancelable(false);

			return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each dismissal has its own try because either dialog may not be showing; the running key
		// check thread is then interrupted and dropped before state is saved.
		try {
			dismissDialog(DIALOG_LOADING);
			_bShowingLoading = false;
		} catch (Exception ex) {
		}

		try {
			dismissDialog(DIALOG_CHECKING);
		} catch (Exception ex) {
		}

		if (_threadChecking != null) {
			_threadChecking.interrupt();
			_threadChecking = null;
		}

		super.onSaveInstanceState(outState);
	}

	void enterRegKey() {
		DialogUtils.askSimpleQuestionDialog(this,
				R.string.enter_regkey_title, R.string.enter_regkey_question,
				"", new DialogUtils.Stub() {

					@Override
					public void notifyOk(String strEntry) {
						// Spaces are removed and dots become commas, so "12 34.56" is checked as
						// "1234,56".
						String strNewAnswer = strEntry.replaceAll(" ", "");
						strNewAnswer = strNewAnswer.replaceAll("\\.", ",");

						final String strAnswer = strNewAnswer;

						showDialog(DIALOG_CHECKING);

						// The check runs off the UI thread; its result is passed back through
						// runOnUiThread to processKeyResult.
						_threadChecking = new Thread() {
							public void run() {
								final RegKey.KEY_RESULT res = RecreationManager
										.getSingleton(PaypalActivity.this)
										.enterRegKey(strAnswer);

								runOnUiThread(new Runnable() {
									public void run() {
										processKeyResult(strAnswer, res);
									}
								});
							}
						};

						_threadChecking.start();
					}
				});
	}

	void processKeyResult(String strAnswer, RegKey.KEY_RESULT result) {
		// VALID shows a success message, acknowledges the key and marks the result changed; the
		// activity closes only when OK is pressed. Other results leave the page open with a
		// message.
		dismissDialog(DIALOG_CHECKING);

		switch (result) {
		case VALID:
			new AlertDialog.Builder(PaypalActivity.this)
					.setMessage(R.string.enter_regkey_successful)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();

									if (_returnIntent != null)
										startActivity(_returnIntent);
								}
							}).create().show();

			notifyRegCode(strAnswer);			
			
			setResult(true);
			break;

		case KEY_SERVER_NOT_AVAILABLE:
			new AlertDialog.Builder(PaypalActivity.this)
					.setMessage(R.string.enter_regkey_server_not_available)
					.setPositiveButton(android.R.string.ok, null).create()
					.show();
			break;

		default:
			new AlertDialog.Builder(PaypalActivity.this)
					.setMessage(R.string.enter_regkey_failed)
					.setPositiveButton(android.R.string.ok, null).create()
					.show();
			break;
		}
	}

	void notifyRegCode(String strRegKey) {
		final String strRegKey2 = strRegKey;
		
		// Sends REG_KEY_ACK_URL with k, z and v parameters, each URL-encoded, to the server,
		// passing 15000 to loadWebCamTextManual. A reply of exactly "FAIL" erases the registration
		// and sets the failed double-check flag. The daemon flag keeps this thread from holding
		// the process alive.
		Thread t = new Thread() {
			@Override
			public void run() {
				String deviceId = EncodingUtils.urlEncode(RecreationManager.getDeviceInstanceId(PaypalActivity.this));
				
				String versionName = EncodingUtils.urlEncode(Settings.getVersionNumber(PaypalActivity.this));
				
				String loadUrl = REG_KEY_ACK_URL + "?k=" + EncodingUtils.urlEncode(strRegKey2) + "&z=" + deviceId + "&v=" + versionName;
				
				String str = WebCamUtils.loadWebCamTextManual(loadUrl, 
						RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(),
						15000);
				
				// server rejected the key, drop the registration
				if (str != null && str.equals("FAIL")){
					RecreationManager.getSingleton(PaypalActivity.this).eraseRegistration();
					RecreationManager.setFailedDoubleCheck(true);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * With a return intent the flag goes into that intent; otherwise it becomes the RESULT_OK
	 * activity result. This overload sits next to Activity.setResult(int, Intent).
	 */
	void setResult(boolean bChanged) {
		if (_returnIntent != null)
			_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bChanged);
		else {
			Intent result = new Intent();
			result.putExtra(RESULT_KEY_REG_CHANGED, bChanged);
			setResult(RESULT_OK, result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history; at its start a HANDLER_FINISH message is
			// posted 100 ms later instead of finishing at once. The key is consumed in both cases.
			if (_webView.canGoBack())
				_webView.goBack();
			else {
				Message msg = m_handler.obtainMessage(HANDLER_FINISH, this);
				m_handler.sendMessageDelayed(msg, 100);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only warns; the page still tries to load.
		if (!NetworkUtils.hasNetwork(this, true)) {
			Toast toast = Toast.makeText(PaypalActivity.this,
					R.string.alert_determine_type_no_network,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onStop() {
		clearCache();
		
		super.onStop();
	}
	
	public static void clearCache() {
		if (_lastWebView != null){
			try {
				// Passing true also removes cached disk files, not just memory entries.
				_lastWebView.clearCache(true);
			} catch (Exception ex) {
				Log.e(TAG, "failed to clear webview cache", ex);
			}
		}
	}
	
	static Method getMethodSetBuiltInZoomControls() {
		// Runs the lookup only once; if it fails the method stays null and is not retried.
		if (!g_checkedSetBuiltInZoomControls){
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", boolean.class);
			} catch (Exception ex) {
			}
		}
		
		return g_methodSetBuiltInZoomControls;
	}
	
	public static boolean useBuiltinZoom() {
		try {
			// True exactly when the reflective lookup found the method.
			return (getMethodSetBuiltInZoomControls() != null);
		} catch (Exception ex) {
		}
		
		return false;
	}
	
	public static void setBuiltInZoomControls(WebView view, boolean bEnable) {
		try {
			// If the method was not found, invoke is called on null, and that exception is caught
			// and logged like any other.
			getMethodSetBuiltInZoomControls().invoke(view.getSettings(), bEnable);
		} catch (Exception ex) {
			Log.e(TAG, "setBuiltInZoomControls", ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Read from the singleton in onCreate; the thank-you handlers report payments through it.
	 */
	RecreationListener _regListener;

	/**
	 * Request code for the wallet intent started in shouldOverrideUrlLoading.
	 */
	static final int RESULT_BITCOIN_INTENT = 1;
	boolean _bCoinbaseWarned = false;
}
