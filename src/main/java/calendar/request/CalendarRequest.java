/*
 * Contract for request types: each reports its Operation and judges whether an extras Bundle is
 * complete enough to act on.
 */
package calendar.request;

import android.os.Bundle;

public interface CalendarRequest {
    Operation getOperation();
    boolean isValid(Bundle extras);
}
