/*
 * Plain holder for one country's top-up data: a currency string, a list of operators and a list of
 * operator-item lists for service types, all starting empty rather than null.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryData
{
    
    public String currency;
    public ArrayList<OperatorItem> operators;
    public ArrayList<ArrayList<OperatorItem>> serviceTypes;
    
    public CountryData()
    {
        this.currency = "";
        this.operators = new ArrayList<OperatorItem>();
        this.serviceTypes = new ArrayList<ArrayList<OperatorItem>>();
    }
    
}
