/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no reachable registry serves: only what
 * WarGameCanvas.sendSms calls. A phone brings the real package.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
