package com.elvalio.itelmobiledialer.topup;

/**
 * Reply to the amount check (524): result, message, the accepted amount and its cost.
 */
class TopUpAmountInfo
{
    
    public String balanceStatus;
    public String statusMessage;
    public String topUpAmount;
    public String orgCost;
    public String systemCurrency;
    
    /**
     * Every field starts as "" rather than null, so an absent field reads as empty text.
     */
    public TopUpAmountInfo()
    {
        balanceStatus = "";
        statusMessage = "";
        topUpAmount = "";
        orgCost = "";
        systemCurrency = "";
    }
    
}
