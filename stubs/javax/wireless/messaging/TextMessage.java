/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no reachable registry serves: only what
 * WarGameCanvas.sendSms calls. A phone brings the real package.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
