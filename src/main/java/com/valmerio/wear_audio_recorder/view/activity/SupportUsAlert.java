/*
 * Builds and shows a list dialog over the given activity, with a long support message as its title
 * and three fixed items; tapping an item shows a short toast with that item's index.
 */
package com.valmerio.wear_audio_recorder.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.valmerio.wear_audio_recorder.AppMobile;

public class SupportUsAlert {

    static public void verticalAlert (final Activity activity) {

        String[] items = {"item01", "item02", "item03"};

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Support Us! \n Your donation or subscription helps us develop the program and add new features! After payment, advertising will be disabled!"

        ).setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The toast uses the application-wide context from AppMobile, not the activity
                // passed in.
                Toast.makeText(AppMobile.context, "clicked " + which, Toast.LENGTH_SHORT).show();

                switch (which) {
                }
            }
        });

        // The activity must still be running when show() is called, because the dialog's window is
        // attached to it.
        AlertDialog alert = ad.create();
        alert.show();

    }//verticalAlert
}
