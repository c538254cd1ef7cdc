package io.any.copy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import any.copy.io.R;
import io.any.copy.activity.MainActivity;
import io.any.copy.activity.NoteViewPagerActivity;
import unnamed.FragmentProvider;
import unnamed.NoteListFragment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the lock, share, folder and multi-select tests: the main screen of a new account, a
 * tab's list, taps on its rows, text typed into the latest dialog, and the viewer a tap starts.
 */
final class LocksSteps {

    private LocksSteps() {
    }


    /** A new account's main screen, with the tutorial it starts put aside. */
    static MainActivity startMain() throws Exception {
        TestSupport.signUpWithAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Selects a tab and returns its page. */
    static NoteListFragment tab(MainActivity main, int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab, false);
        TestSupport.idle();
        return (NoteListFragment) ((FragmentProvider) pager.getAdapter()).getFragment(tab);
    }

    static int positionOf(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a note row and opens the viewer with the intent the tap started. */
    static ActivityController<NoteViewPagerActivity> openViewer(MainActivity main, ListView list, long noteId) {
        NotesSteps.tapRow(list, noteId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<NoteViewPagerActivity> viewer =
                Robolectric.buildActivity(NoteViewPagerActivity.class, intent).setup();
        TestSupport.idle();
        return viewer;
    }

    /** Back from the viewer: it finishes and is destroyed, as the system does. */
    static void leave(ActivityController<NoteViewPagerActivity> viewer) {
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        TestSupport.idle();
    }

    /** Checks rows (long-press starts the list's action mode) and picks an action-mode item. */
    static void batch(ListView list, int itemId, long... ids) throws Exception {
        TestSupport.idle();
        for (long id : ids) {
            list.setItemChecked(positionOf(list, id), true);
        }
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    /** Types text into the latest dialog's field and presses OK; returns that dialog. */
    static AlertDialog enter(String text) {
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_id)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return dialog;
    }

    /** Presses a button of the latest dialog. */
    static AlertDialog press(int which) {
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        TestSupport.idle();
        return dialog;
    }

    /** The next activity an activity starts, waiting for work in the background. */
    static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 10; i++) {
            TestSupport.idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
