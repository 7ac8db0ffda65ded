/*
 * Shows a web page in an embedded WebView: either a URL passed in through intent extras or, when
 * no URL is given, the bundled help page from the app's assets. Callers start it through
 * showAboutActivity or showUrlActivity, which put the title, URL, credentials and an SSL-ignore
 * flag into the intent. onCreate reads these back and installs a WebViewClient that answers HTTP
 * auth with the credentials, decides SSL errors from the flag, and dismisses the loading dialog
 * when a page finishes or fails. The built-in zoom method is looked up once by reflection and
 * cached in static fields shared by every instance.
 */
package com.obmetra.ipcamviewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ViewUtils;

import java.lang.reflect.Method;

public class WebActivity extends BaseActivity {
	
    /**
     * Id used by showDialog, onCreateDialog and dismissDialog for the indeterminate progress
     * dialog shown while the page loads.
     */
    static final int DIALOG_LOADING = 1;
    
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_PASSWORD = "password";
	public static final String EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS = "bIgnoreSslForCameras";
	
	/**
	 * Starts the activity without extras, so onCreate sees a null URL and loads the bundled help
	 * page with the version number appended to the title.
	 */
	public static void showAboutActivity(Context cx) {
		Intent i = new Intent(cx, WebActivity.class);
		cx.startActivity(i);
	}
	
	public static void showUrlActivity(Context cx, 
									String title, 
									String url,
									String username, 
									String password, 
									boolean bIgnoreSslForCameras) {
		
		// Each argument travels as an extra under its EXTRA_KEY_ name; a null username or password
		// reaches the auth handler unchanged.
		Intent i = new Intent(cx, WebActivity.class);
		i.putExtra(EXTRA_KEY_TITLE, title);
		i.putExtra(EXTRA_KEY_URL, url);
		i.putExtra(EXTRA_KEY_USERNAME, username);
		i.putExtra(EXTRA_KEY_PASSWORD, password);
		i.putExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, bIgnoreSslForCameras);
		cx.startActivity(i);
	}
	
	public static final String TAG = WebActivity.class.getSimpleName();
	
    /**
     * Copied from the intent in onCreate and read by onReceivedSslError; it is false when the
     * extra is missing.
     */
    boolean _bIgnoreSslForCameras;
    
    /**
     * Set before the reflective lookup runs, so a lookup that failed (leaving the method null) is
     * never retried.
     */
    static boolean g_checkedSetBuiltInZoomControls;
    
    static Method g_methodSetBuiltInZoomControls;
    
    /**
     * Looks up WebSettings.setBuiltInZoomControls(boolean) on the first call only and returns the
     * cached Method, which is null if that lookup threw.
     */
    static Method getMethodSetBuiltInZoomControls() {
    	
    	if (!g_checkedSetBuiltInZoomControls) {
    		
    		g_checkedSetBuiltInZoomControls = true;
    	
	    	try {
	
	            Class<WebSettings> cls = WebSettings.class;
	            g_methodSetBuiltInZoomControls = cls.getMethod("setBuiltInZoomControls", Boolean.TYPE);
	        } catch (Exception e) {
	        	;
	        }
    	}
    	
    	return g_methodSetBuiltInZoomControls;
    }
    
    /**
     * Decides between the WebView's own zoom picker and the separate zoom controls that onCreate
     * adds to the zoom container.
     */
    public static boolean useBuiltinZoom() {
    	
    	boolean b = false;
    	
    	try {
    		
    		b = getMethodSetBuiltInZoomControls() != null;
    	} catch (Exception e) {
    		;
    	}
    	return b;
    }
    
    public static void setBuiltInZoomControls(WebView cv, boolean value) {
    	
    	try {
    		
    		// If the lookup failed, m is null and invoke throws; the exception is logged and the
    		// zoom setting is left as it was.
    		Method m = getMethodSetBuiltInZoomControls();
    		m.invoke(cv.getSettings(), value);
    	} catch (Exception e) {
    		Log.e(TAG, "setBuiltInZoomControls", e);
    	}
    	
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, and the left icon drawable can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        this.setContentView(R.layout.web_activity);
        
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.camera);
        
        String title = getIntent().getStringExtra(EXTRA_KEY_TITLE);
        if (title != null) {
        	this.setTitle(title);
        }
        
        final WebView cv = (WebView)findViewById(R.id.help_content);
                      
        // Dismissed again by onPageFinished or onReceivedError, and also by onSaveInstanceState.
        showDialog(DIALOG_LOADING);
        
        final String username = getIntent().getStringExtra(EXTRA_KEY_USERNAME);
        final String password = getIntent().getStringExtra(EXTRA_KEY_PASSWORD);
        _bIgnoreSslForCameras = getIntent().getBooleanExtra(EXTRA_KEY_IGNORE_SSL_FOR_CAMERAS, false);
        
        cv.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		if (url.startsWith("link://")) {
        			
        			url = url.replace("link://", "http://");
        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			startActivity(i);
        			return true;
        			
        		}
        		else if (url.endsWith("close")) {
        			// Any URL ending in "close" ends the activity instead of loading.
        			finish();
        			return true;
        		}
        		
        		return false;
        	}
        	
        	public void onReceivedError(WebView view, 
        								int errorCode, 
        								String description, 
        								String failingUrl) {
	
        		try {
        		
                    // A load error dismisses the dialog just as success does, so the spinner does
                    // not stay up; exceptions from either step are swallowed.
                    dismissDialogNoException(DIALOG_LOADING);
                    
                    if (useBuiltinZoom()) {
                    	
                    	((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
                    }
	            } catch (Exception e) {

	            }
        	}
        	
        	public void onPageFinished(WebView view, String url) {
        		
        		try {
        		
                    dismissDialogNoException(DIALOG_LOADING);
                    
                    if (useBuiltinZoom()) {
                    	
                    	((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
                    }
	            } catch (Exception e) {

	            }
        		
        		// A URL containing this thank-you file name closes the activity once the dialog is
        		// dismissed.
        		if (url.contains("paypal_thankyou.html")) {
        			finish();
        		}
        		
        	}
        	
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {            	
            	// Every HTTP auth challenge, for any host or realm, is answered with the
            	// credentials from the intent.
            	handler.proceed(username, password);
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            	
            	boolean bProcessed = false;
            	
            	if (error != null) {
            		
            		// Only these five certificate errors can be accepted, and only when the flag
            		// is set; a null error, any other primary error, or an unset flag falls
            		// through to cancel.
            		switch (error.getPrimaryError()) {
            		
            		case SslError.SSL_EXPIRED:
            		case SslError.SSL_IDMISMATCH:
            		case SslError.SSL_UNTRUSTED:
            		case SslError.SSL_DATE_INVALID:
            		case SslError.SSL_INVALID:
            			
            			if (_bIgnoreSslForCameras) {
            				// if this flag is set, we assume we're using an IPCamera with an invalid SSL certificate but at least its on our network.
            				// so we don't care about hacker scenarios in the middle.
            				handler.proceed();
            				return;
            			}
            			
	            		break;
            		
	            	default:
	            		break;
            		}
            	}

            	// Cancelling stops the load; the toast is posted to the UI thread to tell the user
            	// about the certificate error.
            	handler.cancel();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Toast toast = Toast.makeText(WebActivity.this, R.string.app_help_ssl_cert_error, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
				});
            	
            }

        });
        
        ViewGroup vgZoom = (ViewGroup)findViewById(R.id.zoom);
        
        // Without built-in zoom, the WebView's separate zoom controls are placed in the zoom
        // container if ViewUtils returns a view.
        if (!useBuiltinZoom()) {
	        View vZoomControls = ViewUtils.WebViewGetZoomControls(cv);
	        if (vZoomControls != null) {
	        	vgZoom.addView(vZoomControls);
	        }
        }
        
        String url = getIntent().getStringExtra(EXTRA_KEY_URL);
        if (url == null) {
        	
        	// No URL means help mode: the title gains the app version in parentheses, prefixed
        	// with "v".
        	setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
        	url = "file:///android_asset/main_help.html";

        	if (!useBuiltinZoom()) {
        		
        		// In help mode the zoom container is hidden, together with any controls just added
        		// to it.
        		vgZoom.setVisibility(View.GONE);
        	}
        	
        }
        else {

    		// For a passed-in URL, built-in zoom is turned on when the method exists and the page
    		// starts at 90 percent scale.
    		setBuiltInZoomControls(cv, true);
    		cv.setInitialScale(90);
    		
        }
        
        cv.setWebChromeClient(new WebChromeClient());
        
        WebSettings ws = cv.getSettings();
        ws.setJavaScriptEnabled(true);
                
        cv.loadUrl(url);
        
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	
		Dialog dialog;
		
		switch (id) {
		
		case DIALOG_LOADING:
			ProgressDialog pdlg = new ProgressDialog(this);
			pdlg.setMessage(getResources().getString(R.string.loading));
			pdlg.setIndeterminate(true);
			pdlg.setCancelable(true);
			// Cancelling the progress dialog brings up the WebView's zoom picker.
			pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					((WebView)findViewById(R.id.help_content)).invokeZoomPicker();
				}
			});
			dialog = pdlg;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			
			// dismissDialog throws if this dialog was never shown, so that exception is ignored.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			;
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		final WebView cv = (WebView)findViewById(R.id.help_content);
		// Clears the WebView cache, disk files included, each time the activity stops.
		cv.clearCache(true);
	}

	@Override
	protected boolean doBack() {
		// Back always finishes this activity and reports the event as handled.
		finish();
		return true;
	}

}
