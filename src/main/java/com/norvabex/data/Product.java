/*
 * Holds one stock row as public fields that the screens read and write directly. The constructor
 * fills every field except cartQuantity. getRequestQuantity and setRequestQuantity are plain
 * accessors over requestQuantity.
 */
package com.norvabex.data;

/** One bin and lot row of the fulfilment screen, with the quantity typed for it. */
public class Product {
    public String productInformation;
    public String availableStartSerialNumber;
    public String availableEndSerialNumber;
    /**
     * The count and the ids are boxed types and may be null, unlike the two int quantities.
     */
    public Integer availableCount;
    public Long productListingId;
    public Long binId;
    public Long lotId;
    public String additionalInfo;
    public int requestQuantity;
    /**
     * cartQuantity is not set by the constructor, so it starts at 0 until a caller assigns it.
     */
    public int cartQuantity;

    /**
     * There is no no-argument constructor, so JsonModel cannot read this class; rows are built in
     * code.
     */
    public Product(String productInformation, String availableStartSerialNumber, String availableEndSerialNumber,
                   Integer availableCount, Long productListingId, Long binId, Long lotId, String additionalInfo,
                   int requestQuantity) {
        this.productInformation = productInformation;
        this.availableStartSerialNumber = availableStartSerialNumber;
        this.availableEndSerialNumber = availableEndSerialNumber;
        this.availableCount = availableCount;
        this.productListingId = productListingId;
        this.binId = binId;
        this.lotId = lotId;
        this.additionalInfo = additionalInfo;
        this.requestQuantity = requestQuantity;
    }

    public int getRequestQuantity() {
        return requestQuantity;
    }

    public void setRequestQuantity(int requestQuantity) {
        this.requestQuantity = requestQuantity;
    }
}
