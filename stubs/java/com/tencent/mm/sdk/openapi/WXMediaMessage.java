// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage: the message sent to
// WeChat, holding the shared object and its thumbnail bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public WXImageObject mediaObject;

    public byte[] thumbData;
}
