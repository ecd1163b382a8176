/*
 * Checks each sale call against the gateway: swiped and chip card sales, cash and cheque sales,
 * signatures, reversal and receipt resending. Every approved answer is matched to the
 * StandInGateway.Sale record it names, comparing RRN, auth code and date, and the tests then
 * inspect that record. setUp connects the reader and logs in but does not touch a card, so each
 * test swipes or runs a chip card first. A chip sale must be sent after onRequestOnlineProcess,
 * and its answer is then handed back with sendOnlineProcessResult.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.TestGateway.call;
import static com.mivanor.wisepad.sdk.TestGateway.field;
import static com.mivanor.wisepad.sdk.TestGateway.logIn;
import static com.mivanor.wisepad.sdk.TestGateway.newMerchant;
import static com.mivanor.wisepad.sdk.TestGateway.response;
import static com.mivanor.wisepad.sdk.TestGateway.sale;
import static com.mivanor.wisepad.sdk.TestReader.chip;
import static com.mivanor.wisepad.sdk.TestReader.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.Manager.CardSaleProcessor;

import gateway.StandInGateway;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	private MswipeWisepadController controller;
	private TestReader app;
	private DeviceDriver reader;
	private String ref, token;

	@Before
	public void setUp() throws Exception {
		controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(), MswipeWisepadController.GATEWAYENV.LABS);
		app = new TestReader();
		controller.initMswipeWisePadDevice(app.listener);
		controller.startBTv2(new String[] { "WisePad" });
		reader = DeviceDriver.current();
		String[] session = logIn(controller, newMerchant("pass1234"), "pass1234");
		ref = session[0];
		token = session[1];
	}

	// the held sale that an approved answer names, after checking the answer carries the stand-in's numbers
	private StandInGateway.Sale approved(String answer) throws Exception {
		// Passing the answer as the message shows the gateway's reply whenever the status is not
		// "True".
		assertEquals(answer, "True", field(answer, "status"));
		StandInGateway.Sale sale = sale(field(answer, "StandId"));
		assertEquals(sale.rrn, field(answer, "RRNO"));
		assertEquals(sale.authCode, field(answer, "AuthCode"));
		assertEquals(sale.day, field(answer, "Date"));
		return sale;
	}

	private void swipeCard() {
		controller.checkCard();
		reader.swipeCard(swipe("411111XXXXXX1111", "101", "KUMAR/ASHA^", "1228", "76"));
	}

	/**
	 * With a single application label, the flow goes from setAmount straight to the PIN without a
	 * selectApplication call. The expiry is passed in so a test can use an expired card. Returns
	 * the masked PAN the app was given.
	 */
	private String chipSaleUpToOnline(String expiry) {
		controller.checkCard();
		reader.insertCard(chip("4761739001010010", "LEE/SAM^", expiry), "VISA CREDIT");
		controller.startEmv();
		controller.setAmount("200.00", "356");
		reader.enterPin("0412AC89F0E1D2C3", "FFFF9876543210E00003");
		return (String) ((HashMap<?, ?>) app.last("onRequestOnlineProcess").get(1)).get("CreditCardNo");
	}

	@Test
	public void swipedCardSalesAreApprovedWithTheSwipedCard() throws Exception {
		swipeCard();
		StandInGateway.Sale sale = approved(response(h -> controller.CreditSale_MCR(h, ref, token, "R-1", "", "150", "9800000001", "a@b.in", "tea")));
		// The amount is stored with two decimals, and last4 and the holder come from the swipe
		// made above.
		assertEquals("150.00", sale.amount);
		assertEquals("1111", sale.last4);
		assertEquals("KUMAR/ASHA", sale.cardHolder);
		assertFalse(sale.preAuth);

		approved(response(h -> controller.GrpCust_MCR(h, ref, token, "R-2", "", "90", "", "", "", "T1", "S", "N", "F", "A")));
		assertTrue(approved(response(h -> controller.PreAuth_MCR(h, ref, token, "R-3", "", "75", "", "", ""))).preAuth);
		// The answer carries the sale as a whole: with a cash part of "0" no cash amount is
		// stored, while 110 split into 60 of sale and 50 of cash stores "50".
		assertEquals("", approved(response(h -> controller.SaleWithCash_MCR(h, ref, token, "R-4", "", "60", "60", "", "", "", "0"))).cashAmount);
		sale = approved(response(h -> controller.SaleWithCash_MCR(h, ref, token, "R-5", "", "110", "60", "", "", "", "50")));
		assertEquals("50", sale.cashAmount);

		// The last transaction status names the most recent sale, the 110.00 one.
		String status = response(h -> controller.LastTrxStatus(h, ref, token));
		assertEquals("110.00", field(status, "TrxAmount"));
		assertEquals(sale.standId, field(status, "StanNo"));
	}

	@Test
	public void chipCardSalesAreApprovedAndTheReaderFinishes() throws Exception {
		chipSaleUpToOnline("301231");
		String answer = response(h -> controller.CreditSale_EMV(h, ref, token, "R-6", "200", "", "", "", "0000008000", "E800"));
		StandInGateway.Sale sale = approved(answer);
		assertEquals("0010", sale.last4);
		assertEquals("LEE/SAM", sale.cardHolder);
		// The approved answer's F055tag is passed back to the reader, which then reports APPROVED.
		controller.sendOnlineProcessResult(field(answer, "F055tag"));
		assertEquals(MswipeWisePadDeviceListener.TransactionResult.APPROVED, app.last("onReturnTransactionResult").get(1));

		// Each chip sale needs its own run from checkCard, because the previous transaction has
		// ended.
		chipSaleUpToOnline("301231");
		approved(response(h -> controller.GrpCust_EMV(h, ref, token, "R-7", "80", "", "", "", "T1", "S", "N", "F", "A", "", "")));
		chipSaleUpToOnline("301231");
		assertTrue(approved(response(h -> controller.PreAuth_EMV(h, ref, token, "R-8", "70", "", "", "", "", ""))).preAuth);
		chipSaleUpToOnline("301231");
		assertEquals("40", approved(response(h -> controller.SaleWithCash_EMV(h, ref, token, "R-9", "140", "100", "", "", "", "40", "", ""))).cashAmount);
	}

	@Test
	public void refusedAndDeclinedSalesAnswerFalse() throws Exception {
		swipeCard();
		// An amount of "0" is refused before any card processing.
		String answer = response(h -> controller.CreditSale_MCR(h, ref, token, "R-1", "", "0", "", "", ""));
		assertEquals("False", field(answer, "status"));
		assertEquals("Invalid amount.", field(answer, "ErrMsg"));

		// An empty session token is refused with its own message.
		answer = response(h -> controller.CreditSale_MCR(h, ref, "", "R-1", "", "150", "", "", ""));
		assertEquals("Invalid Session tokenizer.", field(answer, "ErrMsg"));

		// an expired chip card is declined with a stand id, which the SDK reports back before it answers
		chipSaleUpToOnline("200131");
		answer = response(h -> controller.CreditSale_EMV(h, ref, token, "R-10", "200", "", "", "", "", ""));
		assertEquals("False", field(answer, "status"));
		assertEquals("Error in processing Card Sale.", field(answer, "ErrMsg"));
		// The newest held sale is the declined one, and it is marked as confirmed.
		StandInGateway.Sale declined = TestGateway.shared().sales().get(TestGateway.shared().sales().size() - 1);
		assertEquals("Declined", declined.status);
		assertTrue(declined.confirmed);
	}

	@Test
	public void cardSaleSignatureAndAutoReversal() throws Exception {
		swipeCard();
		StandInGateway.Sale sale = approved(response(h -> controller.CreditSale_MCR(h, ref, token, "R-1", "", "150", "", "", "")));
		// Arbitrary bytes; the upload must store them unchanged.
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

		String answer = response(h -> controller.UploadCardSaleSignature(h, ref, token, "1111", "150", sale.standId, image, "", ""));
		assertEquals("True", field(answer, "status"));
		assertArrayEquals(image, sale.signature);
		// An unknown stand id is refused, and no signature is stored.
		answer = response(h -> controller.UploadCardSaleSignature(h, ref, token, "1111", "150", "999999", image, "", ""));
		assertEquals("False", field(answer, "status"));

		// A date that differs from the sale's day is refused and leaves the sale approved; only
		// the sale's own day reverses it.
		answer = response(h -> controller.AutoReversalCardSaleTrx(h, ref, token, "2026-12-11", "150", "1111", sale.standId, "", ""));
		assertEquals("False", field(answer, "status"));
		assertEquals("Approved", sale.status);
		answer = response(h -> controller.AutoReversalCardSaleTrx(h, ref, token, sale.day, "150", "1111", sale.standId, "", ""));
		assertEquals("True", field(answer, "status"));
		assertEquals("Reversed", sale.status);
	}

	@Test
	public void cashSaleWithSignatureAndChequeSale() throws Exception {
		String answer = response(h -> controller.CashSaleTrx(h, ref, token, "R-11", "9800000001", "a@b.in", "250", "rice & dal"));
		assertEquals(answer, "True", field(answer, "status"));
		// Cash sales are identified by InvoiceNo rather than StandId, and the record is fetched by
		// that number.
		StandInGateway.Sale cash = sale(field(answer, "InvoiceNo"));
		assertEquals("Cash", cash.kind);
		assertEquals("rice & dal", cash.notes);
		assertEquals(cash.voucherNo, field(answer, "VoucherNo"));

		byte[] image = { 1, 2, 3, 4 };
		// The signature is linked to the cash sale by its invoice and voucher numbers.
		answer = response(h -> controller.UploadCashSignature(h, ref, token, cash.invoiceNo, cash.voucherNo, image));
		assertEquals("True", field(answer, "status"));
		assertArrayEquals(image, cash.signature);

		answer = response(h -> controller.BankSaleTrx(h, ref, token, "R-12", "", "", "500", "rent", "11/12/26", "000123"));
		// A bank sale with a cheque number is stored under the kind "Cheque".
		StandInGateway.Sale cheque = sale(field(answer, "InvoiceNo"));
		assertEquals("Cheque", cheque.kind);
		assertEquals("000123", cheque.chequeNo);
	}

	/**
	 * Calls submitSale on the processor directly with fixed swiped-card data, without the
	 * controller. The checked exception is wrapped so the call fits in a response lambda.
	 */
	private void sell(CardSaleProcessor processor, String amount) {
		try {
			processor.submitSale(false, false, ref, token, "FFFF9876543210E00002", "", "R-1", "KUMAR/ASHA", "", "2812", "411111",
					"A1B2C3D4", "", amount, amount, "", "", "", "411111XXXXXX1111", "", "", "", "", "", "");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aProcessorUsedAgainReportsAFailedSaleUnderNoEarlierStandId() throws Exception {
		Handler[] current = new Handler[1];
		// The processor is bound to one handler when it is built. This handler forwards each
		// message to current[0], so each response call gets the answer to its own sale.
		CardSaleProcessor processor = new CardSaleProcessor(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				current[0].handleMessage(message);
			}
		});
		StandInGateway.Sale sale = approved(response(h -> { current[0] = h; sell(processor, "150"); }));
		// The second sale on the same processor fails its amount check. The first sale must stay
		// unconfirmed, showing the failure is not reported under the earlier stand id.
		String answer = response(h -> { current[0] = h; sell(processor, "0"); });
		assertEquals("Invalid amount.", field(answer, "ErrMsg"));
		assertFalse(sale.confirmed);
	}

	@Test
	public void receiptIsResentOnlyForAHeldSale() throws Exception {
		swipeCard();
		StandInGateway.Sale sale = approved(response(h -> controller.CreditSale_MCR(h, ref, token, "R-1", "", "150", "", "", "")));
		// ResentReceipt answers in a Bundle; its status is true for a held sale and false for an
		// unknown stand id.
		assertTrue(call(h -> controller.ResentReceipt(h, ref, token, "150", "1111", sale.standId)).getBoolean("status"));
		assertFalse(call(h -> controller.ResentReceipt(h, ref, token, "150", "1111", "999999")).getBoolean("status"));
	}
}
