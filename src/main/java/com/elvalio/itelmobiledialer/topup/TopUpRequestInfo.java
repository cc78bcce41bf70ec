package com.elvalio.itelmobiledialer.topup;

class TopUpRequestInfo
{
    
    public String code;
    public String name;
    public String prefix;
    public String currency;
    
    public TopUpRequestInfo()
    {
        code = "";
        name = "";
        prefix = "";
        currency = "";
    }
    
}
