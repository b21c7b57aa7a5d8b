package com.norvabex.tangerine.activities;

/**
 * The request list the fulfilment screen returns to: the reseller's e-topup requests, as
 * {@link ResellerETopupRequestsActivity} shows them.
 */
public class ResellerProductRequestsActivity extends ResellerETopupRequestsActivity {
}
