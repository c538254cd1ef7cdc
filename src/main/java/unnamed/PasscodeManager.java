/*
 * Holds process-wide lock and session state in a lazily created singleton: the stored passcode
 * record, account and flags, a note list, a counter and the last clipboard text. A pin is checked
 * by hashing the decimal salt followed by the pin and comparing the result with the stored hash.
 * launchValidationIfNeeded looks at the passcode's active flag and the seconds since the recorded
 * stop, then decides whether to start PasscodeValidationActivity from the activity passed to
 * setActivity. The record loads from DaoUtil on first use; savePin and the count, interval and
 * reset methods write it back.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import io.any.copy.activity.AndroidApplication;
import io.any.copy.activity.PasscodeValidationActivity;
import io.any.copy.entity.LocalNote;
import io.any.copy.entity.Passcode;

import java.security.SecureRandom;
import java.util.List;

/**
 * Singleton helper class for managing/storing passcode information
 */
public class PasscodeManager {

  /**
   * Static, so it is shared by every caller. It must be kept current, because
   * launchValidationIfNeeded starts the lock screen from it.
   */
  private static Activity currentActivity;

  /**
   * ensurePasscode fills this only while it is null, so a record given to setPasscode stays in use
   * without a reload.
   */
  private Passcode passcode;

  private Account account;
  private boolean syncEnabled;
  private boolean pinEntered = false;
  private boolean exitRequested = false;
  /**
   * NotificationHelper uses these titles only when the list holds exactly three entries.
   */
  private List<LocalNote> notes;
  private int counter;

  private String lastClip;

  private boolean unlocked = false;

  private PasscodeManager() {
  }

  public static PasscodeManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public Account getAccount() {
        return account;
    }

  public void setAccount(Account account) {
    this.account = account;
  }

  public boolean getPinEntered() {
        return pinEntered;
    }

  public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    /**
     * Get the current sync enablement state
     * @return syncEnabled
     */
  public boolean getSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

  public boolean getExitRequested() {
        return exitRequested;
    }

  public void setExitRequested(boolean exitRequested) {
    this.exitRequested = exitRequested;
  }

  public boolean getUnlocked() {
        return unlocked;
    }

  public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

  public LocalNote getSecondNote() {
        return notes != null && notes.size() > 1 ? notes.get(1) : null;
    }

  public int getCounter() {
    return counter;
  }

  public void setCounter(int counter) {
    this.counter = counter;
  }

  /**
   * n may be negative. No bounds are applied, so the counter wraps on Java int overflow.
   */
  public int incrementCounter(int n) {
    counter += n;
    return getCounter();
  }

  public int decrementCounter(int n) {
    counter -= n;
    return getCounter();
  }

  public Activity getActivity() {
    return currentActivity;
  }

  public synchronized void setActivity(Activity activity) {
      currentActivity = activity;
  }

    public List<LocalNote> getNotes() {
        return notes;
    }

    /**
     * Returns the package name and label of the first process at foreground importance. A process
     * name that is not an installed package is skipped after printing its stack trace, and null
     * means no process matched.
     */
    public String[] findForegroundApp() {
    ActivityManager activityManager = (ActivityManager) AndroidApplication.getInstance()
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager
        .getRunningAppProcesses();
    if (runningAppProcessInfoList != null) {
      for (ActivityManager.RunningAppProcessInfo app : runningAppProcessInfoList) {
        if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          PackageManager packageManager = AndroidApplication.getInstance().getPackageManager();
          try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(app.processName, 0);
            return new String[]{appInfo.packageName,
                packageManager.getApplicationLabel(appInfo).toString()};
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return null;

  }

  /**
   * True only when a process named exactly as this app's package runs at foreground importance; a
   * null process list counts as not in the foreground.
   */
  public boolean isAppInForeground() {
    ActivityManager activityManager =
        (ActivityManager) AndroidApplication.getInstance()
            .getSystemService(Context.ACTIVITY_SERVICE);
    String packageName = AndroidApplication.getInstance().getPackageName();
    List<ActivityManager.RunningAppProcessInfo> appProcesses =
        activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.processName.equals(packageName)
          && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }

  private static boolean lockEnabled = false;
  /**
   * Measured in seconds of SystemClock.elapsedRealtime. The initial -1000000 makes isTimedOut
   * true: at 500 s of uptime the gap is 1000500 s, which is over any interval below 16675 minutes.
   */
  private static long lastAppStopTime = -1000000;
  private static boolean useTimeout = true;

  public boolean getLockEnabled() {
    return lockEnabled;
  }

  public void setLockEnabled(boolean lockEnabled) {
        PasscodeManager.lockEnabled = lockEnabled;
    }

    /**
     * Rehashes the candidate with the stored salt; only an exact match of the two hash strings
     * passes.
     */
    public boolean checkPin(String pin) {
    ensurePasscode();
    String hash = hashPin(passcode.getSalt(), pin);
    return passcode.getPin().equals(hash);
  }

    public void setNotes(List<LocalNote> notes) {
        this.notes = notes;
    }

  public void setPasscode(Passcode passcode) {
    this.passcode = passcode;
  }

  private void ensurePasscode() {
    if (passcode == null) {
      // DaoUtil.loadPasscode may still return null, and callers other than launchValidationIfNeeded
      // dereference passcode without checking.
      passcode = DaoUtil.loadPasscode();
    }
  }

  public void savePin(String pin) {
    ensurePasscode();
    // A new 64-bit salt is drawn on every save, so the same pin stores a different hash each time.
    // Status 1 is the counterpart of the 0 that resetPasscode sets.
    long salt = new SecureRandom().nextLong();
    String encodeValue = hashPin(salt, pin);
    passcode.setSalt(salt);
    passcode.setPin(encodeValue);
    passcode.setStatus(1);
    DaoUtil.updatePasscode(passcode);
  }

  public boolean launchValidationIfNeeded() {

    ensurePasscode();

    // if the lock is not active, just continue with the current screen
    if (passcode == null || !passcode.isActive()) {
      return false;
    }

    // if timeout is expired or it is not in use
    if (!isTimedOut() && useTimeout) {
      return false;
    }

    // if there is no current activity, there is nothing to launch
    if (currentActivity != null) {
      // if the current activity is an instance of lock screen,
      // don't launch again, if it's not, launch lock screen
      if (!(currentActivity instanceof PasscodeValidationActivity)) {
        Intent intent = new Intent(currentActivity, PasscodeValidationActivity.class);
        intent.putExtra("passcode_validation_intent", 0);
        // True is returned only here, after the lock screen is started for a result with request
        // code 0.
        currentActivity.startActivityForResult(intent, 0);
        return true;
      }
    }

    return false;
  }

  /**
   * Records the last time the app was stopped.
   */
  public void recordAppStopTime() {
    // The stored time changes only once it no longer holds the initial -1000000, so
    // setLastAppStopTime must set another value before stops are recorded.
    if (lastAppStopTime != -1000000) {
      lastAppStopTime = (SystemClock.elapsedRealtime() / 1000);
    }
    Logger.logInfo("SettingsHelper", "lastAppStopTime = " + lastAppStopTime);
  }

  public void setLastAppStopTime(long lastTimeStamp) {
    lastAppStopTime = lastTimeStamp;
  }

  private boolean isTimedOut() {
    ensurePasscode();
    long currentTime = SystemClock.elapsedRealtime() / 1000;
    long elapsedTime = (currentTime - lastAppStopTime) / 1;
    // The interval is in minutes and the times are in seconds; an elapsed time equal to the
    // interval counts as timed out.
    long passcodeTime = (passcode.getInterval() * 60L) / 1;
    return elapsedTime >= passcodeTime;
  }

  private String hashPin(long salt, String pin) {
    // The salt is written in decimal with the pin appended, e.g. salt 42 and pin 1234 hash the
    // text 421234.
    return CryptoUtils.getInstance().hash(Long.toString(salt) + pin, HashType.DEFAULT).toString();
  }

  public boolean getUseTimeout() {
    return useTimeout;
  }

  public void setUseTimeout(boolean useTimeout) {
    PasscodeManager.useTimeout = useTimeout;
  }

  public void setPasscodeCount(int count) {
    ensurePasscode();
    passcode.setCount(count);
    DaoUtil.updatePasscode(passcode);
  }

  public void resetPasscode() {
    ensurePasscode();
    passcode.setPin("");
    passcode.setSalt(0L);
    passcode.setCount(0);
    passcode.setStatus(0); // inactive
    DaoUtil.updatePasscode(passcode);
  }

  public void setPasscodeInterval(int interval) {
    ensurePasscode();
    passcode.setInterval(interval);
    DaoUtil.updatePasscode(passcode);
  }

  public int getPasscodeInterval() {
    ensurePasscode();
    return passcode.getInterval();
  }

  public boolean isPasscodeActive() {
    ensurePasscode();
    return passcode.isActive();
  }

  public int getPasscodeCount() {
    ensurePasscode();
    return passcode.getCount();
  }

  /**
   * Set the last clipboard text
   */
  public void setLastClip(String lastClip) {
    this.lastClip = lastClip;
  }

  public String getLastClip() {
    return this.lastClip;
  }

  /**
   * The JVM creates INSTANCE once, when getInstance first touches SingletonHolder.
   */
  static class SingletonHolder {

    public static final PasscodeManager INSTANCE = new PasscodeManager();

  }
}
