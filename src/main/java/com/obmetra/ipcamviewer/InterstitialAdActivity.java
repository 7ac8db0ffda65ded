/*
 * Shows an upgrade prompt and, alongside it, a full-screen ad taken from a fixed cascade of ad
 * networks, then returns to a caller-supplied intent. tryNetwork takes the next entry of
 * g_arrNetworkOrder and starts that network's asynchronous load; each failure callback clears
 * _bTryingNetworks and calls tryNetwork again, so the networks are tried one after another. When
 * the RETRY_NETWORKS marker is reached, the index wraps to zero and a Handler message restarts the
 * cascade after 30 seconds. The dialog buttons, a dialog cancel and every ad-dismiss callback all
 * end in goBack, which launches the return intent and finishes.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mopub.mobileads.ApsAmazonBannerCustomEvent;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.jsputils.EncodingUtils;

public class InterstitialAdActivity extends BaseActivity {
    static final boolean G_DEBUG = false;
	public static final String TAG = InterstitialAdActivity.class.getSimpleName();
	/**
	 * Decoded once at class load by EncodingUtils.decodeVar; each tryX method replaces its value
	 * with a fixed literal when ApplicationUtils.isD returns true.
	 */
	static final String AMAZON_APP_KEY = EncodingUtils.decodeVar("_.-*YtpJPSa0YVK2c2PEFdKDFia1lEe2BkdBVFfjF+ahdBcjYxOkdIeDVh");
	static final String AMAZON_SLOTID = EncodingUtils.decodeVar("_.-*VXcntKNz5XCxVyN2tOX0cuZXVXXUIqe2BRDUBmZjsFDBIuYDlWWEcq");
	static final String ADMOB_AD_UNIT_ID = EncodingUtils.decodeVar("_.-*i13RlMClAeMxw9REFGMEF4UAAFY11/XgYDalh9WQYEfVl4XwYHZ1t/XwM=");
	static final String MOPUB_INTERSTITIAL_AD_UNIT_ID = EncodingUtils.decodeVar("_.-*S1DOTjYAEhKW1aMgdyfjFYZwYgdjVfMgB0fWBcalV1K2ZSZFQ=");
	
	/**
	 * RETRY_NETWORKS is not a network; tryNetwork treats it as the point at which the cascade
	 * wraps and waits before starting again.
	 */
	enum AD_NETWORK {
		MOPUB
		,AMAZON
		,ADMOB
		,RETRY_NETWORKS
	}	
	
    public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
    public static int INTERSTITIAL_AT_MILLIS = 5 * 60 * 1000;
    static final boolean G_FAIL_ALL = G_DEBUG && true;
	private InterstitialAd _admobInterstitialAd;
	private MoPubInterstitial _mopubInterstitialAd;
	private DTBAdRequest _amazonAdLoader;
	private DTBAdInterstitial _amazonInterstitialAd;
    /**
     * Trace: index 0 runs MOPUB (index becomes 1); its failure runs AMAZON (2), then ADMOB (3);
     * the next failure reaches RETRY_NETWORKS (4), which resets the index to 0 and schedules a
     * retry.
     */
    static AD_NETWORK g_arrNetworkOrder[] = new AD_NETWORK[] {
    	   AD_NETWORK.MOPUB
			,AD_NETWORK.AMAZON
			,AD_NETWORK.ADMOB
			,AD_NETWORK.RETRY_NETWORKS
	};
	int _iCurrNetworkIndex = 0;
	/**
	 * While true, at most one network request is in flight. Every failure path must clear it
	 * before calling tryNetwork, or that call returns at once and the cascade stops.
	 */
	volatile boolean _bTryingNetworks;
	/**
	 * Set only when a MoPub interstitial is about to show; while true, neither onStart nor the
	 * delayed retry starts a new cascade.
	 */
	volatile boolean _bShowingAd;
	AlertDialog _alertDialog;
	Intent _returnIntent;
	
    /**
     * Runs the entry at _iCurrNetworkIndex and returns without waiting; the result arrives later
     * through that network's callbacks. The method returns with nothing started if a request is
     * already in flight, the order array is empty, or the index has run past its end.
     */
    synchronized void tryNetwork() {
    	if(_bTryingNetworks) return;
    	_bTryingNetworks = true;
    	if(g_arrNetworkOrder == null || g_arrNetworkOrder.length == 0) {
    		_bTryingNetworks = false;
    		return;
    	}
    	int iCurrNetworkIndex = _iCurrNetworkIndex;
    	if(iCurrNetworkIndex >= g_arrNetworkOrder.length) {
    		_bTryingNetworks = false;
    		return;
    	}    	
    	AD_NETWORK eAdNetwork = g_arrNetworkOrder[iCurrNetworkIndex];
    	// The index advances before dispatch, so a failure callback or the catch below moves on to
    	// the next network instead of repeating this one.
    	_iCurrNetworkIndex++;
    	
    	try {
	    	switch(eAdNetwork) {
	    	case AMAZON:
	    		tryAmazon();
	    		break;
	    	case ADMOB:
	    		tryAdmob();
	    		break;
	    	case MOPUB:
	    		tryMopub();
	    		break;
	    	case RETRY_NETWORKS:
	    		// The flag is cleared before retryNetworks so that the delayed message passes the
	    		// handler's !_bTryingNetworks check.
	    		_iCurrNetworkIndex = 0;
	    		_bTryingNetworks = false;
	    		retryNetworks();
	    		break;
	    	default:
	    		_bTryingNetworks = false;
	    		break;
	    	}
    	}
    	catch(Exception e) {
        	/* Make sure no weird exception keeps us from trying a different network. */
    		_bTryingNetworks = false;
    		// The recursion always ends: each call advances the index, and RETRY_NETWORKS
    		// schedules a delayed retry instead of recursing.
    		tryNetwork();
    	}
    }

    /**
     * The return intent travels through the IntentExtraUtils singleton under
     * EXTRA_KEY_RETURN_INTENT rather than as an intent extra; onCreate reads it back with the same
     * key.
     */
    static public void showInterstitialAd(Context context, Intent returnIntent) {
		Intent intent = new Intent(context, InterstitialAdActivity.class);
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		context.startActivity(intent);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interstitial_ad_activity);
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
		// The ad cascade starts separately in onStart, so the dialog and an ad can appear at the
		// same time.
		promptToUpgrade();
	}
	void promptToUpgrade() {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.menu_upgrade)
        .setMessage(R.string.paid_toast)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	goBack();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
            	goBack();				
			}
		})
        .create();
		_alertDialog = alertDialog;
		alertDialog.show();				
	}
	
	void tryAmazon() {
		// gAppCtx is a static shared with ApsAmazonBannerCustomEvent. It is claimed only when
		// empty, and the Amazon interstitial below is built on it, which may be another Activity.
		if(ApsAmazonBannerCustomEvent.gAppCtx == null)
			ApsAmazonBannerCustomEvent.gAppCtx = this;
		// If some other code stored a non-Activity context, Amazon is skipped and the next network
		// is tried.
		if(!(ApsAmazonBannerCustomEvent.gAppCtx instanceof Activity)) {
			_bTryingNetworks = false;
			tryNetwork();
			return;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			/* Amazon ads are only used on API 19 and above. */
			_bTryingNetworks = false;
			tryNetwork();
			return;
		}
		
		String appKey = AMAZON_APP_KEY;
	    if(ApplicationUtils.isD(this))
	    	appKey = "78f3798cd6cda2f478643a12575536ba";
    	ApsAmazonBannerCustomEvent.initializeAmazonAps(this, appKey);
		_amazonInterstitialAd = null;
		// The request object is built once with the interstitial slot size and reused by every
		// later Amazon attempt.
		if(_amazonAdLoader == null) {	
			/* Setup AAK adSize and slotUUID. */
	        String slotUUID = AMAZON_SLOTID;	        
		    if (ApplicationUtils.isD(this)) {
		    	slotUUID = "9f44e677-c186-416b-8ef7-a4adf584ebcb";
		    }
	        _amazonAdLoader = new DTBAdRequest();
	        _amazonAdLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(slotUUID));        	
		}
    	
	    /* Request AAK ad from Amazon. */
		_amazonAdLoader.loadAd(new DTBAdCallback() {

		    @Override
		    public void onFailure(final AdError adError) {
		        // While paused, only the flag is cleared; onStart later resumes from the current
		        // index.
		        if(_bIsPaused) {
					_bTryingNetworks = false;
		        	return;
		        }
		        
				_bTryingNetworks = false;
				tryNetwork();
		    }

		    @Override
		    public void onSuccess(final DTBAdResponse dtbAdResponse) {
				/* Create Interstitial AAK */
				_amazonInterstitialAd = new DTBAdInterstitial(ApsAmazonBannerCustomEvent.gAppCtx, 
						new DTBAdInterstitialListener() {
					/* Called when the interstitial fails to load; try the next network. */
					@Override
					public void onAdFailed(final View adView) {
				        if(_bIsPaused) {
							_bTryingNetworks = false;
				        	return;
				        }
						
						_bTryingNetworks = false;
						tryNetwork();
					}
					/* Called when interstitial intent is closed */
					@Override
					public void onAdClosed(final View adView) {
						goBack();
					}				
					/* Called when ad is really showing to user */
					@Override
					public void onImpressionFired(final View adView) {
					}
					/* Called when permission to leave the application is given. */
					@Override
					public void onAdLeftApplication(final View adView) {
					}
					@Override
					public void onAdOpen(final View adView) {
					}
					@Override
					public void onAdLoaded(final View adView) {
						/* Show AAK */
						_amazonInterstitialAd.show();
					}
					/**
					 * Called when a click event occurs from the ad view.
					 * @param adView the ad view that fired the event.
					 */
					@Override
					public void onAdClicked(View adView) {
					}
				});
				// The bid information from the load response is passed to fetchAd; the listener's
				// onAdLoaded shows the interstitial and onAdClosed leaves through goBack.
				String bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
				/* Fetch AAK Ad from Amazon and show it when loaded. */
				_amazonInterstitialAd.fetchAd(bidInfo);
		    }
		});
	}

	/**
	 * Loads with a fresh AdRequest each time. On success the ad is shown immediately; a load or
	 * show failure moves the cascade on, and a dismissal calls goBack.
	 */
	void tryAdmob() {
		GooglePlayServicesAdapterConfiguration.initializeAdmobSdk(this);
		String adUnitId = ADMOB_AD_UNIT_ID;
		if (ApplicationUtils.isD(this)) {
            adUnitId = "ca-app-pub-3940256099942544/1033173712";
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
		    @Override
		    public void onAdLoaded(InterstitialAd interstitialAd) {
		        _admobInterstitialAd = interstitialAd;
		        Log.i(TAG, "onAdLoaded");
		        _admobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						_admobInterstitialAd = null;
						goBack();
					}
		            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
		                _admobInterstitialAd = null;
				        if(_bIsPaused) {
							_bTryingNetworks = false;
				        	return;
				        }
						
						_bTryingNetworks = false;
						tryNetwork();
		            }
		            public void onAdShowedFullScreenContent() {
		            }
		        });
		        _admobInterstitialAd.show(InterstitialAdActivity.this);

		    }
		    @Override
		    public void onAdFailedToLoad(LoadAdError loadAdError) {
		        Log.i(TAG, loadAdError.getMessage());
		        _admobInterstitialAd = null;
		        
		        // Same pause rule as the other networks: clear the flag and let onStart resume the
		        // cascade.
		        if(_bIsPaused) {
					_bTryingNetworks = false;
		        	return;
		        }
		        
				_bTryingNetworks = false;
				tryNetwork();
		    }		    
		});
	}
	/**
	 * The MoPub interstitial and its listener are created once per activity; later calls only set
	 * testing mode and call load again on the same object.
	 */
	void tryMopub() {
		if (_mopubInterstitialAd == null) {
            if (ApplicationUtils.isD(getApplicationContext())) {
            	_mopubInterstitialAd = new MoPubInterstitial(this, "0737eb4ec98b462f8625f2f68c02d9d7");
            } else {
				_mopubInterstitialAd = new MoPubInterstitial(this, MOPUB_INTERSTITIAL_AD_UNIT_ID);
            }

			_mopubInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
				/**
				 * Called when an interstitial has successfully loaded.
				 *
				 * @param interstitial
				 */
				@Override
				public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			        if(_bIsPaused) {
						_bTryingNetworks = false;
			        	return;
			        }
					
					// Marking the ad as showing keeps onStart and the handler from starting
					// another network while it is on screen.
					_bShowingAd = true;
					_mopubInterstitialAd.show();
				}

				/**
				 * Called when an interstitial has failed to fetch.
				 *
				 * @param interstitial
				 * @param errorCode
				 */
				@Override
				public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
			        if(_bIsPaused) {
						_bTryingNetworks = false;
			        	return;
			        }
					
					_bTryingNetworks = false;
					tryNetwork();
				}

				/**
				 * Called when an interstitial has been shown.
				 *
				 * @param interstitial
				 */
				@Override
				public void onInterstitialShown(MoPubInterstitial interstitial) {
				}

				/**
				 * Called when an interstitial has been clicked.
				 *
				 * @param interstitial
				 */
				@Override
				public void onInterstitialClicked(MoPubInterstitial interstitial) {

				}

				/**
				 * Called when an interstitial is closed.
				 *
				 * @param interstitial
				 */
				@Override
				public void onInterstitialDismissed(MoPubInterstitial interstitial) {
					goBack();
				}
			});
		}

		if(ApplicationUtils.isD(getApplicationContext())) {
			_mopubInterstitialAd.setTesting(true);
		}
		
		// Loading is asynchronous; the result arrives through onInterstitialLoaded or
		// onInterstitialFailed above.
		_mopubInterstitialAd.load();
	}
	
	/**
	 * Message code used to post and remove the delayed retry on m_handler.
	 */
	final private static int HANDLER_INTERSTITIAL = 0xbeadbee0;
	Handler m_handler;
	Thread _threadSetup;
	/**
	 * Creates the handler lazily, on the first caller's thread, then replaces any pending retry
	 * with one 30 seconds ahead, so at most one is queued.
	 */
	synchronized void retryNetworks() {
		if(m_handler == null) {
			m_handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
					case HANDLER_INTERSTITIAL:
						if(_bIsPaused)
							break;
						// The cascade is skipped if a request is in flight or an ad is showing.
						if(!_bTryingNetworks && !_bShowingAd) {
							/* Try all networks. */
							tryNetwork();
						}
						break;
					}
				}				
			};
		}
		/*  Only try networks again after a fixed delay. */
		m_handler.removeMessages(HANDLER_INTERSTITIAL);
        final Message msg = m_handler.obtainMessage(HANDLER_INTERSTITIAL, this);
        m_handler.sendMessageDelayed(msg, 30 * 1000);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();

		// The thread only posts the work with runOnUiThread, so tryNetwork and the ad callbacks it
		// starts run on the UI thread.
		_threadSetup = new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!_bTryingNetworks && !_bShowingAd) {
							// After a paused failure the index may point past the last entry,
							// where tryNetwork does nothing, so it is wrapped back to the first
							// network.
							if(g_arrNetworkOrder != null 
									&& _iCurrNetworkIndex >= g_arrNetworkOrder.length)
								_iCurrNetworkIndex = 0;
							
							tryNetwork();
						}
					}
				});
			}
		};
		_threadSetup.start();
	}	
	
	@Override
	protected void onStop() {
		// Removes any pending retry so no network is tried while the activity is stopped.
		super.onStop();
		
		if(m_handler != null)
			m_handler.removeMessages(HANDLER_INTERSTITIAL);
		
		if(_threadSetup != null) {
			_threadSetup.interrupt();
			_threadSetup = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(_alertDialog != null && _alertDialog.isShowing())
			_alertDialog.dismiss();
		// The shared context is released only if it points to this activity, so a context stored
		// by other code is left in place.
		if(ApsAmazonBannerCustomEvent.gAppCtx == this)
			ApsAmazonBannerCustomEvent.gAppCtx = null;
		
		if(_admobInterstitialAd != null) {
			_admobInterstitialAd = null;
		}
		if(_mopubInterstitialAd != null) {
			try {
				// Exceptions thrown while destroying the MoPub object are ignored, so teardown
				// still finishes.
				_mopubInterstitialAd.destroy();
			}
			catch(final Exception e) {
			}
			_mopubInterstitialAd = null;
		}
	}	
	
    /**
     * The return intent is started before finish; when it is null, the activity only finishes.
     */
    void goBack() {
    	if(_returnIntent != null)
    		startActivity(_returnIntent);
    	finish();
    }
}
