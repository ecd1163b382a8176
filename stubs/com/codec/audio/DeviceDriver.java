/*
 * Stand-in for the card reader's driver, not part of the SDK: the reader is hardware that can't be had here.
 * It answers the SDK's calls with the events a reader sends through EventListener, and takes what a cardholder
 * does at the reader through swipeCard, insertCard, enterPin and cancelPin. It holds no card data of its own.
 */
package com.codec.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mivanor.wisepad.sdk.crypto.CryptoTlv;
import com.mivanor.wisepad.sdk.crypto.TlvNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class DeviceDriver {

	public enum Refresher { GOODS }

	public enum StartMode { START }

	public enum Currency { RUPEE }

	// the constants below stand in the order of MswipeWisePadDeviceListener's enums of the same name
	public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY }

	public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN }

	public enum DisplayText { AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN }

	public enum BatteryStatus { LOW, CRITICALLY_LOW }

	public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED }

	public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL }

	public interface EventListener {
		void onRequestInsertCard();
		void onWaitingForCard();
		void onRequestOnlineProcess(String tlv);
		void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> cardData);
		void onRequestSetAmount();
		void onReturnAmountConfirmResult(boolean isConfirmed);
		void onRequestSelectApplication(ArrayList<String> appList);
		void onRequestPinEntry();
		void onReturnPinEntryResult(PinEntryResult result, String pinBlock, String ksn);
		void onRequestTerminalTime();
		void onRequestCheckServerConnectivity();
		void onRequestFinalConfirm();
		void onRequestReversal();
		void onReturnBatchData(String tlv);
		void onRequestDisplayText(DisplayText displayText);
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
		void onBatteryLow(BatteryStatus batteryStatus);
		void onBTv2Detected();
		void onBTv2Connected(BluetoothDevice bluetoothDevice);
		void onBTv2DeviceNotFound();
		void onBTv2Disconnected();
		void onError(Error error);
		void onReturnTransactionResult(TransactionResult result);
	}

	// the stand-in reader's own Bluetooth name and address
	public static final String NAME = "WisePad-StandIn";
	public static final String ADDRESS = "00:11:22:33:44:55";

	private static DeviceDriver current = null;

	private final EventListener listener;
	private boolean connected = false;
	private boolean waitingForCard = false;
	private boolean emvRunning = false;
	private String chipData = null;
	private ArrayList<String> applications = new ArrayList<String>();

	public DeviceDriver(Context context, EventListener listener) {
		this.listener = listener;
		current = this;
	}

	// the reader that the SDK drives now, for a cardholder to use
	public static DeviceDriver current() {
		return current;
	}

	public void startBluetooth(String[] names) {
		for (String name : names) {
			if (NAME.startsWith(name)) {
				listener.onBTv2Detected();
				connectBluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
				return;
			}
		}
		listener.onBTv2DeviceNotFound();
	}

	public void connectBluetooth(BluetoothDevice device) {
		if (device == null || !ADDRESS.equals(device.getAddress())) {
			listener.onBTv2DeviceNotFound();
			return;
		}
		connected = true;
		listener.onBTv2Connected(device);
	}

	public void stopBluetooth() {
		if (connected) {
			connected = waitingForCard = emvRunning = false;
			listener.onBTv2Disconnected();
		}
	}

	public boolean isPresent() {
		return connected;
	}

	private boolean ready() {
		if (!connected) {
			listener.onError(Error.COMM_LINK_UNINITIALIZED);
		}
		return connected;
	}

	public void getInfo() {
		if (ready()) {
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("deviceName", NAME);
			info.put("bluetoothAddress", ADDRESS);
			info.put("firmwareVersion", "1.0.0");
			listener.onReturnDeviceInfo(info);
		}
	}

	public void reset() {
		boolean busy = waitingForCard || emvRunning;
		waitingForCard = emvRunning = false;
		chipData = null;
		if (busy) {
			listener.onError(Error.DEVICE_RESET);
		}
	}

	public void checkCard() {
		if (ready()) {
			waitingForCard = true;
			chipData = null;
			listener.onWaitingForCard();
		}
	}

	public void cancelCheckCard() {
		waitingForCard = false;
	}

	// a cardholder swipes a card: track data under the keys a reader reports (maskedPAN, serviceCode, track1Length, ...);
	// a card with no track 1 is reported as track 2 only
	public void swipeCard(Hashtable<String, String> trackData) {
		if (waitingForCard) {
			waitingForCard = false;
			listener.onReturnCheckCardResult(trackData.containsKey("track1Length") ? CheckCardResult.MCR : CheckCardResult.TRACK2_ONLY, trackData);
		}
	}

	// a cardholder inserts a chip card holding this EMV TLV data (hex) and these applications; null: the chip can't be read
	public void insertCard(String tlvHex, String... applicationNames) {
		if (waitingForCard) {
			waitingForCard = false;
			chipData = tlvHex;
			applications = new ArrayList<String>(Arrays.asList(applicationNames));
			listener.onReturnCheckCardResult(tlvHex == null ? CheckCardResult.NOT_ICC : CheckCardResult.ICC, null);
		}
	}

	// a cardholder keys a PIN, which the reader encrypts to this block
	public void enterPin(String pinBlock, String ksn) {
		listener.onReturnPinEntryResult(PinEntryResult.ENTERED, pinBlock, ksn);
		if (emvRunning) {
			listener.onRequestTerminalTime();
		}
	}

	// a cardholder cancels at the PIN prompt
	public void cancelPin() {
		listener.onReturnPinEntryResult(PinEntryResult.CANCEL, "", "");
	}

	public void start(StartMode mode) {
		if (!ready()) {
			return;
		}
		if (chipData == null) {
			listener.onRequestInsertCard();
			return;
		}
		emvRunning = true;
		listener.onRequestSetAmount();
	}

	public void sendAmount(String amount, String cashbackAmount, String currencyCode, Refresher type, Currency[] currencies) {
		if (emvRunning) {
			listener.onReturnAmountConfirmResult(true);
			if (applications.size() > 1) {
				listener.onRequestSelectApplication(applications);
			} else {
				startPinEntry();
			}
		}
	}

	public void selectApplication(int index) {
		if (!emvRunning) {
			return;
		}
		if (index < 0 || index >= applications.size()) {
			listener.onError(Error.INPUT_OUT_OF_RANGE);
		} else {
			startPinEntry();
		}
	}

	public void cancelAppSelection() {
		if (emvRunning) {
			endTransaction(TransactionResult.CANCEL);
		}
	}

	public void startPinEntry() {
		listener.onRequestPinEntry();
	}

	public void sendTerminalTime(String time) {
		if (emvRunning) {
			listener.onRequestCheckServerConnectivity();
		}
	}

	public void sendServerConnectivity(boolean isConnected) {
		if (emvRunning) {
			if (isConnected) {
				listener.onRequestFinalConfirm();
			} else {
				endTransaction(TransactionResult.TERMINATED);
			}
		}
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		if (emvRunning) {
			if (isConfirmed) {
				listener.onRequestOnlineProcess(chipData);
			} else {
				endTransaction(TransactionResult.CANCEL);
			}
		}
	}

	// the online result the app got from the gateway, as TLV: tag 8A "00" approves
	public void setAmount(String onlineResult) {
		if (!emvRunning) {
			return;
		}
		TlvNode responseCode = onlineResult == null ? null : CryptoTlv.findTag(CryptoTlv.parseTlv(onlineResult), "8A");
		listener.onReturnBatchData(chipData + (onlineResult == null ? "" : onlineResult));
		endTransaction(responseCode != null && "3030".equals(responseCode.value) ? TransactionResult.APPROVED : TransactionResult.DECLINED);
	}

	private void endTransaction(TransactionResult result) {
		emvRunning = false;
		chipData = null;
		listener.onReturnTransactionResult(result);
	}
}
