package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * A money-server reply: for an amount check the result code ("0" = accepted) and message; for a
 * transfer or status reply the transfer id, its numeric status (2 = pending) and a text for the
 * user.
 */
public class TransferResponse {
    /**
     * Fields default to empty strings, so a missing part reads as empty.
     */
    public String code = "";
    public String message = "";
    public String extra = "";
}
