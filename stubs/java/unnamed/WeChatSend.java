// Stand-in for the WeChat SDK's send-message request (named WeChatSend by the app's code).
package unnamed;

import com.tencent.mm.sdk.openapi.WXMediaMessage;

public class WeChatSend {

    /**
     * One share: an id for the transaction, the message, and the scene (1 = Moments).
     */
    public static class Request {
        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
