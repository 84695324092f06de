/*
 * Receives the time zone id tapped in TimeZoneDialog.
 */
package app.plugin;

public interface TimeZoneListener {

    void onTimeZoneSelected(String id);

}
