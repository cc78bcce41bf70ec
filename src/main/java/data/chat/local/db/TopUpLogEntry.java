package data.chat.local.db;

/**
 * One row of the top-up log. Status 1 is success, 0 failure, any other value pending.
 */
public class TopUpLogEntry {
    /**
     * Id of the top-up request this row logs; status tracks its outcome.
     */
    public int requestId;
    public String number;
    public String amount;
    public int status;
    public long time;
}
