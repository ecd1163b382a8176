package com.mivanor.wisepad.sdk.Data;

import com.mivanor.wisepad.sdk.MswipeWisepadController;

/**
 * Process-wide gateway settings kept in static fields; LABS is the default environment.
 */
public final class GatewayConfig {
    public static MswipeWisepadController.GATEWAYENV gatewayEnv = MswipeWisepadController.GATEWAYENV.LABS;
    public static String merchantId = "";
    public static String customerId = "";
    public static String deviceSerial = "";
    public static String dialCode = "+91";
    // when set, the gateway address used in place of the LABS or PRODUCTION one
    public static String gatewayUrl = "";
}
