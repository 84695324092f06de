/*
 * Static helpers return their argument unchanged, or throw NullPointerException when it is null;
 * one variant attaches a message.
 */
package util.nullcheck;

/**
 * Checks for a not null object
 */

@SuppressWarnings("WeakerAccess")
public class NullChecks {

    public static <T> T requireNonNull(T obj){
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    /**
     * Same check as requireNonNull, but the exception carries msg as its message.
     */
    public static <T> T requireNonNullWithMessage(T obj, String msg){
        if (obj == null)
            throw new NullPointerException(msg);
        return obj;
    }
}
