/*
 * A Handler subclass whose message handling is implemented natively rather than in Java.
 */
package com.google.android.maps;

import android.os.Handler;
import android.os.Message;

class MyLocationOverlay$2
  extends Handler
{
  @Override
  public native void handleMessage(Message msg);
}
