package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;

import gateway.StandInGateway;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The stand-in gateway that the tests share, and the app's side of a call: a Handler and the wait for its answer.
final class TestGateway {

	private static StandInGateway gateway;
	private static final AtomicInteger merchants = new AtomicInteger();

	/**
	 * One gateway for the whole test JVM, started on first use; synchronized so tests running
	 * together start only one. GatewayConfig.gatewayUrl is then set for everything that runs
	 * after.
	 */
	static synchronized StandInGateway shared() throws Exception {
		if (gateway == null) {
			gateway = new StandInGateway(0);
			GatewayConfig.gatewayUrl = gateway.startAndWait();
		}
		return gateway;
	}

	// a new merchant on the shared gateway; returns its user id
	static String newMerchant(String password) throws Exception {
		// The counter keeps user ids apart across tests on the shared gateway: the first call
		// gives 9100010001, the next 9100010002.
		String userId = "91000" + (10000 + merchants.incrementAndGet());
		shared().addMerchant(userId, password, "Asha");
		return userId;
	}

	// the sale that the stand-in holds under this stand id (or invoice number)
	static StandInGateway.Sale sale(String id) throws Exception {
		for (StandInGateway.Sale sale : shared().sales()) {
			if (sale.standId.equals(id) || sale.invoiceNo.equals(id)) {
				return sale;
			}
		}
		return null;
	}

	static Bundle call(Consumer<Handler> request) throws InterruptedException {
		final Bundle[] answer = new Bundle[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				answer[0] = message.getData();
			}
		};
		request.accept(handler);
		// idle() runs the main-looper messages posted so far. The sleep gives other threads time
		// to answer. It gives up after 15 s with "no answer".
		long end = System.currentTimeMillis() + 15000;
		while (answer[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertNotNull("no answer", answer[0]);
		return answer[0];
	}

	static String response(Consumer<Handler> request) throws InterruptedException {
		return call(request).getString("response");
	}

	static String field(String xml, String tag) {
		// Returns the text of the first <tag>…</tag> (shortest match), or null when there is none.
		// field("<a>1</a><a>2</a>", "a") gives "1". A tag that carries attributes is not matched.
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	// logs the merchant in; returns its reference id and session token
	static String[] logIn(MswipeWisepadController controller, String userId, String password) throws InterruptedException {
		String answer = response(h -> controller.AuthenticateMerchant(h, userId, password));
		// Either entry is null when the answer lacks that tag.
		return new String[] { field(answer, "Reference_Id"), field(answer, "Session_Tokeniser") };
	}
}
