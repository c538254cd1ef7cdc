// Stand-in for the WeChat SDK's API factory (named WeChatApiFactory by the app's code).
package unnamed;

import android.content.Context;

public class WeChatApiFactory {

    public static WeChatApi createApi(Context context, String appId) {
        return new WeChatApi(context, appId);
    }
}
