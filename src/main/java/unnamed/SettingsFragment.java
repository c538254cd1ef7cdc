/*
 * Drives the settings screen inflated from the preference XML. It wires listeners that clear
 * search history, open dialogs, the tutorial, an email chooser and the store page, and that
 * validate and save choices. On the Google Play channel, changing the categorize checkbox, the
 * single-note word count or the default copy folder goes through only when
 * PasscodeManager.getExitRequested() is true; otherwise an upgrade prompt offers the premium
 * settings. Folder picks come back through onFolderSelected and are confirmed before being written
 * to AppPreferences. Notification toggles post a NotificationEvent on the default EventBus.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import any.copy.io.R;

import io.any.copy.activity.TutorialActivity;
import io.any.copy.db.SearchHistoryContentProvider;
import io.any.copy.entity.NotificationEvent;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends PreferenceFragment implements FolderPickerDialog.FolderPickerCallback {
    /**
     * These are kept as fields because listeners created in onCreate and the folder confirmation
     * dialog update them later.
     */
    private CheckBoxPreference fixedFolderCheck;
    private Preference defaultCopyFolderPref;
    private EditTextPreference singleNoteWordCountPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before any findPreference call below, or those calls would
        // find nothing.
        addPreferencesFromResource(R.xml.preference);

        findPreference(getResources().getString(R.string.pref_key_disable_notification)).setOnPreferenceChangeListener(notificationChangeListener);
        findPreference(getResources().getString(R.string.pref_key_keep_app_after_copy)).setOnPreferenceChangeListener(keepAppChangeListener);

        findPreference(getResources().getString(R.string.pref_clear_search_history)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                // A null selection and null arguments ask the provider to delete with no filter.
                contentResolver.delete(SearchHistoryContentProvider.CONTENT_URI, null, null);
                return true;
            }
        });

        findPreference(getResources().getString(R.string.about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAboutDialog();
                return true;
            }
        });

        findPreference(getResources().getString(R.string.tutorial)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openTutorial();
                return true;
            }
        });

        findPreference(getResources().getString(R.string.contact_us)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendContactEmail();
                return true;
            }
        });

        findPreference(getResources().getString(R.string.open_source_license)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LicenseDialog.newInstance(R.raw.notices, false, true).show(SettingsFragment.this.getActivity().getFragmentManager(), null);
                return true;
            }
        });

        findPreference(getResources().getString(R.string.rate_us)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The market URI points at the store page for this app's own package name.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Without an app store app the intent has no taker: a toast says so.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.store_error, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        defaultCopyFolderPref = findPreference(getResources().getString(R.string.pref_default_copy_folder));
        // The title shows the saved folder name rather than a static label, and saveFixedFolder
        // refreshes it.
        defaultCopyFolderPref.setTitle(AppPreferences.getInstance().getParentName());
        defaultCopyFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getActivity().getFragmentManager();
                FolderPickerDialog folderPickerDialog = FolderPickerDialog.newInstance(getResources().getString(R.string.default_copy_folder_title), AppPreferences.getInstance().getParentId());
                folderPickerDialog.setListener(SettingsFragment.this);
                folderPickerDialog.show(fm, "TAG_SELECT_FOLDER");
                return true;
            }
        });

        fixedFolderCheck = (CheckBoxPreference) findPreference(AppPreferences.getInstance().getCategorizeKey());
        fixedFolderCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking the box disables the folder picker and unchecking it enables the picker
                // again. newValue is read through its string form.
                defaultCopyFolderPref.setEnabled(!Boolean.valueOf(newValue.toString()));
                return true;
            }
        });

        CheckBoxPreference favoriteTabPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_key_favorite_tab_first));
        favoriteTabPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                showThreeTabWarning();
                return true;
            }
        });

        // Before Lollipop, a categorized setup opens with the folder picker already disabled, the
        // same state the checkbox listener would produce.
        if (AppPreferences.getInstance().isCategorized() && AppUtil.isPreLollipop()) {
            defaultCopyFolderPref.setEnabled(false);
        }

        singleNoteWordCountPref = (EditTextPreference) findPreference(getResources().getString(R.string.pref_single_note_word_count));
        // The title mirrors the current count as text and is updated again when a valid value is
        // saved.
        singleNoteWordCountPref.setTitle(AppPreferences.getInstance().getSingleNoteWordCount() + "");

        // Here the listener set above is replaced: the change is refused with an upgrade prompt
        // unless getExitRequested() has become true by the time the box is toggled.
        if (AppUtil.isGooglePlayChannel() && !PasscodeManager.getInstance().getExitRequested()) {
            fixedFolderCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean upgraded = PasscodeManager.getInstance().getExitRequested();
                    if (!upgraded) {
                        showUpgradeRequired();
                    }

                    return upgraded;
                }
            });
        }

        singleNoteWordCountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Moves the cursor to the end of the current text. Returning false lets the
                // default click handling still open the edit dialog.
                singleNoteWordCountPref.getEditText().setSelection(singleNoteWordCountPref.getEditText().getText().length());
                return false;
            }
        });

        singleNoteWordCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Outside the Google Play channel the word count is never gated.
                boolean upgraded = !AppUtil.isGooglePlayChannel() || PasscodeManager.getInstance().getExitRequested();

                if (!upgraded) {
                    showUpgradeRequired();
                    return false;
                } else if (!newValue.toString().matches("\\d{1,9}") || Integer.valueOf(newValue.toString()) > AppState.getMaxCount() || Integer.valueOf(newValue.toString()) < (AppState.getMaxCount() / 10)) {
                    showMaxCountError();
                    return false;
                } else {
                    // Returning true lets the preference store the new text. The title is set by
                    // hand because it mirrors the value.
                    singleNoteWordCountPref.setTitle(newValue.toString());
                    return true;
                }
            }
        });

        PreferenceCategory pref = (PreferenceCategory) findPreference(getResources().getString(R.string.pref_key_general_id));
        // The force-share checkbox stays on the screen only for devices that
        // AppUtil.isBlockedDevice() reports.
        if (!AppUtil.isBlockedDevice()) {
            CheckBoxPreference wechatCircle = (CheckBoxPreference) findPreference(getResources().getString(R.string.force_share_to_wechat_circle));
            pref.removePreference(wechatCircle);
        }

        // From Lollipop on, the categorize checkbox is taken off the screen, although its
        // listeners above were still attached.
        if (!AppUtil.isPreLollipop()) {
            PreferenceCategory premiumCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.pref_key_premium_id));
            premiumCategory.removePreference(fixedFolderCheck);
        }
    }

    /**
     * Only pressing OK applies the new tab setting and closes the screen.
     */
    private void showThreeTabWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.show_three_tab_warning).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                applyFavoriteTabSetting();
                finishWithResult();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Reloads the note list into PasscodeManager. Unless notifications are disabled, it also posts
     * NotificationEvent(true), the same event the notification toggle posts when enabling.
     */
    private void applyFavoriteTabSetting() {
        PasscodeManager.getInstance().setNotes(DaoUtil.loadNoteList());

        String disableNotificationKey = getString(R.string.pref_key_disable_notification);
        if (!AppPreferences.getInstance().isKeyTrue(disableNotificationKey)) {
            EventBus.getDefault().post(new NotificationEvent(true));
        }
    }

    /**
     * Result code 1011 is set before finishing, so an activity that started this one with
     * startActivityForResult receives it in onActivityResult.
     */
    private void finishWithResult() {
        getActivity().setResult(1011);
        getActivity().finish();
    }

    private void showMaxCountError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = getResources().getString(R.string.exceed_value);

        // Fills the max_count and mini_count placeholders with the limits in italics. mini_count
        // uses the same integer division as the check, so a max of 1005 gives 100.
        builder.setMessage(MessageBuilder.from(message).put("max_count", AppState.getMaxCount(), TextStyle.ITALIC).put("mini_count", AppState.getMaxCount() / 10, TextStyle.ITALIC).build()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    private void openTutorial() {
        Intent intent = new Intent(getActivity(), TutorialActivity.class);
        getActivity().startActivity(intent);
    }

    private void sendContactEmail() {
        String email = AppState.getEmail();

        // ACTION_SEND with the message/rfc822 type narrows the chooser to email apps. A toast is
        // shown when no activity can take the intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        intent.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.about);
        builder.setMessage(R.string.about_detail).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    private void showUpgradeRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.upgrade_required);

        // The message text depends on whether a promotion is running.
        int messageId = AppState.isOnPromote() ? R.string.upgrade_required_detail_on_promotion : R.string.upgrade_required_detail;
        builder.setMessage(messageId).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                IntentNavigator.openPremiumSettings(getActivity());
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Called by FolderPickerDialog once a folder is picked. On the Google Play channel without
     * getExitRequested(), the pick is dropped and the upgrade prompt appears instead.
     */
    @Override
    public void onFolderSelected(long parentId, String groupId, String title, int level, Long[] types) {
        if (AppUtil.isGooglePlayChannel() && !PasscodeManager.getInstance().getExitRequested()) {
            showUpgradeRequired();
        } else {
            saveFixedFolder(parentId, groupId, title, level);
        }
    }

    /**
     * Nothing is saved until OK is pressed. Then the id, object id, level and name are stored in
     * AppPreferences, the same preferences NoteUtil.toContentValues falls back to. Unchecking the
     * box with setChecked does not call its change listener, so the folder picker's enabled state
     * is left as it is.
     */
    private void saveFixedFolder(final long parentId, final String groupId, final String title, final int level) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);

        String message = getResources().getString(R.string.confirm_save_fixed_folder_title);
        builder.setMessage(MessageBuilder.from(message).put("folder", title, TextStyle.BOLD).build()).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                AppPreferences.getInstance().setParentId(parentId);
                AppPreferences.getInstance().setParentObjectId(groupId);
                AppPreferences.getInstance().setLevel(level);
                AppPreferences.getInstance().setParentName(title);

                defaultCopyFolderPref.setTitle(title);
                fixedFolderCheck.setChecked(false);
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Both branches accept the change. Only the event name passed to EventTracker.maybePrompt
     * differs between keeping and exiting the app after a copy.
     */
    private Preference.OnPreferenceChangeListener keepAppChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean keep = Boolean.valueOf(newValue.toString());
            if (!keep) {
                EventTracker.maybePrompt(getActivity(), "exit_app_on_copy");
            } else {
                EventTracker.maybePrompt(getActivity(), "keep_app_on_copy");
            }

            return true;
        }
    };

    private Preference.OnPreferenceChangeListener notificationChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the new state of the disable box, so unchecking it posts
            // NotificationEvent(true) and checking it posts NotificationEvent(false).
            boolean disableNotification = Boolean.valueOf(newValue.toString());

            if (!disableNotification) {
                EventBus.getDefault().post(new NotificationEvent(true));
                EventTracker.maybePrompt(getActivity(), "show_notifying");
            } else {
                EventBus.getDefault().post(new NotificationEvent(false));
                EventTracker.maybePrompt(getActivity(), "cancel_notifying");
            }

            return true;
        }
    };
}
