/*
 * Base screen for viewing notes that, on an export request, renders the note text to a PNG and
 * shares it. The path runs from onExportRequested to saveNoteImage. That method reuses an existing
 * file with the same timestamp name, or starts ImageSaveTask to render it off the main thread. The
 * image then goes to WeChat or to the system share sheet, depending on AppUtil.isFirstRun(). The
 * view-mode events posted in onCreate and onDestroy bracket the screen's lifetime, and most
 * listener callbacks are left empty so subclasses can override them.
 */
package io.any.copy.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import any.copy.io.R;

import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import io.any.copy.entity.NoteOnViewModeEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.AppPreferences;
import unnamed.AppUtil;
import unnamed.DaoUtil;
import unnamed.IntentNavigator;
import unnamed.MessageBuilder;
import unnamed.NoteActionListener;
import unnamed.TextImageRenderer;
import unnamed.TextStyle;
import unnamed.ToastHelper;
import unnamed.WeChatApi;
import unnamed.WeChatApiFactory;
import unnamed.WeChatSend;

public class NoteViewBaseActivity extends BaseActivity implements NoteActionListener {

    /**
     * Created in onCreate and used only on the WeChat share path.
     */
    private WeChatApi weChatApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weChatApi = WeChatApiFactory.createApi(this, "YOUR_WECHAT_APP_ID");
        de.greenrobot.event.EventBus.getDefault().post(new NoteOnViewModeEvent(false));
        setTitle(R.string.view);
    }

    @Override
    protected void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().post(new NoteOnViewModeEvent(true));
        super.onDestroy();
    }

    @Override
    public void onEdited() {

    }

    @Override
    public void onNoteDeleted() {

    }

    /**
     * By default the next action closes the screen; NoteViewPagerActivity overrides it to move to
     * the next page.
     */
    @Override
    public void onNextRequested(boolean fromClickAction) {
        finish();
    }

    @Override
    public void onCloseRequested() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 102 with data is handled: its data is passed on as this screen's
        // result and the screen closes.
        if (requestCode == 102 && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onExportRequested(String noteTitle, String noteContent) {
        exportImage(noteContent);
    }

    /**
     * The clipboard copy uses the same AppUtil.isFirstRun() condition that sends the image to
     * WeChat, and it runs at once while the image may still be rendering.
     */
    private void exportImage(String noteContent) {
        saveNoteImage(noteContent);

        if (AppUtil.isFirstRun()) {
            DaoUtil.copyToClipboard(noteContent);
        }
    }

    private void saveNoteImage(String noteContent) {
        // Empty content produces a toast and no image.
        if (TextUtils.isEmpty(noteContent)) {
            ToastHelper.showToast(R.string.discard_empty_content);
        } else {
            Calendar calendar = Calendar.getInstance();
            // The name has one-second resolution, so two exports in the same second get the same
            // name, and the second finds the first file if rendering stored it in this folder.
            String imgName = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss").format
                    (calendar.getTime());

            String savedFilePath = Environment.getExternalStorageDirectory() + "/" +
                    AppUtil.getUserApkFolderName();

            File savedImgFile = new File(savedFilePath, imgName + ".png");

            // An existing file is shared at once without rendering; otherwise the task renders in
            // the background and shares from onPostExecute.
            if (savedImgFile.exists()) {
                shareImage(savedImgFile.getAbsolutePath());
            } else {
                new ImageSaveTask().execute(imgName, noteContent);
            }
        }
    }

    private void shareImage(String imagePath) {
        if (AppUtil.isFirstRun()) {
            shareImageToWeChat(imagePath);
        } else {
            shareViaSystem(imagePath);
        }
    }

    private void shareImageToWeChat(String imagePath) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // The full image is decoded only to make a 150x150 thumbnail; it is recycled right after
        // scaling, and the thumbnail is turned into PNG bytes for thumbData.
        Bitmap fullBmp = BitmapFactory.decodeFile(imagePath);
        Bitmap thumbImg = Bitmap.createScaledBitmap(fullBmp, 150, 150, true);

        fullBmp.recycle();
        msg.thumbData = AppUtil.bitmapToPng(thumbImg, true);

        WeChatSend.Request req = new WeChatSend.Request();
        req.transaction = buildUniqueId("img");
        req.message = msg;
        req.scene = 1;
        weChatApi.sendReq(req);
    }

    /**
     * Prefixes the current millisecond count with type, or uses the count alone when type is null.
     */
    private String buildUniqueId(String type) {
        String uniqueId;
        if (type == null) {
            uniqueId = String.valueOf(System.currentTimeMillis());
        } else {
            uniqueId = type + System.currentTimeMillis();
        }
        return uniqueId;
    }

    private void shareViaSystem(String imagePath) {
        IntentNavigator.shareImage(this, imagePath);
    }

    // Renders the note text into an image file and returns its path, or null on failure.
    private String renderNoteImage(String fileName, String noteContent) {
        Bitmap sourceBitmap;
        String imgPath = null;
        try {
            sourceBitmap = new TextImageRenderer().renderText(noteContent, AppPreferences
                    .getInstance().getShareIndicatorHeight());
            imgPath = TextImageRenderer.saveBitmap(sourceBitmap, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgPath;
    }

    /**
     * A non-static inner task, so it calls the activity's renderNoteImage and shareImage directly;
     * it also serves as the cancel listener of its own dialog.
     */
    class ImageSaveTask extends AsyncTask<String, Void, String> implements DialogInterface
            .OnCancelListener {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier run of this task object is closed before a new
            // one is built.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(NoteViewBaseActivity.this);
            progressDialog.setMessage(
                    MessageBuilder.from(AndroidApplication.getInstance().getString(R.string
                            .img_to_be_saved_in_folder)).put("folder", AppUtil.getUserApkFolderName(), TextStyle.BOLD)
                    .build());
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling the dialog cancels the task through onCancel.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // After cancel, onPostExecute does not run, so the failure toast from showResult here
            // is the only outcome; rendering already under way may still finish in the background.
            cancel(true);
            showResult(null);
        }

        @Override
        protected String doInBackground(String... params) {
            // params hold the file name and then the note content, in the order saveNoteImage
            // passes them to execute.
            String fileName = params[0];
            String noteContent = params[1];

            return generateImage(fileName, noteContent);
        }

        @Override
        protected void onPostExecute(String result) {
            onImageReady(result);
        }

        protected String generateImage(String... params) {
            // While the hint is due, the task waits two seconds so the progress message naming the
            // image folder stays on screen, then counts that showing.
            if (AppPreferences.getInstance().shouldShowImgFolderHint()) {
                try {
                    Thread.sleep(2000);
                    AppPreferences.getInstance().incrementImgFolderHint();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String imgPath = null;
            // A cancel during that wait skips rendering.
            if (!isCancelled()) {
                imgPath = renderNoteImage(params[0], params[1]);
            }
            return imgPath;
        }

        protected void onImageReady(String imgPath) {
            showResult(imgPath);
        }

        private void showResult(String imgPath) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null or empty path, from failure or cancel, shows a failure toast instead of
            // sharing.
            if (!TextUtils.isEmpty(imgPath)) {
                shareImage(imgPath);
            } else {
                ToastHelper.showToast(R.string.failure_in_generating_img);
            }
        }
    }
}
