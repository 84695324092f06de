package util.nullcheck;

import java.util.Objects;

/**
 * Checks for a not null object
 */

@SuppressWarnings("WeakerAccess")
public final class NullCheck {

    /**
     * Delegates to Objects.requireNonNull. A null argument throws NullPointerException with no
     * message; anything else is returned unchanged.
     */
    public static <T> T requireNonNull(T obj){
        return Objects.requireNonNull(obj);
    }

}
