// Stand-in for the Xiaomi push client SDK (com.xiaomi.mipush.sdk.MiPushMessage): a delivered
// message, carrying its content text.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public MiPushMessage() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
