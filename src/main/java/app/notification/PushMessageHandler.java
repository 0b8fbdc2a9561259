/*
 * Adds no members of its own to LogErrorListener; FirebaseTokenRegistrar implements it.
 */
package app.notification;

import app.core.LogErrorListener;

public interface PushMessageHandler extends LogErrorListener {

}
