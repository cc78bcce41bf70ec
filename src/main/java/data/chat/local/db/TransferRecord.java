package data.chat.local.db;

/**
 * One mobile-money transfer. Status 2 means the transfer is still pending.
 */
public class TransferRecord {
    public int code;
    public String phoneNumber;
    public String recipientName;
    public int status;
    public long time;

    /**
     * Phone number and recipient name are adjacent Strings, so swapping them still compiles
     * unnoticed.
     */
    public TransferRecord(int code, String phoneNumber, String recipientName, int status, long time) {
        this.code = code;
        this.phoneNumber = phoneNumber;
        this.recipientName = recipientName;
        this.status = status;
        this.time = time;
    }
}
