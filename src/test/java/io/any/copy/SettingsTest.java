/*
 * Drives the settings screen the way a user does. MainActivity's settings button starts
 * AnyCopyPreferenceActivity for a result, the test builds that activity from the started intent,
 * and preferences are tapped through the fragment's list so their click handlers run. The tests
 * cover keeping the app after a copy, putting the favourite tab first, words per note and the
 * default folder with and without premium, and the about, tutorial, contact, licence and rate
 * entries. start must run before openSettings, which fills the main, settingsIntent,
 * settingsActivity and settings fields that the other helpers read.
 */
package io.any.copy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import any.copy.io.R;
import io.any.copy.activity.AnyCopyPreferenceActivity;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import io.any.copy.activity.PremiumActivity;
import io.any.copy.activity.TutorialActivity;
import io.any.copy.db.NoteContentProvider;
import io.any.copy.service.AnyCopyService;
import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.DaoUtil;
import unnamed.FolderPickerDialog;
import unnamed.FragmentProvider;
import unnamed.NoteListFragment;
import unnamed.NoteUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the drawer of MainActivity.
 */
@RunWith(FreshAppRunner.class)
public class SettingsTest {


    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private Intent settingsIntent;
    private AnyCopyPreferenceActivity settingsActivity;
    private PreferenceFragment settings;

    @Test
    public void keepAppAfterCopyDecidesWhetherCopyingSendsTheAppBack() throws Exception {
        start(false);
        // Without the setting, copying a note from the viewer sends the task to the back; tapping
        // the preference turns that off.
        assertTrue(copyFirstNoteMovesTaskToBack());

        openSettings();
        click(R.string.pref_key_keep_app_after_copy);
        assertFalse(copyFirstNoteMovesTaskToBack());
    }

    @Test
    public void favouriteTabFirstReordersTheTabsAfterItsWarning() throws Exception {
        start(false);
        String[] names = app.getResources().getStringArray(R.array.folder_name_init);
        openSettings();
        // Turning the option on first shows a warning; after OK the settings activity finishes
        // itself.
        click(R.string.pref_key_favorite_tab_first);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.show_three_tab_warning), shadowOf(warning).getMessage().toString());
        pressOk(warning);
        assertTrue(settingsActivity.isFinishing());

        // Robolectric only records the result, so the result code that the settings activity set
        // is delivered to main by hand with the saved request intent.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settingsActivity).getResultCode(), null);
        TestSupport.idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // With the favourite tab first, the third initial folder name moves to the front: names
        // n0, n1, n2 become n2, n0, n1.
        String[] expected = {names[2], names[0], names[1]};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], pager.getAdapter().getPageTitle(i).toString());
        }
    }

    @Test
    public void wordsPerNoteAndDefaultFolderAskForAnUpgradeWithoutPremium() throws Exception {
        start(false);
        openSettings();
        // Values read before any change, so the test can show that nothing was saved.
        long folderBefore = AppPreferences.getInstance().getParentId();
        String wordsBefore = findPreference(R.string.pref_single_note_word_count).getTitle().toString();

        // Half the maximum lies inside the accepted range checked in the premium test, so the
        // refusal here comes from the missing premium and not from the value.
        enterWordsPerNote(AppState.getMaxCount() / 2);
        AlertDialog first = assertUpgradeDialog();
        assertEquals(wordsBefore, findPreference(R.string.pref_single_note_word_count).getTitle().toString());
        // The stored word count stays at the maximum, which the account holds after start.
        assertEquals(AppState.getMaxCount(), AppPreferences.getInstance().getSingleNoteWordCount());

        // The folder row is inserted directly into the database while settings are open, and
        // pickFolder then finds it in the picker.
        pickFolder(addFolder("Work"));
        AlertDialog upgrade = assertUpgradeDialog();
        // The folder choice shows its own upgrade dialog instead of reusing the first one.
        assertNotSame(first, upgrade);
        assertEquals(folderBefore, AppPreferences.getInstance().getParentId());
        pressOk(upgrade);
        // Confirming the upgrade opens PremiumActivity with KEY_UPGRADE_TO_PREMIUM set to true.
        Intent premium = shadowOf(settingsActivity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("KEY_UPGRADE_TO_PREMIUM", false));
    }

    @Test
    public void withPremiumWordsPerNoteKeepsItsBoundsAndNewClipsGoToTheChosenFolder() throws Exception {
        start(true);
        // With premium, MainActivity hides its premium entry.
        assertEquals(View.GONE, main.findViewById(R.id.premium).getVisibility());
        // The service that MainActivity started is only recorded by Robolectric, so it is created
        // and started here; without it, the clip set at the end would not be stored as a note.
        Intent serviceStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AnyCopyService.class, serviceStart).create().startCommand(0, 1);
        openSettings();
        int max = AppState.getMaxCount();

        // Accepted values run from max / 10 to max. For a max of 1000, 1001 and 99 fall just
        // outside, and empty input is refused too. Each refusal shows exceed_value with both
        // bounds filled in and leaves the stored value at max.
        for (Object refused : new Object[]{max + 1, max / 10 - 1, ""}) {
            enterWordsPerNote(refused);
            assertEquals(app.getString(R.string.exceed_value).replace("{mini_count}", "" + max / 10)
                    .replace("{max_count}", "" + max), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(max, AppPreferences.getInstance().getSingleNoteWordCount());
        }
        // The lowest bound itself is accepted and shown as the preference's title.
        enterWordsPerNote(max / 10);
        assertEquals(max / 10, AppPreferences.getInstance().getSingleNoteWordCount());
        assertEquals("" + max / 10, findPreference(R.string.pref_single_note_word_count).getTitle().toString());

        long work = addFolder("Work");
        pickFolder(work);
        // With premium, picking a folder brings up a dialog whose OK saves the choice and puts the
        // folder's name in the preference title.
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Work", findPreference(R.string.pref_default_copy_folder).getTitle().toString());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip copied in another app is stored as a note whose parent is the chosen folder, not
        // the clipboard folder.
        cm.setPrimaryClip(ClipData.newPlainText("other app", "Ticket 4711"));
        TestSupport.idle();
        Cursor c = DaoUtil.queryNotes("CONTENT = ? AND PARENT_ID = ?", new String[]{"Ticket 4711", "" + work}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void aboutTutorialContactLicencesAndRate() throws Exception {
        start(false);
        openSettings();
        click(R.string.about);
        assertEquals(app.getString(R.string.about_detail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(R.string.tutorial);
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(R.string.contact_us);
        // The contact entry starts an intent that wraps the mail intent in EXTRA_INTENT, addressed
        // to AppState.getEmail() with the app's name as subject.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(AppState.getEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With activity checking on, intents that no activity can handle fail, so the same tap
        // shows email_error; checking is turned off again for the later taps.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.string.contact_us);
        assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        click(R.string.open_source_license);
        String licences = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(licences, licences.contains("Parse Android SDK"));

        click(R.string.rate_us);
        // The rate entry opens the store page for this app's package; with activity checking on,
        // the same tap shows store_error instead.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.string.rate_us);
        assertEquals(app.getString(R.string.store_error), ShadowToast.getTextOfLatestToast());
    }

    /** Signs up (with premium when asked) and shows MainActivity with its loaded tabs. */
    private void start(boolean premium) throws Exception {
        // Premium is granted before MainActivity is built, so the activity lays itself out with
        // premium from the start.
        TestSupport.signUpWithAccount();
        if (premium) {
            PremiumTest.grantPremiumAsTheServerWould();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    private void openSettings() {
        main.findViewById(R.id.settings).performClick();
        // The intent is kept so that the settings result can later be handed back to main under
        // the same request.
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Forget what was started before, so nextStarted() sees only what settings start.
        }
        settingsActivity = Robolectric.buildActivity(AnyCopyPreferenceActivity.class, settingsIntent).setup().get();
        TestSupport.idle();
        // The preference fragment fills the settings activity's content view.
        settings = (PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference findPreference(int keyId) {
        return settings.findPreference(app.getString(keyId));
    }

    /** Taps the preference in the settings list, as a user does. */
    private void click(int keyId) {
        Preference preference = findPreference(keyId);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError(preference + " not listed");
    }

    private Intent nextStarted() {
        return shadowOf(settingsActivity).getNextStartedActivity();
    }

    /**
     * Taps the preference to open its dialog, writes the value as text into the preference's own
     * EditText and presses OK. The "" + words conversion lets an int or an empty string be passed.
     */
    private void enterWordsPerNote(Object words) {
        click(R.string.pref_single_note_word_count);
        // The dialog is captured right after the tap, before typing, since it is the latest one
        // shown at that point.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) findPreference(R.string.pref_single_note_word_count)).getEditText().setText("" + words);
        pressOk(dialog);
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private AlertDialog assertUpgradeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the title is compared, so any dialog titled upgrade_required passes.
        assertEquals(app.getString(R.string.upgrade_required), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Inserts a row under the clipboard folder and returns its new id, parsed from the last path
     * segment of the URI that insertNote returns.
     */
    private long addFolder(String title) {
        AppPreferences prefs = AppPreferences.getInstance();
        return Long.parseLong(DaoUtil.insertNote(NoteUtil.newNoteValues(title, title,
                prefs.getClipboardObjectId(), 1, 2, 1, prefs.getClipboardId())).getLastPathSegment());
    }

    /** Opens the folder picker from the default-folder preference and taps the folder. */
    private void pickFolder(long folderId) {
        click(R.string.pref_default_copy_folder);
        FolderPickerDialog picker = (FolderPickerDialog) settingsActivity.getFragmentManager().findFragmentByTag("TAG_SELECT_FOLDER");
        ExpandableListView list = (ExpandableListView) picker.getView();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int ch = 0; ch < list.getExpandableListAdapter().getChildrenCount(g); ch++) {
                if (list.getExpandableListAdapter().getChildId(g, ch) == folderId) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, ch));
                    list.performItemClick(null, flat, folderId);
                    TestSupport.idle();
                    return;
                }
            }
        }
        throw new AssertionError("folder " + folderId + " not in the picker");
    }

    /** Opens the first note of the first tab in the viewer, copies it, and says whether the app went back. */
    private boolean copyFirstNoteMovesTaskToBack() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        NoteListFragment tab = (NoteListFragment) ((FragmentProvider) pager.getAdapter()).getFragment(0);
        ListView list = (ListView) tab.getView().findViewById(R.id.note_list);
        // The first row of the first tab is tapped, and its viewer is built from the recorded
        // intent because Robolectric does not launch it.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(NoteViewPagerActivity.class, intent).setup().get();
        TestSupport.idle();
        shadowOf(viewer).clickMenuItem(R.id.action_copy);
        // The result is read right after the copy menu item, which decides whether the viewer
        // moved the task to the back.
        return shadowOf(viewer).isTaskMovedToBack();
    }
}
