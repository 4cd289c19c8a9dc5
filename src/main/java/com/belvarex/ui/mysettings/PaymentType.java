package com.belvarex.ui.mysettings;

/**
 * One entry of the server's "paymentTypes" array (Gson). The wallet only keeps the list; no field
 * of it is read.
 */
public class PaymentType {
}
