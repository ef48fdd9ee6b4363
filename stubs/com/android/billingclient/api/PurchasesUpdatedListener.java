// Stand-in for Play Billing's PurchasesUpdatedListener, with no store behind it: nothing is ever
// bought, so the stand-in never calls it and every purchase stays unpaid.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
}
