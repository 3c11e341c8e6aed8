/*
 * Turns a column index i into a weekday number: with first day 2, i=0 gives 2 and i=6 wraps to 1;
 * with first day 1 it is i+1; any other first day gives -1.
 */
package com.sellara.see51.widget;

public class DayStyle {

    public static int getWeekDay(int i, int iFirstDayOfWeek) {
        int iWeekDay = -1;
        if (2 == iFirstDayOfWeek) {
            iWeekDay = i + 2;
            if (iWeekDay > 7) {
                iWeekDay = 1;
            }
        }
        if (1 == iFirstDayOfWeek) {
            iWeekDay = i + 1;
        }
        return iWeekDay;
    }
}
