/*
 * Shows the splash layout for 400 ms, then opens WelcomeActivity and finishes itself. On Lollipop
 * and later the logo view is passed as a shared element, so it animates into the welcome screen
 * under a matching transition name. Older versions start the activity without it.
 */
package com.elnoro.mocashowcase;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DISPLAY_LENGTH = 400;
    @BindView(R.id.mocaLogo) View mocaLogo;
    @BindView(R.id.splashLayout) View splashLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        ButterKnife.bind(this);

        // The Handler is created in onCreate on the main thread, so the Runnable runs on the UI
        // thread once the delay has passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startWelcomeActivity();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    private void startWelcomeActivity() {
        /**
         * Create an intent that will start the main activity.
         */
        Intent welcomeActivityIntent = new Intent(SplashActivity.this, WelcomeActivity.class);
        /**
         * Check for Lollipop and up to adapt transition based upon version
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The logo only moves between screens if this name matches the transitionName set on
            // both layouts.
            String mocaLogoTransitionName = getString(R.string.mocaLogoTransition);//android:transitionName in layout
            ActivityOptions transitionActivityOptions =
                    ActivityOptions.makeSceneTransitionAnimation(this, mocaLogo, mocaLogoTransitionName);
            startActivity(welcomeActivityIntent, transitionActivityOptions.toBundle());
        } else {
            startActivity(welcomeActivityIntent);
        }
        // Finishing means going back from the welcome screen does not return to the splash.
        finish();
    }
}
