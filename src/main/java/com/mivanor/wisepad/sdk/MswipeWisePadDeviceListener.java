/*
 * Declares the callbacks an app implements to receive card-reader events: card detection, EMV
 * steps, amount and PIN entry, display prompts, Bluetooth and audio connection changes, printing
 * and terminal settings. Nested enums define the result and status values these callbacks pass.
 * Some callbacks ask the app for input or an action and take no result. Others deliver a result
 * value together with string or map data.
 */
package com.mivanor.wisepad.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract interface MswipeWisePadDeviceListener {
    public static enum BatteryStatus {
        LOW, CRITICALLY_LOW;
    }

    public static enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, SERVICECODE_FAIL_USE_CHIPCARD, MCR_AMEXCARD, USE_ICC_CARD;
    }

    public static enum CurrencyCharacter {
        /**
         * Letters come first, then currency symbols and punctuation; reordering or inserting
         * constants changes ordinal() and values() positions.
         */
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT;
    }

    public static enum DisplayText {
        AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, ENTER_PIN_BYPASS, SELECT_ACCOUNT;
    }

    public static enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED, BTV2_ALREADY_STARTED, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED;
    }

    public static enum PhoneEntryResult {
        ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS;
    }

    public static enum PinEntry {
        PIN_ENTRY_MAGCARD, PIN_ENTRY;
    }

    public static enum PinEntryResult {
        ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN, WRONG_PIN_LENGTH, INCORRECT_PIN;
    }

    public static enum PrinterResult {
        SUCCESS, NO_PAPER, WRONG_CMD;
    }

    /**
     * Has no constants, so no value of this type can exist apart from null.
     */
    public static enum ReferralResult {
        ;
    }

    /**
     * SUCCESS is the only value; the number given to the constructor is not kept in any field, so
     * it cannot be read back.
     */
    public static enum StartEmvResult {
        SUCCESS(0);

        StartEmvResult(int code) {}
    }

    public static enum TerminalSettingStatus {
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT;
    }

    public static enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, AUTO_REVERSAL_TRX, APPLICATION_BLOCKED, ICC_CARD_REMOVED;
    }

    /**
     * Has no constants, so no value of this type can exist apart from null.
     */
    public static enum TransactionType {
        ;
    }

    public abstract void onWaitingForCard();

    public abstract void onRequestInsertCard();

    /**
     * cardData is a Hashtable, which rejects null keys and values, so every field it carries holds
     * a real string.
     */
    public abstract void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> cardData);

    public abstract void onReturnStartEmvResult(StartEmvResult paramStartEmvResult, String paramString);

    public abstract void onRequestSetAmount();

    public abstract void onReturnAmountConfirmResult(boolean isConfirmed);

    public abstract void onRequestSelectApplication(ArrayList<String> appList);

    public abstract void onRequestPinEntry(PinEntry pinEntry);

    /**
     * The PIN block and ksn are passed as strings alongside the result; implementations should not
     * assume they are present when the result is not ENTERED.
     */
    public abstract void onReturnPinEntryResult(PinEntryResult pinEntryResult,String pinBlock, String ksn);

    public abstract void onRequestTerminalTime();

    public abstract void onRequestCheckServerConnectivity();

    public abstract void onRequestFinalConfirm();

    /**
     * emvData is a HashMap of tag strings to value strings for online authorisation.
     */
    public abstract void onRequestOnlineProcess(HashMap<String, String> emvData);

    public abstract void onRequestReferProcess(String paramString);
    public abstract void onRequestAdviceProcess(String paramString);
    public abstract void onReturnReversalData(String paramString);

    public abstract void onReturnBatchData(HashMap<String, String> batchData);

    /**
     * Pairs the final transaction outcome with an error code string.
     */
    public abstract void onReturnTransactionResult(TransactionResult transactionResult, String errorCode);


    public abstract void onReturnTransactionLog(String paramString);

    public abstract void onRequestDisplayText(DisplayText displayText);

    public abstract void onRequestClearDisplay();

    public abstract void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

    public abstract void onBatteryLow(BatteryStatus batteryStatus);

    public abstract void onBTv2DeviceNotFound();
    public abstract void onBTv2Detected();

    /**
     * Receives the connected BluetoothDevice, while the BTv4 connect callback takes no argument.
     */
    public abstract void onBTv2Connected(BluetoothDevice bluetoothDevice);

    public abstract void onBTv2Disconnected();

    public abstract void onError(Error error);

    public abstract void onAudioDeviceNotFound();

    public abstract void onBTv4Connected();

    /**
     * Delivers the current list of found devices on each refresh, not only the new ones.
     */
    public abstract void onBTv4DeviceListRefresh(List<BluetoothDevice> paramList);

    public abstract void onBTv4Disconnected();

    public abstract void onBTv4ScanStopped();

    public abstract void onBTv4ScanTimeout();

    public abstract void onDevicePlugged();

    public abstract void onDeviceUnplugged();

    public abstract void onPrinterOperationEnd();

    /**
     * paramInt and paramBoolean are passed through as given.
     */
    public abstract void onRequestPrinterData(int paramInt, boolean paramBoolean);

    public abstract void onRequestVerifyID(String paramString);

    public abstract void onReturnAmount(String _basicAmount, String _totalAmount);

    public abstract void onReturnCancelCheckCardResult(boolean paramBoolean);

    public abstract void onReturnDisableInputAmountResult(boolean paramBoolean);

    /**
     * The boolean tells whether the card data string is meaningful.
     */
    public abstract void onReturnEmvCardDataResult(boolean _success, String _emvCardData);

    public abstract void onReturnEnableInputAmountResult(boolean paramBoolean);

    public abstract void onReturnEncryptDataResult(String _result, String _excryptData);

    public abstract void onReturnInjectSessionKeyResult(boolean _success);

    public abstract void onReturnPhoneNumber(PhoneEntryResult _result, String _phoneNumber);

    public abstract void onReturnPrinterResult(PrinterResult paramPrinterResult);

    /**
     * Returns the status together with the TLV data read from the terminal settings.
     */
    public abstract void onReturnReadTerminalSettingResult(TerminalSettingStatus _terminalSetting, String _tlvData);

    public abstract void onReturnUpdateTerminalSettingResult(TerminalSettingStatus _result);

}
