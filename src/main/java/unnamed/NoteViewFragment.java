/*
 * Shows one note loaded from the note content provider and keeps it hidden behind an optional
 * per-note key until it is unlocked. Arguments set the note id and its context. onViewCreated
 * starts a cursor loader, bindCursor copies the row into fields and text views, and onNoteLoaded
 * then shows the content, a deleted message or an unlock dialog. The unlocked and unlockPending
 * flags are shared by onNoteLoaded, setUserVisibleHint and the options menu; they stop the unlock
 * dialog from stacking and decide which actions are offered. Lock, unlock, favorite and delete
 * actions write through DaoUtil and then call invalidateOptionsMenu, so onPrepareOptionsMenu
 * rebuilds the menu from the updated fields.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import any.copy.io.R;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.any.copy.db.NoteContentProvider;
import io.any.copy.entity.LocalNote;

public class NoteViewFragment extends BaseAlertFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreateOptionsMenu; onPrepareOptionsMenu gives it a fresh share intent only when it
     * is non-null and the share item is visible.
     */
    private ShareActionProvider shareProvider;

    private TextView titleView;

    private TextView contentView;

    /**
     * Starts from the arguments (2 when the key is absent), is replaced from the cursor row, and
     * is forwarded to the edit activity.
     */
    private long parentId;

    private String parentObjectId;

    private long noteId;

    /**
     * Same pattern as parentId: an argument default of 2, overwritten by bindCursor, and sent with
     * the edit intent.
     */
    private int level;

    /**
     * Read from the cursor; type 2 shows the raw content with filter highlights, and any other
     * type shows AppUtil.formatNow(title, content).
     */
    private int type;

    private String title;

    private String content;

    /**
     * Read through NoteCursorHelper.getFrequency and used only when copying the note.
     */
    private int frequency;

    /**
     * Set to true only by showContentView and never cleared in this class; once true, the unlock
     * prompts stop and the lock-guarded menu items appear.
     */
    private boolean unlocked;

    /**
     * Status code from the row. -5 is handled as deleted, and 2 and 1 select the star icon.
     * toggleFavorite, deleteNote and undoDelete change it locally before saving it.
     */
    private int state;

    /**
     * Flag bits from the row; saveState writes them back with bit 0x10000000 set, but it leaves
     * this field unchanged.
     */
    private int flags;

    /**
     * True from the moment showUnlockDialog runs until showContentView clears it for a locked
     * note, so reloads or visibility changes do not open a second unlock dialog.
     */
    private boolean unlockPending;

    /**
     * Lock value from the row; empty or null means the note has no lock. It is passed through
     * CryptoManager.decryptOrDefault with AppUtil.getHashedKey before any comparison with typed
     * input.
     */
    private String lockKey;

    /**
     * Key supplied by the caller; when it equals the decrypted lock, onNoteLoaded shows the note
     * without prompting.
     */
    private String verifiedKey;

    /**
     * Picks the state that undoDelete restores: 2 when this is true, 1 otherwise.
     */
    private boolean favoriteTab;

    /**
     * Filter string used to highlight matches in the title and content.
     */
    private String filter;

    /**
     * Receives edit, favorite, delete, undo and share-as-image events; only the share-as-image
     * path checks it for null.
     */
    private NoteActionListener callback;

    private TextView emptyText;

    private View progressBar;

    private View contentLayout;

    private View emptyLayout;

    /**
     * The platform's short animation time, read once in bindViews and used by both cross-fades.
     */
    private int animDuration;

    /**
     * Packs the arguments under the keys that onCreate reads back; the note id travels as "page"
     * and the verified key as "verifiedLock", so a key renamed here must also be renamed there.
     */
    public static NoteViewFragment newInstance(long id, long parentId, String parentObjectId, int level, String filter, String verifiedKey, boolean favoriteTab) {
        NoteViewFragment fragment = new NoteViewFragment();
        Bundle args = new Bundle();
        args.putLong("page", id);
        args.putLong("parentId", parentId);
        args.putString("parentObjectId", parentObjectId);
        args.putString("verifiedLock", verifiedKey);
        args.putBoolean("favorite_tab", favoriteTab);
        args.putInt("level", level);
        args.putString("KEY_FILTER", filter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Has to be set before the user can edit, favorite or delete, because those handlers call the
     * callback directly.
     */
    public void setCallback(NoteActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu or onPrepareOptionsMenu calls.
        setHasOptionsMenu(true);
        noteId = getArguments().getLong("page");
        parentId = getArguments().getLong("parentId", 2L);
        parentObjectId = getArguments().getString("parentObjectId");
        favoriteTab = getArguments().getBoolean("favorite_tab");
        verifiedKey = getArguments().getString("verifiedLock");
        level = getArguments().getInt("level", 2);
        filter = getArguments().getString("KEY_FILTER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.note_view, container, false);
        titleView = (TextView) rootView.findViewById(R.id.note_title);
        contentView = (TextView) rootView.findViewById(R.id.content);
        // The views have to be bound before the loader is started in onViewCreated, because
        // bindCursor and the show methods write to them.
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(ViewGroup rootView) {
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        progressBar = rootView.findViewById(R.id.progress_bar);
        contentLayout = rootView.findViewById(R.id.content_view);
        emptyLayout = rootView.findViewById(R.id.empty_view);
        // Content starts hidden and becomes visible only through showContentView, so a locked
        // note's bound text stays out of sight until it is unlocked or verified.
        contentLayout.setVisibility(View.GONE);
        animDuration =
                getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initOrRestartLoader();
    }

    /**
     * Uses loader id 2. An existing loader that has not been reset is restarted so that it queries
     * again for the current noteId; otherwise a new one is created. Either way onCreateLoader
     * builds the query.
     */
    private void initOrRestartLoader() {
        Loader<Cursor> loader = getLoaderManager().getLoader(2);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(
                    2, null, this);
        } else {
            getLoaderManager().initLoader(
                    2, null, this);
        }
    }

    /**
     * Copies the first row into the fields and binds the title and content with the filter
     * highlights. An empty cursor means the note no longer exists, and the hosting activity is
     * finished.
     */
    private void bindCursor(Cursor cursor) {
        if (cursor.moveToFirst()) {
            parentId = NoteCursorHelper.getParentId(cursor);
            level = NoteCursorHelper.getLevel(cursor);
            parentObjectId = NoteCursorHelper.getParentObjectId(cursor);
            lockKey = NoteCursorHelper.getLock(cursor);
            noteId = NoteCursorHelper.getId(cursor);
            frequency = NoteCursorHelper.getFrequency(cursor);
            flags = NoteCursorHelper.getFlag(cursor);
            title = NoteCursorHelper.getTitle(cursor);
            content = NoteCursorHelper.getContent(cursor);
            type = NoteCursorHelper.getType(cursor);
            state = NoteCursorHelper.getStatus(cursor);
            AppUtil.bindNoteText(titleView, title, filter, type, false);
            if (AppUtil.isSameInteger(type, 2)) {
                contentView.setText(content);
                AppUtil.bindHighlightedText(contentView, content, filter);
            } else {
                contentView.setText(AppUtil.formatNow(title, content));
            }
            // Rebuilds the menu now that state, type and lockKey hold the row's values.
            getActivity().invalidateOptionsMenu();
        } else {
            Logger.logVerbose("NoteViewFragment", ":::loadContent: position has been deleted: " + noteId);
            getActivity().finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries a single row by appending noteId to the content URI, with no selection and no
        // sort order.
        Uri uri = ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId);
        return new CursorLoader(getActivity(),
                            uri,
                            LocalNote.NOTE_PROJECTION,
                            null,
                            null,
                            null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onNoteLoaded(loader, data);
    }

    /**
     * Runs after every load. If a lock is set and its decrypted value differs from verifiedKey,
     * the content stays hidden and the user may be prompted. Otherwise, state -5 shows the deleted
     * hint and any other state fades the content in. Example: empty lockKey and state 1 lead to
     * showContentView.
     */
    public void onNoteLoaded(Loader<Cursor> loader, Cursor data) {
        bindCursor(data);
        if (!TextUtils.isEmpty(lockKey) && !AppUtil.equalsNullSafe(CryptoManager.getInstance().decryptOrDefault(lockKey, AppUtil.getHashedKey()), verifiedKey)) {
            /* Do not pop up unlock dialog if unlock dialog is already being displayed or
               the note is already decrypted. */
            if (!TextUtils.isEmpty(lockKey) && getUserVisibleHint() && !unlocked && !unlockPending) {
                showUnlockDialog(noteId, lockKey);
                getActivity().invalidateOptionsMenu();
            }
        } else {
            if (state != -5) {
                showContentView();
            } else {
                showEmptyMessage(R.string.note_deleted_hint);
            }
        }
    }

    /**
     * Asks for the account password; on success the note's lock is removed.
     * @param noteId Note to unlock.
     */
    private void showForgotKeyDialog(long noteId) {
        EventTracker.maybePrompt(getActivity(), "forget_key");
        View accountView = LayoutInflater.from(getActivity()).inflate(R.layout.password_edit_text, null);
        final EditText passwordInput = (EditText) accountView.findViewById(R.id.edit_text_id);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUnlockHint();
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .setView(accountView)
                .create();
        // Forces the soft keyboard open as soon as the field gets focus inside the dialog.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String password = passwordInput.getText().toString();
                        if (!TextUtils.isEmpty(password)) {
                            // Closed before the asynchronous login starts; verifyPassword shows
                            // its own progress dialog.
                            dialog.dismiss();
                            verifyPassword(noteId, password);
                        } else {
                            setErrorHint(passwordInput, R.string.invalid_input);
                        }
                    }
                });
            }
        });
        // Cancelling leaves the note hidden behind the click-to-unlock message.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showUnlockHint();
            }
        });
        dialog.show();
    }

    /**
     * Logs in through Parse in the background with the current account name and the typed
     * password. A non-null user counts as success: the lock is removed by writing a null key, and
     * the content is shown. On failure a toast shows the wrong-password text with the account
     * filled in, and the unlock hint returns. The progress dialog cannot be cancelled and is
     * dismissed in both branches.
     */
    private void verifyPassword(final long noteId, String password) {
        final String account = PasscodeManager.getInstance().getAccount().name;
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                getResources().getString(R.string.verifying_title),
                getResources().getString(R.string.verifying_message), true);
        progressDialog.setCancelable(false);
        ParseUser.logInInBackground(PasscodeManager.getInstance().getAccount().name, password, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null) {
                    applyLockKey(noteId, null);
                    showContentView();
                } else {
                    Toast.makeText(getActivity(),
                            MessageBuilder.from(getResources().getString(R.string.wrong_password)).put("email", account).format(),
                            Toast.LENGTH_SHORT).show();
                    showUnlockHint();
                }
                progressDialog.dismiss();
            }
        });
    }

    /**
     * An empty or null key turns the lock off, and anything else sets it. The in-memory lockKey
     * changes only when DaoUtil.updateLock reports at least one updated row, so after a failed
     * write the menu keeps its current lock state.
     */
    private void applyLockKey(final long noteId, String lockKey) {
        // The event name depends on whether a lock is being set or removed.
        EventTracker.maybePrompt(getActivity(), !TextUtils.isEmpty(lockKey) ? "turn_on_key" : "turn_off_key");
        int rows = DaoUtil.updateLock(noteId, lockKey, false);
        if (rows > 0) {
            Toast.makeText(getActivity(),
                    !TextUtils.isEmpty(lockKey) ? R.string.key_enabled_success : R.string.key_disabled_success,
                    Toast.LENGTH_SHORT).show();
            this.lockKey = lockKey;
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Sets unlockPending first so that concurrent triggers see a dialog already on screen. A
     * correct key unlocks only this view and leaves the stored lock unchanged. "Forget key"
     * switches to the account-password dialog.
     */
    private void showUnlockDialog(final long noteId, final String lockKey) {
        unlockPending = true;
        View key = LayoutInflater.from(getActivity()).inflate(R.layout.key, null);
        final EditText keyInput = (EditText) key.findViewById(R.id.edit_text_id);
        keyInput.setHint(R.string.unlock_hint_note);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.locked)
                .setNegativeButton(R.string.forget_key, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showForgotKeyDialog(noteId);
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .setView(key)
                .create();
        keyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String input = keyInput.getText().toString();
                        if (!TextUtils.isEmpty(input)) {
                            // The stored lock is decrypted with the same hashed key used
                            // everywhere else and compared exactly with the typed text.
                            if (TextUtils.equals(CryptoManager.getInstance().decryptOrDefault(lockKey, AppUtil.getHashedKey()), input)) {
                                dialog.dismiss();
                                showContentView();
                            } else {
                                setErrorHint(keyInput, R.string.lock_incorrect_key);
                            }
                        } else {
                            setErrorHint(keyInput, R.string.invalid_input);
                        }
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showUnlockHint();
            }
        });
        dialog.show();
    }

    /**
     * Show visual cue to instruct user to click and input key.
     */
    private void showUnlockHint() {
        showEmptyMessage(R.string.click_to_unlock);
    }

    /**
     * Show a message instead of note content.
     * @param messageResId Message resource ID.
     */
    @StringRes
    private void showEmptyMessage(int messageResId) {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(messageResId);
        progressBar.setVisibility(View.GONE);

        // Alpha is reset before the view is made visible so that the fade always starts from fully
        // transparent.
        emptyLayout.setAlpha(0f);
        emptyLayout.setVisibility(View.VISIBLE);
        // Clearing the listener matters because each view keeps a single animator; showContentView
        // puts a hide-on-end listener on this one, and leaving it in place would hide the layout
        // again when this fade ends.
        emptyLayout.animate()
                .alpha(1f)
                .setDuration(animDuration)
                .setListener(null);

        contentLayout.animate()
                .alpha(0f)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contentLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Clears the field and shows the error as a red hint. On first use the original hint is saved
     * in the view tag, and a watcher is added that restores it in light gray as soon as text
     * changes; the null-tag check means each field gets only one watcher.
     */
    private void setErrorHint(final EditText input, int hintResId) {
        input.setText(null);
        if (input.getTag() == null) {
            input.setTag(input.getHint());
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    input.setHint((CharSequence) input.getTag());
                    input.setHintTextColor(Color.LTGRAY);
                }
            });
        }
        // This comes after the text is cleared, because clearing the text fires the watcher, and
        // the watcher would otherwise restore the original hint over the error.
        input.setHintTextColor(Color.RED);
        input.setHint(hintResId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!unlocked && !TextUtils.isEmpty(lockKey) && isVisibleToUser && !unlockPending) {
            showUnlockDialog(noteId, lockKey);
        }
    }

    /**
     * Show note content, temporarily unlock this note.
     */
    private void showContentView() {
        // Unlocks only this fragment instance; nothing is written to storage.
        unlocked = true;
        // Only a locked note has a pending flag to clear and menu items to reveal here.
        if (!TextUtils.isEmpty(lockKey)) {
            unlockPending = false;
            getActivity().invalidateOptionsMenu();
        }
        contentLayout.setAlpha(0f);
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.animate()
                .alpha(1f)
                .setDuration(animDuration)
                .setListener(null);
        emptyLayout.animate()
                .alpha(0f)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Fields and views keep their last bound values.
        Logger.logInfo("NoteViewFragment", ":::onLoaderReset:");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view, menu);
        final MenuItem actionShare = menu.findItem(R.id.action_share);
        // Kept so that onPrepareOptionsMenu can attach a share intent each time the menu is
        // rebuilt.
        shareProvider = (ShareActionProvider) actionShare.getActionProvider();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (state == 2) {
            menu.findItem(R.id.action_favorite).setIcon(R.drawable.ic_action_toggle_star_on);
        } else if (state == 1) {
            menu.findItem(R.id.action_favorite).setIcon(R.drawable.ic_action_toggle_star_dark);
        }

        if (type == 3) {
            menu.findItem(R.id.action_edit).setVisible(false);
        }
        MenuItem actionShare = menu.findItem(R.id.action_share);
        if (state != -5) {
            menu.findItem(R.id.action_copy).setVisible(unlocked || TextUtils.isEmpty(lockKey));
            menu.findItem(R.id.action_favorite).setVisible(unlocked || TextUtils.isEmpty(lockKey));
            menu.findItem(R.id.action_edit).setVisible(type != 3 && (unlocked || TextUtils.isEmpty(lockKey)));
            menu.findItem(R.id.action_generate_img_and_share_to_wechat).setVisible(unlocked || TextUtils.isEmpty(lockKey));
            actionShare.setVisible(unlocked || TextUtils.isEmpty(lockKey));
            menu.findItem(R.id.action_delete).setVisible(unlocked || TextUtils.isEmpty(lockKey));
            menu.findItem(R.id.action_properties).setVisible(unlocked || TextUtils.isEmpty(lockKey));

            menu.findItem(R.id.action_lock).setVisible(TextUtils.isEmpty(lockKey));
            menu.findItem(R.id.action_unlock).setVisible(!TextUtils.isEmpty(lockKey));
            if (!TextUtils.isEmpty(lockKey) && unlocked) {
                menu.findItem(R.id.action_unlock).setTitle(getString(R.string.remove_lock));
            }
        } else {
            // A deleted note keeps only the delete item, shown with an undo icon, because
            // deleteNote on state -5 calls undoDelete.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() != R.id.action_delete) {
                    item.setVisible(false);
                    item.setIcon(R.drawable.ic_action_delete);
                } else {
                    item.setVisible(true);
                    item.setIcon(R.drawable.ic_action_undo);
                }
            }
        }
        // The intent is rebuilt from the current content so that the share target gets the latest
        // text.
        if (shareProvider != null && actionShare.isVisible()) {
            shareProvider.setShareIntent(createShareIntent());
        }
    }

    /**
     * One dialog covers both directions. An empty lockKey means setting a new key, and the
     * negative button shows the key hint. Otherwise the input has to match the decrypted lock to
     * clear it, and the negative button starts the forgotten-key flow.
     */
    private void showLockDialog(final long noteId, final String lockKey) {
        final boolean isLocking = TextUtils.isEmpty(lockKey);
        String titleText = getResources().getString(isLocking ? R.string.lock : R.string.remove_lock);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View key = LayoutInflater.from(getActivity()).inflate(R.layout.key, null);
        final EditText keyInput = (EditText) key.findViewById(R.id.edit_text_id);
        keyInput.setHint(isLocking ? R.string.lock_hint_note : R.string.remove_lock_hint);
        builder.setView(key);
        builder.setTitle(titleText);
        builder.setNegativeButton(isLocking ? R.string.key_hint : R.string.forget_key, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isLocking) {
                    showKeyHintDialog();
                } else {
                    showForgotKeyDialog(noteId);
                }
            }
        });
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();
        keyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String input = keyInput.getText().toString();
                        if (!TextUtils.isEmpty(input)) {
                            if (isLocking) {
                                // The typed key is saved as entered, with no confirmation field.
                                NoteViewFragment.this.applyLockKey(noteId, input);
                                dialog.dismiss();
                            } else {
                                if (TextUtils.equals(input, CryptoManager.getInstance().decryptOrDefault(lockKey, AppUtil.getHashedKey()))) {
                                    // Removing the lock writes an empty string, which applyLockKey
                                    // treats as turning it off.
                                    NoteViewFragment.this.applyLockKey(noteId, "");
                                    dialog.dismiss();
                                } else {
                                    setErrorHint(keyInput, R.string.key_does_not_match);
                                }
                            }
                        } else {
                            setErrorHint(keyInput, R.string.invalid_input);
                        }
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isLocking) {
                    showUnlockHint();
                }
            }
        });
        dialog.show();
    }

    private void showKeyHintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.key_hint)
                .setMessage(R.string.key_hint_detail);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whether or not it is handled below.
        switch (item.getItemId()) {
            case R.id.action_edit:
                editNote();
                break;
            case R.id.action_copy:
                copyNote(false);
                break;
            case R.id.action_delete:
                deleteNote();
                break;
            case R.id.action_generate_img_and_share_to_wechat:
                if (callback != null) {
                    callback.onExportRequested(title, content);
                }
                break;
            case R.id.action_favorite:
                toggleFavorite();
                break;
            case R.id.action_properties:
                showProperties();
                break;
            case R.id.action_lock:
                showLockDialog(noteId, null);
                break;
            case R.id.action_unlock:
                // The same item has two roles: while the note is still locked it opens the unlock
                // dialog; once the note is unlocked here, it is titled "remove lock" and opens
                // showLockDialog with the current key.
                if (!TextUtils.isEmpty(lockKey) && !unlocked) {
                    showUnlockDialog(noteId, lockKey);
                } else {
                    showLockDialog(noteId, lockKey);
                }
                break;
        }
        return true;
    }

    /**
     * Shares only the content as plain text; the title is not included.
     */
    public Intent createShareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        return intent;
    }

    private void showProperties() {
        FragmentManager fm = getActivity().getFragmentManager();
        PropertiesDialog dialog = new PropertiesDialog();
        dialog.setNoteId(noteId);
        dialog.show(fm, "TAG_PROPERTIES");
    }

    private void toggleFavorite() {
        // Flips between 2 and 1; any other value becomes 2. Examples: 1 gives 2, 2 gives 1, 0
        // gives 2.
        state = (state == 2) ? 1 : 2;
        saveState(state);
        getActivity().invalidateOptionsMenu();
        callback.onEdited();
    }

    /**
     * Copies the current note.
     */
    private void copyNote(boolean keepOpen) {
        // The menu always passes false for keepOpen, which is handed straight to DaoUtil.
        DaoUtil.copyNote(noteId, frequency, title, content, type, getActivity(), keepOpen);
    }

    private void editNote() {
        // Opens the editor for this note's URI with the parent context. Request code 102 is the
        // one onActivityResult checks for.
        Intent intent = new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(NoteContentProvider.CONTENT_URI, noteId));
        intent.putExtra("parentId", parentId);
        intent.putExtra("parentObjectId", parentObjectId);
        intent.putExtra("level", level);
        startActivityForResult(intent, 102);
        callback.onCloseRequested();
    }

    /**
     * Works as a toggle: a note already in state -5 is restored, otherwise it is marked deleted
     * and its content is replaced by the deleted hint.
     */
    private void deleteNote() {
        if (state == -5) {
            undoDelete();
        } else {
            state = -5;
            saveState(state);
            showEmptyMessage(R.string.note_deleted_hint);
            getActivity().invalidateOptionsMenu();
            callback.onNextRequested(true);
        }
    }

    private void undoDelete() {
        // Restores to favorite or normal depending on the tab that opened the note, not on the
        // state before deletion.
        state = favoriteTab ? 2 : 1;
        saveState(state);
        getActivity().invalidateOptionsMenu();
        showContentView();
        callback.onNoteDeleted();
    }

    /**
     * Saves the note's new status and flags.
     * @param state New state of current note.
     */
    private void saveState(Integer state) {
        // Always passes 272 and the current flags with bit 0x10000000 set.
        DaoUtil.updateNoteStatus(noteId, state, 272,
                flags | 0x10000000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            if (data != null) {
                getActivity().setResult(2323449, data);
            }
        }
        getActivity().finish();
    }
}
