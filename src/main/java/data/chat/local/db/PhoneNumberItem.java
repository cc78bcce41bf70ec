package data.chat.local.db;

/**
 * One phone number of a device contact, with its type and the type's label.
 */
public class PhoneNumberItem {
    public String number;
    public CharSequence typeLabel;
    /**
     * Numeric type code; typeLabel holds the text shown for it.
     */
    public int type;
}
