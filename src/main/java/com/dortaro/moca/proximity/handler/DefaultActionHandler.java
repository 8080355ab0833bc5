/*
 * Decides whether a proximity action may fire and then carries it out, choosing between showing it
 * on screen and sending a local notification. The choice depends on whether the app is active with
 * a visible activity, or whether the action came from a tapped notification. checkActionFire
 * enforces a cooldown measured from the timestamp that actionDidFired records, so actionDidFired
 * has to be called after each fired action for the throttle to work. Most presentation methods
 * null-check their payload, record a display event with the tracker once the content is launched,
 * and otherwise fall back to a local push carrying the action's background alert.
 */
package com.dortaro.moca.proximity.handler;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.ui.WebPageActivity;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultActionHandler implements ActionHandler {
    private MediaPlayer _player;
    /**
     * Device time in milliseconds of the last fired action; null until the first one, so no
     * cooldown applies at start.
     */
    private Long _lastActionTimestamp = null;
    /**
     * Cooldown window: 5 * 1000 = 5000 ms during which later actions are held back.
     */
    private long _delayAfterActionMs = 5 * 1000;
    private MOCA.LibContext _context;
    private EventTracker _eventTracker;

    public DefaultActionHandler(MOCA.LibContext context) {
        _context = context;
        _eventTracker = _context.getTracker();
    }

    /**
     * Returns false while the library is not initialized. Otherwise an action from a tapped
     * notification always passes, and any other is blocked if less than the cooldown has passed
     * since the last one. With a last fire at 10,000 ms, a current time of 13,000 gives 3,000 <
     * 5,000 and is blocked, while 15,000 gives exactly 5,000 and fires. The action and object are
     * not consulted.
     */
    @Override
    public boolean checkActionFire(Situation s, Action action, Object object, Date currentTime) {
        boolean actionFire = true;

        if (!MOCA.initialized()) {
            actionFire = false;
        } else if (_lastActionTimestamp != null && s != Situation.PushClicked) {
            if (currentTime.getTime() - _lastActionTimestamp < _delayAfterActionMs) {
                actionFire = false;
            }
        }
        return actionFire;
    }

    @Override
    public void actionDidFired(Situation s, Action action, Object object) {
        MLog.d("ACTION fired: " + action.getCaption() + ", situation: " + s + ", content: " + action.getContent());
        // Uses the device clock rather than the currentTime passed to checkActionFire, so the two
        // need the same time base for the cooldown to hold.
        _lastActionTimestamp = System.currentTimeMillis();
    }

    protected boolean isApplicationInForeground() {

        // Both conditions are needed: the foreground paths post to, or start from, the top
        // activity, so it must exist as well as the state being Active.
        return _context.getApplicationState() == ApplicationState.Active && _context.getTopLevelActivity() != null;
    }

    protected void showMessageBox(String actionId, String message) {
        String title = SystemInfo.getAppName();
        showMessageBox(actionId, title, message);
    }

    protected void showMessageBox(String actionId, String title, final String message) {

        // Callers check isApplicationInForeground first; with no top activity this is null and the
        // call below throws.
        final Activity topActivity = _context.getTopLevelActivity();

        // Toasts have to be created on the UI thread; runOnUiThread runs the block at once when
        // already there and posts it otherwise.
        topActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast toast = Toast.makeText(topActivity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    protected void showWebViewWithUrl(Context ctx, String actionId, String urlString) {
        Intent i = new Intent(ctx, WebPageActivity.class);
        i.putExtra("com.dortaro.moca.ui.ACTION_URL", urlString);
        i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        // NEW_TASK is required when ctx is the Application rather than an activity, which
        // getParentContext returns when the app is in the background.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    protected void showWebViewWithHtml(Context ctx, String actionId, String htmlContent) {
        Intent i = new Intent(ctx, WebPageActivity.class);
        i.putExtra("com.dortaro.moca.ui.ACTION_EMBEDDED_HTML", htmlContent);
        i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    protected void sendLocalPush(String actionId, String alert, boolean autoDismiss) {
        // Sends the push with no category and no notification style.
        _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, null, null);
    }

    protected void sendLocalPush(String actionId, String alert, boolean autoDismiss, String category) {
        // The big-text style repeats the alert so that long text is fully readable when the
        // notification is expanded.
        _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, category, new NotificationCompat.BigTextStyle().bigText(alert));
    }

    /**
     * Relaunches the app through its own launcher intent; does nothing when the package has no
     * launchable activity.
     */
    protected void bringAppToFront() {
        Application app = _context.getApplication();
        Intent launchIntent = app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName());

        if (launchIntent != null) {
            app.startActivity(launchIntent);
        }
    }

    @Override
    public void didFiredShowLocalNotification(Situation s, Action action, String alert) {
        if (alert != null) {
            _eventTracker.trackActionDisplayed(action, "show_message", null, s);

            // The display is tracked before branching. From a tapped notification the alert is not
            // shown again and the app is only brought forward; otherwise it becomes a toast when
            // visible, or a local push in category "msg".
            if (s == Situation.PushClicked) {
                bringAppToFront();
            } else {
                if (isApplicationInForeground()) {
                    showMessageBox(action.getActionId(), alert);
                } else {
                    sendLocalPush(action.getActionId(), alert, false, "msg");
                }
            }
        }
    }

    private static Uri toUri(String url) {
        return Uri.parse(url);
    }

    @Override
    public void didFiredOpenUrl(Situation s, Action action, String url) {
        if (url != null) {
            // Opens on screen when the app is visible or the user tapped the notification;
            // otherwise only a push with the background alert is sent and nothing is tracked.
            if (canShowInForeground(s)) {
                openUrlOrCustomScheme(s, action, url);
            } else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    private void openUrlOrCustomScheme(Situation s, Action action, String url) {
        if (url != null) {
            // Any link starting with "http" opens in the in-app web page; every other scheme goes
            // to whatever app handles ACTION_VIEW.
            if (url.startsWith("https") || url.startsWith("http")) {
                _eventTracker.trackActionDisplayed(action, "open_url", url, s);
                showWebViewWithUrl(getParentContext(), action.getActionId(), url);
            } else {
                // Tracking follows startActivity, so a scheme with no handler throws, is logged
                // here, and is not counted as displayed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.getApplication().startActivity(intent);
                    _eventTracker.trackActionDisplayed(action, "open_url", url, s);
                } catch (Exception e) {
                    MLog.e("Invalid action URI: " + url, e);
                }
            }
        }
    }

    @Override
    public void didFiredShowHtml(Situation s, Action action, String htmlContent) {
        if (htmlContent != null) {
            if (canShowInForeground(s)) {
                _eventTracker.trackActionDisplayed(action, "show_html", null, s);
                showWebViewWithHtml(getParentContext(), action.getActionId(), htmlContent);
            } else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredPlayVideo(Situation s, Action action, String url) {
        if (url != null) {
            Context ctx = _context.getApplication();

            if (canShowInForeground(s)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, toUri(url));

                try {
                    if (!isYouTubeUri(url)) {
                        intent.setDataAndType(Uri.parse(url), "video/*");
                    }
                    // setFlags replaces all flags with NEW_TASK, which is required because ctx is
                    // the Application.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);

                    _eventTracker.trackActionDisplayed(action, "play_video", url, s);
                } catch (Exception ex) {
                    MLog.e("Invalid action URL: " + url, ex);
                }
            } else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    private static boolean isYouTubeUri(String link) {
        // The pattern is compiled on every call and matched case-insensitively; find() accepts a
        // match anywhere in the link.
        Pattern compiledPattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(link);
        return matcher.find();
    }

    private Context getParentContext() {
        // In the foreground the top activity launches the page on top of itself; in the background
        // the Application is used, which the NEW_TASK flag allows.
        return isApplicationInForeground() ? _context.getTopLevelActivity() : _context.getApplication();
    }

    private boolean canShowInForeground(Situation s) {
        // A tapped notification counts as foreground even with no visible activity;
        // getParentContext then falls back to the Application.
        return isApplicationInForeground() || s == Situation.PushClicked;
    }

    @Override
    public void didFiredShowImage(Situation s, Action action, String url) {
        if (url != null) {
            if (canShowInForeground(s)) {
                _eventTracker.trackActionDisplayed(action, "show_image", url, s);
                showWebViewWithUrl(getParentContext(), action.getActionId(), url);
            } else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredAddTag(Situation s, Action action, String tagName, String value) {
        // Tag name and value are passed on unchecked, null included.
        Instance instance = _context.getInstance();
        instance.addTag(tagName, value, action);
    }

    @Override
    public void didFiredPlaySound(Situation s, Action action, String soundName) {
        if (soundName == null || soundName.length() == 0) {
            MLog.e("Sound name cannot be empty or null");
            return;
        }

        try {
            // One player is reused across calls. Resetting it returns it to idle, cutting off a
            // sound still playing, so setDataSource is accepted.
            if (_player == null) {
                _player = new MediaPlayer();
            }
            _player.reset();

            // soundName is a path inside the app's assets; a missing file raises IOException,
            // which lands in the catch, so nothing plays and nothing is tracked.
            final AssetFileDescriptor afd = _context.getApplication().getAssets().openFd(soundName);
            _player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken it.
            afd.close();
            // prepare() is synchronous and blocks the calling thread until the asset is ready.
            _player.prepare();
            _player.setLooping(false);
            // Resetting on completion returns the player to idle.
            _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.reset();
                }
            });
            _player.start();

            // Caps playback in case the asset runs longer than the limit.
            stopPlayerDelayed(_player);

            _eventTracker.trackActionDisplayed(action, "play_sound", null, s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper bound on sound playback in seconds; becomes a 30 * 1000 = 30,000 ms delay.
     */
    private static final int MAX_NOTIFICATION_SOUND_SECONDS = 30;

    private void stopPlayerDelayed(final MediaPlayer player) {
        // A Handler built this way binds to the calling thread's Looper, so the caller's thread
        // needs one, and the stop later runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
            }
        }, MAX_NOTIFICATION_SOUND_SECONDS * 1000);
    }

    @Override
    public void didFiredShowCard(Situation s, Action action, String url, CardProvider provider) {
        if (url != null) {
            if (canShowInForeground(s)) {
                // The card link goes to a wallet app; tracking happens only when that app was
                // launched directly, since the store fallback returns false.
                boolean launched = launchPassWallet(_context.getApplication(), toUri(url), true);
                if (launched) {
                    _eventTracker.trackActionDisplayed(action, "show_card", url, s);
                }
            } else {
                sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
            }
        }
    }

    @Override
    public void didFiredCustomAction(Situation s, Action action, String customAttribute) {
        // Empty by default; subclasses may override
    }

    /**
     * Opens the pass in a specific wallet app when it is installed and returns true. Otherwise,
     * with launchGooglePlay set, it opens that app's store page. It returns false in that case,
     * and also when the context or package manager is null.
     */
    private static boolean launchPassWallet(Context applicationContext, Uri uri, boolean launchGooglePlay) {
        if (applicationContext != null) {
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                Intent startIntent = new Intent();
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.setAction(Intent.ACTION_VIEW);

                // A null launch intent means the package is not installed or has nothing
                // launchable; the intent is used only as a presence test.
                Intent passWalletLaunchIntent = packageManager.getLaunchIntentForPackage("com.attidomobile.passwallet");
                if (passWalletLaunchIntent != null) {
                    // wallet is installed

                    startIntent.setClassName("com.attidomobile.passwallet", "com.attidomobile.passwallet.activity.TicketDetailActivity");
                    startIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Targets the app's pass-detail activity with the pkpass MIME type so it opens
                    // the given file.
                    startIntent.setDataAndType(uri, "application/vnd.apple.pkpass");
                    applicationContext.startActivity(startIntent);

                    return true;
                } else if (launchGooglePlay == true) {

                    String strReferrer;
                    try {
                        // The card URL is encoded and passed as the store's referrer parameter;
                        // UTF-8 is always supported in Java, so the catch only guards the checked
                        // exception.
                        final String strEncodedURL = URLEncoder.encode(uri.toString(), "UTF-8");
                        strReferrer = "&referrer=" + strEncodedURL;
                    } catch (UnsupportedEncodingException e) {
                        MLog.wtf("Wrong passbook url encoding", e);
                        strReferrer = "";
                    }

                    // The market scheme opens the store app; when nothing handles it,
                    // ActivityNotFoundException switches to the store's web page over http.
                    try {
                        // try to start market app
                        startIntent.setData(Uri.parse("market://details?id=com.attidomobile.passwallet" + strReferrer));
                        applicationContext.startActivity(startIntent);
                    } catch (ActivityNotFoundException e) {
                        // not installed -> start google play in browser window
                        startIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.attidomobile.passwallet" + strReferrer));
                        applicationContext.startActivity(startIntent);
                    }
                }
            }
        }

        return false;
    }

}
