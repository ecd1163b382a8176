/*
 * Wraps a card-reader device and a set of gateway request objects behind one controller class.
 * Device calls are forwarded to the CardReaderManager that initMswipeWisePadDevice creates; that
 * call must come first, because every device method dereferences it without a null check. Each
 * transaction method follows one pattern: validate the arguments, read this terminal's network
 * address with checkMacAddress, store it in the static GatewayConfig.customerId, then build a new
 * request object bound to the caller's Handler and start it. If any step fails, an error reply is
 * posted to that same Handler instead. The network type and GatewayConfig.gatewayEnv are static,
 * so they are shared by every controller instance.
 */
package com.mivanor.wisepad.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.network.util.NetworkUtil;
import com.codec.audio.DeviceDriver;
import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.BankSummaryManager;
import com.mivanor.wisepad.sdk.Manager.CardReaderManager;
import com.mivanor.wisepad.sdk.Manager.CardSaleHandler;
import com.mivanor.wisepad.sdk.Manager.CardSaleHistoryManager;
import com.mivanor.wisepad.sdk.Manager.CardSaleHistoryManager2;
import com.mivanor.wisepad.sdk.Manager.CardSaleHistoryManager3;
import com.mivanor.wisepad.sdk.Manager.CardSaleManager;
import com.mivanor.wisepad.sdk.Manager.CardSaleFetcher;
import com.mivanor.wisepad.sdk.Manager.CardSaleProcessor;
import com.mivanor.wisepad.sdk.Manager.CashSummaryRequest;
import com.mivanor.wisepad.sdk.Manager.DaySummaryManager;
import com.mivanor.wisepad.sdk.Manager.LoginRequestHandler;
import com.mivanor.wisepad.sdk.Manager.PasswordChangeRequest;
import com.mivanor.wisepad.sdk.Manager.PreAuthSaleFetcher;
import com.mivanor.wisepad.sdk.Manager.ReceiptSender;
import com.mivanor.wisepad.sdk.Manager.ReceiptUploadHandler;
import com.mivanor.wisepad.sdk.Manager.ReceiptUploader;
import com.mivanor.wisepad.sdk.Manager.TransactionManager;
import com.mivanor.wisepad.sdk.Manager.TransactionManager2;

import java.util.HashMap;

/**
 * Holds the Android Context used by the request objects, the lazily created card-reader manager,
 * and the last address that checkMacAddress resolved. The caller supplies a Handler for each
 * request, so results and errors are delivered as Messages on that Handler's thread, not as return
 * values.
 */
public class MswipeWisepadController {

	/**
	 * Chooses which interface checkMacAddress reads. WIFI uses the WifiManager connection info.
	 * The other constant, used as spelled, reads interface "eth0" through NetworkUtil.
	 */
	public static enum NETWORK_TYPE {
		WIFI, EHTERNET
	};

	/**
	 * Supplied by the constructor and passed to every request object and to the CardReaderManager.
	 * It is also used to look up the Wi-Fi system service.
	 */
	private Context context;
	public HashMap<String, String> hashMember = new HashMap();
	public static final String log_tab = "MswipeWisepadController=>";
	/**
	 * Holds the address from the latest checkMacAddress call. It starts empty, is overwritten on
	 * every check before any error can be returned, and is copied into GatewayConfig.customerId
	 * only when the check passes.
	 */
	private String macAddress = "";
	/**
	 * Stays null until initMswipeWisePadDevice runs. The card methods check it for null. The plain
	 * device pass-through methods do not, and they throw NullPointerException if called first.
	 */
	private CardReaderManager wisePadDevice = null;
	/**
	 * Static, so a call to setMACADDType on any instance changes the address source for all
	 * controllers. It defaults to WIFI.
	 */
	private static NETWORK_TYPE networkType = NETWORK_TYPE.WIFI;

	/**
	 * Writes the chosen environment into the static GatewayConfig.gatewayEnv, so the most recently
	 * built controller decides the environment for every instance. That value also controls the
	 * LABS override in checkMacAddress.
	 */
	public MswipeWisepadController(Context aContext, GATEWAYENV envMode) {
		context = aContext;
		GatewayConfig.gatewayEnv = envMode;
	}

	/**
	 * checkMacAddress reads this setting on each call, so changing it affects the very next
	 * transaction, including one issued by another controller.
	 */
	public static void setMACADDType(NETWORK_TYPE type) {
		networkType = type;
	}

	// ------------------------------------------------------------------------------
	// Public method section (starts)
	// ------------------------------------------------------------------------------

	// *************** Card Handler methods
	public void initMswipeWisePadDevice(
			MswipeWisePadDeviceListener wisePadSwiperControllerListner) {
		// Creates the manager only once. A later call with a different listener is ignored, and
		// the first listener stays attached.
		if (wisePadDevice == null) {
			wisePadDevice = new CardReaderManager(context,
					wisePadSwiperControllerListner);
		}
	}

	/**
	 * Passes an empty string as the second argument, always uses the GOODS refresher type, and
	 * takes the currency table from the manager's currencyCodes field. The caller only chooses the
	 * amount and the currency code.
	 */
	public void setAmount(String amount, String currencyCode) {
		wisePadDevice.device.sendAmount(amount, "", currencyCode,
				DeviceDriver.Refresher.GOODS, wisePadDevice.currencyCodes);
	}

	/**
	 * Forwards the chosen index to the driver unchanged. The index is not range-checked here.
	 */
	public void selectApplication(int index) {
		wisePadDevice.device.selectApplication(index);
	}

	public void cancelSelectApplication() {
		wisePadDevice.device.cancelAppSelection();
	}

	/**
	 * Hands the result string to the manager's setAmount method, not to the driver directly. Any
	 * handling of the online result happens inside CardReaderManager.
	 */
	public void sendOnlineProcessResult(String result) {
		wisePadDevice.setAmount(result);
	}

	/**
	 * Asks the driver directly. It throws if initMswipeWisePadDevice has not been called yet.
	 */
	public boolean isDevicePresent() {
		return wisePadDevice.device.isPresent();
	}

	public void checkCard() {
		wisePadDevice.device.checkCard();
	}

	/**
	 * Always starts the driver in StartMode.START. There is no other mode on this path.
	 */
	public void startEmv() {
		wisePadDevice.device.start(DeviceDriver.StartMode.START);
	}

	/**
	 * This overload hands an array of device names to the driver's startBluetooth. The
	 * BluetoothDevice overload below goes through the manager's connectBluetooth instead.
	 */
	public void startBTv2(String[] bluetoothname) {
		wisePadDevice.device.startBluetooth(bluetoothname);
	}

	/**
	 * Connects to an already known device object through the manager, not the driver. This lets
	 * the manager keep its own connection handling.
	 */
	public void startBTv2(BluetoothDevice bluetoothdevice) {
		wisePadDevice.connectBluetooth(bluetoothdevice);
	}

	public void stopBTv2() {
		wisePadDevice.device.stopBluetooth();
	}

	public void getDeviceInfo() {
		wisePadDevice.device.getInfo();
	}

	/**
	 * Resets the driver through the manager's device field. The manager object itself is kept, so
	 * later calls reuse the same listener.
	 */
	public void resetWisePadSwiperController() {
		wisePadDevice.device.reset();
	}

	public void cancelCheckCard() {
		wisePadDevice.device.cancelCheckCard();
	}

	// Reads the WIFI or Ethernet MAC address that identifies this terminal;
	// returns an error message, or an empty string on success.
	private String checkMacAddress(String pMerchantId) {
		// An empty string means success. Any other value is an error text that callers put into
		// the reply to their Handler.
		String retVal = "";
		try {
			String mac = null;
			// Reads from Wi-Fi only when networkType is WIFI. Any other value falls through to the
			// Ethernet lookup on "eth0".
			if (networkType == NETWORK_TYPE.WIFI) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiManager.getConnectionInfo();
				// getMacAddress can return null, for example when the connection info has no
				// address. That case is handled just below.
				mac = wInfo.getMacAddress();
			} else {
				mac = NetworkUtil.getMacAddress("eth0");
			}
			// Turns null, and any value starting with the zero prefix, into an empty string. Both
			// cases then fall into the error branch unless the LABS override below supplies a
			// value.
			if (mac == null) {
				mac = "";
			} else if (mac.startsWith("0000000000000")) {
				mac = "";
			}
			// Stores the address before the override so that, outside LABS, the value read from
			// the interface is the one used.
			macAddress = mac;
			// fixed device ids for test merchants on the labs gateway
			if (GatewayConfig.gatewayEnv == GATEWAYENV.LABS) {
				// Matches the merchant or user id case-insensitively. Only when gatewayEnv is LABS
				// and the id matches, the read address is replaced with a fixed value. Because the
				// replacement happens before the emptiness check, those ids pass even when no
				// interface address could be read.
				if ((pMerchantId.equalsIgnoreCase("9100000072"))
						|| (pMerchantId.equalsIgnoreCase("7777777777"))) {
					macAddress = "820C1B21098C7AD0DB14BE01B9590A5A4AFAB5CB";
				} else if ((pMerchantId.equalsIgnoreCase("9100000032"))
						|| (pMerchantId.equalsIgnoreCase("9999999999"))) {
					macAddress = "911235701122400";
				} else if ((pMerchantId.equalsIgnoreCase("9000000101"))
						|| (pMerchantId.equalsIgnoreCase("9000000102"))) {
					macAddress = "355004059104896";
				}
			}
			// Runs after the override, so only an address that is still empty is rejected. The
			// message names Wi-Fi or Ethernet according to networkType.
			if (macAddress.length() == 0) {
				if (networkType == NETWORK_TYPE.WIFI) {
					return "Error identifying WIFI mac address, please make sure if WIFI option exists or use the proper permission in Manifest file.";
				} else {
					return "Error identifying Ethernet address, please make sure if ethernet adapter exists or use the proper permission in Manifest file.";
				}
			}
		} catch (Exception e) {
			retVal = "Incorrect device used with Merchant id, please make sure to add the proper permissions in  android Manifest file";

			e.printStackTrace();
		}
		return retVal;
	}

	/* X- Using Card Reader data - Credit Type */
	public void CreditSale_MCR(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmexSecurityCode, String aAmount, String aPhoneNo,
			String aEmail, String aNotes) {
		// The checks run in a fixed order: session token, reference id, handler, then device
		// manager. Only the first failure is reported. A null token or reference id throws
		// NullPointerException here, before any check, because length() is called directly.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			// The reference id is passed as the merchant id, so the LABS address override is keyed
			// on it.
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				// Puts the address into the static GatewayConfig.customerId before the request
				// object is built. Since the field is static, every controller shares it and each
				// transaction overwrites it.
				GatewayConfig.customerId = macAddress;
				// A new CardSaleProcessor is built per call and tied to the caller's Handler. No
				// request object is kept between calls.
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// Flags false,false mark this as the plain sale: PreAuth_MCR passes true,false and
				// SaleWithCash_MCR passes false,true. The amount fills both amount slots. The key
				// serials, PIN block, tracks, expiry, name and masked PAN are read from the
				// manager fields as they are at this moment, and none of them is checked here.
				cardSaleManager.submitSale(false, false, aReferenceId,
						aSessionTokeniser, wisePadDevice.iccKSN,
						wisePadDevice.iccPinKsn, aReceipt,
						wisePadDevice.iccCardHolderName, aAmexSecurityCode,
						wisePadDevice.iccExpiryDate, wisePadDevice.iccPartialTrack,
						wisePadDevice.iccEncTrack, wisePadDevice.iccPinBlock,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, "", "", "", "", "", "");
			} catch (Exception e) {
				// Any exception from building or submitting the request is reported as this one
				// text, whatever the real cause was.
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		// The handler null check is needed because the "Invalid Handler." case also reaches this
		// point; in that case the error cannot be delivered and is dropped.
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			// For a missing reference id the reply reads
			// <Result><status>False</status><ErrMsg>Invalid Reference Id</ErrMsg> </Result>, with
			// a space before the closing tag. The text of errMsg is inserted as it is.
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			// sendMessage queues the reply on the Handler's looper. The caller therefore sees the
			// error later, on that thread, even though it was found during this call.
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using Card Reader data - GRPCust Type */
	public void GrpCust_MCR(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmexSecurityCode, String aAmount, String aPhoneNo,
			String aEmail, String aNotes, String aTopUpId,
			String aBSLSchemeType, String aBSLSchemeName, String BSLFolioNo,
			String aBSLApplicationNo) {
		// Checks the same things in the same order as CreditSale_MCR. The difference is the five
		// extra fields carried in the trailing argument slots.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// The flags stay false,false as for a plain sale. The top-up id and the four
				// scheme, folio and application values replace the empty strings that
				// CreditSale_MCR sends in the last five positions. The cash-back slot is still
				// empty.
				cardSaleManager.submitSale(false, false, aReferenceId,
						aSessionTokeniser, wisePadDevice.iccKSN,
						wisePadDevice.iccPinKsn, aReceipt,
						wisePadDevice.iccCardHolderName, aAmexSecurityCode,
						wisePadDevice.iccExpiryDate, wisePadDevice.iccPartialTrack,
						wisePadDevice.iccEncTrack, wisePadDevice.iccPinBlock,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, "", aTopUpId,
						aBSLSchemeType, aBSLSchemeName, BSLFolioNo,
						aBSLApplicationNo);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using Card Reader data - Pre Auth */
	public void PreAuth_MCR(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmexSecurityCode, String aAmount, String aPhoneNo,
			String aEmail, String aNotes) {
		// Validation is the same as CreditSale_MCR, including the requirement that the device
		// manager exists, because the card fields are read from it.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// The first flag is true here, which is the only difference from CreditSale_MCR's
				// call. Like the plain sale, the amount fills both amount slots.
				cardSaleManager.submitSale(true, false, aReferenceId,
						aSessionTokeniser, wisePadDevice.iccKSN,
						wisePadDevice.iccPinKsn, aReceipt,
						wisePadDevice.iccCardHolderName, aAmexSecurityCode,
						wisePadDevice.iccExpiryDate, wisePadDevice.iccPartialTrack,
						wisePadDevice.iccEncTrack, wisePadDevice.iccPinBlock,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, "", "", "", "", "", "");
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using Card Reader data - Sale With Cash */
	public void SaleWithCash_MCR(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmexSecurityCode, String totalAmount, String aAmount,
			String aPhoneNo, String aEmail, String aNotes, String aSaleWithCash) {
		// Takes two amounts and a cash-back value. None of them is parsed or compared here, so
		// their consistency is left to the request object or the gateway.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// Flags false,true select this variant. totalAmount and aAmount fill the two
				// amount slots that the other methods fill with one value twice, and aSaleWithCash
				// sits in the slot right after the masked PAN that other calls leave empty.
				cardSaleManager.submitSale(false, true, aReferenceId,
						aSessionTokeniser, wisePadDevice.iccKSN,
						wisePadDevice.iccPinKsn, aReceipt,
						wisePadDevice.iccCardHolderName, aAmexSecurityCode,
						wisePadDevice.iccExpiryDate, wisePadDevice.iccPartialTrack,
						wisePadDevice.iccEncTrack, wisePadDevice.iccPinBlock,
						totalAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, aSaleWithCash, "", "", "", "",
						"");
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using EMV Chip Reader - NORMAL SALE TRX */
	public void CreditSale_EMV(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmount, String aPhoneNo, String aEmail, String aNotes,
			String mTVR, String mTSI) {
		// The EMV versions keep the same checks and error reply as the reader versions. They
		// differ only in which request method they call and which card fields they send.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// Calls emvSale instead of submitSale. It sends the application identifier,
				// certificate and application name from the manager instead of key serials and PIN
				// block. TVR and TSI come from the caller and go last. Flags false,false mark the
				// plain sale.
				cardSaleManager.emvSale(false, false, aReferenceId,
						aSessionTokeniser, aReceipt,
						wisePadDevice.iccCardHolderName, wisePadDevice.iccExpiryDate,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, wisePadDevice.iccEncTrack,
						wisePadDevice.iccAppIdentifier, wisePadDevice.iccCertificate,
						wisePadDevice.emv_applicationName, "", "", "", "", "", "",
						mTVR, mTSI);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using EMV Chip Reader - GRPCust Type */
	public void GrpCust_EMV(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmount, String aPhoneNo, String aEmail, String aNotes,
			String aTopUpId, String aBSLSchemeType, String aBSLSchemeName,
			String aBSLFolioNo, String aBSLApplicationNo, String mTVR,
			String mTSI) {
		// Takes the same scheme and folio fields as GrpCust_MCR, plus the TVR and TSI values that
		// the chip path needs.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// Keeps flags false,false. The top-up and scheme fields fill the five slots after
				// the empty cash-back slot, and TVR and TSI still come last.
				cardSaleManager.emvSale(false, false, aReferenceId,
						aSessionTokeniser, aReceipt,
						wisePadDevice.iccCardHolderName, wisePadDevice.iccExpiryDate,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, wisePadDevice.iccEncTrack,
						wisePadDevice.iccAppIdentifier, wisePadDevice.iccCertificate,
						wisePadDevice.emv_applicationName, "", aTopUpId,
						aBSLSchemeType, aBSLSchemeName, aBSLFolioNo,
						aBSLApplicationNo, mTVR, mTSI);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using EMV Chip Reader - Pre Auth */
	public void PreAuth_EMV(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String aAmount, String aPhoneNo, String aEmail, String aNotes,
			String mTVR, String mTSI) {
		// Uses the same checks as the other EMV methods. The only difference in the request is the
		// first flag.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);

				// First flag true, matching PreAuth_MCR on the reader path. Everything else
				// matches CreditSale_EMV.
				cardSaleManager.emvSale(true, false, aReferenceId,
						aSessionTokeniser, aReceipt,
						wisePadDevice.iccCardHolderName, wisePadDevice.iccExpiryDate,
						aAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, wisePadDevice.iccEncTrack,
						wisePadDevice.iccAppIdentifier, wisePadDevice.iccCertificate,
						wisePadDevice.emv_applicationName, "", "", "", "", "", "",
						mTVR, mTSI);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Using EMV Chip Reader - Sale With Cash */
	public void SaleWithCash_EMV(Handler cardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aReceipt,
			String totalAmount, String aAmount, String aPhoneNo, String aEmail, String aNotes,
			String aSaleWithCash, String mTVR, String mTSI) {
		// Argument order puts totalAmount before aAmount, and both come before the contact fields.
		// Callers must keep that order, because both are plain Strings and a swap compiles without
		// warning.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		} else if (wisePadDevice == null) {
			errMsg = "MswipeWisePadDevice initialization is required before calling this method.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleProcessor cardSaleManager = new CardSaleProcessor(
						context, cardSaleHandler);
				// Flags false,true, with aSaleWithCash in the slot after the application name. The
				// scheme slots are empty, and TVR and TSI close the list.
				cardSaleManager.emvSale(false, true, aReferenceId,
						aSessionTokeniser, aReceipt,
						wisePadDevice.iccCardHolderName, wisePadDevice.iccExpiryDate,
						totalAmount, aAmount, aPhoneNo, aEmail, aNotes,
						wisePadDevice.iccMaskedPAN, wisePadDevice.iccEncTrack,
						wisePadDevice.iccAppIdentifier, wisePadDevice.iccCertificate,
						wisePadDevice.emv_applicationName, aSaleWithCash, "", "",
						"", "", "", mTVR, mTSI);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Upload Card Sale Signature Method */
	public void UploadCardSaleSignature(Handler cardSaleSignatureHandler,
			String aReferenceId, String aSessionTokeniser, String aLstFrDgts,
			String aAmt, String aStandId, byte[] aEncodedImage, String aTVR,
			String aTSI) {
		// There is no device-manager check here, so a signature upload works without
		// initMswipeWisePadDevice. The image bytes are passed on without a null or size check.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleSignatureHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				ReceiptUploader cardSaleSignatureUploadHandler = new ReceiptUploader(
						context, cardSaleSignatureHandler);

				// The last-four-digits value, amount, stan id, image, TVR and TSI are passed
				// unchanged to ReceiptUploader.sendReceipt, in the same order as this method's
				// parameters.
				cardSaleSignatureUploadHandler.sendReceipt(aReferenceId,
						aSessionTokeniser, aLstFrDgts, aAmt, aStandId,
						aEncodedImage, aTVR, aTSI);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleSignatureHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleSignatureHandler.sendMessage(localMessage1);
		}
	}

	/* X- Auto reversal Card Sale Transaction */
	public void AutoReversalCardSaleTrx(Handler cardSaleAutoReversalHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits, String aStanId,
			String aF055Tag, String aOfflineDeclineTag) {
		// Does not need the card reader. Every value, including the field-55 tag and the
		// offline-decline tag, comes from the caller and is passed on unchanged.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (cardSaleAutoReversalHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleManager cardSaleAutoReversalReqManager = new CardSaleManager(
						context, cardSaleAutoReversalHandler);
				// CardSaleManager is a different class from the CardSaleProcessor used for sales.
				// Its submitSale takes only the ids, date, amount, last four digits and the two
				// tags.
				cardSaleAutoReversalReqManager.submitSale(aReferenceId,
						aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits,
						aStanId, aF055Tag, aOfflineDeclineTag);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && cardSaleAutoReversalHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			cardSaleAutoReversalHandler.sendMessage(localMessage1);
		}
	}

	/* X- Bank Sale Transaction */
	public void BankSaleTrx(Handler BankSaleHandler, String aReferenceId,
			String aSessionTokeniser, String aReceipt, String aPhoneNo,
			String aEmail, String aAmount, String aNotes, String aChequeDate,
			String aChequeNo) {
		// Cheque sales do not use the card reader, so only the session token, reference id and
		// handler are validated. The cheque date and number are not checked.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (BankSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleHandler BankSaleTrxHandler = new CardSaleHandler(
						context, BankSaleHandler);
				// Uses the same CardSaleHandler class as CashSaleTrx but its cheque method, which
				// takes two more values at the end.
				BankSaleTrxHandler.sendChequeSale(aReferenceId,
						aSessionTokeniser, aReceipt, aPhoneNo, aEmail, aAmount,
						aNotes, aChequeDate, aChequeNo);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && BankSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			BankSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Cash Sale Transaction */
	public void CashSaleTrx(Handler CashSaleHandler, String aReferenceId,
			String aSessionTokeniser, String aReceipt, String aPhoneNo,
			String aEmail, String aAmount, String aNotes) {
		// Uses the same validation and error reply as BankSaleTrx, without the cheque fields.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (CashSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleHandler CashSaleHandler2 = new CardSaleHandler(context,
						CashSaleHandler);
				CashSaleHandler2.sendCashSale(aReferenceId, aSessionTokeniser,
						aReceipt, aPhoneNo, aEmail, aAmount, aNotes);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && CashSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			CashSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Upload Cash Signature Transaction */
	public void UploadCashSignature(Handler SignatureHandler,
			String aReferenceId, String aSessionTokeniser, String aInvoiceNo,
			String aVoucherNo, byte[] aEncodedImage) {
		// Uploads a signature image keyed by invoice and voucher number through
		// ReceiptUploadHandler. The card-sale signature upload uses ReceiptUploader instead.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (SignatureHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				ReceiptUploadHandler SignatureHandler2 = new ReceiptUploadHandler(
						context, SignatureHandler);
				SignatureHandler2.sendReceiptUpload(aReferenceId,
						aSessionTokeniser, aInvoiceNo, aVoucherNo, aEncodedImage);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && SignatureHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			SignatureHandler.sendMessage(localMessage1);
		}
	}

	/* X- Get Void Card Sale Transaction */
	public void Get_VoidCardSaleTrx(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits) {
		// Looks up a card sale through CardSaleFetcher with isRefund left at its default.
		// Get_RefundTrx uses the same class with the flag set.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleFetcher VoidCardSaleHandler2 = new CardSaleFetcher(
						context, VoidCardSaleHandler);
				VoidCardSaleHandler2.sendSale(aReferenceId, aSessionTokeniser,
						aTrxDate, aTrxAmount, aLast4Digits);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			// Errors from the void and refund methods use VoidResult as the root element, for
			// example <VoidResult><status>False</status><ErrMsg>Invalid Handler.</ErrMsg>
			// </VoidResult>. Handlers for these calls must expect that root instead of Result.
			String str5 = "<VoidResult><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</VoidResult>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Set Void Card Sale Transaction */
	public void Set_VoidCardSaleTrx(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits, String aStanId,
			String aVoucherNo) {
		// Uses the same checks as the lookup and adds the stan id and voucher number that identify
		// the transaction to void.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				TransactionManager2 VoidCardSaleHandler2 = new TransactionManager2(
						context, VoidCardSaleHandler);
				// TransactionManager2 handles three operations chosen by the leading flags:
				// false,false for void, true,false for pre-auth completion, and false,true with
				// isRefund set for a refund. The last argument is always sent as an empty string.
				VoidCardSaleHandler2.submitSale(false, false, aReferenceId,
						aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits,
						aStanId, aVoucherNo, "");
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<VoidResult><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</VoidResult>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Get Preauth Details Before Completion */
	public void Get_PreauthDetailsForCompletion(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser,
			String aSelectedDate, String aTotal, String aLast4Digits) {
		// The Handler parameter keeps the void-style name, but the request goes to
		// PreAuthSaleFetcher.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				PreAuthSaleFetcher VoidCardSaleHandler2 = new PreAuthSaleFetcher(
						context, VoidCardSaleHandler);
				// sendPreAuth takes its arguments in a different order from this method: session
				// token, last four digits, total, date, and the reference id last.
				VoidCardSaleHandler2.sendPreAuth(aSessionTokeniser,
						aLast4Digits, aTotal, aSelectedDate, aReferenceId);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		// This is the only method whose error is not an XML string. It posts a Bundle with boolean
		// "status" false and the text under "errMsg", so its Handler must read those two keys
		// instead of "response".
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle4 = new Bundle();
			localBundle4.putBoolean("status", false);
			localBundle4.putString("errMsg", errMsg);
			localMessage1.setData(localBundle4);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Preauth Completion Transaction */
	public void Set_PreauthTrxCompletion(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits, String aStanId,
			String aVoucherNo) {
		// Uses the same inputs and checks as Set_VoidCardSaleTrx. Only the first flag on the
		// TransactionManager2 call differs.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				TransactionManager2 VoidCardSaleHandler2 = new TransactionManager2(
						context, VoidCardSaleHandler);
				// The first flag is true, which selects completion. isRefund is not set, unlike
				// Set_RefundTrx.
				VoidCardSaleHandler2.submitSale(true, false, aReferenceId,
						aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits,
						aStanId, aVoucherNo, "");
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<VoidResult><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</VoidResult>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Get Refund Transaction */
	public void Get_RefundTrx(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits) {
		// Reuses CardSaleFetcher from the void lookup. The only difference is the isRefund flag.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleFetcher VoidCardSaleHandler2 = new CardSaleFetcher(
						context, VoidCardSaleHandler);
				// The flag is set before sendSale so that it is already in place when that call
				// runs. Setting it afterwards would send the request as a plain void lookup.
				VoidCardSaleHandler2.isRefund = true;
				VoidCardSaleHandler2.sendSale(aReferenceId, aSessionTokeniser,
						aTrxDate, aTrxAmount, aLast4Digits);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<VoidResult><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</VoidResult>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/* X- Set/Process Refund Transaction */
	public void Set_RefundTrx(Handler VoidCardSaleHandler,
			String aReferenceId, String aSessionTokeniser, String aTrxDate,
			String aTrxAmount, String aLast4Digits, String aStanId,
			String aVoucherNo) {
		// Refund processing sets the flag on the object and also passes false,true to submitSale.
		// Both are set before the call, in the same way as in Get_RefundTrx.
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (VoidCardSaleHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;

				TransactionManager2 VoidCardSaleHandler2 = new TransactionManager2(
						context, VoidCardSaleHandler);
				VoidCardSaleHandler2.isRefund = true;
				// The last argument stays an empty string, as in the void and completion calls.
				// The stan id and voucher number come from the caller.
				VoidCardSaleHandler2.submitSale(false, true, aReferenceId,
						aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits,
						aStanId, aVoucherNo, "");
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && VoidCardSaleHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<VoidResult><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</VoidResult>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			VoidCardSaleHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Login takes no session token or reference id. The user id is the key for the LABS address
	 * override in checkMacAddress.
	 */
	public void AuthenticateMerchant(Handler loginHandler,
			String aUserId, String aUserPassword) {
		// The password must be 6 to 10 characters long, both limits included. A 5-character
		// password gets the minimum-length message and an 11-character one the range message. Both
		// empty checks share one text. The handler is checked only after the credentials are
		// accepted.
		String errMsg = "";
		if (aUserId.equals("")) {
			errMsg = "Please enter a valid User Id and Password.";
		} else if (aUserPassword.equals("")) {
			errMsg = "Please enter a valid User Id and Password.";
		} else if (aUserPassword.length() < 6) {
			errMsg = "Minimum length of the password should be 6 characters.";
		} else if (aUserPassword.length() > 10) {
			errMsg = "Length of the password should be between 6 and 10 characters.";
		} else if (loginHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aUserId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				LoginRequestHandler loginHandler2 = new LoginRequestHandler(
						context, loginHandler);
				// The user id and password are passed as given after the length checks. No
				// trimming or other change is applied here.
				loginHandler2.requestLogin(aUserId, aUserPassword);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && loginHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			loginHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Needs only the session token and reference id. TransactionManager, not TransactionManager2,
	 * sends the status request.
	 */
	public void LastTrxStatus(Handler lstTrxStatusHandler,
			String aReferenceId, String aSessionTokeniser) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (lstTrxStatusHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				TransactionManager tranManager = new TransactionManager(context,
						lstTrxStatusHandler);
				tranManager.sendTransaction(aReferenceId, aSessionTokeniser);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && lstTrxStatusHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			lstTrxStatusHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Resends a receipt identified by amount, last four digits and stand id. None of these three
	 * values is validated here.
	 */
	public void ResentReceipt(Handler resentReceiptHandler,
			String aReferenceId, String aSessionTokeniser, String aAmount,
			String aLast4Digits, String aStandId) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (resentReceiptHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				ReceiptSender receiptSender = new ReceiptSender(context,
						resentReceiptHandler);
				receiptSender.sendReceipt(aReferenceId, aSessionTokeniser,
						aAmount, aLast4Digits, aStandId);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && resentReceiptHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			resentReceiptHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Card history uses CardSaleHistoryManager2. Cash and bank history use CardSaleHistoryManager3
	 * and CardSaleHistoryManager, so the class number chooses the history type.
	 */
	public void getCardHistory(Handler CardHistoryHandler,
			String aReferenceId, String aSessionTokeniser) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (CardHistoryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleHistoryManager2 CardHistoryHandler2 = new CardSaleHistoryManager2(
						context, CardHistoryHandler);
				CardHistoryHandler2.requestCardSaleHistory(aReferenceId,
						aSessionTokeniser);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && CardHistoryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			CardHistoryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Cash history goes through CardSaleHistoryManager3, which has the same request method name as
	 * the card history class.
	 */
	public void getCashHistory(Handler CashHistoryHandler,
			String aReferenceId, String aSessionTokeniser) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (CashHistoryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleHistoryManager3 cashHistoryHandler3 = new CardSaleHistoryManager3(
						context, CashHistoryHandler);
				cashHistoryHandler3.requestCardSaleHistory(aReferenceId,
						aSessionTokeniser);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && CashHistoryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			CashHistoryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Bank history uses the unnumbered CardSaleHistoryManager, whose method is requestHistory, not
	 * requestCardSaleHistory.
	 */
	public void getBankHistory(Handler BankHistoryHandler,
			String aReferenceId, String aSessionTokeniser) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (BankHistoryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CardSaleHistoryManager BankHistoryHandler2 = new CardSaleHistoryManager(
						context, BankHistoryHandler);
				BankHistoryHandler2.requestHistory(aReferenceId,
						aSessionTokeniser);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && BankHistoryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			BankHistoryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * The selected date is passed to DaySummaryManager unchanged. It is not checked for emptiness
	 * or format, so a bad date only shows up in the reply.
	 */
	public void getCardSummary(Handler CardSummaryHandler,
			String aReferenceId, String aSessionTokeniser, String mSelectedDate) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (CardSummaryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				DaySummaryManager daySummary = new DaySummaryManager(context,
						CardSummaryHandler);
				daySummary.requestDaySummary(aReferenceId, aSessionTokeniser,
						mSelectedDate);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && CardSummaryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			CardSummaryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Uses the same pattern as getCardSummary, with CashSummaryRequest as the request object.
	 */
	public void getCashSummary(Handler CashSummaryHandler,
			String aReferenceId, String aSessionTokeniser, String mSelectedDate) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (CashSummaryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				CashSummaryRequest cashSummary = new CashSummaryRequest(
						context, CashSummaryHandler);
				cashSummary.requestCashSummary(aReferenceId,
						aSessionTokeniser, mSelectedDate);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && CashSummaryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			CashSummaryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Uses the same pattern again, with BankSummaryManager. The selected date is also passed
	 * unchecked.
	 */
	public void getBankSummary(Handler BankSummaryHandler,
			String aReferenceId, String aSessionTokeniser, String mSelectedDate) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (BankSummaryHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				BankSummaryManager bankSummary = new BankSummaryManager(context,
						BankSummaryHandler);
				bankSummary.requestBankSummary(aReferenceId, aSessionTokeniser,
						mSelectedDate);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && BankSummaryHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			BankSummaryHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * Unlike AuthenticateMerchant, neither the current nor the new password is checked for
	 * emptiness or length here. Only the session token, reference id and handler are validated.
	 */
	public void ChangePassword(Handler changePwdHandler, String aPassword,
			String aNewPassword, String aReferenceId, String aSessionTokeniser) {
		String errMsg = "";
		if (aSessionTokeniser.length() == 0) {
			errMsg = "Invalid Session tokenizer.";
		} else if (aReferenceId.length() == 0) {
			errMsg = "Invalid Reference Id";
		} else if (changePwdHandler == null) {
			errMsg = "Invalid Handler.";
		}
		if (errMsg.length() == 0) {
			errMsg = checkMacAddress(aReferenceId);
		}
		if (errMsg.length() == 0) {
			try {
				GatewayConfig.customerId = macAddress;
				PasswordChangeRequest changePwd = new PasswordChangeRequest(
						context, changePwdHandler);
				// The request takes the current password, then the new one, then the reference id
				// and the session token. This differs from this method's own parameter order,
				// where the Handler comes first.
				changePwd.sendPasswordChange(aPassword, aNewPassword,
						aReferenceId, aSessionTokeniser);
			} catch (Exception e) {
				errMsg = "Data encryption error.";
				e.printStackTrace();
			}
		}
		if (errMsg.length() > 0 && changePwdHandler != null) {
			Message localMessage1 = new Message();
			Bundle localBundle3 = new Bundle();
			String str5 = "<Result><status>False</status>";
			String str6 = "<ErrMsg>" + errMsg + "</ErrMsg> ";
			str5 = str5 + str6;
			str5 = str5 + "</Result>";
			localBundle3.putString("response", str5);
			localMessage1.setData(localBundle3);
			changePwdHandler.sendMessage(localMessage1);
		}
	}

	/**
	 * The constructor stores the chosen value in static state. LABS is the only value that turns
	 * on the fixed-address override in checkMacAddress.
	 */
	public static enum GATEWAYENV {
		LABS, PRODUCTION
	};

}
