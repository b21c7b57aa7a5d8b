package com.norvabex.data;

import java.io.Serializable;

/** One of a user's subscriptions (numbers). */
public class Subscription implements Serializable {
    public String servedMSISDN;
}
