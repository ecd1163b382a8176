/*
 * Holds the details of a pre-authorisation as public string fields. It is Serializable, so it can
 * be passed whole between components.
 */
package com.mivanor.wisepad.sdk.Data;

import java.io.Serializable;

public class PreAuthData implements Serializable {

    public String trxAmount;
    public String trxNotes;
    public String trxDate;
    public String merchantInvoce;
    public String prismInvoiceNo;
    public String stanSale;
    public String voucherSale;
    public String rrNo;
    public String authNo;
    public String cardLastFourDigits;

}
