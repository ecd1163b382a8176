package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.TestGateway.field;
import static com.mivanor.wisepad.sdk.TestGateway.response;

import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;

import gateway.StandInGateway;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The SDK used as an app uses it, against the stand-in gateway and reader; left out of the test run:
// mvn -B test -Dtest=WisePadExample
@RunWith(RobolectricTestRunner.class)
public class WisePadExample {

	@Test
	public void run() throws Exception {
		StandInGateway gateway = new StandInGateway(0);
		gateway.addMerchant("9100000101", "shop1234", "Asha");
		GatewayConfig.gatewayUrl = gateway.startAndWait();
		System.out.println("stand-in gateway at " + GatewayConfig.gatewayUrl);

		MswipeWisepadController controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(),
				MswipeWisepadController.GATEWAYENV.LABS);
		controller.initMswipeWisePadDevice((MswipeWisePadDeviceListener) Proxy.newProxyInstance(
				MswipeWisePadDeviceListener.class.getClassLoader(), new Class<?>[] { MswipeWisePadDeviceListener.class },
				(proxy, method, args) -> {
					System.out.println("reader: " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
					return null;
				}));
		controller.startBTv2(new String[] { "WisePad" });

		// response idles the main looper until the Handler gets an answer, or fails after 15
		// seconds.
		String login = response(h -> controller.AuthenticateMerchant(h, "9100000101", "shop1234"));
		System.out.println("log-in: " + login);
		String ref = field(login, "Reference_Id"), token = field(login, "Session_Tokeniser");

		controller.checkCard();
		// current() is the most recently constructed DeviceDriver.
		DeviceDriver.current().swipeCard(TestReader.swipe("411111XXXXXX1111", "101", "KUMAR/ASHA^", "1228", "76"));
		System.out.println("card sale: " + response(h -> controller.CreditSale_MCR(h, ref, token, "BILL-17", "", "150.00",
				"9800000001", "asha@example.in", "two books")));
		System.out.println("cash sale: " + response(h -> controller.CashSaleTrx(h, ref, token, "BILL-18", "9800000001",
				"asha@example.in", "80.00", "one pen")));
		System.out.println("card history: " + response(h -> controller.getCardHistory(h, ref, token)));
		// Frees the port; the gateway that TestGateway shares is a separate instance and keeps
		// running.
		gateway.stop();
	}
}
