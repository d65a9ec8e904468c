/*
 * Name/value string pair; the int constructor stores the decimal text, e.g. 42 becomes "42".
 */
package com.lanmelio.mizudroid.sipstack;

public final class KeyValue {	    
    public String name = "";
    public String value = "";
	
	public KeyValue(String _name, String _value)
    {
    	name=_name;
    	value=_value;
    }

	public KeyValue(String _name, int _value)
    {
    	name=_name;
    	value=Integer.toString(_value);
    }

    
}
