/*
 * Pairs an operator's numeric id with its display name; the no-argument constructor gives an empty
 * name and id 0 instead of nulls.
 */
package com.elvalio.itelmobiledialer.topup;

class OperatorItem
{
    
    private String name;
    private int id;
    
    public OperatorItem()
    {
        this.name = "";
        this.id = 0;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public OperatorItem(int id, String name)
    {
        this.name = name;
        this.id = id;
    }
    
}
