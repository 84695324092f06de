package calendar.request;

public class ReceiverDelegate {

    private final boolean useTimezone;

    public ReceiverDelegate(boolean useTimezone) {
        this.useTimezone = useTimezone;
    }
}
