/*
 * Stand-in for android-wheel's OnWheelScrollListener (kankan.wheel.widget), written for this project from its
 * callers; not the library's code.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
