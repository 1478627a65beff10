/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator does not serve:
 * only the members the game calls. The emulator has no "sms" protocol, so Connector.open fails
 * and nothing is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
