/*
 * setUp connects the reader and swipes one card before logging in; every swiped-card sale in the
 * tests then uses that one swipe. cardSale makes a sale and fetches the StandInGateway.Sale record
 * named by the answer's StandId, and the tests check that record's status and confirmed flag
 * directly after each call. Lookups find a sale by day, amount and the last four digits "1111" of
 * the swiped PAN, while actions name it by standId and voucherNo. Each test starts with a new
 * merchant, so counts and totals begin from zero.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.TestGateway.call;
import static com.mivanor.wisepad.sdk.TestGateway.field;
import static com.mivanor.wisepad.sdk.TestGateway.logIn;
import static com.mivanor.wisepad.sdk.TestGateway.newMerchant;
import static com.mivanor.wisepad.sdk.TestGateway.response;
import static com.mivanor.wisepad.sdk.TestGateway.sale;
import static com.mivanor.wisepad.sdk.TestReader.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.Data.PreAuthData;

import gateway.StandInGateway;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Void, refund and pre-auth completion, then history and day summaries, of the sales the stand-in holds.
@RunWith(RobolectricTestRunner.class)
public class SaleFollowUpTest {

	private MswipeWisepadController controller;
	/**
	 * Reference id and session token from logIn, passed to every gateway call.
	 */
	private String ref, token;

	@Before
	public void setUp() throws Exception {
		controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(), MswipeWisepadController.GATEWAYENV.LABS);
		controller.initMswipeWisePadDevice(new TestReader().listener);
		controller.startBTv2(new String[] { "WisePad" });
		controller.checkCard();
		// The card swiped here is what the swiped-card sales below bill; a test can sell several
		// times after this single swipe.
		DeviceDriver.current().swipeCard(swipe("411111XXXXXX1111", "101", "KUMAR/ASHA^", "1228", "76"));
		String[] session = logIn(controller, newMerchant("pass1234"), "pass1234");
		ref = session[0];
		token = session[1];
	}

	private StandInGateway.Sale cardSale(String amount) throws Exception {
		// The notes contain '&', so the history check can see it returned escaped.
		return sale(field(response(h -> controller.CreditSale_MCR(h, ref, token, "R-1", "", amount, "", "", "tea & " + amount)), "StandId"));
	}

	/**
	 * Applies a refund when refund is true, or a void otherwise, to the sale, and returns the
	 * answer's status.
	 */
	private String set(boolean refund, StandInGateway.Sale sale) throws Exception {
		return field(response(h -> {
			if (refund) {
				controller.Set_RefundTrx(h, ref, token, sale.day, sale.amount, "1111", sale.standId, sale.voucherNo);
			} else {
				controller.Set_VoidCardSaleTrx(h, ref, token, sale.day, sale.amount, "1111", sale.standId, sale.voucherNo);
			}
		}), "status");
	}

	@Test
	public void voidFindsTheSaleAndVoidsIt() throws Exception {
		StandInGateway.Sale sale = cardSale("150");
		// The lookup must find this very sale, matching its StandId and voucher number.
		String found = response(h -> controller.Get_VoidCardSaleTrx(h, ref, token, sale.day, "150", "1111"));
		assertEquals(sale.standId, field(found, "StandId"));
		assertEquals(sale.voucherNo, field(found, "Voucherno"));

		String answer = response(h -> controller.Set_VoidCardSaleTrx(h, ref, token, sale.day, "150", "1111", sale.standId, sale.voucherNo));
		assertEquals("True", field(answer, "status"));
		assertEquals(sale.day, field(answer, "TrxDate"));
		// The held record itself is updated: its status becomes "Voided" and it is marked
		// confirmed.
		assertEquals("Voided", sale.status);
		assertTrue(sale.confirmed);
	}

	@Test
	public void refundFindsTheSaleAndRefundsIt() throws Exception {
		StandInGateway.Sale sale = cardSale("80");
		assertEquals(sale.standId, field(response(h -> controller.Get_RefundTrx(h, ref, token, sale.day, "80", "1111")), "StandId"));
		assertEquals("True", set(true, sale));
		assertEquals("Refunded", sale.status);
	}

	@Test
	public void preAuthIsFoundCompletedAndThenGone() throws Exception {
		String answer = response(h -> controller.PreAuth_MCR(h, ref, token, "R-3", "", "75", "", "", "hotel"));
		StandInGateway.Sale preAuth = sale(field(answer, "StandId"));

		// Unlike the text answers, this call yields a Bundle with a boolean status and a list of
		// PreAuthData.
		Bundle details = call(h -> controller.Get_PreauthDetailsForCompletion(h, ref, token, preAuth.day, "75", "1111"));
		assertTrue(details.getBoolean("status"));
		PreAuthData data = ((List<PreAuthData>) details.getSerializable("data")).get(0);
		assertEquals(preAuth.standId, data.stanSale);
		assertEquals("hotel", data.trxNotes);

		answer = response(h -> controller.Set_PreauthTrxCompletion(h, ref, token, preAuth.day, "75", "1111", preAuth.standId, preAuth.voucherNo));
		assertEquals("True", field(answer, "status"));
		assertEquals("Completed", preAuth.status);

		// Once completed, the pre-auth is no longer offered for completion and the lookup reports
		// not found.
		details = call(h -> controller.Get_PreauthDetailsForCompletion(h, ref, token, preAuth.day, "75", "1111"));
		assertFalse(details.getBoolean("status"));
		assertEquals("No PreAuth sale data found on the MSwipe server.", details.getString("errMsg"));
	}

	@Test
	public void secondOrUnheldVoidRefundAndCompletionAreRefused() throws Exception {
		StandInGateway.Sale sale = cardSale("150");
		// Only the first void succeeds; a second void, a refund of the voided sale and a new
		// lookup are all refused.
		assertEquals("True", set(false, sale));
		assertEquals("False", set(false, sale));
		assertEquals("False", set(true, sale));
		assertEquals("False", field(response(h -> controller.Get_VoidCardSaleTrx(h, ref, token, sale.day, "150", "1111")), "status"));

		StandInGateway.Sale other = cardSale("60");
		// A plain sale is not a pre-auth, so completing it is refused.
		assertEquals("False", field(response(h -> controller.Set_PreauthTrxCompletion(h, ref, token, other.day, "60", "1111",
				other.standId, other.voucherNo)), "status"));
		// A refund whose voucher number does not match the sale's is refused.
		assertEquals("False", field(response(h -> controller.Set_RefundTrx(h, ref, token, other.day, "60", "1111", other.standId, "1")),
				"status"));
	}

	/**
	 * Counts the records in a history answer, one per "<data>" element.
	 */
	private static int records(String answer) {
		int count = 0;
		for (Matcher m = Pattern.compile("<data>").matcher(answer); m.find();) {
			count++;
		}
		return count;
	}

	@Test
	public void historyListsTheSalesOfEachKind() throws Exception {
		cardSale("150");
		cardSale("90");
		// Cash and cheque sales are added so the card history must leave them out.
		response(h -> controller.CashSaleTrx(h, ref, token, "R-11", "", "", "250", "rice"));
		response(h -> controller.BankSaleTrx(h, ref, token, "R-12", "", "", "500", "rent", "11/12/26", "000123"));

		String cards = response(h -> controller.getCardHistory(h, ref, token));
		assertEquals(2, records(cards));
		// Amounts are listed with two decimals, so "150" appears as "150.00".
		assertTrue(cards.contains("<TrxAmount>150.00</TrxAmount>") && cards.contains("<TrxAmount>90.00</TrxAmount>"));
		// The answer is the failure message, showing the markup if escaping goes wrong.
		assertTrue(cards, cards.contains("<TrxNotes>tea &amp; 150</TrxNotes>"));
		String cash = response(h -> controller.getCashHistory(h, ref, token));
		assertEquals(1, records(cash));
		assertEquals("250.00", field(cash, "TrxAmount"));
		String bank = response(h -> controller.getBankHistory(h, ref, token));
		assertEquals(1, records(bank));
		assertEquals("000123", field(bank, "ChequeNo"));
	}

	@Test
	public void daySummariesCountAndTotalTheDaysSales() throws Exception {
		StandInGateway.Sale first = cardSale("150");
		cardSale("90");
		StandInGateway.Sale voided = cardSale("40");
		set(false, voided);
		response(h -> controller.CashSaleTrx(h, ref, token, "R-11", "", "", "250", "rice"));
		response(h -> controller.BankSaleTrx(h, ref, token, "R-12", "", "", "500", "rent", "11/12/26", "000123"));

		// All sales in a test share one day, so first.day covers each of them.
		String card = response(h -> controller.getCardSummary(h, ref, token, first.day));
		assertEquals("240.00", field(card, "TotalAmt"));
		assertEquals("2", field(card, "NoofSwipes"));
		assertEquals("40.00", field(card, "VoidAmt"));
		assertEquals("1", field(card, "NoofVoids"));
		String cash = response(h -> controller.getCashSummary(h, ref, token, first.day));
		assertEquals("250.00", field(cash, "CashSaleAmount"));
		assertEquals("1", field(cash, "CashSaleCount"));
		String bank = response(h -> controller.getBankSummary(h, ref, token, first.day));
		assertEquals("500.00", field(bank, "BankSaleAmount"));
		assertEquals("1", field(bank, "BankSaleCount"));
	}

	@Test
	public void noSalesGiveTheParsersNotFoundMessages() throws Exception {
		// A new merchant has no sales, so the parsers' not-found messages come back.
		assertEquals("No card sale history found on the MSwipe server.", field(response(h -> controller.getCardHistory(h, ref, token)), "ErrMsg"));
		// A date on which nothing was sold gives the summary's not-found message.
		assertEquals("No card summary found on the Kestrel server, please check the date and try again.",
				field(response(h -> controller.getCardSummary(h, ref, token, "01/01/20")), "ErrMsg"));
	}
}
