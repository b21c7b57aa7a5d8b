/*
 * Holds a device's serial number, make, model, width and height in package-private fields, which
 * code outside the package can only read through these getters.
 */
package com.garvilia;

public class DeviceInfo
{
    /**
     * The empty-string and zero defaults mean an instance that is never filled in returns those
     * values, not null.
     */
    String _SerialNo = "";
    String _Make = "";
    String _Model = "";
    int _Width = 0;
    int _Height = 0;
        
    public String SerialNo(){
    	return _SerialNo;
    }
    public String Make(){
    	return _Make;
    }
    public String Model(){
    	return _Model;
    }
    public int Width(){
    	return _Width;
    }
    public int Height(){
    	return _Height;
    }	
}
