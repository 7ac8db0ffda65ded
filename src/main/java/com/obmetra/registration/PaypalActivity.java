/*
 * Shows a WebView where the user can pay for or enter a registration key, and turns the outcome
 * into a "regChanged" result. Callers pass the title and URL as intent extras, and pass the
 * listener and return intent through the IntentExtraUtils singleton. Page loads that reach a
 * thank-you page are parsed and handed to the listener's notifyPayment. Links ending in command
 * words close the screen, open key entry or start installs. A typed key is checked on a worker
 * thread and acknowledged to a server on a daemon thread. The result goes either into the return
 * intent or into an activity result.
 */
package com.obmetra.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmetra.common.StringUtils;
import com.obmetra.commons.R;
import com.obmetra.ipcamviewer.DialogUtils;
import com.obmetra.ipcamviewer.IntentExtraUtils;
import com.obmetra.ipcamviewer.SdCardUtils;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.lang.reflect.Method;

//---------------------------------------------------------------------
// This activity gives the user a web page where they can buy a key
//---------------------------------------------------------------------
public class PaypalActivity extends Activity {

   static final String REG_KEY_U_E = "";
   static final String REG_KEY_P_E = "";

   static final int DIALOG_LOADING = 1;
   static final int DIALOG_CHECKING = 2;
   public static final String EXTRA_KEY_TITLE = "title";
   public static final String EXTRA_KEY_URL = "url";
   public static final String EXTRA_KEY_REG_LISTENER = "registrationListener";
   public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
   public static final String RESULT_KEY_REG_CHANGED = "regChanged";

   public static final String TAG = PaypalActivity.class.getSimpleName();

   public static final String REG_KEY_ACK_URL  = EncodingUtils.decodeVar("");
   public static final String REG_KEY_NEG_URL  = EncodingUtils.decodeVar("");
   public static final String APP_CRACKED_URL  = EncodingUtils.decodeVar("");
   public static final String REG_KEY_EXT_URL  = EncodingUtils.decodeVar("");
   public static final String REG_KEY_CHECKSUM  = EncodingUtils.decodeVar("");
   public static final String REG_KEY_UP_URL  = EncodingUtils.decodeVar("");
   
   RegistrationListener _regListener;
   Intent _returnIntent;
   WebView _webView;
   boolean _bShowingLoading;
   
   Thread _threadChecking;
   
   static WebView _lastWebView;

   public static void 
   startActivity(Activity context, int requestCode, String strTitle, String strUrl, RegistrationListener regListener) {
      Intent i = new Intent(context, PaypalActivity.class);
      IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, null);
      i.putExtra(EXTRA_KEY_TITLE, strTitle);
      i.putExtra(EXTRA_KEY_URL, strUrl);
      IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_REG_LISTENER, regListener);
      context.startActivityForResult(i, requestCode);
   }
   public static void 
   startActivity(Activity context, Intent returnIntent, String strTitle, String strUrl, RegistrationListener regListener) {
      Intent i = new Intent(context, PaypalActivity.class);
      IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
      i.putExtra(EXTRA_KEY_TITLE, strTitle);
      i.putExtra(EXTRA_KEY_URL, strUrl);
      IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_REG_LISTENER, regListener);
      context.startActivity(i);
   }

   public boolean
   getReturnIntentRegChanged(Intent i) {
      boolean bChanged = i.getBooleanExtra(RESULT_KEY_REG_CHANGED, false);
      return bChanged;
   }
   
    static boolean g_checkedSetBuiltInZoomControls;
    static Method g_methodSetBuiltInZoomControls;
    /**
     * Looks up WebSettings.setBuiltInZoomControls by reflection only once. If the lookup fails,
     * the cached Method stays null and is not retried.
     */
    static Method getMethodSetBuiltInZoomControls() {
	    if (!g_checkedSetBuiltInZoomControls) {
	        g_checkedSetBuiltInZoomControls = true;
	        try {
		        g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", new Class[]{boolean.class});
	        } catch (Exception e) {}
	    }
	   return g_methodSetBuiltInZoomControls;
	}
   
   public static boolean
   useBuiltinZoom() {
	   boolean output = false;
	   try {
	        Method m = getMethodSetBuiltInZoomControls();
	        if (m != null)
	        	output = true;
	        else
	        	output = false;
	   } catch (Exception e) {
	   }
	   return output;
   }
   public static void
   setBuiltInZoomControls(WebView viewContent, boolean value) {
	   try {
	        Method m = getMethodSetBuiltInZoomControls();
	        m.invoke(viewContent.getSettings(), value);
	   } catch (Exception e) {            	
		   Log.e(TAG, "setBuiltInZoomControls", e);
	   }
   }

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      requestWindowFeature(Window.FEATURE_LEFT_ICON);
      setContentView(R.layout.paypal);
      setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);
      // The return intent must be read before setResult(false), because setResult chooses its
      // target by whether _returnIntent is null.
      _returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
      if (_returnIntent != null) {
         setResult(false);
      }

      _regListener = (RegistrationListener)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_REG_LISTENER);
      
      String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
      if (strTitle != null)
         setTitle(strTitle);

      _webView = (WebView)findViewById(R.id.web_content);
      // Kept in a static field so that the static clearCache can reach the current view.
      _lastWebView = _webView;
      ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
      // Without built-in zoom, the WebView's own zoom widget is added to the "zoom" layout
      // instead.
      if (PaypalActivity.useBuiltinZoom() == false)
    	  zoom.addView(_webView.getZoomControls());
      else
    	  PaypalActivity.setBuiltInZoomControls(_webView, true);
      showDialog(DIALOG_LOADING);

      // Every page start, error and finish passes through this client, and it drives the loading
      // dialog and the payment checks.
      _webView.setWebViewClient(
         new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               // Secure pages start at 50% scale and all others at 100%. This scale is set only
               // when no loading dialog is showing.
               if (!_bShowingLoading) {
                  showDialog(DIALOG_LOADING);
                  if (url.startsWith("https:"))
                     _webView.setInitialScale(50);
                  else
                     _webView.setInitialScale(100);
               }
               
               // A payment counts only when "st" is Completed or Pending and both "item_number"
               // and "tx" are present. For example, st=Refunded loads the local failure page
               // without calling the listener.
               if (url.contains("paypal_thankyou.html")) {
            	   boolean bOk = false;
                  UrlQuerySanitizer params = new UrlQuerySanitizer(url);
            	   String strState = params.getValue("st");
                  if ("Completed".equals(strState) || "Pending".equals(strState)) {
                     String strItem = params.getValue("item_number");
                     String strTx = params.getValue("tx");
                     if (strItem != null && strTx != null) {
                     	  bOk = _regListener.notifyPayment(strItem, strTx);
                     }
                  }
                  if (bOk) {
                  	PaypalActivity.this.setResult(true);
                  } else {
                     _webView.loadUrl("file:///android_asset/paypal_failed.html");
                  }
               }
               else if (url.contains("bitcoin_thankyou.html")) {
            	    boolean bOk = false;
            	    // The parameters are cut out of the raw, still percent-encoded URL; for
            	    // example, "order%5Bstatus%5D=completed&" gives "completed". Here the status
            	    // must be lowercase, and the transaction id is prefixed with "btc_" before
            	    // notifyPayment.
            	    String strState = StringUtils.getValueBetween(url, "order%5Bstatus%5D=", "&");
                    if ("completed".equals(strState)) {
                    	String strItem = StringUtils.getValueBetween(url, "order%5Bcustom%5D=", "&");
                      String strTx = StringUtils.getValueBetween(url, "order%5Btransaction%5D%5Bid%5D=", null);
                      if (strItem != null && !StringUtils.isEmpty(strTx)) {
                      	  bOk = _regListener.notifyPayment(strItem, "btc_" + strTx);
                      }
                    }
                    if (bOk) {
                    	PaypalActivity.this.setResult(true);
                    } else {
                       _webView.loadUrl("file:///android_asset/paypal_failed.html");
                    }
                }
               super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               boolean bHandled;
               if (url.endsWith("close")) {
                  finish();
                  bHandled = true;
               } else if (url.endsWith("enter_regkey")) {
                  // Key entry is ignored while RegistrationManager reports a failed check.
                  if (!RegistrationManager.getFailedCheck())
                     enterRegKey();
                  bHandled = true;
               } else if (url.endsWith("install_paid")) {
                  // The camera list is exported as XML to external storage before leaving. Any
                  // export error is swallowed so that the install link still opens, and the
                  // database is always closed in finally.
                  WebCamCamerasDb dbHelper = new WebCamCamerasDb(PaypalActivity.this);
                  try {
                     dbHelper.open();
                     String strFilepath = Environment.getExternalStorageDirectory() + "";
                     String strXml = WebCamCamerasDbUtils.exportCamerasToXml(dbHelper, null);
                     SdCardUtils.writeToFile(strFilepath, strXml);
                  } catch (Exception e) {
                  } finally {
                     dbHelper.close();
                  }
                  
                  Uri data=Uri.parse("http://vendor.example/install_paid.html");
                  Intent intent=new Intent(Intent.ACTION_VIEW,data);
                  // NEW_TASK and CLEAR_TOP open the page in the browser as its own task, and this
                  // screen then finishes.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); 

                  startActivity(intent);
                  finish();
                  bHandled = true;
               } else if (url.endsWith("install_lite")) {
                  Uri data=Uri.parse("http://vendor.example/forums/viewtopic.php?f=7&t=988");
                  Intent intent=new Intent(Intent.ACTION_VIEW,data);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); 
                  startActivity(intent);
                  finish();
                  bHandled = true;
               } else if (url.startsWith("mailto:")) {
                  // Handing a mailto link to a mail app can fail when none is installed. The
                  // failure is only logged, and the link still counts as handled.
                  try {
                     Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                     startActivity(intent);
                  } catch (Exception e) {
                     Log.w(TAG, "mailto failed", e);
                  }
                  bHandled = true;
               } else {
            	  if (!_bShowingLoading)
            		  showDialog(DIALOG_LOADING);
                  bHandled = false;
               }
               return bHandled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                  String description, String failingUrl) {
                  // dismissDialog throws if the dialog was never shown. Catching that keeps an
                  // error page from crashing the activity.
                  try {
                  dismissDialog(DIALOG_LOADING);
                  _bShowingLoading = false;
               } catch (Exception e) {}
            }

            public void onPageFinished(WebView view, String url) {
               String strTitle = getResources().getString(R.string.paypal_name);
               // Secure pages show their URL in the title bar, while others show the app string
               // paypal_name.
               if (url.startsWith("https:"))
                  strTitle = url;
               setTitle(strTitle);
               
               try {
                  dismissDialog(DIALOG_LOADING);
                  _bShowingLoading = false;
               } catch (Exception e) {}
            }
         }
      );
      
      String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
      // With no URL given, the start page depends on whether the app was installed from the
      // market.
      if (strUrl == null) {
         if (RegistrationManager.isInstalledFromMarket(this))
            strUrl = "file:///android_asset/paypal_google.html";
         else
            strUrl = "file:///android_asset/paypal.html";
      }
      _webView.getSettings().setJavaScriptEnabled(true);
      _webView.loadUrl(strUrl);
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      // Setting _bShowingLoading here is what the page callbacks check before they show the dialog
      // again.
      if (id == DIALOG_LOADING) {
         _bShowingLoading = true;
         ProgressDialog playingDialog = new ProgressDialog(PaypalActivity.this);
         playingDialog.setMessage("Loading...");
         playingDialog.setIndeterminate(true);
         // Cancelling the loading dialog closes the whole screen, not only the dialog.
         playingDialog.setCancelable(true);
         playingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
               finish();
            }
         });
         dialog = playingDialog;
      }
      else if (id == DIALOG_CHECKING) {
         ProgressDialog checkingDialog = new ProgressDialog(PaypalActivity.this);
         checkingDialog.setMessage("Checking...");
         checkingDialog.setIndeterminate(true);
         // Not cancelable, so the user waits until processKeyResult dismisses it.
         checkingDialog.setCancelable(false);
         dialog = checkingDialog;
      }
      else {
         dialog = super.onCreateDialog(id);
      }
      
      return dialog;
   }
   
   protected void onSaveInstanceState(Bundle outState) {
      // Both dialogs are dismissed and any running key check is interrupted before the state is
      // saved. Each dismiss is wrapped because the dialog may not exist.
      try {
         dismissDialog(DIALOG_LOADING);
         _bShowingLoading = false;
      } catch (Exception e) {}
      try {
         dismissDialog(DIALOG_CHECKING);
      } catch (Exception e) {}
      
      if (_threadChecking != null) {
         _threadChecking.interrupt();
         _threadChecking = null;
      }
      
      super.onSaveInstanceState(outState);
   }
   
   void
   enterRegKey() {
      DialogUtils.askSimpleQuestionDialog(
            this,
            R.string.enter_regkey_title,
            R.string.enter_regkey_question,
            "",
            new DialogUtils.Stub() {
               public void
               notifyOk(String strAnswerPre) {
                  // Spaces are removed and dots become commas; for example, "12. 34" becomes
                  // "12,34".
                  final String strAnswer = strAnswerPre.replaceAll(" ", "").replaceAll("\\.", ",");
                  showDialog(DIALOG_CHECKING);

                  // The key check runs off the UI thread, and its result is posted back with
                  // runOnUiThread because processKeyResult works with dialogs.
                  _threadChecking = new Thread() {
                     public void run() {
                        final RegKey.KEY_RESULT result =
                           RegistrationManager.getSingleton(PaypalActivity.this).enterRegKey(strAnswer);
                           runOnUiThread(
                              new Runnable() {
                                 public void run() {
                                  processKeyResult(strAnswer, result);
                                 }
                              }
                            );
                            
                     }
                  };
                  
                  _threadChecking.start();
               }
            }
         );
   }
   
   void
   processKeyResult(String strAnswer, RegKey.KEY_RESULT result) {
     // Runs on the UI thread and closes the "Checking..." dialog that notifyOk opened.
     dismissDialog(DIALOG_CHECKING);

     switch (result) {
     case VALID:
        // Pressing OK finishes this screen and then opens the return intent if there is one.
        new AlertDialog.Builder(PaypalActivity.this)
        .setMessage(R.string.enter_regkey_successful)
        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                 finish();
                                 if (_returnIntent != null) {
                                    startActivity(_returnIntent);
                                 }
                              }
                           })
                 .create()
                 .show();
        
        // Acknowledgement runs in the background, and the result flag is set at once without
        // waiting for it.
        notifyRegCode(strAnswer);
        
        setResult(true);
        break;
        
     // A server that cannot be reached gets its own message. Every other result falls to the
     // generic failure message.
     case KEY_SERVER_NOT_AVAILABLE:
        new AlertDialog.Builder(PaypalActivity.this)
           .setMessage(R.string.enter_regkey_server_not_available)
           .setPositiveButton(android.R.string.ok, null)
           .create()
           .show();
        break;
        
     default:
        new AlertDialog.Builder(PaypalActivity.this)
           .setMessage(R.string.enter_regkey_failed)
           .setPositiveButton(android.R.string.ok, null)
           .create()
           .show();
        break;
     }
   }
   
   void
   notifyRegCode(final String strRegKey) {
      // A daemon thread, so a pending acknowledgement never keeps the process alive.
      Thread t = new Thread() {
         public void run() {
            String strDeviceInstance = RegistrationManager.getDeviceInstanceId(PaypalActivity.this);
            // The device id and version are URL-encoded, but the key is appended as typed after
            // the normalization done in enterRegKey.
            strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
            String strAppVersion = Settings.getVersionNumber(PaypalActivity.this);
            strAppVersion = EncodingUtils.urlEncode(strAppVersion);
            String strUrl = PaypalActivity.REG_KEY_ACK_URL + "?k=" + strRegKey + "&z="+strDeviceInstance + "&v="+strAppVersion;
            // Waits up to 15000 ms for the server. A null reply or any reply other than "FAIL"
            // leaves the registration as it is.
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(), 15000);
            if (strResult != null) {
               if (strResult.equals("FAIL")) {
                  RegistrationManager regMgr = RegistrationManager.getSingleton(PaypalActivity.this);
                  // A "FAIL" reply erases the stored registration and sets the failed double-check
                  // flag.
                  regMgr.eraseRegistration();
                  RegistrationManager.setFailedDoubleCheck(true);
               }
            }
         }
      };
      t.setDaemon(true);
      t.start();
   }
   
   void
   setResult(boolean bRegChanged) {
      if (_returnIntent != null) {
         _returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
      }
      else {
         Intent i = new Intent();
         i.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
         setResult(RESULT_OK, i);
      }
   }
   
   public boolean 
   onKeyDown(int keyCode, KeyEvent event) {
      // Back with a return intent opens that intent first, and the default handling then finishes
      // this screen.
      if (
            keyCode == KeyEvent.KEYCODE_BACK &&
            _returnIntent != null
         ) {
         startActivity(_returnIntent);
      }

      return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public void
   onPause() {
      // Clearing on every pause, with disk files included, leaves no cached pages behind when the
      // user leaves the screen.
      super.onPause();
      clearCache();
   }
   
   public static void
   clearCache() {
      if (_lastWebView != null) {
         try {
            _lastWebView.clearCache(true);
         } catch (Exception e) {
            Log.e(TAG, "failed to clear webview cache", e);
         }
      }
   }
}
