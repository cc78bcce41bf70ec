package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * A destination country of the money server: its code, name and currency.
 */
public class Country {
    public String code = "";
    public String name = "";
    public String currency = "";

    @Override
    public String toString() {
        return name;
    }
}
