package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryData
{
    
    public String name;
    public ArrayList<OperatorItem> operators;
    public ArrayList<ArrayList<OperatorItem>> amounts;
    
    public CountryData()
    {
        this.name = "";
        this.operators = new ArrayList<OperatorItem>();
        this.amounts = new ArrayList<ArrayList<OperatorItem>>();
    }
    
}
