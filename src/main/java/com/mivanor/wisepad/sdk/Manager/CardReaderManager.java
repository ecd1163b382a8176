/*
 * Wraps a DeviceDriver card reader and relays its callbacks to a caller-supplied
 * MswipeWisePadDeviceListener. Driver enums are converted to listener enums by ordinal, and card
 * data is rewritten on the way. The inner event listener stores the latest card fields in public
 * strings on the outer manager and keeps flags that link later callbacks to earlier ones. A swipe
 * passes through fillCardData, which may start PIN entry; in that case the card result is held
 * back until onReturnPinEntryResult reports it. Chip card data arrives as a TLV string in
 * onRequestOnlineProcess and is parsed into a map before it is forwarded.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

public final class CardReaderManager {
	/**
	 * Created in the constructor; callers may use it directly, while its events always arrive
	 * through eventListener.
	 */
	public DeviceDriver device;  
	private MswipeWisePadDeviceEventListener eventListener = null;
	private MswipeWisePadDeviceListener deviceListener = null;
    /**
     * Cleared and refilled on each accepted swipe; the same table is passed to the listener,
     * whether the result is reported at once or after PIN entry.
     */
    private Hashtable<String, String> cardDataTable = new Hashtable<String, String>();
    /**
     * Ordinal of the driver's CheckCardResult for the last swipe, reused to report the card result
     * after PIN entry.
     */
    private int selectedCardType = 0;
    /**
     * Set by onRequestReversal and cleared when an ICC card is detected; while set, any
     * transaction result other than APPROVED is reported as AUTO_REVERSAL_TRX.
     */
    boolean iccErrorRetry = false;  
    /**
     * Set when the driver reports NOT_ICC; while set, a swipe whose service code starts with 2 or
     * 6 is accepted instead of being sent back to the chip.
     */
    boolean magErrorRetry = false;
    /**
     * True from a swipe-triggered startPinEntry until the PIN result arrives; it selects the PIN
     * prompt and display text, and makes the PIN result also deliver the held-back card result.
     */
    boolean bypassPGFlag = false;
    boolean amountNotSet = false;       /* Set when no amount was passed to the SDK. */
    
	public String iccCardHolderName = "";
	public String iccMaskedPAN = "";
	public String iccExpiryDate = "";
	public String iccEncTrack = "";
	public String iccKSN = "";
	public String iccPinKsn = "";
	public String iccPartialTrack = "";
	public String iccPinBlock = "";
	public String iccAppIdentifier = "";
	public String iccCertificate = "";
	public String emv_applicationName = "";
	public DeviceDriver.Currency[] currencyCodes = { DeviceDriver.Currency.RUPEE };
	
	public CardReaderManager(Context context,
			MswipeWisePadDeviceListener deviceListener) {
		// The listener is created first because the driver constructor needs it; it captures this
		// manager as obj.
		eventListener = new MswipeWisePadDeviceEventListener();
		device = new DeviceDriver(context, eventListener);
		this.deviceListener = deviceListener;
	}
	
	/**
	 * A null amount sets amountNotSet, which makes onRequestReversal ignore reversal requests; the
	 * value is passed to the driver either way.
	 */
	public void setAmount(String amount) {
		if(amount==null)
			amountNotSet = true;
		else
			amountNotSet = false;
		device.setAmount(amount);
	}
	
	/**
	 * A new connection starts with amountNotSet cleared, so reversals count until setAmount
	 * receives null.
	 */
	public void connectBluetooth(BluetoothDevice bluetoothDevice) {
		this.amountNotSet = false;
		this.device.connectBluetooth(bluetoothDevice);
	}
    
    final class MswipeWisePadDeviceEventListener implements DeviceDriver.EventListener {
    	private CardReaderManager obj = null;

    	MswipeWisePadDeviceEventListener(){
    		this.obj = CardReaderManager.this;
    		
    	}

		@Override
		public void onRequestInsertCard() {
			obj.deviceListener.onRequestInsertCard();
		}

		@Override
		public void onWaitingForCard() {
			obj.deviceListener.onWaitingForCard();
		}
		
		@Override
		public void onRequestOnlineProcess(String tlv){
			// Fields are copied into the icc strings, and name and expiry are normalised in both
			// the strings and the map. A missing key yields null, and the exception from calling
			// length() on it ends normalisation; the map is then forwarded as parsed so far.
			HashMap hashMap = new HashMap();
			TlvParser tlvParser=new TlvParser();
			tlvParser.parseOnlineProcessData(tlv, hashMap);
			
			try {
				obj.iccCardHolderName = (String) hashMap.get("CardHolderName");
				// Keeps only the text before the first '^'. A '^' at index 0 leaves the name
				// unchanged, and an empty name becomes the placeholder XXXX-XXXX.
				if(obj.iccCardHolderName.length() > 0) {
					int index = -1;
					if((index = obj.iccCardHolderName.indexOf("^"))>0) {
						try {
							obj.iccCardHolderName = obj.iccCardHolderName.substring(0, index);
						} catch (Exception e) {}
					}
				}
				else
					obj.iccCardHolderName = "XXXX-XXXX"; 
				
				hashMap.put("CardHolderName", obj.iccCardHolderName);
				
				obj.iccAppIdentifier = (String) hashMap.get("AppIdentifier");
				obj.iccCertificate = (String) hashMap.get("Certif");
				obj.emv_applicationName = (String) hashMap.get("ApplicationName");
				obj.iccEncTrack = (String) hashMap.get("TlvDataCoAndC3");
				obj.iccMaskedPAN = (String) hashMap.get("CreditCardNo");
				obj.iccExpiryDate = (String) hashMap.get("ExpiryDate");
                
				// Six characters are cut to their first four. Five-character mm/yy and
				// four-character mmyy values become yymm: 12/27 gives 2712, and 1227 gives 2712.
				// Other lengths pass through unchanged.
				if(obj.iccExpiryDate.length() == 6)
					obj.iccExpiryDate = obj.iccExpiryDate.substring(0, 4);
                
                else if(obj.iccExpiryDate.length() == 5) { // mm/yy ====> yymm
                    String expdt = obj.iccExpiryDate.substring(3,5);
                    expdt += obj.iccExpiryDate.substring(0,2);
                    obj.iccExpiryDate = expdt;
				}
				else if(obj.iccExpiryDate.length() == 4) { // mmyy ====> yymm
                    String expdt = obj.iccExpiryDate.substring(2,4);
                    expdt += obj.iccExpiryDate.substring(0,2);
                    obj.iccExpiryDate = expdt;
				} 
                
				hashMap.put("ExpiryDate", obj.iccExpiryDate);
			}
			catch(Exception e) {				
			}
			
			obj.deviceListener.onRequestOnlineProcess(hashMap);
		}

		@Override
		public void onReturnCheckCardResult(DeviceDriver.CheckCardResult readerFlag, Hashtable<String, String> cardData) {
			// Every stored card field is reset, so values from an earlier card never appear in
			// this result.
			obj.iccCardHolderName = "";
			obj.iccMaskedPAN = "";
			obj.iccExpiryDate = "";
			obj.iccPartialTrack = "";
			obj.iccEncTrack = "";
			obj.iccPinBlock = "";
			obj.iccKSN = "";
			obj.iccPinKsn = "";
			obj.iccAppIdentifier = "";
			obj.iccCertificate = "";
			obj.emv_applicationName = "";

			// Swipe results (MCR and TRACK2_ONLY) go to fillCardData, which decides what to report
			// and when; other results are forwarded below with no card data.
			if(readerFlag == DeviceDriver.CheckCardResult.MCR) {
				fillCardData(readerFlag, cardData);
				return;
			}
			if(readerFlag == DeviceDriver.CheckCardResult.TRACK2_ONLY) {
				fillCardData(readerFlag, cardData);
				return;
			}
			// ICC clears both retry flags; NOT_ICC sets magErrorRetry so the next swipe is
			// accepted even with a chip service code.
			if(readerFlag == DeviceDriver.CheckCardResult.ICC)
				obj.iccErrorRetry = obj.magErrorRetry = false;
			else if(readerFlag == DeviceDriver.CheckCardResult.NOT_ICC)
				obj.magErrorRetry = true;
			// The listener's CheckCardResult must list the driver's values in the same order,
			// because the conversion is by ordinal.
			obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.values()[readerFlag.ordinal()], null);			
		}
		
		/**
		 * Copies swipe fields into the manager, rejects bad or chip-only swipes, and either starts
		 * PIN entry or reports the card result at once.
		 */
		private void fillCardData(DeviceDriver.CheckCardResult readerFlag, Hashtable<String, String> cardData) {
			String serviceCode =  cardData.get("serviceCode");
			obj.iccMaskedPAN = cardData.get("maskedPAN") == null ? "" : cardData.get("maskedPAN");
			obj.iccKSN = cardData.get("ksn") == null ? "" : cardData.get("ksn");
			obj.iccPartialTrack = cardData.get("partialTrack") == null ? "" : cardData.get("partialTrack");
			obj.iccCardHolderName = cardData.get("cardholderName") == null ? "" : cardData.get("cardholderName");
			// Track 1 is followed by track 2; a missing track contributes an empty string.
			obj.iccEncTrack = (cardData.get("encTrack1") == null ? "" : cardData.get("encTrack1")) + (cardData.get("encTrack2") == null ? "" : cardData.get("encTrack2"));
			
			if(obj.iccCardHolderName.length() > 0) {
				int index = -1;
				if((index = obj.iccCardHolderName.indexOf("^"))>0) {
					try {
						obj.iccCardHolderName = obj.iccCardHolderName.substring(0, index);
					} catch (Exception e) {}
				}
			}
			else
				obj.iccCardHolderName = "XXXX-XXXX"; 
            
			// Same yymm conversion as the chip path but without the six-character case; for
			// example 0926 becomes 2609.
			obj.iccExpiryDate = cardData.get("expiryDate") == null ? "" : cardData.get("expiryDate");
			
            String tmp = obj.iccExpiryDate;
            if(tmp.length() == 5) { // mm/yy ====> yymm
                obj.iccExpiryDate = tmp.substring(3,5);
                obj.iccExpiryDate += tmp.substring(0,2);
			}
			else if(tmp.length() == 4) { // mmyy ====> yymm
                obj.iccExpiryDate = tmp.substring(2,4);
                obj.iccExpiryDate += tmp.substring(0,2);
			}
			else
                obj.iccExpiryDate = tmp;			

			// Only these four values reach the listener through cardDataTable.
			obj.cardDataTable.clear();
			obj.cardDataTable.put("serviceCode", serviceCode);
			obj.cardDataTable.put("maskedPAN", obj.iccMaskedPAN);
			obj.cardDataTable.put("cardholderName", obj.iccCardHolderName);
			obj.cardDataTable.put("expiryDate", obj.iccExpiryDate);
            
			obj.selectedCardType = readerFlag.ordinal();
				
			 // A missing or unparsable length leaves zero. Track 2 is parsed first, so a bad
			 // track2Length also leaves track1Length at zero.
			 int track2Length = 0, track1Length = 0;
			 try { 
				 track2Length = Integer.parseInt(cardData.get("track2Length"));
				 track1Length = Integer.parseInt(cardData.get("track1Length"));
			 } catch (Exception ex) {}
			
			// A swipe is bad when track 2 is empty, or when track 1 is empty and the reader did
			// not report a track-2-only read.
			if(track2Length ==0 || (track1Length==0 && readerFlag != DeviceDriver.CheckCardResult.TRACK2_ONLY)) {
				obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.BAD_SWIPE, null);
                return;
			}
            
			// Service codes starting with 2 or 6 are sent back to the chip reader unless the chip
			// has already failed and magErrorRetry is set.
			if(!obj.magErrorRetry && (serviceCode.startsWith("2") || serviceCode.startsWith("6")) ){
				obj.magErrorRetry = false;
				obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.SERVICECODE_FAIL_USE_CHIPCARD, null);
				return;
			}
			
			// Past this point the swipe is accepted, so the retry allowance is used up.
			obj.magErrorRetry = false;
			obj.bypassPGFlag = false;			
			
			// PIN entry starts when the service code ends in 0 or 6, or when the first six PAN
			// digits match the list or ranges below. bypassPGFlag marks that the card result must
			// wait for the PIN result.
			if(serviceCode.endsWith("0") || serviceCode.endsWith("6")) {
				obj.bypassPGFlag = true;
				obj.device.startPinEntry();
			}
			else if(obj.iccMaskedPAN.length() >= 6) {
				// A non-numeric prefix leaves bin at 0, which matches no list entry or range.
				int bin = 0;
				try {
					 bin = Integer.parseInt(obj.iccMaskedPAN.substring(0, 6));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				int restrictedBINs[] = {512652,557554,549752,549753,519617,521074,526419,531831,512968,514834,532676,535938,557633,557664,557665,521075,514837,531820,532700,555942,532711,514260,528756,532673,532728,558963,511878,528095,535930,543765,557582,557677,428414,434676,461732,437501,437502,437503,442411,462244,483580,483581,462851};
				for(int i=0; i<restrictedBINs.length; i++) {
					if(bin == restrictedBINs[i]) {
						obj.bypassPGFlag = true;
						obj.device.startPinEntry();
						break;
					}						
				}
				
				// Example: 407680 falls in 407660–407699 and starts PIN entry, while 450000
				// matches nothing and leaves bypassPGFlag false.
				if(!obj.bypassPGFlag) {
					if((bin >= 500000 && bin <=509999) || (bin >= 600000 && bin <=699999)) {
						obj.bypassPGFlag = true;
						obj.device.startPinEntry();
					}
					else if((bin >= 407660 && bin <=407699) || (bin >= 459150 && bin <=459299)) {
						obj.bypassPGFlag = true;
						obj.device.startPinEntry();
					}
					else if((bin >= 300000 && bin <=305999)
							|| (bin >= 309500 && bin <=309599)
							|| (bin >= 360000 && bin <=369999)
							|| (bin >= 380000 && bin <=399999)
							|| (bin >= 601100 && bin <=601109)
							|| (bin >= 601120 && bin <=601149)
							|| (bin >= 601174 && bin <=601174)
							|| (bin >= 601177 && bin <=601179)
							|| (bin >= 601186 && bin <=601199)
							|| (bin >= 644000 && bin <=659999)) {
						
						obj.bypassPGFlag = true;
						obj.device.startPinEntry();
					}
					else if((bin >= 777766 && bin <=777766)) {
						obj.bypassPGFlag = true;
						obj.device.startPinEntry();
					}	
				}
			}		
			
			// With PIN entry started nothing is reported here, because onReturnPinEntryResult does
			// it. Otherwise the result goes out now, and PANs beginning 34 or 37 are reported as
			// MCR_AMEXCARD.
			if(!obj.bypassPGFlag) {
				String prefixCard = "";
				if(obj.iccMaskedPAN.length()>=2) prefixCard= obj.iccMaskedPAN.substring(0, 2);
				else prefixCard = obj.iccMaskedPAN;
				if(prefixCard.equals("34") || prefixCard.equals("37")) {
					obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.MCR_AMEXCARD, obj.cardDataTable);
					return;
				}
				obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.values()[readerFlag.ordinal()], obj.cardDataTable);
			}			
			
		}

		@Override
		public void onRequestSetAmount() {
			obj.deviceListener.onRequestSetAmount();
		}

		@Override
		public void onReturnAmountConfirmResult(boolean isConfirmed) {
			obj.deviceListener.onReturnAmountConfirmResult(isConfirmed);
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
			obj.deviceListener.onRequestSelectApplication(appList);
		}

		@Override
		public void onRequestPinEntry() {
			// A PIN request that follows a swipe-triggered startPinEntry is flagged
			// PIN_ENTRY_MAGCARD.
			if(obj.bypassPGFlag)
				obj.deviceListener.onRequestPinEntry(MswipeWisePadDeviceListener.PinEntry.PIN_ENTRY_MAGCARD);
			else
				obj.deviceListener.onRequestPinEntry(MswipeWisePadDeviceListener.PinEntry.PIN_ENTRY);
		}

		@Override
		public void onReturnPinEntryResult(DeviceDriver.PinEntryResult pinEntry, String pinBlock, String ksn) {
			// callResult is true only for ENTERED or NO_PIN while bypassPGFlag was set; it then
			// makes the held-back swipe result follow the PIN result. Each listed outcome clears
			// the flag.
			boolean callResult = false;
			switch(pinEntry) {
				case ENTERED:
					obj.iccPinBlock = pinBlock;
					obj.iccPinKsn = ksn;
					callResult = obj.bypassPGFlag;
					obj.bypassPGFlag = false;
					break;
				case CANCEL:
				case TIMEOUT:
				case KEY_ERROR:
					obj.bypassPGFlag = false;
					break;
				case NO_PIN:
					callResult = obj.bypassPGFlag;
					obj.bypassPGFlag = false;
					break;
			}
			
			if(callResult) {
				// The PIN result goes first, then the stored table with the saved card type, again
				// mapping 34 and 37 prefixes to MCR_AMEXCARD.
				obj.deviceListener.onReturnPinEntryResult(MswipeWisePadDeviceListener.PinEntryResult.values()[pinEntry.ordinal()], pinBlock, ksn);
				
				String prefixCard = "";
				if(obj.iccMaskedPAN.length()>=2) prefixCard= obj.iccMaskedPAN.substring(0, 2);
				else prefixCard = obj.iccMaskedPAN;
				if(prefixCard.equals("34") || prefixCard.equals("37")) {
					obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.MCR_AMEXCARD, obj.cardDataTable);
					return;
				}
				obj.deviceListener.onReturnCheckCardResult(MswipeWisePadDeviceListener.CheckCardResult.values()[obj.selectedCardType], obj.cardDataTable);
			}
			else {
				obj.deviceListener.onReturnPinEntryResult(MswipeWisePadDeviceListener.PinEntryResult.values()[pinEntry.ordinal()], pinBlock, ksn);
			}
		}

		@Override
		public void onRequestTerminalTime() {
			// Sends the device clock's local time as twelve digits, from two-digit year down to
			// seconds.
			String txnTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
			obj.device.sendTerminalTime(txnTime);
		}

		@Override
		public void onRequestCheckServerConnectivity() {
			// Connectivity is reported as available without any check.
			obj.device.sendServerConnectivity(true);
		}

		@Override
		public void onRequestFinalConfirm() {
			// Waits one second and then confirms. The confirmation is always positive, even if the
			// sleep is interrupted.
			try {  
				Thread.sleep(1000);  
			} catch (Exception ex) {}
			obj.device.sendFinalConfirmResult(true);
		}
		
		@Override
		public void onRequestReversal() {
			// Ignored when no amount was set. Otherwise iccErrorRetry makes a later failed
			// transaction report AUTO_REVERSAL_TRX.
			if(amountNotSet)
                return;
            obj.iccErrorRetry = true;
        }

		@Override
		public void onReturnBatchData(String tlv) {
			HashMap hashMap = new HashMap();
			// Only the certificate is kept on the manager; the whole parsed map goes to the
			// listener.
			TlvParser.parseBatchData(tlv, hashMap);
			try {
				obj.iccCertificate = (String) hashMap.get("Certif");
			}
			catch(Exception e) {				
			}
			obj.deviceListener.onReturnBatchData(hashMap);
		}

		@Override
		public void onRequestDisplayText(DeviceDriver.DisplayText displayText) {
			// ENTER_PIN during a swipe-triggered PIN entry becomes ENTER_PIN_BYPASS; every other
			// text maps by ordinal.
			if(displayText == DeviceDriver.DisplayText.ENTER_PIN) {
				if(obj.bypassPGFlag) {
					obj.deviceListener.onRequestDisplayText(MswipeWisePadDeviceListener.DisplayText.ENTER_PIN_BYPASS);
					return;
				}
			}
			obj.deviceListener.onRequestDisplayText(MswipeWisePadDeviceListener.DisplayText.values()[displayText.ordinal()]);
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceData) {
			obj.deviceListener.onReturnDeviceInfo(deviceData);
		}

		@Override
		public void onBatteryLow(DeviceDriver.BatteryStatus battery) {
			obj.deviceListener.onBatteryLow(MswipeWisePadDeviceListener.BatteryStatus.values()[battery.ordinal()]);
		}
	
		@Override
		public void onBTv2Detected() {
			obj.deviceListener.onBTv2Detected();
		}
		
		@Override
		public void onBTv2Connected(BluetoothDevice bluetoothDevice) {
			obj.deviceListener.onBTv2Connected(bluetoothDevice);
		}	
		
		@Override
		public void onBTv2DeviceNotFound() {
			obj.deviceListener.onBTv2DeviceNotFound();
		}

		@Override
		public void onBTv2Disconnected() {
			obj.deviceListener.onBTv2Disconnected();
		}

		@Override
		public void onError(DeviceDriver.Error err) {
			obj.deviceListener.onError(MswipeWisePadDeviceListener.Error.values()[err.ordinal()]);
		}
		
		@Override
		public void onReturnTransactionResult(DeviceDriver.TransactionResult transactionStatus) {
			// Only APPROVED counts as success. TERMINATED gives error code E2, DECLINED gives E1,
			// and other failures give an empty code.
			boolean isTxError = true;
			String errorCode = "";
			
			if(transactionStatus == DeviceDriver.TransactionResult.APPROVED )
				isTxError = false;
			else if(transactionStatus == DeviceDriver.TransactionResult.TERMINATED)
				errorCode = "E2";
			else if(transactionStatus == DeviceDriver.TransactionResult.DECLINED)
				errorCode = "E1";
			
			if(isTxError && obj.iccErrorRetry)
				obj.deviceListener.onReturnTransactionResult(MswipeWisePadDeviceListener.TransactionResult.AUTO_REVERSAL_TRX, errorCode);
			else
				obj.deviceListener.onReturnTransactionResult(MswipeWisePadDeviceListener.TransactionResult.values()[transactionStatus.ordinal()], errorCode);
		}
    }
}
