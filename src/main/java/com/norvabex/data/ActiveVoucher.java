package com.norvabex.data;

/** How many vouchers of one entity are active. */
public class ActiveVoucher {
    public String count, entityName;
}
