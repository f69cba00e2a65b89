/*
 * A Runnable task whose run body is native, implemented outside Java code.
 */
package com.google.android.maps;

class MyLocationOverlay$1
  implements Runnable
{
  @Override
  public native void run();
}
