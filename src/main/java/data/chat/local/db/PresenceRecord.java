package data.chat.local.db;

/**
 * A presence row as the presence cache keeps it.
 */
public class PresenceRecord {
    public int id;
    /**
     * The phone number whose presence state and note this row records.
     */
    public String number;
    public int presenceState;
    public String presenceNote;
}
