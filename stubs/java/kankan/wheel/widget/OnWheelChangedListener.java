/*
 * Stand-in for android-wheel's OnWheelChangedListener (kankan.wheel.widget), written for this project from its
 * callers; not the library's code.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    /** Called when the wheel's current item changes from oldValue to newValue. */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
