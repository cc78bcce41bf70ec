/*
 * Mutable holder for one top-up request's id and status fields, all strings starting empty rather
 * than null.
 */
package com.elvalio.itelmobiledialer.topup;

class TopUpRequestInfo
{
    
    public String topUpId;
    public String status;
    public String statusType;
    public String statusMessage;
    
    public TopUpRequestInfo()
    {
        topUpId = "";
        status = "";
        statusType = "";
        statusMessage = "";
    }
    
}
