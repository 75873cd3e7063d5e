package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only sms:// connection, the class the emulator looks up for that scheme. It refuses, as the
 * emulator without it does, unless a test sets accept.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean accept = false;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!accept) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) {
    }

    public void close() {
    }
}
