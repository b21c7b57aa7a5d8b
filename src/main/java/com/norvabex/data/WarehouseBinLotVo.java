package com.norvabex.data;

/** The stock of one bin and lot: its serial range and count, or the quantity a fulfilment takes from it. */
public class WarehouseBinLotVo {
    public Long lotId;
    public Long binId;
    public String additionalInfo;
    public Integer quantity;
    public String productInformation;
    public String availableStartSerialNumber;
    public String availableEndSerialNumber;
    public Integer availableCount;
}
