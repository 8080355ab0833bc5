/*
 * Shows the showcase's welcome screen and routes the user onward. onCreate may open a reset
 * dialog, binds the click handlers and paints the status bar. The dialog's positive button reaches
 * this activity's onClick, which shows a toast and schedules a wipe of all app user data. The
 * start button opens the permission pages or the journey list, depending on a stored flag, and
 * five taps on the logo show the app version.
 */
package com.elnoro.mocashowcase;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.utils.MLog;
import com.elnoro.mocashowcase.permissions.PermissionsPagerActivity;

public class WelcomeActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
    private static final String TAG = "WELCOME";
    /**
     * Counts logo taps and drops back to zero whenever the version dialog opens, so the dialog
     * appears on the 5th, 10th and later multiples of five.
     */
    private int clickCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MLog.e("instance id: " + MOCA.getInstance().getId());

        super.onCreate(savedInstanceState);
        showResetPopupIfNeeded();

        setContentView(R.layout.welcome_activity);
        // Needs the layout set just above, since the required views for the @OnClick handlers are
        // looked up in it.
        ButterKnife.bind(this);

        // Opaque status bar in the primary dark color.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    private GoogleApiClient client;


    private void showResetPopupIfNeeded() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String v = b.getString("rewindButton");
            // Only the exact string "true" opens the prompt; a missing key gives null, which
            // equals rejects.
            if ("true".equals(v)) {
                promptReset();
            }
        }
    }

    private void promptReset() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Reiniciar showcase?");

        // set dialog message
        alertDialogBuilder
                .setMessage("Todos los datos, campañas y tiempos de espera serán reiniciados")
                .setPositiveButton("Reiniciar showcase", this)
                .setNegativeButton("Cancel", null);

        // show it
        alertDialogBuilder.show();
    }

    /**
     * Only the positive reset button is wired to this listener, so which is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        MLog.e("instance id: " + MOCA.getInstance().getId());

        try {

            // The toast shows first and the wipe runs 2500 ms later, so the message has time to
            // appear before the data clear stops the app.
            showRestartingMessage();
            wipeLocalData();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void wipeLocalData() {
        final Application app = getApplication();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ((ActivityManager)app.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            }
        };
        // A Handler built with no argument uses the calling thread's looper; onClick runs on the
        // main thread, so the wipe runs there too.
        new Handler().postDelayed(r, 2500);
    }

    private void showRestartingMessage() {
        Toast.makeText(WelcomeActivity.this, "Ajustes reiniciados. \nPor favor abre de nuevo la aplicación", Toast.LENGTH_LONG).show();
    }


    private void restartAppWithDelay() {

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated call
        // replaces the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(this.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
        this.finish();
    }

    @SuppressLint("CommitPrefEdits")

    private void clearSharedPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sp.edit();
        e.clear();
        // commit writes synchronously, so the cleared preferences are stored by the time this
        // returns.
        e.commit();
    }

    private void clearMocaDBs() {
        MOCA.LibContext mocaLibContext = MOCA.getLibContext();
        StorageManager storageManager = mocaLibContext.getStorageManager();
        storageManager.edit().clearAll();
    }




    @OnClick(R.id.startShowCaseBtn)
    public void startShowcaseClicked(View view) {
        // Disabling the button stops a second tap from launching another activity before finish
        // takes effect.
        view.setClickable(false);
        Intent intent;
        if (permissionsAlreadyRequested()) {
            intent = new Intent(WelcomeActivity.this, JourneysListActivity.class);
        } else {
            intent = new Intent(WelcomeActivity.this, PermissionsPagerActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.moca_logo)
    public void showAppVersion(){
        clickCounter++;
        if (clickCounter >= 5) {
            clickCounter = 0;
            new AlertDialog.Builder(this)
                    .setTitle("Version")
                    .setMessage(String.format("MOCA Showcase version: %s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
                    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private boolean permissionsAlreadyRequested() {
        // Any nonzero stored value counts as requested; a missing key defaults to 0 and sends the
        // user to the permission pages.
        int permissionsRequested = MOCAShowCaseApplication.getSharedPreferences().getInt("permissionsConfigured", 0);
        return (permissionsRequested != 0);
    }
}
