/*
 * Drives the controller against a simulated reader (DeviceDriver) and checks what reaches the app
 * through the listener that TestReader records: connecting, swiping, chip (EMV) transactions and
 * TLV parsing. Each test gets a fresh controller wired to a new TestReader, then drives the reader
 * with swipeCard, insertCard, enterPin and cancelPin. app.last(name) returns the arguments of the
 * latest callback of that name, or null when none arrived, and the tests read those arguments from
 * index 1 on. Card calls must follow the order the tests use: checkCard before any swipe or
 * insert, then for a chip card startEmv, setAmount and selectApplication, then the PIN and
 * sendOnlineProcessResult.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.TestReader.chip;
import static com.mivanor.wisepad.sdk.TestReader.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.Manager.TlvParser;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.CheckCardResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

	private MswipeWisepadController controller;
	private TestReader app;

	@Before
	public void setUp() {
		controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(), MswipeWisepadController.GATEWAYENV.LABS);
		app = new TestReader();
		// The listener must be registered before any reader call, because every assertion reads
		// callbacks recorded by app.listener.
		controller.initMswipeWisePadDevice(app.listener);
	}

	private DeviceDriver connectedReader() {
		// Connects by device name; the same call with "OtherPad" below ends in
		// onBTv2DeviceNotFound, so the name must match the reader's.
		controller.startBTv2(new String[] { "WisePad" });
		return DeviceDriver.current();
	}

	private List<Object> swipeAndResult(DeviceDriver reader, Hashtable<String, String> track) {
		// Clearing first means a null result proves this swipe produced no callback, rather than
		// finding one left over from an earlier swipe.
		app.events.clear();
		controller.checkCard();
		reader.swipeCard(track);
		// Null for swipes that ask for a PIN first, since their result only comes after enterPin.
		return app.last("onReturnCheckCardResult");
	}

	@Test
	public void connectReadInfoResetAndDisconnect() {
		// Before any connection, a reader request is refused with COMM_LINK_UNINITIALIZED rather
		// than being queued.
		assertFalse(controller.isDevicePresent());
		controller.getDeviceInfo();
		assertEquals(MswipeWisePadDeviceListener.Error.COMM_LINK_UNINITIALIZED, app.last("onError").get(1));

		connectedReader();
		assertTrue(app.last("onBTv2Detected") != null);
		assertEquals(DeviceDriver.ADDRESS, ((BluetoothDevice) app.last("onBTv2Connected").get(1)).getAddress());
		assertTrue(controller.isDevicePresent());

		controller.getDeviceInfo();
		assertEquals(DeviceDriver.NAME, ((Hashtable<?, ?>) app.last("onReturnDeviceInfo").get(1)).get("deviceName"));

		// A reset while a card check is waiting is reported to the app as the DEVICE_RESET error.
		controller.checkCard();
		controller.resetWisePadSwiperController();
		assertEquals(MswipeWisePadDeviceListener.Error.DEVICE_RESET, app.last("onError").get(1));

		controller.stopBTv2();
		assertTrue(app.last("onBTv2Disconnected") != null);
		assertFalse(controller.isDevicePresent());

		app.events.clear();
		// Connecting by a BluetoothDevice built from the driver's address reaches the same reader
		// as connecting by name.
		controller.startBTv2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceDriver.ADDRESS));
		assertTrue(controller.isDevicePresent());
		controller.startBTv2(new String[] { "OtherPad" });
		assertTrue(app.last("onBTv2DeviceNotFound") != null);
	}

	@Test
	public void swipedCardReachesTheAppShapedByTheManager() {
		DeviceDriver reader = connectedReader();
		controller.checkCard();
		assertTrue(app.last("onWaitingForCard") != null);
		reader.swipeCard(swipe("411111XXXXXX1111", "101", "KUMAR/ASHA^", "1228", "76"));

		List<Object> result = app.last("onReturnCheckCardResult");
		// The swiped track is shaped before it reaches the app: the caret after the name is
		// dropped, and expiry "1228" comes back reordered as "2812", while the masked PAN passes
		// through unchanged.
		assertEquals(CheckCardResult.MCR, result.get(1));
		Hashtable<?, ?> card = (Hashtable<?, ?>) result.get(2);
		assertEquals("KUMAR/ASHA", card.get("cardholderName"));
		assertEquals("2812", card.get("expiryDate"));
		assertEquals("411111XXXXXX1111", card.get("maskedPAN"));
	}

	@Test
	public void swipeRulesPinFirstChipRequiredAmexBadSwipeAndCancel() {
		DeviceDriver reader = connectedReader();

		// a restricted BIN and a service code ending in 0 both ask for the PIN before the card data
		for (Hashtable<String, String> track : Arrays.asList(swipe("512652XXXXXX0004", "101", "A^", "1228", "76"),
				swipe("411111XXXXXX1111", "120", "A^", "1228", "76"))) {
			// The card data is held back, so no check-card result arrives until the PIN is
			// entered.
			assertNull(swipeAndResult(reader, track));
			assertEquals(MswipeWisePadDeviceListener.PinEntry.PIN_ENTRY_MAGCARD, app.last("onRequestPinEntry").get(1));
			reader.enterPin("0412AC89F0E1D2C3", "FFFF9876543210E00003");
			assertEquals(CheckCardResult.MCR, app.last("onReturnCheckCardResult").get(1));
		}

		// a chip card's service code needs the chip, unless its chip could not be read
		Hashtable<String, String> chipCard = swipe("411111XXXXXX1111", "201", "A^", "1228", "76");
		// Service code "201" is refused with SERVICECODE_FAIL_USE_CHIPCARD while the chip has not
		// been tried.
		assertEquals(CheckCardResult.SERVICECODE_FAIL_USE_CHIPCARD, swipeAndResult(reader, chipCard).get(1));
		controller.checkCard();
		// Inserting a card with no chip data gives NOT_ICC, and that state persists into the next
		// checkCard, so the same swipe then passes as MCR.
		reader.insertCard(null);
		assertEquals(CheckCardResult.NOT_ICC, app.last("onReturnCheckCardResult").get(1));
		assertEquals(CheckCardResult.MCR, swipeAndResult(reader, chipCard).get(1));

		// A 15-digit PAN starting with 37 is reported as MCR_AMEXCARD instead of MCR.
		assertEquals(CheckCardResult.MCR_AMEXCARD, swipeAndResult(reader, swipe("371449XXXXX8431", "101", "A^", "1228", "76")).get(1));
		// The last swipe argument is the track 1 length: "0" is a BAD_SWIPE, while removing the
		// key entirely gives TRACK2_ONLY.
		assertEquals(CheckCardResult.BAD_SWIPE, swipeAndResult(reader, swipe("411111XXXXXX1111", "101", "A^", "1228", "0")).get(1));
		Hashtable<String, String> track2Only = swipe("411111XXXXXX1111", "101", "A^", "1228", "0");
		track2Only.remove("track1Length");
		assertEquals(CheckCardResult.TRACK2_ONLY, swipeAndResult(reader, track2Only).get(1));

		app.events.clear();
		controller.checkCard();
		// Cancelling before the swipe means the later swipe is ignored and no result reaches the
		// app.
		controller.cancelCheckCard();
		reader.swipeCard(swipe("411111XXXXXX1111", "101", "A^", "1228", "76"));
		assertNull(app.last("onReturnCheckCardResult"));
	}

	/**
	 * Runs a chip card up to application choice; the two labels come back in
	 * onRequestSelectApplication in the order the reader supplied them.
	 */
	private void chipUpToSelection(DeviceDriver reader) {
		controller.checkCard();
		reader.insertCard(chip("4761739001010010", "KUMAR/ASHA^", "281231"), "VISA CREDIT", "VISA DEBIT");
		assertEquals(CheckCardResult.ICC, app.last("onReturnCheckCardResult").get(1));
		controller.startEmv();
		assertTrue(app.last("onRequestSetAmount") != null);
		controller.setAmount("100.00", "356");
		assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), app.last("onRequestSelectApplication").get(1));
	}

	@Test
	public void chipCardRunsToTheOnlineProcessAndTheResult() {
		DeviceDriver reader = connectedReader();
		// a PIN-first swipe whose PIN entry is cancelled leaves nothing behind for the chip card that follows
		assertNull(swipeAndResult(reader, swipe("411111XXXXXX1111", "120", "A^", "1228", "76")));
		// The cancelled PIN of the PIN-first swipe must not carry over: the chip card below is
		// asked for PIN_ENTRY, not PIN_ENTRY_MAGCARD.
		reader.cancelPin();
		chipUpToSelection(reader);
		// Index 0 picks the first label, which is why ApplicationName is "VISA CREDIT".
		controller.selectApplication(0);
		assertEquals(MswipeWisePadDeviceListener.PinEntry.PIN_ENTRY, app.last("onRequestPinEntry").get(1));
		reader.enterPin("0412AC89F0E1D2C3", "FFFF9876543210E00003");
		assertEquals(CheckCardResult.ICC, app.last("onReturnCheckCardResult").get(1));

		HashMap<?, ?> online = (HashMap<?, ?>) app.last("onRequestOnlineProcess").get(1);
		assertEquals("KUMAR/ASHA", online.get("CardHolderName"));
		// The PAN is masked keeping the first six and last four digits, 4761739001010010 becoming
		// 476173XXXXXX0010, and expiry "281231" is cut to "2812".
		assertEquals("476173XXXXXX0010", online.get("CreditCardNo"));
		assertEquals("2812", online.get("ExpiryDate"));
		assertEquals("VISA CREDIT", online.get("ApplicationName"));
		assertEquals("1122334455667788", online.get("Certif"));

		// Passing the gateway's answer back to the reader finishes the transaction, giving batch
		// data with the same Certif and then APPROVED.
		controller.sendOnlineProcessResult("8A023030");
		assertEquals("1122334455667788", ((HashMap<?, ?>) app.last("onReturnBatchData").get(1)).get("Certif"));
		assertEquals(MswipeWisePadDeviceListener.TransactionResult.APPROVED, app.last("onReturnTransactionResult").get(1));

		chipUpToSelection(reader);
		// A second run cancelled at application choice ends with the CANCEL result instead of a
		// PIN request.
		controller.cancelSelectApplication();
		assertEquals(MswipeWisePadDeviceListener.TransactionResult.CANCEL, app.last("onReturnTransactionResult").get(1));
	}

	@Test
	public void tlvParserReadsNestedAndMultiByteTags() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Parsing directly keeps the six-digit expiry "270630", so the four-digit form seen in
		// onRequestOnlineProcess is produced later. The trailing F pad of the 15-digit PAN is
		// dropped before masking, giving six digits, five X and four digits.
		new TlvParser().parseOnlineProcessData(chip("374245455400001F", "LEE/SAM", "270630"), map);
		assertEquals("LEE/SAM", map.get("CardHolderName"));
		assertEquals("374245XXXXX0001", map.get("CreditCardNo"));
		assertEquals("270630", map.get("ExpiryDate"));
		assertEquals("a0000000031010", map.get("AppIdentifier"));
		assertEquals("c00affff9876543210e00001c3040a0b0c0d", map.get("TlvDataCoAndC3"));

		HashMap<String, String> batch = new HashMap<String, String>();
		// Tag 9F26 with length 08 is followed by eight bytes, and those bytes come back lowercased
		// under Certif.
		TlvParser.parseBatchData("9F260812345678000000AB", batch);
		assertEquals("12345678000000ab", batch.get("Certif"));
	}
}
