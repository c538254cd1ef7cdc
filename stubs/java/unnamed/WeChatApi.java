// Stand-in for the WeChat SDK's API object (named WeChatApi by the app's code). Without the SDK,
// a request's image is handed to the WeChat app (package com.tencent.mm) with an ordinary image
// share intent, when that app is installed.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class WeChatApi {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Context context;

    WeChatApi(Context context, String appId) {
        this.context = context;
    }

    /**
     * Returns whether WeChat took the image: false when the request holds no image or WeChat is
     * not installed.
     */
    public boolean sendReq(WeChatSend.Request req) {
        if (req == null || req.message == null || req.message.mediaObject == null
                || req.message.mediaObject.imagePath == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WECHAT_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(req.message.mediaObject.imagePath)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Logger.logWarning("WeChatApi", "sendReq ::: WeChat is not installed");
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
