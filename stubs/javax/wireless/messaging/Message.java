/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator does not serve:
 * the type of a message a MessageConnection sends.
 */
package javax.wireless.messaging;

public interface Message {
}
