/*
 * Base activity that adds three behaviours to BaseActivity: an optional two-press back exit, short
 * alpha animations that are cleared when the activity stops, and a blocking progress dialog around
 * background work. onStart and onStop also report the activity's simple class name to an optional
 * analytics class. That class is found by reflection once, and the result is cached in static
 * fields shared by every instance. Views passed to the animation helpers are remembered in a list
 * until onStop clears them, so their animations do not run past the visible lifetime of the
 * activity.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.obmetra.androidutils.FragmentationUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ForceFinishActivity extends BaseActivity {
    boolean _bEnableDoubleBackExit;
    Toast _toastPressBackAgainToExit;
    /**
     * Time of the last back press that was held back, or 0 until the first one; it sets the
     * two-second window and decides whether the toast is shown.
     */
    long _lLastBackMillis;
    ArrayList<View> _viewsSimpleAnimation;
    boolean _bLastBackIgnored;
    /**
     * Set by setIgnoreNextBackKey and reset by the next back key-up, whatever that key-up then
     * does.
     */
    private boolean _bIgnoreNextBackKey;

    /**
     * Tri-state cache: -1 means not yet checked, 0 means not available, 1 means both methods were
     * found.
     */
    static int g_iAnalyticsAvailable = -1;
    static Method g_analyticsStartActivity;
    static Method g_analyticsEndActivity;

    static boolean isAnalyticsAvailable() {
        // The flag is set to 0 before trying, so a missing class or method is remembered and the
        // reflective lookup runs only once.
        if (g_iAnalyticsAvailable < 0){
            g_iAnalyticsAvailable = 0;
            while (true) {  //just a way to break out of nested try blocks
                try {
                    Class<?> mobClass = Class.forName("com.mopub.mobileads.AnalyticsUtils");
                    if (mobClass == null) break;

                    if (g_analyticsStartActivity == null)
                        g_analyticsStartActivity = mobClass.getMethod("startActivity", Context.class, String.class);
                    if (g_analyticsEndActivity == null)
                        g_analyticsEndActivity = mobClass.getMethod("endActivity", String.class);

                    // Analytics counts as available only when both methods resolve; a thrown
                    // exception leaves the flag at 0.
                    if (g_analyticsStartActivity != null && g_analyticsEndActivity != null) {
                        g_iAnalyticsAvailable = 1;
                    }
                }catch (Exception ex){
                }
                break;
            }
        }

        return g_iAnalyticsAvailable == 1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The toast is cancelled so the exit hint does not stay on screen after the activity
        // leaves the foreground.
        if (_toastPressBackAgainToExit != null){
            _toastPressBackAgainToExit.cancel();
            _toastPressBackAgainToExit = null;
        }

        clearSimpleAnimation();

        // Reflection failures are swallowed so a failing analytics call does not break onStop;
        // onStart does the same.
        if (isAnalyticsAvailable()){
            try {
                if (g_analyticsEndActivity != null)
                    g_analyticsEndActivity.invoke(null, getClass().getSimpleName());
            }catch (Exception ex){
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isAnalyticsAvailable()){
            try {
                if (g_analyticsStartActivity != null)
                    g_analyticsStartActivity.invoke(null, getApplicationContext(), getClass().getSimpleName());
            }catch (Exception ex){
            }
        }
    }

    /**
     * When true user must press back again to exit.
     * @param bEnable
     */
    protected void setEnableDoubleBackExit(boolean bEnable){
        this._bEnableDoubleBackExit = bEnable;
    }

    protected void setIgnoreNextBackKey(){
        _bIgnoreNextBackKey = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // A canceled key-up, or one flagged by setIgnoreNextBackKey, is consumed without
            // effect; the flag is cleared on every back key-up, so it covers exactly one press.
            boolean procBack = !event.isCanceled() && !_bIgnoreNextBackKey;
            _bIgnoreNextBackKey = false;
            if (procBack){

                if (_bEnableDoubleBackExit){
                    // Worked example: a first press at 10000 ms shows the toast, stores 10000 and
                    // is consumed. A second press at 11500 ms falls within 2000 ms and goes to
                    // super, which by default finishes the activity. Had that press come at 13000
                    // ms, it would only store the new time, with no toast, since _lLastBackMillis
                    // is no longer 0.
                    if (System.currentTimeMillis() - _lLastBackMillis <= 2000){
                        //let super class handle by finishing activity
                    }else{

                        if (_lLastBackMillis == 0){
                            _toastPressBackAgainToExit = Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                            _toastPressBackAgainToExit.setGravity(Gravity.CENTER, 0, 0);
                            _toastPressBackAgainToExit.show();
                        }
                        _lLastBackMillis = System.currentTimeMillis();
                        return true;
                    }
                }

                return super.onKeyUp(keyCode, event);
            }else{
                return true;    //swallow
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /** simple animation uses alpha animation and is cleared when stopped. */
    public void clearSimpleAnimation(){

        if (_viewsSimpleAnimation != null){
            for (View view : _viewsSimpleAnimation){
                view.clearAnimation();
            }
            // Dropping the list means the next addSimpleAnimation call starts a fresh one.
            _viewsSimpleAnimation = null;
        }
    }

    public boolean addSimpleAnimation(Animation animation, View ... arrView){
        if (animation == null || arrView == null || arrView.length == 0){
            return false;
        }

        // Below API 14 nothing is animated and false is returned, the same result as null or empty
        // input.
        if (FragmentationUtils.getSdkInt() < 14){
            return false;
        }

        if (_viewsSimpleAnimation == null){
            _viewsSimpleAnimation = new ArrayList<View>();
        }

        for (View view : arrView){
            // A view that is already tracked is cleared first, so the animation restarts from its
            // beginning and the view is not added to the list twice.
            if (_viewsSimpleAnimation.contains(view)){
                view.clearAnimation();
                view.startAnimation(animation);
            }else{
                view.startAnimation(animation);
                _viewsSimpleAnimation.add(view);
            }
        }
        return true;
    }

    static Animation g_animationFadeIn;
    static Animation g_animationFadeOut;

    public boolean addSimpleAnimationFadeIn(long durationMillis, View ... arrView){
        if (FragmentationUtils.getSdkInt() < 14){
            return false;
        }
        // The fade is built once and shared by every instance, so the duration passed on the first
        // call is kept for all later calls.
        if (g_animationFadeIn == null) {
            g_animationFadeIn = new AlphaAnimation(0, 1);
            g_animationFadeIn.setInterpolator(new AccelerateInterpolator());
            g_animationFadeIn.setDuration(durationMillis);
        }
        return addSimpleAnimation(g_animationFadeIn, arrView);
    }

    public boolean addSimpleAnimationFadeOut(long durationMillis, View ... arrView){
        if (FragmentationUtils.getSdkInt() < 14){
            return false;
        }
        // Same caching as the fade-in: only the first durationMillis takes effect.
        if (g_animationFadeOut == null) {
            g_animationFadeOut = new AlphaAnimation(1, 0);
            g_animationFadeOut.setInterpolator(new AccelerateInterpolator());
            g_animationFadeOut.setDuration(durationMillis);
        }
        return addSimpleAnimation(g_animationFadeOut, arrView);
    }

    /** Fades the view in when it becomes VISIBLE and fades it out when it stops being VISIBLE, over 500 millis. */
    public void setViewVisibilityWithAnimation(View view, int newVisibility){
        if (view == null){
            return;
        }else{
            int oldVisibility = view.getVisibility();
            // Nothing changes when the visibility does not cross VISIBLE; for example, a request
            // to go from INVISIBLE to GONE leaves the view INVISIBLE.
            if (newVisibility == View.VISIBLE){
                if (oldVisibility != View.VISIBLE){
                    view.setVisibility(newVisibility);
                    addSimpleAnimationFadeIn(500, view);
                }
            }else{
                if (oldVisibility == View.VISIBLE){
                    view.setVisibility(newVisibility);
                    addSimpleAnimationFadeOut(500, view);
                }
            }
        }
    }

    protected void runInBackgroundThenInUi(String titleBar, String message, Runnable runNow, Runnable runLater){
        // The dialog is indeterminate and not cancelable, so the user waits until the background
        // work ends.
        final ProgressDialog progress = ProgressDialog.show(this, titleBar, message, true, false);
        new Thread() {
            public void run() {
                // Exceptions from runNow are swallowed, and the finally block still dismisses the
                // dialog and posts runLater to the UI thread, so runLater runs whether or not
                // runNow succeeded.
                try {
                    runNow.run();
                }
                catch (Exception e) {
                }
                finally {
                    // dismiss the progress dialog
                    progress.dismiss();
                    runOnUiThread(runLater);
                }
            }
        }.start();
    }

    protected void runInBackgroundThenInUi(int idResourceTitle, int idResourceMessage, Runnable runNow, Runnable runLater){

        // Resolves both string resources on the calling thread and delegates to the String
        // overload.
        Resources res = getResources();
        String title = res.getString(idResourceTitle);
        String message = res.getString(idResourceMessage);
        runInBackgroundThenInUi(title, message, runNow, runLater);
    }


}
