// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject: an image, given by the
// path of its file, to be shared to WeChat.
package com.tencent.mm.sdk.openapi;

public class WXImageObject {

    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
