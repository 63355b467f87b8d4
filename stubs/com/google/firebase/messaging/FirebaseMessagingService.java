/*
 * Stand-in for Firebase Cloud Messaging's service (see README): Google's server can't be reached, so a message
 * arrives as the MESSAGING_EVENT intent that starts the service, its extras being the message's data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getExtras() != null) {
      // Called on the main thread, unlike the SDK's background thread.
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }
}
