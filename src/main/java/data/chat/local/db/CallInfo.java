package data.chat.local.db;

/**
 * The call the service is placing: number, start time and state (3 = call-through started).
 */
public class CallInfo {
    /**
     * Unset fields keep Java defaults: a null number, and zero time and state.
     */
    public String number;
    public long startTime;
    public int state;
}
