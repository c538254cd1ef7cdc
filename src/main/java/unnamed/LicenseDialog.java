/*
 * Shows open-source notices held in a raw resource inside an alert dialog. newInstance stores the
 * resource id and two flags as fragment arguments, so the dialog can be rebuilt after recreation.
 * onCreateDialog reads the whole resource through readRaw and picks HTML or plain display from its
 * first character. A read failure is logged and yields an empty message instead of an exception.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import any.copy.io.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the open-source notices kept in a raw resource. Text starting with a tag is shown as
 * HTML, anything else as it is.
 */
public class LicenseDialog extends DialogFragment {

    /**
     * showFullLicenseText and includeOwnLicense are kept as arguments only: the notices file is
     * shown as written.
     */
    public static LicenseDialog newInstance(int rawResId, boolean showFullLicenseText, boolean includeOwnLicense) {
        LicenseDialog dialog = new LicenseDialog();
        Bundle args = new Bundle();
        args.putInt("raw_res_id", rawResId);
        args.putBoolean("show_full_license_text", showFullLicenseText);
        args.putBoolean("include_own_license", includeOwnLicense);
        // Arguments survive fragment recreation, which is why the resource id is read back from
        // them rather than kept in a field.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Trimming first means leading whitespace or a blank line before a tag still selects HTML.
        final String text = readRaw(getArguments().getInt("raw_res_id")).trim();
        final CharSequence message = text.startsWith("<") ? Html.fromHtml(text) : text;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.open_source_license)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private String readRaw(int rawResId) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stays empty when opening or reading fails, so the dialog then shows an empty message.
        String text = "";
        try {
            final InputStream in = getResources().openRawResource(rawResId);
            try {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases the stream even when a read throws.
                in.close();
            }
            // Decoding only after all chunks are collected keeps a multi-byte UTF-8 character
            // intact when it is split across two 4096-byte reads.
            text = out.toString("UTF-8");
        } catch (IOException e) {
            Logger.logException("LicenseDialog", e);
        }
        return text;
    }
}
