package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * What the user entered for the transfer being made.
 */
public class TransferDetails {
    /**
     * Every field starts as an empty string, never null.
     */
    public String amount = "";
    public String currency = "";
    public String reference = "";
    public String phoneNumber = "";
    public String recipientName = "";
    public String country = "";
}
