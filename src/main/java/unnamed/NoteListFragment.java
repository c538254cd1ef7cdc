/*
 * Shows the notes of one folder in a list. The notes come from a cursor loader, and the fragment
 * lets the user open notes, step into child folders, lock or unlock folders with a key, and merge,
 * delete or move notes in a multi-choice action mode. The folder fields start from the LocalNote
 * argument in onActivityCreated. switchFolder saves them and puts a child folder in their place,
 * and reloadList puts the saved ones back. Both restart the loader, and onCreateLoader reads
 * whatever folder fields are current at that moment. onNotesLoaded swaps the cursor, switches
 * between the list, empty and loading states, reports to the host callback and applies any pending
 * scroll. Batch work runs in AsyncTasks that show a progress dialog and request a download sync
 * when they end.
 */
package unnamed;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import any.copy.io.R;

import com.melnykov.fab.FloatingActionButton;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.any.copy.activity.NoteSearchActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own loader callback, its floating add button's click listener, the list's
 * item click listener, and the callback for the folder picker and sort dialogs. The raw
 * LoaderCallbacks type is why onLoadFinished has to cast its arguments.
 */
public class NoteListFragment extends BaseAlertFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
    View.OnLongClickListener, AdapterView.OnItemClickListener, FolderPickerDialog.FolderPickerCallback, SortDialog.SortCallback {

  // the arguments
  private String folderTitle = null;
  /**
   * These fields name the folder whose notes are shown. onCreateLoader, the menu and the dialogs
   * all read them, so changing them takes effect on the next restartLoader.
   */
  private String folderObjectId = null;
  private Long folderId = null;
  private Integer folderLevel = null;
  private NoteFragmentCallback fragmentCallback = null;
  /**
   * Set by saveFolderFields and cleared by restoreFolderFields. It is true only while a child
   * folder entered through switchFolder is shown, and isNoteFolderTab reports it to the host.
   */
  private boolean fieldsSaved = false;
  /**
   * Only one level of saved folder fields exists. Two switchFolder calls in a row overwrite the
   * first saved folder with the first child, so reloadList returns to that child.
   */
  private String savedTitle = null;
  private String savedObjectId = null;
  private Long savedFolderId = null;
  private Integer savedFolderLevel = null;
  private boolean favoriteTab = false;
  private ProgressBar progressBar;
  private TextView emptyText;
  private View emptyView;
  private View rootView;

  /**
   * Looked up by a posted Runnable in onPrepareOptionsMenu while in batch mode. It is the target
   * that createPulseAnimator() shakes.
   */
  private View actionRateView;

  private ListView listView;
  /**
   * Computed once from the argument folder's title hash in loadFolderFields. switchFolder does not
   * change it, so loads for a child folder restart the same loader rather than creating a new one.
   */
  private int loaderId;
  private boolean loadAllNotes;
  private boolean sortDescending;
  private boolean initialized = false;
  private NoteCursorAdapter noteAdapter;
  private FloatingActionButton addButton;
  private boolean currentTab;
  /**
   * The key typed correctly in showUnlockDialog. It stays set after later folder changes and is
   * passed to the note viewer as "verifiedLock".
   */
  private String verifiedKey;
  /**
   * Changed only through setBatchMode. It is separate from the adapter's batch flag, which the
   * action mode callback sets.
   */
  private boolean batchMode;

  /**
   * Delegates with casts because the callback interface is raw. A loader that returns something
   * other than a Cursor would fail here with a ClassCastException.
   */
  @Override public void onLoadFinished(Loader loader, Object data) {
    onNotesLoaded((Loader<Cursor>) loader, (Cursor) data);
  }

  /**
   * Set by handleResultIntent when a result does not ask for scroll_to_top, and consumed by the
   * next onNotesLoaded. That call selects the position equal to the row count, so a load of 12
   * rows selects position 12.
   */
  private boolean pendingScrollTop;
  /**
   * The first visible row captured when a child folder is entered. It is restored after the reload
   * that reloadList triggers.
   */
  private int savedScrollPosition;
  private boolean restoreScrollPending;
  /**
   * Created lazily by schedulePulse. onDestroy cancels it and sets it back to null.
   */
  private Timer pulseTimer;

  /**
   * batchMode is checked twice: first on the timer thread to skip posting, then again on the UI
   * thread, because batch mode can end between the post and the run. A null getActivity() means
   * the fragment is detached, and then nothing is posted.
   */
  private class PulseTimerTask extends TimerTask {
    @Override public void run() {
      if (batchMode && getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {
          @Override public void run() {
            if (batchMode) {
              createPulseAnimator().start();
            }
          }
        });
      }
    }
  }

  /**
   * A pulse is scheduled only while the rating action can be shown. It fires once, 2 seconds
   * later, on the fragment's one Timer thread, cancelled in onDestroy, and is posted back to the UI
   * thread.
   */
  private void schedulePulse() {
    if (AppUtil.shouldShowRating()) {
      TimerTask pulseTask = new PulseTimerTask();
      if (pulseTimer == null) {
        pulseTimer = new Timer();
      }
      // Each call adds its own one-shot task, so calling setBatchMode(true) twice within 2 seconds
      // queues two pulses.
      pulseTimer.schedule(pulseTask, 2000);
    }
  }

  /**
   * Animates the rating action view with the default shake strength of 1, which gives swings of
   * plus or minus 3 degrees.
   */
  public ObjectAnimator createPulseAnimator() {
    return createPulseAnimator(actionRateView, 1f);
  }

  /**
   * Keyframes run over 1000 ms. The view shrinks to 0.9, grows to 1.1 and returns to 1.0, while it
   * rocks by plus or minus 3 times shakeFactor degrees. For example, shakeFactor = 1 gives a swing
   * of plus or minus 3 degrees, ending at 0.
   */
  public ObjectAnimator createPulseAnimator(View view, float shakeFactor) {
    return ObjectAnimator.ofPropertyValuesHolder(view,
        PropertyValuesHolder.ofKeyframe("scaleX", Keyframe.ofFloat(0.0F, 1.0F),
            Keyframe.ofFloat(0.1F, 0.9F), Keyframe.ofFloat(0.2F, 0.9F),
            Keyframe.ofFloat(0.3F, 1.1F), Keyframe.ofFloat(0.4F, 1.1F),
            Keyframe.ofFloat(0.5F, 1.1F), Keyframe.ofFloat(0.6F, 1.1F),
            Keyframe.ofFloat(0.7F, 1.1F), Keyframe.ofFloat(0.8F, 1.1F),
            Keyframe.ofFloat(0.9F, 1.1F), Keyframe.ofFloat(1.0F, 1.0F)),
        PropertyValuesHolder.ofKeyframe("scaleY", Keyframe.ofFloat(0.0F, 1.0F),
            Keyframe.ofFloat(0.1F, 0.9F), Keyframe.ofFloat(0.2F, 0.9F),
            Keyframe.ofFloat(0.3F, 1.1F), Keyframe.ofFloat(0.4F, 1.1F),
            Keyframe.ofFloat(0.5F, 1.1F), Keyframe.ofFloat(0.6F, 1.1F),
            Keyframe.ofFloat(0.7F, 1.1F), Keyframe.ofFloat(0.8F, 1.1F),
            Keyframe.ofFloat(0.9F, 1.1F), Keyframe.ofFloat(1.0F, 1.0F)),
        PropertyValuesHolder.ofKeyframe("rotation", Keyframe.ofFloat(0.0F, 0.0F),
            Keyframe.ofFloat(0.1F, -3.0F * shakeFactor), Keyframe.ofFloat(0.2F, -3.0F * shakeFactor),
            Keyframe.ofFloat(0.3F, 3.0F * shakeFactor), Keyframe.ofFloat(0.4F, -3.0F * shakeFactor),
            Keyframe.ofFloat(0.5F, 3.0F * shakeFactor), Keyframe.ofFloat(0.6F, -3.0F * shakeFactor),
            Keyframe.ofFloat(0.7F, 3.0F * shakeFactor), Keyframe.ofFloat(0.8F, -3.0F * shakeFactor),
            Keyframe.ofFloat(0.9F, 3.0F * shakeFactor), Keyframe.ofFloat(1.0F, 0)))
        .setDuration(1000);
  }

  /**
   * Only the "note" argument is set here. loadFolderFields also reads "currentTab", and
   * Bundle.getBoolean returns false when that key is absent.
   */
  public static NoteListFragment newInstance(LocalNote parentNote) {
    Bundle arguments = new Bundle();
    arguments.putSerializable("note", parentNote);
    NoteListFragment fragment = new NoteListFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override public void onResume() {
    super.onResume();
    // Context-menu registration follows the resumed state and is undone in onPause, so menu
    // registration and unregistration stay paired.
    registerForContextMenu(listView);
  }

  @Override public void onPause() {
    unregisterForContextMenu(listView);
    super.onPause();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Cancelling stops any pulse still queued from firing after the fragment is gone. Nulling the
   * field matters because a cancelled java.util.Timer cannot schedule again, and schedulePulse
   * only makes a new Timer when the field is null.
   */
  @Override public void onDestroy() {
    if (pulseTimer != null) {
      pulseTimer.cancel();
      pulseTimer = null;
    }
    super.onDestroy();
  }

  @Override public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
                                     Bundle aSavedInstanceState) {
    // The root view is inflated once and reused across view recreation. It must be detached from
    // its previous parent first, because Android throws when a view that already has a parent is
    // added to another container.
    if (rootView == null) {
      rootView = aInflater.inflate(R.layout.main_fragment, aContainer, false);
    }
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      parent.removeView(rootView);
    }
    listView = (ListView) rootView.findViewById(R.id.note_list);
    emptyView = rootView.findViewById(R.id.empty_view);
    emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
    progressBar = (ProgressBar) emptyView.findViewById(R.id.progress_bar);
    addButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
    return rootView;
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public boolean onLongClick(View aView) {
    // Returning false leaves the long press unconsumed, so the list's modal multi-choice handling
    // can still start the action mode.
    return false;
  }

  /**
   * An empty lockKey means the folder has no lock yet, so this dialog sets a new key. Otherwise it
   * removes the existing key, and the typed key must match the stored key after the same
   * decryption used in showUnlockDialog.
   */
  private void showUnlockPrompt(final long folderId, final String lockKey) {
    // A null lock string also counts as empty here, so a folder with no stored key gets the "lock"
    // variant of the dialog.
    boolean isUnlocked = TextUtils.isEmpty(lockKey);
    String title =
        getResources().getString(isUnlocked ? R.string.lock : R.string.remove_lock);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.key, null);
    final EditText editText = (EditText) layout.findViewById(R.id.edit_text_id);
    int hintResId = isUnlocked ? R.string.lock_hint : R.string.remove_lock_hint;
    editText.setHint(hintResId);
    builder.setView(layout);
    builder.setTitle(title);
    int negativeResId = isUnlocked ? R.string.key_hint : R.string.forget_key;
    builder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (isUnlocked) {
          showKeyHelpDialog();
        } else {
          showForgetKeyDialog(folderId);
        }
      }
    });
    // The positive listener is null at build time and attached in onShow. A click on that button
    // then no longer dismisses the dialog on its own, so wrong or empty input keeps it open with
    // an error hint.
    builder.setPositiveButton(R.string.ok, null);
    final AlertDialog dialog = builder.create();
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          // Forces the soft keyboard up as soon as the key field gains focus inside the dialog
          // window.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            String key = editText.getText().toString();
            if (!TextUtils.isEmpty(key)) {
              if (isUnlocked) {
                applyKeyLock(folderId, key);
                dialog.dismiss();
              } else if (TextUtils.equals(key, CryptoManager.getInstance()
                  .decryptOrDefault(lockKey, AppUtil.getHashedKey()))) {
                // An empty string passed to applyKeyLock clears the lock; it is not a key to set.
                applyKeyLock(folderId, "");
                dialog.dismiss();
              } else {
                showInputError(editText, R.string.key_does_not_match);
              }
            } else {
              showInputError(editText, R.string.invalid_input);
            }
          }
        });
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        onUnlockCancelled();
      }
    });
    dialog.show();
  }

  private void showKeyHelpDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.key_hint).setMessage(R.string.key_hint_detail);
    builder.setPositiveButton(R.string.ok, null);
    builder.create().show();
  }

  /**
   * A null or empty key means the lock is turned off, and that choice drives both the tracking
   * event name and the success texts. The confirmation appears only when DaoUtil.updateLock
   * reports at least one changed row; with 0 rows the user sees nothing.
   */
  private void applyKeyLock(long folderId, String key) {
    EventTracker.maybePrompt(getActivity(), !TextUtils.isEmpty(key) ? "turn_on_key" : "turn_off_key");
    int rows = DaoUtil.updateLock(folderId, key, true);
    if (rows > 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      int titleResId =
          !TextUtils.isEmpty(key) ? R.string.key_enabled_success : R.string.key_disabled_success;
      int detailResId = !TextUtils.isEmpty(key) ? R.string.key_enabled_success_detail
          : R.string.key_disabled_success_detail;
      builder.setTitle(titleResId).setMessage(detailResId);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      builder.create().show();
    }
  }

  /**
   * Asks for the account password instead of the folder key. A non-empty entry closes this dialog
   * and goes to verifyPassword; an empty one keeps it open with an error hint.
   */
  private void showForgetKeyDialog(final long folderId) {
    EventTracker.maybePrompt(getActivity(), "forget_key");
    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.password_edit_text, null);
    final EditText editText = (EditText) layout.findViewById(R.id.edit_text_id);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.password);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        onUnlockCancelled();
      }
    });
    builder.setPositiveButton(R.string.ok, null);
    builder.setView(editText);
    final AlertDialog dialog = builder.create();
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            String password = editText.getText() + "";
            if (!TextUtils.isEmpty(password)) {
              dialog.dismiss();
              verifyPassword(folderId, password);
            } else {
              showInputError(editText, R.string.invalid_input);
            }
          }
        });
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        onUnlockCancelled();
      }
    });
    dialog.show();
  }

  /**
   * Verifies the password by logging in to Parse in the background with the current account's
   * name. The progress dialog cannot be cancelled, so it stays until the callback runs.
   */
  private void verifyPassword(final long folderId, String password) {
    final String email = PasscodeManager.getInstance().getAccount().name;
    final ProgressDialog progress =
        ProgressDialog.show(getActivity(), getResources().getString(R.string.verifying_title),
            getResources().getString(R.string.verifying_message), true);
    progress.setCancelable(false);
    ParseUser.logInInBackground(PasscodeManager.getInstance().getAccount().name, password,
        new LogInCallback() {
          @Override public void done(ParseUser user, ParseException e) {
            // Any non-null user clears the folder's lock with a null key. Any failure, whatever
            // the exception, shows the wrong-password toast with the account email filled into the
            // message. The progress dialog is dismissed on both paths.
            handleLoginResult(user, e);
          }

          public void handleLoginResult(ParseUser user, ParseException exception) {
            if (user != null) {
              applyKeyLock(folderId, null);
            } else {
              Toast.makeText(getActivity(),
                  MessageBuilder.from(getResources().getString(R.string.wrong_password))
                      .put("email", email)
                      .format(), Toast.LENGTH_SHORT).show();
            }
            progress.dismiss();
          }
        });
  }

  /**
   * Called from outside after notes change folders. It only clears the checked rows, and only
   * while the adapter is in batch mode.
   */
  public void refreshAfterFolderChange() {
    if (noteAdapter.isBatchMode()) {
      clearSelection(false);
    }
  }

  /**
   * The checks run in order: upgrade gate, at least 2 notes, at most AppState.getMergeNote()
   * notes, then no locked notes. Only when all of them pass does a merge task start.
   */
  private void mergeNotes(long[] noteIds) {
    if (!PasscodeManager.getInstance().getExitRequested()) {
      showUpgradeDialog();
    } else if (noteIds == null || noteIds.length < 2) {
      // With a single note selected, the user gets both a toast and an info dialog. If
      // AppState.getMergeNote() returns 5, then selecting 6 notes takes the next branch instead.
      ToastHelper.showToast(R.string.merge_note);
      this.showMessageDialog(R.string.info, R.string.merge_note_too_few);
    } else if (noteIds.length > AppState.getMergeNote()) {
      this.showMessageDialog(R.string.info, R.string.merge_note_too_many);
    } else if (!warnLockedNotes(noteIds)) {
      MergeNotesTask task = new MergeNotesTask(CollectionUtils.toLongObjects(noteIds));
      task.execute();
    }
  }

  private void showUpgradeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.upgrade_required);
    builder.setMessage(AppState.isOnPromote() ? R.string.upgrade_required_detail_on_promotion
        : R.string.upgrade_required_detail)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            IntentNavigator.openPremiumSettings(getActivity());
          }
        });
    builder.create();
    builder.show();
  }

  /**
   * Returns true, blocking the merge, when any selected note yields a non-empty locked title. The
   * titles are joined with ", " and the trailing separator is cut off, so the locked titles "A"
   * and "B" appear as "A, B" in italics within the warning.
   */
  private boolean warnLockedNotes(long[] noteIds) {
    boolean result = false;
    StringBuilder builder = new StringBuilder();
    for (long l : noteIds) {
      String title = DaoUtil.getLockedTitleById(l);
      if (!TextUtils.isEmpty(title)) {
        builder.append(title).append(", ");
      }
    }
    if (builder.length() > 0) {
      builder.setLength(builder.length() - ", ".length());
      String title = getString(R.string.warning);
      showAlert(title, MessageBuilder.from(getString(R.string.merge_note_invalid_title))
          .put("locked", "locked", TextStyle.BOLD)
          .put("title", builder, TextStyle.ITALIC)
          .build());
      result = true;
    }
    return result;
  }

  /**
   * Unchecks every row except folder rows. Row 0 is unchecked as well only when
   * includeFirstRow is set.
   */
  private void clearSelection(boolean includeFirstRow) {
    // Rows are read through the adapter's cursor one by one, so this loop costs one cursor move
    // per row in the list.
    for (int i = 0; i < listView.getCount(); i++) {
      Cursor cursor = (Cursor) noteAdapter.getItem(i);
      int type = NoteCursorHelper.getType(cursor);
      if (type != 1) {
        listView.setItemChecked(i, false);
      }
    }
    if (includeFirstRow) {
      // Row 0 is unchecked here whatever its type, including a folder row skipped by the loop.
      listView.setItemChecked(0, false);
    }
  }

  /**
   * The picker receives the current folderId and the checked ids. It hands the ids back unchanged
   * through onFolderSelected.
   */
  private void showMoveDialog(long[] checkedNoteIds) {
    FragmentManager fm = getActivity().getFragmentManager();
    FolderPickerDialog dialog = FolderPickerDialog.newInstance(
        getResources().getString(R.string.move), this.folderId);
    dialog.setSelection(CollectionUtils.toLongObjects(checkedNoteIds), this);
    dialog.show(fm, "TAG_MOVE_FOLDER");
  }

  @Override public void onFolderSelected(long selectedFolderId, String selectedFolderObjectId, String selectedFolderTitle, int selectedFolderLevel, Long[] movedNoteIds) {
    // The target is compared with the current folder by value after unboxing, so moving notes into
    // the folder they are already in does nothing.
    if (selectedFolderId != folderId) {
      MoveNotesTask task = new MoveNotesTask(movedNoteIds);
      // The string parameters have a fixed order: target id, object id, title, level.
      // MoveNotesTask parses index 0 back to a Long and index 3 back to an Integer.
      task.execute(String.valueOf(selectedFolderId), selectedFolderObjectId, selectedFolderTitle, String.valueOf(selectedFolderLevel));
    } else {// Reject operation if a user tries to move items into the same folder.
      Logger.logInfo("MainFragment", ":::OnNoteFolderSelected: move ignored because it is in the same folder :" + selectedFolderTitle);
    }
  }

  /**
   * Nothing happens for a null or empty selection. The count picks the plural form of the
   * confirmation, which is parsed as HTML, and only "yes" starts DeleteNotesTask with the ids
   * boxed to Long.
   */
  private void confirmDeleteNotes(long[] checkedNoteIds) {
    if (checkedNoteIds != null && checkedNoteIds.length != 0) {
      Spanned content = Html.fromHtml(getResources().getQuantityString(R.plurals.confirm_delete, checkedNoteIds.length));
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setTitle(R.string.warning)
          .setMessage(content)
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          })
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              DeleteNotesTask task = new DeleteNotesTask();
              Long[] noteIds = CollectionUtils.toLongObjects(checkedNoteIds);
              task.execute(noteIds);
            }
          })
          .create();
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
      });
      dialog.show();
    }
  }

  /**
   * The order matters: loadFolderFields must run before the adapter gets the favorite flag and
   * before restartLoader, because loaderId, favoriteTab and folderId all come from it. The sort
   * direction defaults to true when the preference has never been written.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new MultiChoiceCallback());
    listView.setEmptyView(emptyView);
    listView.setOnLongClickListener(this);
    listView.setOnItemClickListener(this);
    addButton.attachToListView(listView);
    addButton.setOnClickListener(this);
    loadFolderFields();
    sortDescending = AppPreferences.getInstance().getBooleanOrDefault("SORT_DESCENDING", true);
    noteAdapter = new NoteCursorAdapter(getActivity(), null, 0);
    noteAdapter.setFavoriteTab(isFavoriteTab());
    listView.setAdapter(noteAdapter);
    restartLoader();
  }

  /**
   * A missing "note" argument is a hard failure. Status 2 marks the favorite tab, and the folder's
   * frequency value decides loadAllNotes through AppUtil.isTypeNote.
   */
  private void loadFolderFields() {
    LocalNote folderNote = (LocalNote) getArguments().getSerializable("note");
    if (folderNote == null) {
      throw new RuntimeException("MainActivity is expecting to pass a root note folder into MainFragment.");
    }
    folderId = folderNote.getId();
    folderTitle = folderNote.getTitle();
    folderObjectId = folderNote.getObjectId();
    folderLevel = folderNote.getLevel();
    favoriteTab = folderNote.getStatus() == 2;
    loadAllNotes = AppUtil.isTypeNote(folderNote.getFrequency());
    Logger.logDebug("MainFragment", "initFields ::: isFavoriteTab：" + favoriteTab + ", title: " + folderNote.getTitle() + ", objectId:" + folderNote.getObjectId());
    loaderId = folderTitle.hashCode();
    currentTab = getArguments().getBoolean("currentTab");
  }

  private void setFolderFields(Long folderId, String folderTitle, String folderObjectId, int folderLevel) {
    this.folderTitle = folderTitle;
    this.folderObjectId = folderObjectId;
    this.folderId = folderId;
    this.folderLevel = folderLevel;
  }

  /**
   * Also records the list's first visible row, so returning to this folder can scroll back to
   * where the user was.
   */
  private void saveFolderFields() {
    savedTitle = folderTitle;
    savedObjectId = folderObjectId;
    savedFolderId = folderId;
    savedFolderLevel = folderLevel;
    fieldsSaved = true;
    savedScrollPosition = listView.getFirstVisiblePosition();
  }

  /**
   * Sets restoreScrollPending so that the next onNotesLoaded scrolls back to savedScrollPosition.
   */
  private void restoreFolderFields() {
    folderTitle = savedTitle;
    folderObjectId = savedObjectId;
    folderId = savedFolderId;
    folderLevel = savedFolderLevel;
    fieldsSaved = false;
    restoreScrollPending = true;
  }

  /**
   * The menu is cleared before inflating, so repeated calls leave one copy of each item instead of
   * adding duplicates.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    inflater.inflate(R.menu.main, menu);
  }

  /**
   * In batch mode every item is hidden except the rating action, which shows only when
   * AppUtil.shouldShowRating() allows. The view lookup is posted so it runs after this pass has
   * finished. A detached fragment makes getActivity() null, and the catch reports that instead of
   * crashing.
   */
  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (!batchMode) {
      updateMenuVisibility(menu);
    } else {
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        item.setVisible(false);
      }
      menu.findItem(R.id.action_rate).setVisible(AppUtil.shouldShowRating());
      new Handler().post(new Runnable() {
        @Override public void run() {
          try {
            actionRateView = getActivity().findViewById(R.id.action_rate);
          } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.report(e);
          }
        }
      });
    }
  }

  /**
   * The precedence is favorite tab, then all-notes tab, then folder. These are the same three keys
   * that showTipDialog marks as seen.
   */
  private String keyHintPreference() {
    return favoriteTab ? "pre_key_hint_shown_favorite"
        : loadAllNotes ? "pre_key_hint_shown_note" : "pre_key_hint_shown_folder";
  }

  /**
   * Request code 100 belongs to openNewNoteEditor and 101 to openNoteViewer. A result carrying a
   * KEY_POSITION scrolls straight to that row; without one, -1 sends it to handleResultIntent.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    super.onActivityResult(requestCode, resultCode, resultIntent);
    if (requestCode == 100) {
      if (resultIntent != null) {
        handleResultIntent(resultIntent);
      }
    } else if (requestCode == 102
        || requestCode == 101) {
      if (resultIntent != null) {
        int position = resultIntent.getIntExtra("KEY_POSITION", -1);
        if (position != -1) {
          scrollToPosition(position);
        } else {
          handleResultIntent(resultIntent);
        }
      }
    }
  }

  /**
   * A result asking for scroll_to_top scrolls now. Any other result defers a scroll to the next
   * completed load through pendingScrollTop.
   */
  private void handleResultIntent(Intent resultIntent) {
    boolean scrollToTop = resultIntent.getBooleanExtra("scroll_to_top", false);
    if (scrollToTop) {
      scrollToPosition(0);
    } else {
      pendingScrollTop = true;
    }
  }

  /**
   * Folder actions are hidden on the favorite and all-notes tabs. Level 2 allows editing and
   * deleting the folder, and level 1 allows adding a folder and generating a template. For any
   * other level these items keep their inflated visibility.
   */
  private void updateMenuVisibility(Menu menu) {
    if (!batchMode) {
      menu.findItem(R.id.action_rate).setVisible(false);
    }
    if (isFavoriteTab() || loadAllNotes) {
      menu.findItem(R.id.action_delete_folder).setVisible(false);
      menu.findItem(R.id.action_edit_folder).setVisible(false);
      menu.findItem(R.id.action_generate_template).setVisible(false);
      menu.findItem(R.id.action_add_folder).setVisible(false);
    } else if (AppUtil.isSameInteger(folderLevel, 2)) {
      menu.findItem(R.id.action_add_folder).setVisible(false);
      menu.findItem(R.id.action_delete_folder).setVisible(true);
      menu.findItem(R.id.action_edit_folder).setVisible(true);
      menu.findItem(R.id.action_generate_template).setVisible(false);
    } else if (AppUtil.isSameInteger(folderLevel, 1)) {
      menu.findItem(R.id.action_add_folder).setVisible(true);
      menu.findItem(R.id.action_generate_template).setVisible(true);
      menu.findItem(R.id.action_edit_folder).setVisible(false);
      menu.findItem(R.id.action_delete_folder).setVisible(false);
    }
    // The help item shows only at level 1 and only until its tip has been seen. showTip sets that
    // preference and invalidates the menu, which hides the item.
    boolean shouldShowHelpButton = AppUtil.isSameInteger(folderLevel, 1) && !AppPreferences.getInstance().isKeyTrue(keyHintPreference());
    menu.findItem(R.id.action_help).setVisible(shouldShowHelpButton);
  }

  private Cursor currentCursor() {
    return noteAdapter.getCursor();
  }

  /**
   * The clipboard folder is refused with an error dialog. Otherwise "yes" marks the folder dirty
   * with initialFlag through DaoUtil.markNoteDirty; no rows are deleted here. notifyCallbackLevel
   * 1 then calls reloadList, which shows the saved parent folder again.
   */
  private void confirmDeleteFolder(final long folderId, String folderTitle,
                                   final int notifyCallbackLevel, final int initialFlag) {
    if (folderId == AppPreferences.getInstance().getClipboardId()) {
      // prevent a user to delete the root folder anyhow
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.error)
          .setMessage(R.string.folder_not_allowed_to_delete)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          })
          .create()
          .show();
    } else {
      CharSequence message = MessageBuilder.from(getResources().getString(R.string.confirm_delete_folder))
          .put("folder", folderTitle, TextStyle.BOLD).build();
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setTitle(R.string.warning)
          .setMessage(message)
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          })
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              DaoUtil.markNoteDirty(folderId, initialFlag);
              if (notifyCallbackLevel == 1) {
                reloadList();
              }
            }
          })
          .create();
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
      });
      dialog.show();
    }
  }

  /**
   * Opens the store page for this app's package and falls back to a toast when no activity can
   * handle the market URI. The app is marked as rated in both cases once OK is pressed.
   */
  private void showRateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.rate_us);
    builder.setMessage(R.string.rate_us_detail).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                  startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                  Toast.makeText(getActivity(), R.string.store_error, Toast.LENGTH_SHORT).show();
                }
                AppPreferences.getInstance().markRated();
              }
            }
        )
        .setNegativeButton(R.string.next_time, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        });
    builder.create();
    builder.show();
  }

  /**
   * Case order does not matter in a switch, so the leading default still catches only unknown ids.
   * handled is false only when the superclass does not handle the item.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      default:
        handled = super.onOptionsItemSelected(item);
        break;
      case R.id.action_sort:
        showSortDialog();
        break;
      case R.id.action_add_folder:
        showCreateFolderDialog();
        break;
      case R.id.action_generate_template:
        showGenerateTemplateDialog();
        break;
      case R.id.action_edit_folder:
        // Editing passes the saved folder fields as the parent. These are the folder that was
        // shown before the user stepped into this one.
        showFolderEditDialog(folderId, folderObjectId, savedObjectId, savedFolderId);
        break;
      case R.id.action_delete_folder:
        // Both trailing arguments are 1. The second 1 makes confirmDeleteFolder call reloadList
        // after the folder is marked.
        confirmDeleteFolder(folderId, folderTitle, 1, 1);
        break;
      case R.id.action_properties:
        showProperties();
        break;
      case R.id.action_sync:
        AppUtil.syncManually(getActivity());
        break;
      case R.id.action_rate:
        showRateDialog();
        break;
      case R.id.action_search:
        openSearch();
        break;
      case R.id.action_help:
        showTipDialog();
        break;
      case R.id.action_generate:
        showGenerateDialog();
        break;
    }
    return handled;
  }

  private void showTipDialog() {
    if (favoriteTab) {
      showTip("pre_key_hint_shown_favorite", R.string.hint_favorite);
    } else if (loadAllNotes) {
      showTip("pre_key_hint_shown_note", R.string.hint_note);
    } else {
      showTip("pre_key_hint_shown_folder", R.string.hint_folder);
    }
  }

  /**
   * The tip is marked as shown before the menu is invalidated, so the rebuilt menu hides the help
   * item.
   */
  private void showTip(String key, int messageResId) {
    this.showMessageDialog(R.string.tip, messageResId);
    AppPreferences.getInstance().putBoolean(key, true);
    getActivity().invalidateOptionsMenu();
  }

  /**
   * On the favorite tab a new folder goes under the clipboard folder; elsewhere it goes under the
   * current folder. -7 is the negative id that makes showFolderEditDialog create a folder. When
   * shouldShowFolderHint() returns false, a warning comes first, and its OK marks the hint shown
   * and then opens the editor.
   */
  private void showCreateFolderDialog() {
    if (isFavoriteTab()) {
      if (AppPreferences.getInstance().shouldShowFolderHint()) {
        showFolderEditDialog(-7L, null,
            AppPreferences.getInstance().getClipboardObjectId(),
            Long.valueOf(AppPreferences.getInstance().getClipboardId()));
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning)
            .setMessage(R.string.tip_in_create_folder)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                AppPreferences.getInstance().markFolderHintShown();
                showFolderEditDialog(-7L, null,
                    AppPreferences.getInstance().getClipboardObjectId(),
                    Long.valueOf(AppPreferences.getInstance().getClipboardId()));
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
              }
            })
            .create()
            .show();
      }
    } else {
      showFolderEditDialog(-7L, null, folderObjectId, folderId);
    }
  }

  private void showGenerateTemplateDialog() {
    EventTracker.maybePrompt(getActivity(), "gen_date");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.generate_note_template)
        .setMessage(R.string.generate_note_template_detail)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            // Inserts the date note into the current folder using both its local id and its object
            // id, then confirms with a dialog.
            DaoUtil.insertDateNote(folderId, folderObjectId);
            showTemplateSuccessDialog();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    builder.create().show();
  }

  private void showTemplateSuccessDialog() {
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.success)
        .setMessage(MessageBuilder.from(getResources().getString(R.string.date_template_success))
            .put("data_template", getResources().getString(R.string.date_template), TextStyle.BOLD).build())
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            dialog.dismiss();
          }
        }).create().show();
  }

  private void showProperties() {
    FragmentManager fragmentManager = getActivity().getFragmentManager();
    PropertiesDialog dialog = new PropertiesDialog();
    dialog.setNoteId(folderId);
    dialog.setObjectId(folderObjectId);
    dialog.show(fragmentManager, "TAG_PROPERTIES");
  }

  private void openSearch() {
    Intent intent = new Intent(getActivity(), NoteSearchActivity.class);
    startActivity(intent);
    EventTracker.maybePrompt(getActivity(), "search");
  }

  /**
   * The positive listener is attached in onShow, which prevents automatic dismissal. This dialog
   * closes itself after starting the task on either path, including input that is not a number.
   */
  private void showGenerateDialog() {
    final EditText editText = new EditText(getActivity());
    editText.setHint("Enter how many test note that you want to generate");
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle("Are you sure to generate? The old data will be cleared")
        .setPositiveButton(R.string.ok, null)
        .setView(editText)
        .create();
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String key = editText.getText().toString();
            // Input that is not a number falls back to 5000 notes in the clipboard folder.
            TemplateGenerateTask task;
            try {
              // A NumberFormatException from text that is not a number lands in the catch below,
              // which starts a task with only the count.
              int noteCount = Integer.valueOf(key);
              task = new TemplateGenerateTask(getActivity(), noteCount);
              task.execute(new String[]{String.valueOf(noteCount), String.valueOf(folderId), String.valueOf(folderLevel), folderObjectId, folderTitle});
            } catch (Exception e) {
              task = new TemplateGenerateTask(getActivity(), 5000);
              task.execute(new String[]{String.valueOf(5000)});
            }
            dialog.dismiss();
          }
        });
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onUnlockCancelled();
      }
    });
    dialog.show();
  }

  /**
   * A negative folderId means a folder is being created. The name is then prefilled with the
   * current time text and fully selected, so typing replaces it. For an edit, the current title is
   * prefilled with the cursor at its end.
   */
  private void showFolderEditDialog(final long folderId, final String objectId,
                                    final String parentObjectId, final Long parentId) {
    final boolean creating = folderId < 0;
    String folderName;
    if (creating) {
      folderName = AppUtil.getCurrentTimeText();
    } else {
      folderName = this.folderTitle != null ? this.folderTitle : "";
    }
    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.folder_edit_text, null);
    final EditText editText = (EditText) layout.findViewById(R.id.edit_text_id);
    editText.setText(folderName);
    if (creating) {
      editText.setSelection(0, editText.getText().length());
    } else {
      editText.setSelection(editText.getText().length());
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    String message =
        creating ? getResources().getString(R.string.please_enter_your_folder_name)
            : MessageBuilder.from(getResources().getString(R.string.folder_edit_hint))
                .put("note_folder_name", folderName).format();
    builder.setTitle(message);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        onUnlockCancelled();
      }
    });
    builder.setPositiveButton(R.string.ok, null);
    builder.setView(editText);
    final AlertDialog dialog = builder.create();
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            String folderName = editText.getText() + "";
            // A name made only of spaces counts as empty. The duplicate check looks within
            // parentObjectId and excludes the folder being renamed; -7 stands for "no folder" when
            // creating.
            if (!TextUtils.isEmpty(folderName.replace(" ", ""))) {
              // When creating, -7 is passed as the id to exclude, which matches the negative
              // creation id used above.
              Long excludeId = creating ? -7L : folderId;
              if (!DaoUtil.hasDuplicateNote(folderName, parentObjectId, excludeId)) {
                saveFolder(folderId, folderName, objectId, parentObjectId, parentId);
                dialog.dismiss();
              } else {
                showInputError(editText, R.string.folder_exist);
              }
            } else {
              showInputError(editText, R.string.invalid_input);
            }
          }
        });
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        onUnlockCancelled();
      }
    });
    dialog.show();
  }

  /**
   * A new folder is a row with TYPE 1 and LEVEL 2, with its name stored as both TITLE and CONTENT
   * and DIRTY set. An edit overwrites the parent links, sets DIRTY and the fixed FLAG value, and
   * renames the activity title and folderTitle to match.
   */
  private void saveFolder(long folderId, String folderName, String objectId, String parentObjectId,
      Long parentId) {
    final boolean creating = folderId < 0;
    if (creating) {
      ContentValues values = NoteUtil.newDefaultValues();
      values.put("TYPE", 1);
      values.put("LEVEL", 2);
      values.put("TITLE", folderName);
      values.put("PARENT_OBJECT_ID", parentObjectId);
      values.put("PARENT_ID", parentId);
      values.put("CONTENT", folderName);
      values.put("DIRTY", 1);
      DaoUtil.insertNote(values);
      EventTracker.maybePrompt(getActivity(), "add_folder");
    } else {
      ContentValues values = new ContentValues();
      values.put("OBJECT_ID", objectId);
      values.put("TITLE", folderName);
      values.put("PARENT_OBJECT_ID", parentObjectId);
      values.put("PARENT_ID", parentId);
      values.put("DIRTY", 1);
      values.put("FLAG", 286331153);
      DaoUtil.updateNote(folderId, values);
      // show the new folder name in the title after updating.
      getActivity().setTitle(folderName);
      this.folderTitle = folderName;
    }
    // Only a newly created folder scrolls the list to the top, and the extra folder tip appears
    // only the first time a folder is created.
    if (creating) {
      scrollToPosition(0);
      if (!AppPreferences.getInstance().hasFolderHintShown()) {
        showMessageDialog(R.string.tip, R.string.folder_extra_hint);
        AppPreferences.getInstance().markFolderHintSeen();
      }
    }
  }

  private void showSortDialog() {
    FragmentManager fragmentManager = getActivity().getFragmentManager();
    SortDialog dialog = new SortDialog();
    dialog.setSortListener(this);
    dialog.show(fragmentManager, "TAG_SORT_DIALOG");
  }

  /**
   * The sort column and flag are stored here, and the host re-sorts through refreshPages. Nothing
   * is reloaded when no callback is set.
   */
  @Override public void onSort(String column, boolean ascending) {
    // The dialog's flag is kept in sortDescending, and its negation is written to the preference.
    // For ascending = true, SORT_DESCENDING is stored as false.
    sortDescending = ascending;
    AppPreferences.getInstance().putString("SORT_COLUMN", column);
    AppPreferences.getInstance().putBoolean("SORT_DESCENDING", !sortDescending);
    if (fragmentCallback != null) {
      fragmentCallback.refreshPages();
    } else {
      Logger.logInfo("MainFragment", ":::onSortOptionSelected:fragmentCallback is null");
    }
  }

  /**
   * On the favorite tab the new note's parent is PasscodeManager's second note rather than the
   * shown folder. The level is always one more than the parent's level, so a level 2 folder gives
   * a level 3 note. Request code 100 brings the result back to onActivityResult.
   */
  private void openNewNoteEditor() {
    Intent intent = new Intent(Intent.ACTION_INSERT, NoteContentProvider.CONTENT_URI);
    intent.putExtra("favorite_tab", isFavoriteTab());

    if (isFavoriteTab()) {
      LocalNote secondNote = PasscodeManager.getInstance().getSecondNote();
      intent.putExtra("parentId", secondNote.getId());
      intent.putExtra("parentObjectId", secondNote.getObjectId());
      intent.putExtra("level", secondNote.getLevel() + 1);
    } else {
      intent.putExtra("parentId", folderId);
      intent.putExtra("parentObjectId", folderObjectId);
      intent.putExtra("level", folderLevel + 1);
    }
    startActivityForResult(intent, 100);
  }

  /**
   * Branches on the item type of the tapped row. A folder opens directly only when it has no
   * lock key, type 2 opens the viewer and type 3 only shows a toast.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The lock string is read before branching, so a folder row can go either to switchFolder or
    // to showUnlockDialog with that stored value.
    Cursor cursor = (Cursor) noteAdapter.getItem(position);
    int type = NoteCursorHelper.getType(cursor);
    if (type == 1) {
      String lockedKey = NoteCursorHelper.getLock(cursor);
      if (TextUtils.isEmpty(NoteCursorHelper.getLock(cursor))) {
        switchFolder(id, NoteCursorHelper.getTitle(cursor), NoteCursorHelper.getObjectId(cursor), NoteCursorHelper.getLevel(cursor));
      } else {
        showUnlockDialog(id, NoteCursorHelper.getTitle(cursor), NoteCursorHelper.getObjectId(cursor), NoteCursorHelper.getLevel(cursor), lockedKey);
      }
    } else if (type == 2) {
      // Passes the list position, which the viewer receives as KEY_POSITION.
      openNoteViewer(position);
    } else if (type == 3) {
      Toast.makeText(getActivity(), R.string.date_template_not_edit, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * encodedKey is the stored value for the folder. The typed key must equal the result of
   * decrypting it with the hashed app key. On success the key is kept in verifiedKey and passed to
   * the note viewer.
   */
  private void showUnlockDialog(final long folderId, final String folderTitle, final String folderObjectId, final int level, final String encodedKey) {
    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.key, null);
    final EditText editText = (EditText) layout.findViewById(R.id.edit_text_id);
    editText.setHint(R.string.unlock_hint);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.locked);
    builder.setNegativeButton(R.string.forget_key, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showForgetKeyDialog(folderId);
      }
    });
    builder.setPositiveButton(R.string.ok, null);
    builder.setView(layout);
    final AlertDialog dialog = builder.create();
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String key = editText.getText() + "";
            if (!TextUtils.isEmpty(key)) {
              String plainKey = CryptoManager.getInstance().decryptOrDefault(encodedKey, AppUtil.getHashedKey());
              if (TextUtils.equals(plainKey, key)) {
                dialog.dismiss();
                // verifiedKey is set before switchFolder, so any note opened in the unlocked
                // folder carries the key to the viewer.
                verifiedKey = key;
                switchFolder(folderId, folderTitle, folderObjectId, level);
              } else {
                showInputError(editText, R.string.lock_incorrect_key);
              }
            } else {
              showInputError(editText, R.string.invalid_input);
            }
          }
        });
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onUnlockCancelled();
      }
    });
    dialog.show();
  }

  private void onUnlockCancelled() {
  }

  /**
   * The field is cleared and the error is shown in red as its hint. On the first call the original
   * hint is stored in the tag and a watcher is added that restores it in light gray on the next
   * edit; the tag check keeps it to one watcher. setText(null) runs before the error is set,
   * because on later calls it fires the watcher, which would otherwise overwrite the error with
   * the original hint.
   */
  private void showInputError(final EditText editText, int errorResId) {
    editText.setText(null);
    if (editText.getTag() == null) {
      editText.setTag(editText.getHint());
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
          editText.setHint((CharSequence) editText.getTag());
          editText.setHintTextColor(Color.LTGRAY);
        }
      });
    }
    editText.setHintTextColor(Color.RED);
    editText.setHint(errorResId);
  }

  /**
   * Passes the shown folder, the tab flags, folderLevel and any verified key along with the row
   * position. Request code 101 routes the result back to onActivityResult.
   */
  private void openNoteViewer(int index) {
    Intent intent = new Intent(getActivity(), NoteViewPagerActivity.class);
    intent.putExtra("KEY_POSITION", index);
    intent.putExtra("parentId", folderId);
    intent.putExtra("favorite_tab", isFavoriteTab());
    intent.putExtra("verifiedLock", verifiedKey);
    intent.putExtra("loadAllNotes", loadAllNotes);
    intent.putExtra("noteLevel", folderLevel);
    startActivityForResult(intent, 101);
  }

  /**
   * The current fields must be saved before the new ones overwrite them, so that reloadList can
   * return to this folder and scroll position.
   */
  private void switchFolder(Long folderId, String folderTitle, String folderObjectId, int folderLevel) {
    saveFolderFields();
    setFolderFields(folderId, folderTitle, folderObjectId, folderLevel);
    restartLoader();
  }

  /**
   * Expects an earlier switchFolder. Without one, the saved fields are still null and become the
   * current folder for the next load.
   */
  public void reloadList() {
    restoreFolderFields();
    restartLoader();
  }

  /**
   * A live loader gets the loading state and is restarted, so onCreateLoader runs again with the
   * current folder fields. The first call, or a reset loader, uses initLoader, which shows no
   * spinner.
   */
  public void restartLoader() {
    Loader loader = getLoaderManager().getLoader(loaderId);
    if (loader != null && !loader.isReset()) {
      showLoadingState();
      getLoaderManager().restartLoader(loaderId, null, this);
    } else {
      getLoaderManager().initLoader(loaderId, null, this);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Built from the current folder fields on every restart, which is how switchFolder and
    // reloadList change the list's contents.
    return NoteLoaderFactory.createLoader(getActivity(), isFavoriteTab(), loadAllNotes, folderId, folderLevel, null, false);
  }

  private boolean isFavoriteTab() {
    return favoriteTab;
  }

  /**
   * In the all-notes tab the total row count is also stored in PasscodeManager. The host's back
   * navigation is updated only when this is the current tab. A pending restore scroll wins over
   * pendingScrollTop, which then stays set until a later load.
   */
  public void onNotesLoaded(Loader<Cursor> loader, Cursor data) {
    noteAdapter.swapCursor(data);
    int counter = data.getCount();
    if (loadAllNotes) {
      PasscodeManager.getInstance().setCounter(counter);
    }
    if (counter != 0) {
      showListState();
    } else {
      showEmptyState();
    }
    if (currentTab) {
      notifyFragmentCallback();
    }
    if (fragmentCallback != null) {
      fragmentCallback.hideEmptyView();
    } else {
      Logger.logInfo("MainFragment", ":::onLoadFinished:fragmentCallback is null");
    }
    if (restoreScrollPending) {
      scrollToPosition(savedScrollPosition);
      restoreScrollPending = false;
    } else if (pendingScrollTop) {
      pendingScrollTop = false;
      scrollToPosition(counter);
    }
  }

  private void scrollToPosition(int position) {
    listView.setSelection(position);
  }

  /**
   * Dropping the cursor here lets the loader close it. The empty state appears if the adapter is
   * then empty.
   */
  @Override
  public void onLoaderReset(Loader loader) {
    noteAdapter.swapCursor(null);
    if (noteAdapter.isEmpty()) {
      showEmptyState();
    }
  }

  public void notifyFragmentCallback() {
    if (fragmentCallback != null) {
      fragmentCallback.setBackNavigation(isNoteFolderTab(), folderTitle);
    }
  }

  private void showEmptyState() {
    emptyText.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.INVISIBLE);
    listView.setVisibility(View.INVISIBLE);
    addButton.show();
    // "Downloading" replaces the no-content text while local data is not yet marked synchronized
    // and the Parse user's "count" field is above zero.
    if (!AppPreferences.getInstance().isLocalDataSynchronized() && ParseUser.getCurrentUser().getInt("count") > 0) {
      emptyText.setText(R.string.downloading);
    } else {
      emptyText.setText(R.string.no_content);
    }
  }

  private void showListState() {
    listView.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.INVISIBLE);
    addButton.show();
  }

  /**
   * The add button is hidden while loading. showListState or showEmptyState shows it again when
   * the load finishes.
   */
  private void showLoadingState() {
    emptyView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    emptyText.setVisibility(View.INVISIBLE);
    addButton.hide();
  }

  /**
   * The floating add button is the only view given this listener, so every click opens the new
   * note editor.
   */
  @Override public void onClick(View v) {
    openNewNoteEditor();
  }

  /**
   * The spinner dialog can be cancelled. Both cancelling it and normal completion dismiss it and
   * request a download sync through dismissProgress.
   */
  private class DeleteNotesTask extends AsyncTask<Long, Integer, Void>
      implements DialogInterface.OnCancelListener {
    private ProgressDialog progressDialog;

    @Override
    protected Void doInBackground(Long... params) {
      if (!isCancelled()) {
        List<Long[]> partitions = CollectionUtils.partition(params, 10);
        DaoUtil.batchDeleteNotes(partitions);
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getResources().getString(R.string.batch_deleting));
      progressDialog.setTitle(R.string.delete);
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(this);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      finishDelete(aVoid);
    }

    protected void finishDelete(Void aVoid) {
      dismissProgress();
    }

    private void dismissProgress() {
      progressDialog.dismiss();
      BackupScheduler.requestDownloadSync(true);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
      dismissProgress();
    }
  }

  /**
   * The target folder comes in as string parameters, and the notes are handed to DaoUtil in groups
   * of 30. isCancelled is checked only before the batch starts.
   */
  private class MoveNotesTask extends AsyncTask<String, Integer, Void>
      implements DialogInterface.OnCancelListener {
    private ProgressDialog progressDialog;
    private Long[] notes;

    public MoveNotesTask(Long[] notes) {
      this.notes = notes;
    }

    @Override
    protected Void doInBackground(String... params) {
      if (!isCancelled()) {
        List<Long[]> subList = CollectionUtils.partition(notes, 30);
        DaoUtil.batchMoveNotes(Long.valueOf(params[0]), params[1], Integer.valueOf(params[3]), subList);
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getResources().getString(R.string.batch_moving));
      progressDialog.setIndeterminate(true);
      progressDialog.setTitle(R.string.move);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(this);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      finishMove(aVoid);
    }

    protected void finishMove(Void aVoid) {
      dismissProgress();
    }

    private void dismissProgress() {
      progressDialog.dismiss();
      BackupScheduler.requestDownloadSync(true);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
      // cancel(true) interrupts the worker thread, and the dialog is dismissed right away, before
      // the worker stops.
      cancel(true);
      dismissProgress();
    }
  }

  private class MergeNotesTask extends AsyncTask<String, Integer, Void>
      implements DialogInterface.OnCancelListener {
    private Long[] notes;
    private ProgressDialog progressDialog;

    public MergeNotesTask(Long[] notes) {
      this.notes = notes;
    }

    /**
     * A merged note is created only when the task was not cancelled during the 2 second wait. The
     * originals are then deleted unless the keep-merged preference is set; a cancelled task keeps
     * them.
     */
    @Override
    protected Void doInBackground(String... params) {
      try {
        // The two-second sleep gives the user a window to cancel. cancel(true) interrupts the
        // sleep, and the catch lets the isCancelled check below skip the merge.
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (!this.isCancelled()) {
        DaoUtil.createMergedNote(folderId, folderObjectId, folderLevel, notes, favoriteTab);
        if (!AppPreferences.getInstance().isKeyTrue(getString(R.string.keep_merged_note_title))) {
          // All of the merged ids go to batchDeleteNotes as a single partition.
          List<Long[]> partitions = new ArrayList<Long[]>(1);
          partitions.add(notes);
          DaoUtil.batchDeleteNotes(partitions);
        }
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getResources().getString(R.string.merging_detail));
      progressDialog.setIndeterminate(true);
      progressDialog.setTitle(R.string.merging);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(this);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      finishMerge(aVoid);
    }

    /**
     * AsyncTask calls onPostExecute only for a task that was not cancelled. The selection is
     * cleared only when the keep-merged preference keeps the original notes.
     */
    protected void finishMerge(Void aVoid) {
      dismissProgress();
      if (AppPreferences.getInstance().isKeyTrue(getString(R.string.keep_merged_note_title))) {
        clearSelection(false);
      }
    }

    private void dismissProgress() {
      progressDialog.dismiss();
      BackupScheduler.requestDownloadSync(true);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
      cancel(true);
      dismissProgress();
    }
  }

  /**
   * True while a child folder entered through switchFolder is shown. notifyFragmentCallback passes
   * this to the host for back navigation.
   */
  public boolean isNoteFolderTab() {
    return fieldsSaved;
  }

  /**
   * currentTab decides whether each load also reports the folder to the callback.
   */
  public void setCurrentTab(boolean currentTab) {
    this.currentTab = currentTab;
  }

  public void setFragmentCallback(NoteFragmentCallback fragmentCallback) {
    this.fragmentCallback = fragmentCallback;
  }

  /**
   * Turning batch mode on schedules one rating pulse. Turning it off schedules nothing, and
   * PulseTimerTask's checks stop any pulse already queued.
   */
  public void setBatchMode(boolean batchMode) {
    this.batchMode = batchMode;
    if (batchMode) {
      schedulePulse();
    }
  }

  /**
   * Drives the list's modal multi-choice mode. It puts the adapter into batch mode, hides the add
   * button while the mode lasts, and reads the checked item ids for each batch action.
   */
  private class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      noteAdapter.setBatchMode(true);
      getActivity().getMenuInflater().inflate(R.menu.batch, menu);
      updateTitle(actionMode);
      addButton.hide();
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
      // The checked ids are read before actionMode.finish() ends the mode. A merge keeps the mode
      // open, so its warnings can be followed by changing the selection.
      switch (item.getItemId()) {
        case R.id.action_merge:
          mergeNotes(listView.getCheckedItemIds());
          break;
        case R.id.action_delete:
          confirmDeleteNotes(listView.getCheckedItemIds());
          actionMode.finish();
          break;
        case R.id.action_move:
          showMoveDialog(listView.getCheckedItemIds());
          actionMode.finish();
          break;
      }
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      noteAdapter.setBatchMode(false);
      addButton.show();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
      Cursor cursor = (Cursor) noteAdapter.getItem(position);
      // Checking a folder row opens the lock prompt instead of selecting it, so folders never stay
      // checked. The setItemChecked(false) call re-enters this method with checked false, which
      // only refreshes the title.
      if (checked && NoteCursorHelper.getType(cursor) == 1) {
        // treat note folder specially
        String lockKey = NoteCursorHelper.getLock(cursor);
        showUnlockPrompt(id, lockKey);
        listView.setItemChecked(position, false);
      }
      updateTitle(actionMode);
    }

    /**
     * Fills the "n" placeholder with the checked count, so three checked notes give the selection
     * title for 3.
     */
    public void updateTitle(ActionMode actionMode) {
      actionMode.setTitle(MessageBuilder.from(getResources().getString(R.string.n_selected))
          .put("n", listView.getCheckedItemCount()).build());
    }
  }
}
