/*
 * Declares callbacks taking an hour and minute, a Calendar date and a comment string, plus a
 * no-argument nextSection.
 */
package com.mivetix.iride.interfaces;

import java.util.Calendar;

public interface RideInformation {
    public void setTime(int hour, int minute);
    public void setDate(Calendar date);
    public void setComments(String comment);
    public void nextSection();
}
