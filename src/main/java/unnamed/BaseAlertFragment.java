/*
 * Gives fragment subclasses helpers that pop up a one-button alert dialog on the host activity,
 * built either from string resource ids or from ready text. The id-based form can also close the
 * activity once OK is pressed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import any.copy.io.R;

public class BaseAlertFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void showMessageDialog(int titleId, int messageId) {
        showMessageDialogWithOptionalFinish(titleId, messageId, false);
    }

    /**
     * A titleId of 0 leaves the dialog without a title. When finishOnDismiss is true, pressing OK
     * first dismisses the dialog and then finishes the host activity.
     */
    protected void showMessageDialogWithOptionalFinish(int titleId, int messageId, final boolean finishOnDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        builder.setMessage(messageId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // finishOnDismiss is final so the anonymous listener can still read it after this
                // method has returned.
                if (finishOnDismiss) {
                    getActivity().finish();
                }
            }
        });

        builder.create();
        builder.show();
    }

    protected void showAlert(CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
