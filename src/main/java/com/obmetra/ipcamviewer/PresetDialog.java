/*
 * Shows a dialog with one home button and twenty preset buttons, placed at the bottom of the
 * screen. When a button is tapped, the dialog reports it as a number through a callback and then
 * closes. All buttons share one click listener, which reads the number from the tapped button's
 * own label text.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obmetra.common.StringUtils;

public class PresetDialog {

   public static interface CallbackInterface {
      /**
       * Receives the number parsed from the tapped button's label.
       */
      void notifyPreset(int value);
   }

   /**
    * homeButtonEnabled controls only the home button, and presetButtonsEnabled controls all twenty
    * numbered ones; disabled buttons send no clicks. callback must be non-null, because the
    * listener calls it without a check.
    */
   public static void askPresetDialog(Activity parent, String strTitle, boolean homeButtonEnabled, boolean presetButtonsEnabled, CallbackInterface callback) {
      View view = LayoutInflater.from(parent).inflate(R.layout.preset_dialog, null);

      final AlertDialog dialog = new AlertDialog.Builder(parent)
         .setTitle(strTitle)
         .setView(view)
         .create();

      // Because one listener serves every button, the preset number comes from the label text and
      // not from the button id.
      View.OnClickListener listener = new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            // StringUtils.toint is given 0 as its fallback argument.
            int iPreset = StringUtils.toint(((Button)arg0).getText().toString(), 0);
            callback.notifyPreset(iPreset);
            // The dialog is dismissed only after the callback returns, so the callback runs while
            // the dialog is still shown.
            dialog.dismiss();
         }
      };

      Button btnHome = (Button)view.findViewById(R.id.home);
      btnHome.setEnabled(homeButtonEnabled);
      btnHome.setOnClickListener(listener);

      Button btnP1 = (Button)view.findViewById(R.id.p1);
      btnP1.setEnabled(presetButtonsEnabled);
      btnP1.setOnClickListener(listener);

      Button btnP2 = (Button)view.findViewById(R.id.p2);
      btnP2.setEnabled(presetButtonsEnabled);
      btnP2.setOnClickListener(listener);

      Button btnP3 = (Button)view.findViewById(R.id.p3);
      btnP3.setEnabled(presetButtonsEnabled);
      btnP3.setOnClickListener(listener);

      Button btnP4 = (Button)view.findViewById(R.id.p4);
      btnP4.setEnabled(presetButtonsEnabled);
      btnP4.setOnClickListener(listener);

      Button btnP5 = (Button)view.findViewById(R.id.p5);
      btnP5.setEnabled(presetButtonsEnabled);
      btnP5.setOnClickListener(listener);

      Button btnP6 = (Button)view.findViewById(R.id.p6);
      btnP6.setEnabled(presetButtonsEnabled);
      btnP6.setOnClickListener(listener);

      Button btnP7 = (Button)view.findViewById(R.id.p7);
      btnP7.setEnabled(presetButtonsEnabled);
      btnP7.setOnClickListener(listener);

      Button btnP8 = (Button)view.findViewById(R.id.p8);
      btnP8.setEnabled(presetButtonsEnabled);
      btnP8.setOnClickListener(listener);

      Button btnP9 = (Button)view.findViewById(R.id.p9);
      btnP9.setEnabled(presetButtonsEnabled);
      btnP9.setOnClickListener(listener);

      Button btnP10 = (Button)view.findViewById(R.id.p10);
      btnP10.setEnabled(presetButtonsEnabled);
      btnP10.setOnClickListener(listener);

      Button btnP11 = (Button)view.findViewById(R.id.p11);
      btnP11.setEnabled(presetButtonsEnabled);
      btnP11.setOnClickListener(listener);

      Button btnP12 = (Button)view.findViewById(R.id.p12);
      btnP12.setEnabled(presetButtonsEnabled);
      btnP12.setOnClickListener(listener);

      Button btnP13 = (Button)view.findViewById(R.id.p13);
      btnP13.setEnabled(presetButtonsEnabled);
      btnP13.setOnClickListener(listener);

      Button btnP14 = (Button)view.findViewById(R.id.p14);
      btnP14.setEnabled(presetButtonsEnabled);
      btnP14.setOnClickListener(listener);

      Button btnP15 = (Button)view.findViewById(R.id.p15);
      btnP15.setEnabled(presetButtonsEnabled);
      btnP15.setOnClickListener(listener);

      Button btnP16 = (Button)view.findViewById(R.id.p16);
      btnP16.setEnabled(presetButtonsEnabled);
      btnP16.setOnClickListener(listener);

      Button btnP17 = (Button)view.findViewById(R.id.p17);
      btnP17.setEnabled(presetButtonsEnabled);
      btnP17.setOnClickListener(listener);

      Button btnP18 = (Button)view.findViewById(R.id.p18);
      btnP18.setEnabled(presetButtonsEnabled);
      btnP18.setOnClickListener(listener);

      Button btnP19 = (Button)view.findViewById(R.id.p19);
      btnP19.setEnabled(presetButtonsEnabled);
      btnP19.setOnClickListener(listener);

      Button btnP20 = (Button)view.findViewById(R.id.p20);
      btnP20.setEnabled(presetButtonsEnabled);
      btnP20.setOnClickListener(listener);


      // Gravity is set on the window attributes before show, so the dialog appears at the bottom
      // centre instead of the default centre.
      WindowManager.LayoutParams attrib = dialog.getWindow().getAttributes();
      attrib.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      dialog.getWindow().setAttributes(attrib);
      dialog.show();
   }
}
