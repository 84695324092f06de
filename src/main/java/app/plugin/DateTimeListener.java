/*
 * Receives DateTimeDialog's flag and chosen time in epoch milliseconds.
 */
package app.plugin;

public interface DateTimeListener {

    void onDateTimeSet(boolean start, long time);

}
