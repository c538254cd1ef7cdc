/*
 * Runs as a sticky Android service that, once an account of type "any.copy.io" exists, listens to
 * the primary clipboard and checks each change on an AsyncTask while a Parse user is logged in.
 * When the clip is new and the undo hint is not hidden in preferences, a full-screen overlay that
 * was added to the WindowManager at creation is made visible, then hidden after AppState's popup
 * delay through the main-thread Handler. Tapping the undo view hides the overlay and drops the
 * last saved note. A touch outside that view, or releasing the back key, only hides it. The
 * foreground notification is rebuilt on each start command and on every NotificationEvent from
 * EventBus.
 */
package io.any.copy.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import any.copy.io.R;

import com.parse.ParseUser;

import io.any.copy.entity.NotificationEvent;
import io.any.copy.receiver.ScreenLockActionReceiver;
import io.any.copy.view.ViewContainer;

import de.greenrobot.event.EventBus;

import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.AppUtil;
import unnamed.CrashReporter;
import unnamed.DaoUtil;
import unnamed.Logger;
import unnamed.NotificationHelper;
import unnamed.PasscodeManager;
import unnamed.TickerHelper;

/**
 * purpose, monitor the clip events and background running.
 */
public class AnyCopyService extends Service implements View.OnClickListener, View.OnTouchListener, ViewContainer.KeyEventHandler {

    private ClipboardManager clipboardManager;

    /**
     * Clip changes are ignored while no Parse user is current. The listener is only added in
     * onStartCommand when an account is found, and it is removed in onDestroy.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {
            if (ParseUser.getCurrentUser() != null)
                AnyCopyService.this.onClipChanged();
        }
    };

    /**
     * Set in onCreate and nulled after unregistering, so a second unregister call does nothing.
     */
    private ScreenLockActionReceiver screenLockReceiver;
    private Handler handler;

    private WindowManager windowManager;
    /**
     * Attached to the window once and removed only in onDestroy; showing and hiding it only
     * changes its visibility.
     */
    private ViewContainer popView;
    private View undoView;

    @Override
    public void onCreate() {
        // Registration is what lets onEvent receive NotificationEvent posts; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        registerScreenReceiver();
        initServices();
    }

    private void initServices() {
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        handler = new Handler();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        initViews();

    }


    private void initViews() {

        // Inflated without a parent because the WindowManager, not a view hierarchy, hosts it.
        popView = (ViewContainer) View.inflate(this, R.layout.pop_view, null);

        undoView = popView.findViewById(R.id.iv_undo);
        popView.setOnTouchListener(this);

        popView.setKeyEventHandler(this);

        undoView.setOnClickListener(this);

        int layoutType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // MATCH_PARENT on both axes covers the screen. Flags of 0 leave the window focusable and
        // touchable, which is what lets popView's key and touch handlers fire.
        WindowManager.LayoutParams lp =
                new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, layoutType, 0,
                        PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.TOP;

        addPopupView(lp);

    }


    /**
     * hasNewClip runs off the main thread, and the popup is only touched in onPostExecute on the
     * main thread.
     */
    private void startCheck() {
        new CopyCheckTask().execute();
    }

    private void showPopupIfNeeded() {
        // show pop hint
        if (!AppPreferences.getInstance().isUndoHidden()) {
            showPopup();
        }
    }

    /**
     * Runs on the AsyncTask worker thread. Only text that checkClipboard accepts replaces the
     * stored last clip, so rejected text never becomes the comparison baseline.
     */
    private boolean hasNewClip() {
        AppUtil.ensureAppState();
        // check clipboard status
        String note = AppUtil.readClipboardText(getApplicationContext(), clipboardManager);
        boolean result = AppUtil.checkClipboard(note, PasscodeManager.getInstance().getLastClip());
        if (result) {
            PasscodeManager.getInstance().setLastClip(note);
        }
        return result;
    }

    private void showPopup() {
        popView.setVisibility(View.VISIBLE);

        // The pending hide runs on the Handler made in onCreate; hidePopup clears it if the popup
        // closes first.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AnyCopyService.this.hidePopup();
            }
        }, AppState.getPopupBubbleDelay());

    }

    /**
     * clear the last saved note
     */
    public void clearLastNote() {
        // The default of -1 means no save time is stored, and only a positive timestamp triggers
        // deletion.
        long timestamp = AppPreferences.getInstance().getLongOrDefault("KEY_LAST_TIMESTAMP_TO_SAVE_NOTE",
                -1L);
        if (timestamp > 0) {
            DaoUtil.deleteDirtyNotesCreatedAt(timestamp);
        }

        // Clears the comparison baseline whether or not a note was deleted.
        PasscodeManager.getInstance().setLastClip(null);
    }

    private void unregisterScreenReceiver() {
        if (screenLockReceiver != null) {
            unregisterReceiver(screenLockReceiver);
            screenLockReceiver = null;
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenLockReceiver = new ScreenLockActionReceiver();
        registerReceiver(screenLockReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        unregisterScreenReceiver();
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        windowManager.removeView(popView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every clipboard listening and notification step below runs only when at least one
        // account of this type exists.
        Account[] accounts = AccountManager.get(this.getApplicationContext())
                .getAccountsByType("any.copy.io");

        if (accounts != null && accounts.length > 0) {

            // Keeps an account that is already set; otherwise the first one found is used.
            if (PasscodeManager.getInstance().getAccount() == null) {
                PasscodeManager.getInstance().setAccount(accounts[0]);
            }

            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cb.addPrimaryClipChangedListener(clipListener);

            if (!AppPreferences.getInstance().getBoolean(
                    getApplicationContext().getString(
                            R.string.pref_key_disable_notification))) {
                // On a START_STICKY restart the intent can be null, so the ticker then defaults to
                // off.
                updateForeground(intent != null && intent.getBooleanExtra("KEY_SHOW_TICKER", false), true);
            }

        }

        // Asks the system to recreate the service after it is killed, so the clipboard listener
        // gets re-added.
        return START_STICKY;
    }

    @TargetApi(16)
    private void updateForeground(boolean showTicker,
                                  boolean showNotification) {
        // Always leaves foreground first, so a false showNotification ends foreground state and a
        // true one replaces the old notification.
        stopForeground(true);
        if (showNotification) {
            // A constant id drawn from a fixed string keeps every rebuild in the same notification
            // slot.
            startForeground("ANY_COPY_GOING_NOTIFICATION".hashCode(), NotificationHelper.buildNotification(showTicker));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug("ClipboardMonitorService", ":::onBind:");
        return null;
    }


    public void onEvent(NotificationEvent notificationEvent) {
        // The ticker is never shown on event-driven updates; only the event decides whether the
        // notification stays.
        updateForeground(false, notificationEvent.isShowNotification());
    }

    private synchronized void onClipChanged() {
        startCheck();
    }

    public void hideTicker() {
        TickerHelper.setVisible(false);
    }

    private void addPopupView(WindowManager.LayoutParams lp) {
        windowManager.addView(popView, lp);
    }

    @Override
    public void onClick(View v) {
        // Hides first, then deletes the note saved at the stored timestamp and resets the last
        // clip.
        hidePopup();
        clearLastNote();
    }

    private void hidePopup() {
        // Skips work when already gone. Removing every callback also cancels the pending auto-hide
        // from showPopup.
        if (popView.getVisibility() != View.GONE) {
            try {
                handler.removeCallbacksAndMessages(null);
                popView.setVisibility(View.GONE);
                hideTicker();
            } catch (Exception e) {
                Logger.logException("AnyCopyService", e);
                CrashReporter.report(e);

            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        Rect frame = new Rect();

        undoView.getGlobalVisibleRect(frame);
        // Any touch outside the undo view's visible rect dismisses the popup.
        if (!frame.contains(x, y)) {
            hidePopup();
        }
        // Returning false leaves the touch unconsumed.
        return false;
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Only the release of back is acted on, so one press hides the popup once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            hidePopup();
        }
    }


    class CopyCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            return hasNewClip();
        }

        @Override
        protected void onPostExecute(Boolean newClip) {
            // hasNewClip returns a primitive boolean, so the boxed result here is never null.
            if (newClip) {
                showPopupIfNeeded();
            }
        }

    }

}
