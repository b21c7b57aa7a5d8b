package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides Functionality to work with <br/>
 * 1. Primary SmartCard & Secondary(SAM) SmartCard
 */

public class SmartCard {

    /**
     * Returned when the library is not activated
     */
    public static final int SC_DEMO_VERSION = -51;
    /**
     * Returned when no smartcard is activated
     */
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    /**
     * Log tag for every Log call in this class. Debug and info output is written only while help
     * is true, but the over-length errors and the GET RESPONSE formatting error are logged
     * regardless of help.
     */
    private static final String TAG = "Lily GEN Prowess SDK 0.04 Smartcard";
    private static final String paramErrorMarker = "SMARTCARD_PARAM_ERROR";
    /**
     * INS bytes that transmit places after CLA 0x00 in the command header. The file commands below
     * take P1 and P2 from a selection mode and send an optional hex file name as the data field.
     */
    private static final byte INS_SELECT_FILE = (byte) 0xA4; // Select DF, EF or MF
    private static final byte INS_CREATE_FILE = (byte) 0xE0; // Create DF/ EF/ RF/ BEF/ IEF/ CHV
    private static final byte INS_DELETE_FILE = (byte) 0xE4; // Delete a file
    private static final byte INS_ACTIVATE_FILE = (byte) 0x44; // Activate a file
    private static final byte INS_DEACTIVATE_FILE = (byte) 0x04; // Deactivate a file
    // ==========================================================================
    //  Data Object INS Codes
    // ==========================================================================
    private static final byte INS_READ_BINARY = (byte) 0xB0; // Read data from BEFs
    private static final byte INS_WRITE_BINARY = (byte) 0xD0; // Write/ programming
    private static final byte INS_UPDATE_BINARY = (byte) 0xD6; // Update/ reprogram data
    private static final byte INS_ERASE_BINARY = (byte) 0x0E; // Erase data
    // ==========================================================================
    //  BEF & IEF INS Codes
    // ==========================================================================
    private static final byte INS_READ_RECORD = (byte) 0xB2; // Read IEF record
    private static final byte INS_WRITE_RECORD = (byte) 0xD2; // Dump records to IEF
    private static final byte INS_UPDATE_RECORD = (byte) 0xDC; // Change records
    private static final byte INS_APPEND_RECORD = (byte) 0xE2; // Create new records
    // 0xE0 and 0xDF as signed bytes
    private static final int PRIMARY_CARD_CODE = -32;
    /**
     * Matched by the switch in selectSmartCard. A card code that is neither this value nor
     * PRIMARY_CARD_CODE makes that method return -2 and leaves the current mode as it was.
     */
    private static final int SECONDARY_CARD_CODE = -33;
    // Decimal Values
    public static final int SC_SUCCESS = 0;
    /**
     * statusErrorCode also returns this value for a status byte that is not listed in statusWords.
     * A result of -3 can therefore mean either a general failure or an unlisted card status.
     */
    public static final int SC_FAILURE = -3;
    /**
     * Each method that decodes hex data returns this value when the decoded data exceeds 249
     * bytes. sendApduCommand also returns it when the payload with the 0x15 prefix exceeds 255
     * bytes.
     */
    public static final int SC_Lc_Length_EXCEEDED = -13;
    /**
     * iSetOperatingMode accepts only this value and SC_EMV_MODE. Any other value returns -2 before
     * anything is sent to the reader.
     */
    public static final int SC_ISO_MODE = 21;
    public static final int SC_EMV_MODE = 22;
    /**
     * SC_MASTER_FILE and SC_CURRENT_FILE share the value 1. The file commands therefore treat them
     * the same, and both send P1 0x00 and P2 0x04.
     */
    public static final int SC_MASTER_FILE = 1;
    public static final int SC_CURRENT_FILE = 1;
    public static final int SC_DEDICATED_FILE_NAME = 2;
    /**
     * In the file commands, SC_DEDICATED_FILE_NAME (2) sends P1 0x04. This ID mode sends P1 0x00,
     * like the master file, and SC_ELEMENTARY_FILE_ID (4) sends P1 0x02. P2 is 0x04 in every case.
     */
    public static final int SC_DEDICATED_FILE_ID = 3;
    public static final int SC_ELEMENTARY_FILE_ID = 4;
    /**
     * getCardStatus maps the byte at offset 4 of its reply onto these codes. 0x00 gives
     * SC_NOT_INSERTED, 0x04 gives SC_INSERTED_BUT_NOT_POWERED, and 0x06 or 0x07 gives
     * SC_INSERTED_AND_POWERED.
     */
    public static final int SC_NOT_INSERTED = -2027;
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
    public static final int SC_INSERTED_AND_POWERED = -12;
    /**
     * powerUp, powerDown and getCardStatus return this value when updateMode finds neither slot
     * active in Setup. In that case sendApduCommand and sendHexCommand return -2 instead.
     */
    public static final int NOT_IN_SMARTCARD_MODE = -5;
    // Licensing and device errors -50 to -53
    public static final int SC_ILLEGAL_LIBRARY = -50;
    /**
     * checkLicense returns this value in DEVICE_LIST mode when the device is not already verified
     * and Setup.verifyDevice does not answer 10.
     */
    public static final int SC_INVALID_DEVICE_ID = -53;
    /**
     * Takes the value of Setup.help when this class is initialized. The field is package-visible
     * and volatile, so code in this package can switch logging later and the change is seen by all
     * threads, including the drain thread.
     */
    static volatile boolean help = Setup.help;
    /**
     * exchange returns this value when it sees timedOut before any reply byte has arrived. It also
     * sets status to 6, so callers that only see a short count can still tell a timeout apart from
     * other failures.
     */
    public static final int READ_TIME_OUT = -1;
    /**
     * Many helpers return the literal -2, which has the same value, for null streams, an
     * undersized response buffer or no active slot. Callers cannot tell these causes apart by the
     * return value alone.
     */
    public static final int PARAM_ERROR = -2;
    // Secondary Smartcard Return Codes
    public static final int UNKNOWN_DRIVER = -2001;
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    public static final int INCORRECT_ARGUMENTS = -2003;
    public static final int UNKNOWN_READER_CMD = -2004;
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    public static final int BYTE_READING_ERR = -2008;
    public static final int CARD_POWERED_DOWN = -2009;
    public static final int CMD_INCORRECT_PARAM = -2010;
    public static final int INCORRECT_TCK_BYTE = -2011;
    public static final int CARD_RESET_ERROR = -2012;
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    /**
     * Entry i holds the name that matches the code -(2000 + i); for example, entry 0x05,
     * RESP_BUFFER_OVERFLOW, matches -2005. The array has 28 entries, the same count as
     * statusWords, so every status index that statusErrorCode can produce has a name here.
     */
    private static final String[] errorNames =
            {
                    // 0x00
                    "SUCCESSFUL_COMMAND",
                    // 0x01
                    "UNKNOWN_DRIVER",
                    // 0x02
                    "IMPOSSIBLE_OP_DRIVER",
                    // 0x03
                    "INCORRECT_ARGUMENTS",
                    // 0x04
                    "UNKNOWN_READER_COMMAND",
                    // 0x05
                    "RESP_BUFFER_OVERFLOW",
                    // 0x06
                    "WRONG_RES_UPON_RESET",
                    // 0x07
                    "MSG_LENGTH_EXCEEDS",
                    // 0x08
                    "BYTE_READING_ERROR",
                    // 0x09
                    "CARD_POWERED_DOWN",
                    // 0x0A
                    "CMD_INCORRECT_PARAM",
                    // 0x0B
                    "INCORRECT_TCK_BYTE",
                    // 0x0C
                    "CARD_RESET_ERROR",
                    // 0x0D
                    "PROTOCOL_ERROR",
                    // 0x0E
                    "CARD_MALFUNCTION",
                    // 0x0F
                    "PARITY_ERROR",
                    // 0x10
                    "CARD_ABORTED",
                    // 0x11
                    "READER_ABORTED"
                    // 0x12
                    , "RESYNCH_SUCCESS"
                    // 0x13
                    , "PROTOCOL_PARAM_ERROR",
                    // 0X14
                    "ALREADY_CARD_POWERED_DOWN",
                    // 0X15
                    "PCLINK_CMD_NOT_SUPPORTED",
                    // 0X16
                    "INVALID_PROCEDUREBYTE",
                    // 0X17
                    "MORE_DATA_SENT_OR_RECV",
                    // 0X18
                    "CARD_RESPONSE_ERROR",
                    // 0X19
                    "CARD_REMOVED",
                    // 0X1A
                    "CARD_CONSUMING_MORE_POWER",
                    // 0X1B
                    "ERR_BAD_ARGUMENT"
            };
    // Status words of the Secondary Smartcard
    private static final byte[] statusWords = {0, 1, 2, 3, 4, 5, 0x10, 0x12, 0x13, 0x15, 0x1B, 0x1D, -96, -95, -94, -93, -92,
            -91, -90, -89, -88, -80, -28, -27, -25, -9, -8, -5};
    /**
     * startTimeout creates a new timer for each exchange, and cancelTimeout cancels and clears it.
     * If cancelTimeout runs without a live timer, the resulting exception is caught and status is
     * set to 10.
     */
    private Timer timeoutTimer;
    /**
     * Drain thread for one flushJunkData cycle. startJunkFlush creates it, and stopJunkFlush
     * interrupts and clears it.
     */
    JunkTimeoutTask junkTask;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Setup setup;
    /**
     * Sequence byte that follows CLA in each primary frame. makePrimaryCommand flips it between
     * 0x00 and 0x40 after every frame, and resetPcbState or resetPrimaryState sets it back to
     * 0x00.
     */
    private byte primarySeq = 0;
    /**
     * CLA byte of primary frames. Every assignment in this class sets 0x42, so resets only matter
     * for the sequence byte beside it.
     */
    private byte primaryCla = (byte) 0x42;
    /**
     * Secondary counterpart of primarySeq. makeSecondaryCommand flips it after every frame, and
     * resetPcbState or resetSecondaryState sets it back to 0x00.
     */
    private byte secondarySeq = 0;
    private byte secondaryCla = (byte) 0x42;
    private TimerTask timeoutTask;
    private long responseTimeout = 5000;
    // 6 marks a read timeout
    int status = 0;
    /**
     * exchange clears this flag before each send and leaves its wait loop only when the flag is
     * true or input is available. No method of this class sets it to true.
     */
    boolean timedOut = false;
    /**
     * primaryMode and secondaryMode decide which frame builder is used. updateMode rewrites both
     * from Setup before every frame, so values set by the constructor or by selectSmartCard last
     * only until the next send.
     */
    private boolean primaryMode = true;
    private boolean secondaryMode = false;
    /**
     * True after construction and after selectSmartCard; false after a successful switchMode.
     * While it is true, every gated public call asks Setup for a mode change before it sends
     * anything.
     */
    private boolean needsSelect = false;
    private Timer flushTimer;
    private TimerTask flushTask;
    /**
     * Delay in milliseconds with which startJunkFlush schedules the flush stop task on its timer.
     */
    private long flushDelay = 300;
    /**
     * Shared between the calling thread, the drain thread and the flush timer thread, so it is
     * volatile. flushJunkData clears it and spins until it turns true, and stopJunkFlush sets it
     * to true again.
     */
    volatile boolean flushDone = false;
    String name;

    /**
     * @param setup        Setup Implementation Class Object
     * @param outputStream Output Stream on which the connection is established
     * @param inputStream  Input Stream on which the connection is established
     * @throws Exception whenever the provided parameters are null
     */
    public SmartCard(Setup setup, OutputStream outputStream,
                     InputStream inputStream) throws Exception {
        // All three arguments are required because every transfer reads and writes these streams
        // and every mode check queries setup. refreshStreams may later replace both streams with
        // the ones Setup holds.
        if (setup == null || outputStream == null || inputStream == null) {
            throw new Exception("Null Parameters");
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.setup = setup;
        // The object starts on the primary slot with needsSelect set, so the first gated call
        // performs a switchMode before it sends anything.
        primaryMode = true;
        needsSelect = true;
        secondaryMode = false;
    }

    ////////////////////////////////////////////////////////////////////////////
    private int transmit(byte cmd, byte p1, byte p2, byte bLC, byte bLE,
                         byte[] data, OutputStream os, InputStream is, byte[] buffer) {
        // Builds a short command APDU with CLA 0x00 and passes its hex text to sendApduCommand,
        // which returns the reply data count or a negative code. Both lengths are masked to
        // 0..255. A zero bLC therefore sends the header plus Le, as in 00 B0 00 10 20 for a
        // 32-byte read at offset 0x0010. A nonzero bLC sends header, Lc, data and Le, as in 00 D6
        // 00 00 02 AA BB 00.
        ByteBuffer commandBuffer = new ByteBuffer();
        byte[] header = {0x00, cmd, p1, p2};
        int iLE = bLE & 0xFF;
        int iLC = bLC & 0xFF;
        if (is == null || os == null) {
            return -2;
        }

        if (iLC < 0 && iLE < 0) // neither lc nor le are mentioned
        {
            commandBuffer.appendBytes(header);

        } else if (iLC <= 0 && iLE >= 0) // LE is mentioned
        {
            commandBuffer.appendBytes(header);
            commandBuffer.appendByte(bLE);
        } else if (iLC > 0 && iLE < 0) // LC is mentioned
        {
            commandBuffer.appendBytes(header);
            commandBuffer.appendByte(bLC);
            commandBuffer.appendBytes(data);
        } else if (iLC > 0 && iLE >= 0) // both are mentioned
        {
            commandBuffer.appendBytes(header);
            commandBuffer.appendByte(bLC);
            commandBuffer.appendBytes(data);
            commandBuffer.appendByte(bLE);
        } else {
            return -2;
        }
        // The APDU is turned into text because sendApduCommand takes hex. It prepends the reader
        // byte 0x15 and decodes the text back into bytes before framing it.
        String command = HexString.bufferToHex(commandBuffer.getBuffer());
        if (help) Log.e(TAG, "APDU Command: <" + command + ">");

        return sendApduCommand(os, is, command, buffer);
    }

    ////////////////////////////////////////////////////////////////////////
    private int readRecord(OutputStream os, InputStream is, byte byRecordNumber, byte byReadMode, byte bLE, byte[] stReadData) {
        // READ RECORD has no data field, so Lc stays zero and transmit emits the header plus bLE.
        // The record number goes into P1 and the read mode into P2, both unchanged.
        byte bLC = 0x00;
        byte[] stBinaryData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            // <CLA>
            // B2
            // <RECORD_NUMBER>
            // <READ_MODE>
            // <LENGTH_OF_BYTES_TO_READ>
            return transmit(INS_READ_RECORD, byRecordNumber, byReadMode, bLC, bLE, stBinaryData, os, is, stReadData);

        }
    }

    /**
     * Sends a WRITE BINARY command
     *
     * @param iWriteMode   P1, the high offset byte
     * @param iLE          P2, the low offset byte
     * @param stBinaryData Binary Data in the HexaDecimal Format, at most 249 bytes
     * @param stReadData   Buffer to hold the Response Data
     * @return int - Number of bytes Received
     * Negative values indicate the Error Code that can be represented into <br/>
     * SC_Lc_Length_EXCEEDED Number of Bytes send were Out of Range <br/>
     * READ_TIME_OUT Timed Out <br/>
     * PARAM_ERROR Internal Parameter Error <br/>
     **/
    private int writeBinary(OutputStream os, InputStream is, byte iWriteMode, byte iLE, String stBinaryData, byte[] stReadData) {
        // Lc stays 0 when stBinaryData is null or empty. transmit then sends the header and a zero
        // Le with no data field.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                // This check comes before the conversion, so a null or empty string sends a
                // command with no data instead of passing that string to HexString. Data longer
                // than 249 bytes is refused before anything is sent.
                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);
                    if (help) Log.d(TAG, "The stBinaryData Length is: " + stBinData.length);
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The Binary Data Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    } else {
                        // Change the Data Length to Byte of Length specifiers
                        bLC = (byte) stBinData.length;

                        if (help)
                            Log.d(TAG, "The Lc Length is: " + bLC + " : " + String.format("%d - %02X", bLC, bLC));
                    }
                }

                //<INS><P1><P2><LC><DATA>

                return transmit(INS_WRITE_BINARY, iWriteMode, iLE, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                // If converting the hex text throws NumberFormatException, the call reports
                // PARAM_ERROR and nothing is sent.
                return PARAM_ERROR;
            }
        }
    }

    ///////////////////////////////////
    private int powerUp(OutputStream os, InputStream is, byte ctrByte, byte[] stData) {

        // Uses reader command 0x12, followed by ctrByte as a second byte only when ctrByte is
        // nonzero. For example, 0 sends {0x12}, and 0x05 sends {0x12, 0x05} from the text "1205".
        byte[] inData = HexString.hexToBuffer(ctrByte == 0 ? "12" : "12" + String.format("%02X", ctrByte));

        // 300-byte receive buffer. The single read inside exchange fills at most this many bytes.
        byte[] rBuff = new byte[300];
        if (is == null || os == null) {
            return SC_FAILURE;
        } else {
            // <12>
            // 00
            // <H_DATA>
            if (stData.length < 256) {
                // The caller's buffer must hold at least 256 bytes. A smaller buffer is refused
                // before updateMode runs or any frame is built.
                return PARAM_ERROR;
            }

            byte[] inByte = rBuff;

            if (is == null || os == null) {
                return SC_FAILURE;
            } else {
                // updateMode runs before framing so that the slot choice and any pending sequence
                // reset requested through Setup apply to this frame.
                updateMode();
                // Make the Command and Data Package of the Form <CLA><SEQ><LEN><DATA><C-LRC>
                byte[] command = null;
                if (primaryMode) {

                    command = makePrimaryCommand(inData);
                } else if (secondaryMode) {

                    command = makeSecondaryCommand(inData);
                } else {
                    return NOT_IN_SMARTCARD_MODE;
                }

                if (help) Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(command));
                // Send the Data Package under the timeout timer
                startTimeout();
                // sots 2 is positive, so exchange waits 500 ms after the first available byte and
                // then reads once into inByte.
                int readBytes = exchange(command, (byte) 2, os, is, inByte);
                cancelTimeout();
                // Fewer than 5 bytes cannot hold the three leading bytes, the status byte and the
                // trailing byte that the parsing below relies on. A status of 6, left by exchange,
                // separates a timeout from other short replies.
                if (readBytes < 5) {
                    if (status == 6) {
                        return READ_TIME_OUT;
                    } else {
                        return SC_FAILURE;
                    }
                }
                if (help) Log.d(TAG, "PowerUp Respose is: " + inByte.length + "\n" + HexString.bufferToHex(inByte, 0, readBytes));
                // Check the Standard Status Words for requested
                int statusReturnCode = statusErrorCode(inByte[3]);
                // With status 0x00, the method copies the bytes between the status byte and the
                // last byte. For example, a 20-byte reply yields 15 bytes from offsets 4 to 18.
                if (inByte[3] == 0x00) {
                    if (help) Log.d(TAG, "> Power UP 00 Received");
                    int outbytes = readBytes - 5;
                    System.arraycopy(inByte, 4, stData, 0, outbytes);
                    return outbytes;

                } else if (inByte[3] != 0x00 && readBytes == 5) {
                    if (help) Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
                    // Not Powered Up Response, only one byte
                    System.arraycopy(inByte, 3, stData, 0, readBytes - 4);
                    return statusReturnCode;

                } else if (inByte[3] != 0x00) {
                    if (help) Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
                    // Not Powered Up but all data receive
                    int outbytes = readBytes - 4;
                    System.arraycopy(inByte, 3, stData, 0, outbytes);
                    return outbytes;
                }

            }
            return SC_FAILURE;
        }
    }

    /////////////////////////////
    private int deleteFile(OutputStream os, InputStream is, int iDeleteMode, String stFileName, byte[] stReadData) {
        // DELETE FILE uses the same mode-to-P1/P2 table as selectFile: master file or DF ID give
        // P1 0x00, DF name gives 0x04, and EF ID gives 0x02, always with P2 0x04. The optional hex
        // name becomes the data field.
        byte[] fileNameBytes = new byte[0];
        byte iFileDetLength = 0x00;
        if (is == null || os == null) {
            return PARAM_ERROR;
        } else {

            try {

                if ((null != stFileName) && (!stFileName.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    fileNameBytes = HexString.hexToBuffer(stFileName);

                    // Change the Data Length to Byte of Length specifiers
                    iFileDetLength = (byte) fileNameBytes.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (fileNameBytes.length > 0xF9) {
                        Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS><P1><P2><LC><FILEDETAILS>
                // <E4><P1><04><LENGTH><FILEDETAILS>
                byte iFileType = 0;
                // An unrecognised mode returns PARAM_ERROR only after the name has been decoded
                // and length-checked, so nothing reaches the reader.
                switch (iDeleteMode) {
                    case SC_MASTER_FILE:
                        iFileType = 0;
                        byte iFileTypeMaster = (byte) (iFileType + 4);
                        return transmit(INS_DELETE_FILE, iFileType, iFileTypeMaster, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);

                    case SC_DEDICATED_FILE_NAME:
                        iFileType = 4;
                        byte iFileTypeDedicated = (byte) 4;
                        return transmit(INS_DELETE_FILE, iFileType, iFileTypeDedicated, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);

                    case SC_DEDICATED_FILE_ID:
                        iFileType = 0;
                        byte iFileTypeDedicatedFileID = (byte) (iFileType + 4);
                        return transmit(INS_DELETE_FILE, iFileType, iFileTypeDedicatedFileID, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_ELEMENTARY_FILE_ID:
                        iFileType = 2;
                        byte iFileTypeElementary = (byte) 4;
                        return transmit(INS_DELETE_FILE, iFileType, iFileTypeElementary, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    default:
                        return PARAM_ERROR;
                }
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    ////////////////////////////////
    private int createFile(OutputStream os, InputStream is, String stFileDetails, byte[] stReadData) {
        // CREATE FILE always sends P1 = P2 = 0x00 with the decoded stFileDetails as data. An empty
        // string sends only the header and a zero Le.
        byte[] extnBytes = new byte[0];
        byte iFileDetLength = 0x00;
        if (is == null || os == null) {
            return PARAM_ERROR;
        } else {
            try {
                if ((null != stFileDetails) && (!stFileDetails.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    extnBytes = HexString.hexToBuffer(stFileDetails);

                    // Change the Data Length to Byte of Length specifiers
                    iFileDetLength = (byte) extnBytes.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (extnBytes.length > 0xF9) {
                        Log.e(TAG, "The stFileDetails Length <" + extnBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS><P1><P2><LC><FILEDETAILS>
                // <E0><00><00><LENGTH><FILEDETAILS>
                return transmit(INS_CREATE_FILE, (byte) 0x00, (byte) 0x00, iFileDetLength, (byte) 0x00, extnBytes, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    /////////////////////////////
    private int readBinary(OutputStream os, InputStream is, boolean bIdEncoded,
                           byte iOffsetHigh, byte iOffsetLow, byte iReadLength, byte[] stReadData) {
        // READ BINARY has no data field, so transmit sends the header plus iReadLength as Le. An
        // iReadLength of 0x00 still goes out as Le 00.
        byte bLC = 0x00;
        byte[] stBinaryData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            // When bIdEncoded is set, subtracting 0x80 from the byte flips its top bit: 0x01
            // becomes 0x81 and 0x81 becomes 0x01.
            if (bIdEncoded) {
                iOffsetHigh = (byte) (iOffsetHigh - 0x80);
            }
            //<INS><P1><P2><LE>
            //<B0><OFFSET-HIGH><OFFSET-LOW><Ln>
            return transmit(INS_READ_BINARY, iOffsetHigh, iOffsetLow, bLC, iReadLength, stBinaryData, os, is, stReadData);
        }
    }

    /////////////////////////////
    private int updateBinary(OutputStream os, InputStream is, boolean bIdEncoded, byte iOffsetHigh, byte iOffsetLow,
                             String stBinaryData, byte[] stReadData) {
        // UPDATE BINARY places the offset in P1 and P2 and the decoded bytes in the data field,
        // and transmit appends Le 0x00.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);

                    // Change the Data Length to Byte of Length specifiers
                    bLC = (byte) stBinData.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The stBinaryData Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                // This is the same top-bit flip as in readBinary. It runs after the length check,
                // so an over-long payload is refused whatever the offset.
                if (bIdEncoded) {
                    iOffsetHigh = (byte) (iOffsetHigh - 0x80);
                }

                //<INS><P1><P2><LC><DATA>
                //<D6><OFFSET-HIGH><OFFSET-LOW><LC><DATA>
                return transmit(INS_UPDATE_BINARY, iOffsetHigh, iOffsetLow, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }


    // //////////////////////////////////////////////
    private int exchange(byte[] command, byte sots, OutputStream smartCardOut, InputStream smartCardIn, byte[] response) {

        // Both flags are cleared first, so a flag left over from an earlier exchange can neither
        // end this wait early nor be mistaken for a new timeout.
        timedOut = false;
        status = 0;
        // Null streams return 0, and every caller treats 0 as a reply too short to parse.
        if (smartCardIn == null || smartCardOut == null) {

            return 0;
        }

        try {
            // Draining first discards bytes left on the input from earlier traffic, so the read
            // below sees only what arrives after this frame is written.
            flushJunkData();

            smartCardOut.flush();
            // Fixed pauses surround the write: 50 ms after flushing the output and 200 ms after
            // writing, before the input is polled.
            SystemClock.sleep(50);
            smartCardOut.write(command);
            SystemClock.sleep(200);
            if (help) Log.d(TAG, "Sent Data:" + HexString.bufferToHex(command));
            // Synchronizing on the input stream serializes this wait and read with the drain
            // thread, which locks the same stream while it calls available().
            synchronized (smartCardIn) {
                // Polls available() with no sleep until a byte arrives or timedOut is set. When
                // timedOut is set, the method records status 6 and returns READ_TIME_OUT.
                while (true) {
                    if (timedOut) {
                        if (help) Log.d(TAG, "Timeout Occourred");
                        status = 6;
                        return READ_TIME_OUT;

                    }
                    if (smartCardIn.available() > 0) {
                        break;
                    }

                }

                int countRead = 0;
                // Only a positive sots leads to a read. After a 500 ms pause, a single
                // read(response) returns however many bytes have arrived by then. A sots of zero
                // or below returns 0, while the callers shown pass 2, 5 or 7.
                if (sots > (byte) 0) {
                    SystemClock.sleep(500);
                    countRead = smartCardIn.read(response);
                }
                return countRead;
            }

        } catch (Exception e) {
            if (help) Log.d(TAG, "Send Exception generated");
            // An exception after a timeout returns -2. Any other exception falls through to the
            // final return of 0.
            if (status == 6) {
                return -2;
            }

        }
        return 0;

    }

    ////////////////////////////////////////////////////////////7
    private void refreshStreams() {
        // Takes new streams from Setup and clears Setup's secondary-ready flag. The gated public
        // calls therefore refresh the streams once for each time Setup raises that flag.
        inputStream = setup.getInputStream();
        outputStream = setup.getOutputStream();
        setup.setSecondarySmartCardReady(false);
        if (help) Log.d(TAG, "IO streams SmartCard re initialized");
    }

    private void updateMode() {

        // Setup's active flags override primaryMode and secondaryMode before every frame. The
        // primary check comes first, so it wins when both slots report active.
        if (setup.isPrimarySmartCardActive()) {
            primaryMode = true;
            secondaryMode = false;
            // isSerialReady acts as a one-shot request: it resets the primary CLA and sequence,
            // and the flag is then cleared so the reset happens only once.
            if (setup.isSerialReady()) {
                resetPrimaryState();
                setup.setSerialReady(false);
            }
        } else if (setup.isSecondarySmartCardActive()) {

            primaryMode = false;
            secondaryMode = true;
            // isSessionReady is the one-shot counterpart for the secondary slot. It is cleared
            // after the secondary CLA and sequence are reset.
            if (setup.isSessionReady()) {
                resetSecondaryState();
                setup.setSessionReady(false);
            }
        } else {
            primaryMode = false;
            secondaryMode = false;
        }

        // isPrinterReady resets the CLA and sequence of both slots. If isFpsReady is also set,
        // both sequences are then flipped to 0x40, so the next frame on either slot starts at 0x40
        // instead of 0x00. Both flags are cleared afterwards.
        if (setup.isPrinterReady()) {
            // Reset and optionally toggle primary and secondary
            resetPcbState();
            if (help) Log.d(TAG, "The PCBs are Reset....!");
            if (setup.isFpsReady()) {
                togglePrimary();
                toggleSecondary();
                setup.setFpsReady(false);
                if (help) Log.d(TAG, "The PCBs are Toggled....!");
            }
            setup.setPrinterReady(false);
        }


    }

    /**
     * Asks Setup to route the link to the current slot. Only a reply of 10 counts as success;
     * needsSelect is then cleared, and later calls skip the switch while Setup's mode code stays 3
     * or 4. With neither mode set, the method returns SC_INACTIVE_PERIPHERAL, which callers treat
     * like any failed switch.
     */
    private int switchMode() {
        // switch If needed; 3 selects the primary smartcard, 4 the secondary
        int modeToSwitch = -1;

        if (primaryMode == true) {
            modeToSwitch = 3;
        } else if (secondaryMode == true) {
            modeToSwitch = 4;
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }

        int resp = setup.changeMode(modeToSwitch, outputStream, inputStream);
        // 10 reports a completed mode change
        if (resp == 10) {
            needsSelect = false;
            return SC_SUCCESS;
        } else {
            return SC_FAILURE;
        }

    }

    /**
     * Synchronized, so concurrent callers cannot interleave the stream reset and device
     * verification on Setup. The license must already have been checked. Setup then receives the
     * current streams. DEVICE_LIST mode passes if the device is already verified or verifyDevice
     * answers 10, and FULL_VERSION and DEMO_MODE pass without further checks.
     */
    private synchronized int checkLicense() {
        if (!setup.isLicenseChecked()) {
            return SC_ILLEGAL_LIBRARY;
        }

        setup.resetStreams(outputStream, inputStream);
        if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
            if (setup.isVerified()) {
                return SC_SUCCESS;
            }

            // 10 reports a verified device
            if (setup.verifyDevice(null, outputStream, inputStream) == 10) {
                return SC_SUCCESS;
            }

            return SC_INVALID_DEVICE_ID;
        } else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
            return SC_SUCCESS;
        } else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
            return SC_SUCCESS;
        } else {
            return SC_ILLEGAL_LIBRARY;
        }
    }

    ////////////////////////////////////////////
    private void resetPcbState() {
        // Restores both slots to CLA 0x42 and sequence 0x00. updateMode calls this when Setup
        // raises isPrinterReady.
        primarySeq = 0;
        primaryCla = (byte) 0x42;
        secondarySeq = 0;
        secondaryCla = (byte) 0x42;
    }

    /**
     * Flips the primary sequence between 0x00 and 0x40, the same flip makePrimaryCommand applies
     * after each frame.
     */
    private void togglePrimary() {
        primarySeq = primarySeq == 0 ? (byte) 0x40 : 0;
    }

    /**
     * Flips the secondary sequence between 0x00 and 0x40. updateMode pairs this call with
     * togglePrimary.
     */
    private void toggleSecondary() {
        secondarySeq = secondarySeq == 0 ? (byte) 0x40 : 0;
    }

    ///////////////////////////////////////////////////////////////////
    private int writeRecord(OutputStream os, InputStream is, byte byRecordNumber,
                            byte byWriteMode, String stBinaryData, byte[] stReadData) {
        // WRITE RECORD puts the record number in P1 and the write mode in P2, both unchanged, with
        // the decoded hex as data and Le 0x00.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);

                    // Change the Data Length to Byte of Length specifiers
                    bLC = (byte) stBinData.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The stBinaryData Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS>  <P1>			  <P2>   		 <R_Data>
                //<D2><RECORD_NUMBER><P2><LENGTH><R_DATA>
                return transmit(INS_WRITE_RECORD, byRecordNumber, byWriteMode, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    //////////////////////////
    private int selectFile(OutputStream os, InputStream is, int iSelectMode, String stFileName, byte[] stReadData) {
        // SELECT sends P1 and P2 from iSelectMode and the decoded name as data. For example,
        // SC_DEDICATED_FILE_NAME with "112233" yields 00 A4 04 04 03 11 22 33 00. An empty name
        // sends 00 A4 P1 04 00.
        byte[] fileNameBytes = new byte[0];
        byte iFileDetLength = 0x00;
        if (is == null || os == null) {
            return PARAM_ERROR;
        } else {

            try {

                if ((null != stFileName) && (!stFileName.equals(""))) {
                    //Change the Binary Data to ASCII HexaDecimal Format
                    fileNameBytes = HexString.hexToBuffer(stFileName);

                    //Change the Data Length to Byte of Length specifiers
                    iFileDetLength = (byte) fileNameBytes.length;
                    //Limit The SIZE 249 (0XF9) bytes
                    if (fileNameBytes.length > 0xF9) {
                        Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS><P1><P2><LC><FILE NAME>
                // <A4><P1><04><LENGTH><FILENAME>
                byte iSelectFileType = 0;
                // Modes outside 1 to 4 return PARAM_ERROR and send nothing.
                switch (iSelectMode) {
                    case SC_MASTER_FILE:
                        iSelectFileType = 0;
                        byte iSelectFileTypeMaster = (byte) (iSelectFileType + 4);
                        return transmit(INS_SELECT_FILE, iSelectFileType, iSelectFileTypeMaster, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);

                    case SC_DEDICATED_FILE_NAME:
                        iSelectFileType = 4;
                        byte iSelectFileTypeDedicated = (byte) 4;
                        return transmit(INS_SELECT_FILE, iSelectFileType, iSelectFileTypeDedicated, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);

                    case SC_DEDICATED_FILE_ID:
                        iSelectFileType = 0;
                        byte iSelectFileTypeDedicatedFileID = (byte) (iSelectFileType + 4);
                        return transmit(INS_SELECT_FILE, iSelectFileType, iSelectFileTypeDedicatedFileID, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_ELEMENTARY_FILE_ID:
                        iSelectFileType = 2;
                        byte iSelectFileTypeElementary = (byte) 4;
                        return transmit(INS_SELECT_FILE, iSelectFileType, iSelectFileTypeElementary, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    default:
                        return PARAM_ERROR;
                }
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    //////////////////////////
    private int sendHexCommand(OutputStream os, InputStream is, String byCommand, byte[] stData) {
        // Sends a raw reader command given as hex text, framed for the active slot but without the
        // 0x15 prefix that sendApduCommand adds. The reply is parsed like sendApduCommand's reply,
        // including the GET RESPONSE follow-up.
        String stParametersString = byCommand;

        byte[] stParameters = HexString.hexToBuffer(stParametersString);
        byte[] command = null;

        byte[] inByte = new byte[300];
        if (help) Log.d(TAG, "b " + primaryMode);
        if (help) Log.d(TAG, "b " + HexString.bufferToHex(stParameters));
        updateMode();

        if (primaryMode) {
            command = makePrimaryCommand(stParameters);
        } else if (secondaryMode) {
            command = makeSecondaryCommand(stParameters);
        } else {
            return -2;
        }
        if (help) Log.d(TAG, "b " + HexString.bufferToHex(command));

        if (is == null || os == null) {
            return -2;
        } else {
            // stData must hold at least 260 bytes, 4 more than sendApduCommand requires.
            if (stData.length < 260) {
                return -2;
            }

            int readBytes = 0;
            if (help) Log.d(TAG, "d " + command);
            SystemClock.sleep(200);
            try {
                startTimeout();
                // sots 7 makes exchange perform its single read after the 500 ms pause.
                readBytes = exchange(command, (byte) 0x07, os, is, inByte);
                cancelTimeout();
            } catch (Exception e) {
                if (status == 6) {
                    return READ_TIME_OUT;
                }

            }


            // A negative count is either READ_TIME_OUT or -2 from a failed read after a timeout.
            // Both are reported here as READ_TIME_OUT.
            if (readBytes < 0) {
                return READ_TIME_OUT;
            }
            if (readBytes < 5) {
                return SC_FAILURE;
            }
            if (help)
                Log.d(TAG, "Respose is: " + inByte.length + "\n" + HexString.bufferToHex(inByte, 0, readBytes));
            int byStatusCode = statusErrorCode(inByte[3]);
            // The reply layout is the same as in powerUp: three leading bytes, the status byte at
            // offset 3, data from offset 4, and one trailing byte that is not copied.
            if (inByte[3] == 0x00) {
                int outBytesLen = readBytes - 5;
                System.arraycopy(inByte, 4, stData, 0, outBytesLen);
                return outBytesLen;
            } else if (inByte[3] == (byte) 0xE7 && inByte[4] == (byte) 0x61) {
                // E7:61:[OL:1] - XX:Send Get Respose
                SystemClock.sleep(200);
                // If formatting the length byte throws, "FF" is kept as the Le of the GET
                // RESPONSE.
                String byOutLenStr = "FF";
                try {
                    byOutLenStr = HexString.bufferToHex(inByte, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + byOutLenStr + ">");
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }


                byte[] dataBuff = new byte[300];
                // The follow-up 00 C0 00 00 Le is the ISO 7816 GET RESPONSE, with the byte after
                // 0x61 as Le. It goes through sendApduCommand, and its result, a count or an
                // error, becomes the result of this call.
                byStatusCode = sendApduCommand(os, is, "00C00000" + byOutLenStr, dataBuff);


                // Only a positive count is copied into stData, starting at offset 0.
                if (byStatusCode > 0) {
                    System.arraycopy(dataBuff, 0, stData, 0, byStatusCode);

                    if (help)
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(stData, 0, byStatusCode));
                } else if (help) {
                    Log.d(TAG, "> Ruccursed Failed : " + byStatusCode);
                }
                return byStatusCode;
            } else if (inByte[3] != 0x00) {
                // Any other nonzero status still copies readBytes - 5 bytes into stData. The
                // method then returns the mapped negative code, or -3 if the byte is not in
                // statusWords.
                System.arraycopy(inByte, 4, stData, 0, readBytes - 5);
                return byStatusCode;
            }
            return -3;

        }
    }

    ////////////////////////////////////////////////////////
    private int eraseBinary(OutputStream os, InputStream is, boolean bIdEncoded,
                            byte iOffsetHigh, byte iOffsetLow, String stBinaryData, byte[] stReadData) {
        // ERASE BINARY follows the layout of updateBinary: offset in P1 and P2, optional decoded
        // data with Lc, and Le 0x00. P1 gets the same top-bit flip when bIdEncoded is set.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);

                    // Change the Data Length to Byte of Length specifiers
                    bLC = (byte) stBinData.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The stBinaryData Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                if (bIdEncoded) {
                    iOffsetHigh = (byte) (iOffsetHigh - 0x80);
                }

                //<INS><P1><P2><LC><DATA>
                //<0E><OFFSET-HIGH><OFFSET-LOW><LC><DATA>
                return transmit(INS_ERASE_BINARY, iOffsetHigh, iOffsetLow, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    private int updateRecord(OutputStream os, InputStream is, byte byRecordNumber,
                             byte byWriteMode, String stBinaryData, byte[] stReadData) {
        // UPDATE RECORD puts the record number in P1 and the write mode in P2. It is otherwise
        // built like writeRecord, including the 249-byte limit.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);

                    // Change the Data Length to Byte of Length specifiers
                    bLC = (byte) stBinData.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The stBinaryData Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS>  <P1>			  <P2>   		 <R_Data>
                //<DC><RECORD_NUMBER><P2><LENGTH><R_DATA>
                return transmit(INS_UPDATE_RECORD, byRecordNumber, byWriteMode, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    //////////////////////////////////
    private int activateFile(OutputStream os, InputStream is, int iActivateMode, String stFileName, byte[] stReadData) {
        // ACTIVATE FILE uses the same mode-to-P1/P2 mapping and name handling as selectFile. Only
        // the INS byte differs.
        byte[] fileNameBytes = new byte[0];
        byte iFileDetLength = 0x00;
        if (is == null || os == null) {
            return PARAM_ERROR;
        } else {

            try {

                if ((null != stFileName) && (!stFileName.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    fileNameBytes = HexString.hexToBuffer(stFileName);

                    // Change the Data Length to Byte of Length specifiers
                    iFileDetLength = (byte) fileNameBytes.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (fileNameBytes.length > 0xF9) {
                        Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS><P1><P2><LC><FILE NAME>
                // <44><P1><04><LENGTH><FILENAME>
                byte iActivateFileType = 0;

                switch (iActivateMode) {
                    case SC_MASTER_FILE:
                        iActivateFileType = 0;
                        byte iActivateFileTypeTnMaster = (byte) (iActivateFileType + 4);
                        return transmit(INS_ACTIVATE_FILE, iActivateFileType, iActivateFileTypeTnMaster, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_DEDICATED_FILE_NAME:
                        iActivateFileType = 4;
                        byte iActivateFileTypeTnDedicated = (byte) 4;
                        return transmit(INS_ACTIVATE_FILE, iActivateFileType, iActivateFileTypeTnDedicated, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_DEDICATED_FILE_ID:
                        iActivateFileType = 0;
                        byte iActivateFileTypeTnDedicatedFileID = (byte) (iActivateFileType + 4);
                        return transmit(INS_ACTIVATE_FILE, iActivateFileType, iActivateFileTypeTnDedicatedFileID, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_ELEMENTARY_FILE_ID:
                        iActivateFileType = 2;
                        byte iActivateFileTypeTnElementary = (byte) 4;
                        return transmit(INS_ACTIVATE_FILE, iActivateFileType, iActivateFileTypeTnElementary, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    default:
                        return PARAM_ERROR;
                }
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    ////////////////////////////////////////
    private int sendApduCommand(OutputStream os, InputStream is, String byCommand, byte[] stData) {

        // Prefix the APDU with command byte 0x15
        String stParametersString = "15" + byCommand;
        // The frame carries the payload length in a single byte, so payloads longer than 255
        // bytes, counting the 0x15 prefix and the APDU, are refused before any framing.
        byte[] stParameters = HexString.hexToBuffer(stParametersString);
        if (stParameters.length > 0xFF) {
            Log.e(TAG, "The stBinaryData Length <" + stParameters.length + "> Exceeded 249(0xF9)+6 bytes ");
            return SC_Lc_Length_EXCEEDED;
        }
        byte[] inByte = new byte[300];
        updateMode();
        byte[] command = null;
        if (primaryMode) {
            command = makePrimaryCommand(stParameters);
        } else if (secondaryMode) {
            command = makeSecondaryCommand(stParameters);
        } else {
            return -2;
        }

        if (is == null || os == null) {
            return -2;
        } else {
            // A response buffer shorter than 256 bytes is refused with -2.
            if (stData.length < 256) {
                return -2;
            }

            int readBytes = 0;
            // A 200 ms pause comes before the timed exchange. The 10000 ms timer starts before
            // exchange is called, so the drain and the fixed pauses inside exchange all run within
            // that window.
            SystemClock.sleep(200);
            try {
                startTimeout();
                readBytes = exchange(command, (byte) 0x07, os, is, inByte);
                cancelTimeout();
            } catch (Exception e) {
                if (status == 6) {
                    return READ_TIME_OUT;
                }

            }

            if (readBytes < 0) {
                return READ_TIME_OUT;
            }
            if (readBytes < 5) {
                return SC_FAILURE;
            }
            if (help)
                Log.d(TAG, "Respose is: " + inByte.length + "\n" + HexString.bufferToHex(inByte, 0, readBytes));
            // The status byte sits at offset 3 and data starts at offset 4, and the last byte is
            // left out, so the data length is readBytes - 5. For example, a 9-byte reply with
            // status 00 copies 4 bytes from offsets 4 to 7.
            int byStatusCode = statusErrorCode(inByte[3]);
            if (inByte[3] == 0x00) {
                int outBytesLen = readBytes - 5;
                System.arraycopy(inByte, 4, stData, 0, outBytesLen);
                return outBytesLen;
            } else if (inByte[3] == (byte) 0xE7 && inByte[4] == (byte) 0x61) {
                //E7:61:[OL:1] - XX:Send Get Respose
                SystemClock.sleep(200);
                // The Le of the GET RESPONSE follow-up is the hex of the byte after 0x61, at
                // offset 5. "FF" is kept if formatting throws.
                String byOutLenStr = "FF";
                try {
                    byOutLenStr = HexString.bufferToHex(inByte, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + byOutLenStr + ">");
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }


                byte[] dataBuff = new byte[300];
                // The follow-up recurses through this same method. It is therefore framed, timed
                // and parsed the same way, and an E7 61 reply to it chains a further GET RESPONSE.
                byStatusCode = sendApduCommand(os, is, "00C00000" + byOutLenStr, dataBuff);

                if (byStatusCode > 0) {
                    System.arraycopy(dataBuff, 0, stData, 0, byStatusCode);

                    if (help)
                        Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(stData, 0, byStatusCode));
                } else if (help) {
                    Log.d(TAG, "> Ruccursed Failed : " + byStatusCode);
                }
                return byStatusCode;
            } else if (inByte[3] == (byte) 0xE7) {
                // Status 0xE7 without 0x61 after it is returned like success: readBytes - 5 data
                // bytes are copied and the result is a positive count.
                int outBytesLen = readBytes - 5;
                System.arraycopy(inByte, 4, stData, 0, outBytesLen);
                return outBytesLen;
            } else if (inByte[3] != 0x00) {
                // Any remaining nonzero status copies the data but returns the negative value from
                // statusErrorCode, so stData is filled even though the result is negative.
                System.arraycopy(inByte, 4, stData, 0, readBytes - 5);
                return byStatusCode;
            }
            return -3;

        }
    }

    ///////////////////////////////////////
    private TimerTask newFlushTask() {
        // Each flush gets its own stop task bound to this instance, because a TimerTask cannot be
        // scheduled a second time.
        return new FlushStopTask(this);
    }

    ///////////////////////////////////////////////////////////
    private static byte[] appendXorChecksum(byte[] data, int size) {
        // XORs bytes 0 to size-1 and stores the result at data[size], overwriting that slot, so
        // the array must be at least size + 1 bytes long. For example, bytes 42 00 01 11 give the
        // check byte 52.
        byte ch = 0x00;
        for (int i = 0; i < size; i++) {
            ch = (byte) (ch ^ data[i]);
        }
        data[size] = ch;
        return data;
    }

    ////////////////////////////////////////////////////////
    private int appendRecord(OutputStream os, InputStream is, byte iFileID,
                             byte iWriteMode, String stBinaryData, byte[] stReadData) {
        // APPEND RECORD sends iFileID as P1 and iWriteMode as P2, with the decoded hex as data and
        // Le 0x00.
        byte bLC = 0x00; // Indicates the number of bytes in the Data Field(LC)
        byte[] stBinData = new byte[0];
        if (is == null || os == null) {
            return -2;
        } else {
            try {

                if ((null != stBinaryData) && (!stBinaryData.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    stBinData = HexString.hexToBuffer(stBinaryData);

                    // Change the Data Length to Byte of Length specifiers
                    bLC = (byte) stBinData.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (stBinData.length > 0xF9) {
                        Log.e(TAG, "The stBinaryData Length <" + stBinData.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS>  <P1>			  <P2>   		 <R_Data>
                //<E2><RECORD_NUMBER><P2><LENGTH><R_DATA>
                return transmit(INS_APPEND_RECORD, iFileID, iWriteMode, bLC, (byte) 0x00, stBinData, os, is, stReadData);
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    //////////////////////////////////////////////////////////////
    private int deactivateFile(OutputStream os, InputStream is, int iDeactivateMode, String stFileName, byte[] stReadData) {
        // DEACTIVATE FILE shares the mode mapping and name handling of selectFile, with INS 0x04.
        byte[] fileNameBytes = new byte[0];
        byte iFileDetLength = 0x00;
        if (is == null || os == null) {
            return PARAM_ERROR;
        } else {

            try {

                if ((null != stFileName) && (!stFileName.equals(""))) {
                    // Change the Binary Data to ASCII HexaDecimal Format
                    fileNameBytes = HexString.hexToBuffer(stFileName);

                    // Change the Data Length to Byte of Length specifiers
                    iFileDetLength = (byte) fileNameBytes.length;
                    // Limit The SIZE 249 (0XF9) bytes
                    if (fileNameBytes.length > 0xF9) {
                        Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                        return SC_Lc_Length_EXCEEDED;
                    }
                }
                //<INS><P1><P2><LC><FILE NAME>
                // <04><P1><04><LENGTH><FILENAME>
                byte iDeactivateFileType = 0;
                switch (iDeactivateMode) {
                    case SC_MASTER_FILE:
                        iDeactivateFileType = 0;
                        byte iDeactivateFileTypeTnMaster = (byte) (iDeactivateFileType + 4);
                        return transmit(INS_DEACTIVATE_FILE, iDeactivateFileType, iDeactivateFileTypeTnMaster, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_DEDICATED_FILE_NAME:
                        iDeactivateFileType = 4;
                        byte iDeactivateFileTypeTnDedicated = (byte) 4;
                        return transmit(INS_DEACTIVATE_FILE, iDeactivateFileType, iDeactivateFileTypeTnDedicated, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_DEDICATED_FILE_ID:
                        iDeactivateFileType = 0;
                        byte iDeactivateFileTypeTnDedicatedFileID = (byte) (iDeactivateFileType + 4);
                        return transmit(INS_DEACTIVATE_FILE, iDeactivateFileType, iDeactivateFileTypeTnDedicatedFileID, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    case SC_ELEMENTARY_FILE_ID:
                        iDeactivateFileType = 2;
                        byte iDeactivateFileTypeTnElementary = (byte) 4;
                        return transmit(INS_DEACTIVATE_FILE, iDeactivateFileType, iDeactivateFileTypeTnElementary, iFileDetLength, (byte) 0x00, fileNameBytes, os, is, stReadData);
                    default:
                        return PARAM_ERROR;
                }
            } catch (NumberFormatException ne) {
                return PARAM_ERROR;
            }
        }

    }

    //////////////////////////////////////////////
    private void startJunkFlush() {
        // Starts the drain thread, then schedules the stop task on a new Timer after flushDelay
        // milliseconds. If starting either fails, the failure is recorded as status SC_FAILURE and
        // flushDone is left as it was.
        try {

            junkTask = new JunkTimeoutTask();
            junkTask.start();
            flushTimer = new Timer();
            flushTask = newFlushTask();
            flushTimer.schedule(flushTask, flushDelay);

        } catch (Exception e) {

            status = SC_FAILURE;
        }
    }

    /////////////////////////////////////////////
    private void stopJunkFlush() {
        // Interrupts the drain thread, cancels the flush timer, and sets flushDone so that the
        // drain loop, if it is still running, exits at its next check. If a field is already null,
        // the resulting exception is caught and recorded as status SC_FAILURE.
        try {

            junkTask.interrupt();
            junkTask = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            junkTask = null;
            flushDone = true;
        } catch (Exception e) {

            status = SC_FAILURE;
        }
    }

    //////////////////////////////
    private int statusErrorCode(byte statusByte) {
        // Searches statusWords linearly: the first index i holding statusByte yields -(2000 + i).
        // For example, a match at index 3 gives -2003, which is INCORRECT_ARGUMENTS. An unlisted
        // byte gives SC_FAILURE.
        for (int i = 0; i < statusWords.length; i++) {
            if (statusWords[i] == statusByte) {
                int retCode = (2000 + i) * (-1);
                return retCode;
            }
        }
        return SC_FAILURE;
    }

    //////////////////////////////////////////
    private int selectSmartCard(int cmpMode) {
        // Chooses a slot by card code after the same stream refresh and license check that the
        // public calls perform, and sets needsSelect so the next gated call re-routes the link. At
        // send time, updateMode still replaces the choice with Setup's active flags.
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }

        }
        int lStat = checkLicense();

        if (lStat != SC_SUCCESS) {
            return lStat;
        }
        // A disabled slot returns SC_INACTIVE_PERIPHERAL and an unknown code returns -2. In both
        // cases the mode fields and needsSelect stay as they were.
        switch (cmpMode) {
            case SECONDARY_CARD_CODE:
                if (setup.isSecondarySmartCardEnabled()) {
                    primaryMode = false;
                    secondaryMode = true;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }

                break;
            case PRIMARY_CARD_CODE:

                if (setup.isPrimarySmartCardEnabled()) {
                    primaryMode = true;
                    secondaryMode = false;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }
                break;
            default:
                return -2;
        }
        needsSelect = true;
        return SC_SUCCESS;
    }

    /////////////////////////////////
    private void flushJunkData() {
        // Blocks the calling thread in 50 ms steps until another thread sets flushDone, then tears
        // down the drain and waits a further 300 ms. Exceptions are only printed, so the send
        // continues even if draining failed.
        try {
            if (help) Log.i(TAG, "FlushJunkData");
            flushDone = false;
            startJunkFlush();
            while (!flushDone) {
                SystemClock.sleep(50);
            }
            stopJunkFlush();
            stopJunkFlush();
            SystemClock.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new task for each exchange, because a TimerTask that has been scheduled cannot be
     * scheduled again.
     */
    private TimerTask newTimeoutTask() {
        return new TimeoutTask(this);
    }

    /**
     * Arms a one-shot 10000 ms timer on a new Timer thread for each exchange. If creating or
     * scheduling it fails, status becomes 10; callers compare status only with 6.
     */
    private void startTimeout() {
        try {
            if (help) Log.d(TAG, "Start the Timeout Timer");
            timeoutTimer = new Timer();
            timeoutTask = newTimeoutTask();
            timeoutTimer.schedule(timeoutTask, 10000);
        } catch (Exception e) {
            status = 10;
        }


    }

    /**
     * Wraps data as CLA, sequence, length, data and an XOR check byte, size + 4 bytes in all. A
     * 256-byte payload is cut to 255 so that the length fits in one byte, and size keeps only the
     * low byte of crLen. The length byte is the first byte that HexString.hexToBuffer returns for
     * the hex text of crLen, for example the text "1a" for 26.
     */
    private byte[] makePrimaryCommand(byte[] data) {
        int ipLen, crLen, size;
        ipLen = data.length;
        crLen = ipLen == 256 ? ipLen - 1 : ipLen;
        size = crLen & 0x000000FF;
        if (help)
            Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + (size) + ", ipLen: " + ipLen + ", crLen: " + crLen);
        // Make proper byte array
        byte[] command = new byte[size + 4];
        command[0] = primaryCla;
        command[1] = primarySeq;
        command[2] = (HexString.hexToBuffer(Integer.toHexString(crLen)))[0];
        for (int i = 0; i < size; i++) {
            command[i + 3] = data[i];
        }
        // calculate checksum
        command = appendXorChecksum(command, size + 3);
        // toggle primary sequence
        primarySeq = primarySeq == 0 ? (byte) 0x40 : 0;
        // The sequence byte is flipped after it has been written, so frames alternate 0x00, 0x40,
        // 0x00 starting from the last reset.
        byte[] cArr = new byte[size + 4];
        // The bytes are copied into a new array of the same length, so the caller receives a
        // different array from the one appendXorChecksum filled.
        System.arraycopy(command, 0, cArr, 0, cArr.length);
        return cArr;

    }

    /**
     * Cancels the whole Timer, which ends its thread, and drops both references. When there is no
     * live timer, the NullPointerException is caught and status is set to 10.
     */
    private void cancelTimeout() {
        try {
            if (help) Log.d(TAG, "Cancel the Timeout Timer");
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception e) {
            status = 10;
        }

    }

    /**
     * Uses the same framing as makePrimaryCommand but with secondaryCla and secondarySeq, so each
     * slot keeps its own alternating sequence.
     */
    private byte[] makeSecondaryCommand(byte[] data) {
        int ipLen, crLen, size;
        ipLen = data.length;
        crLen = ipLen == 256 ? ipLen - 1 : ipLen;
        size = crLen & 0x000000FF;
        if (help)
            Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : " + (size) + ", ipLen: " + ipLen + ", crLen: " + crLen);
        // Make proper byte array
        byte[] command = new byte[size + 4];
        command[0] = secondaryCla;
        command[1] = secondarySeq;
        command[2] = (HexString.hexToBuffer(Integer.toHexString(crLen)))[0];
        for (int i = 0; i < size; i++) {
            command[i + 3] = data[i];
        }
        // calculate checksum
        command = appendXorChecksum(command, size + 3);
        // toggle secondary sequence
        secondarySeq = secondarySeq == 0 ? (byte) 0x40 : 0;
        byte[] cArr = new byte[size + 4];
        System.arraycopy(command, 0, cArr, 0, cArr.length);
        return cArr;
    }

    /**
     * Package-visible reset of primary framing to CLA 0x42 and sequence 0x00. updateMode calls it
     * when Setup raises isSerialReady.
     */
    void resetPrimaryState() {

        primaryCla = (byte) 0x42;
        primarySeq = 0;
    }

    /**
     * Package-visible reset of secondary framing. updateMode calls it when Setup raises
     * isSessionReady.
     */
    void resetSecondaryState() {

        secondaryCla = (byte) 0x42;
        secondarySeq = 0;
    }

    ///////////////////////////////////////////////
    private int powerDown(OutputStream os, InputStream is) {

        // Sends reader command 0x11 in a frame for the active slot. Returns 0 when the status byte
        // at offset 3 is 0x00, and the value from statusErrorCode otherwise.
        byte[] inData = HexString.hexToBuffer("11");
        byte[] rBuff = new byte[100];
        if (is == null || os == null) {
            return -3;
        } else {
            updateMode();
            // Make proper byte array
            byte[] command = null;
            if (primaryMode) {
                command = makePrimaryCommand(inData);
            } else if (secondaryMode) {
                command = makeSecondaryCommand(inData);
            } else {
                return NOT_IN_SMARTCARD_MODE;
            }

            // Send the Data Package
            if (is == null || os == null) {
                return -3;
            } else {
                startTimeout();
                // sots 2 gives the single delayed read of exchange into a 100-byte buffer.
                int readBytes = exchange(command, (byte) 2, os, is, rBuff);
                cancelTimeout();
                if (readBytes < 5) {
                    if (status == 6) {
                        return READ_TIME_OUT;
                    } else {
                        return SC_FAILURE;
                    }
                }
                if (help)
                    Log.d(TAG, "Respose is: " + rBuff.length + "\n" + HexString.bufferToHex(rBuff));
                if (rBuff.length > 3 && rBuff[3] == 0x00) {
                    return 0;
                } else if (rBuff[3] != 0x00) {
                    return statusErrorCode(rBuff[3]);
                }
                return -3;
            }
        }

    }

    //////////////////////////////////////////////
    private int getCardStatus(OutputStream os, InputStream is) {

        //<H_CMD><StatusWord>
        byte[] inData = HexString.hexToBuffer("17");

        // Sends reader command 0x17 and maps the byte at offset 4, the first byte after the status
        // position, onto a card-state code. The status byte at offset 3 is not consulted.
        byte[] rBuff = new byte[100];

        if (is == null || os == null) {
            return -2;
        } else {
            updateMode();
            // Make proper byte array
            byte[] command = null;
            if (primaryMode) {
                command = makePrimaryCommand(inData);
            } else if (secondaryMode) {
                command = makeSecondaryCommand(inData);
            } else {
                return NOT_IN_SMARTCARD_MODE;
            }

            // Send the Data Package
            startTimeout();
            // sots 5 takes the same single delayed read path as the other positive values.
            int readBytes = exchange(command, (byte) 5, os, is, rBuff);
            cancelTimeout();
            if (readBytes < 5) {
                if (status == 6) {
                    return READ_TIME_OUT;
                } else {
                    return SC_FAILURE;
                }
            }

            if (help)
                Log.d(TAG, "Respose is: " + rBuff.length + "\n" + HexString.bufferToHex(rBuff));
            // 0xA2 and any byte not listed map to CARD_MALFUNCTION. 0xF8 maps to
            // CARD_CONSUMING_MORE_POWER.
            if (rBuff.length > 4) {
                if (rBuff[4] == 0x00) {
                    return SC_NOT_INSERTED;
                } else if (rBuff[4] == 0x04) {
                    return SC_INSERTED_BUT_NOT_POWERED;
                } else if ((rBuff[4] == 0x06) || (rBuff[4] == 0x07)) {
                    return SC_INSERTED_AND_POWERED;
                } else if (rBuff[4] == (byte) 0xA2) {
                    return CARD_MALFUNCTION;
                } else if (rBuff[4] == (byte) 0xF8) {
                    return CARD_CONSUMING_MORE_POWER;
                } else {
                    return CARD_MALFUNCTION;
                }
            }
            return -3;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public int iSCGetCardStatus() {
        // Unlike most public calls, this one does not check setup.isActivated. Mode code 3
        // requires the primary slot to be enabled, and mode code 4 requires the secondary slot to
        // be active.
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        // The streams are captured after the possible refresh, so the status query uses the latest
        // streams from Setup.
        OutputStream os = outputStream;
        InputStream is = inputStream;

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        // bMode is true while needsSelect is set or while Setup's mode code is neither 3 nor 4,
        // and only then is switchMode called; if it fails, the call returns
        // SC_INACTIVE_PERIPHERAL. For example, needsSelect false with mode code 3 sends directly,
        // while mode code 0 forces a switch on every call.
        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (is == null || os == null) {
                return SC_FAILURE;
            } else {
                return getCardStatus(os, is);
            }
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /////////////////////////////////////////////
    public int iSCPowerDown() {
        // Skips the activation check, as iSCGetCardStatus does. Both streams must be present
        // before the license check runs; otherwise the call returns SC_FAILURE.
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }
        if (inputStream != null && outputStream != null) {

            int lStat = checkLicense();
            if (lStat != SC_SUCCESS) {
                return lStat;
            }

            boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
            if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
                return powerDown(outputStream, inputStream);
            }
            return SC_INACTIVE_PERIPHERAL;

        }
        return SC_FAILURE;
    }

    ////////////////////////////////////////
    public int iSCPowerUpCommand(byte iMode, byte[] stPowerUpData) {
        // Runs the stream refresh and license check before the slot checks, the reverse of most
        // public calls, and has no activation check. iMode becomes the byte after 0x12 unless it
        // is zero, and stPowerUpData must hold at least 256 bytes.
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }
        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                return powerUp(outputStream, inputStream, iMode, stPowerUpData);

            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////////////////
    public int iSCReadBinary(boolean bIdEncoded, byte iOffsetHigh, byte iOffsetLow, byte iReadLength, byte[] stBinaryData) {
        // Gate order shared by the remaining public calls: SC_DEMO_VERSION when Setup is not
        // activated, then SC_INACTIVE_PERIPHERAL when the slot for mode code 3 or 4 is off. Next
        // come a one-shot stream refresh, the license check and an optional switchMode, and
        // finally SC_FAILURE if a stream is still null.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                // Returns the data count that sendApduCommand reports for the read, with the data
                // placed in stBinaryData, which must hold at least 256 bytes.
                return readBinary(outputStream, inputStream, bIdEncoded, iOffsetHigh, iOffsetLow, iReadLength, stBinaryData);
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////////////////////
    public int iSCReadRecord(byte byRecordNumber, byte byReadMode, byte bLE, byte[] stBinaryData) {
        // Gated like iSCReadBinary. bLE is passed through as the Le byte, and stBinaryData must
        // hold at least 256 bytes for sendApduCommand to accept it.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                return readRecord(outputStream, inputStream, byRecordNumber, byReadMode, bLE, stBinaryData);
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;

    }

    //////////////////////////////////////////////////////////////////////
    public int iSCSelectFile(int iMode, String stFileName, byte[] stData) {
        // iMode takes one of the four file modes. Any other value gets through the gates and then
        // returns PARAM_ERROR from selectFile. stFileName is hex text such as "112233".
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }

        }
        int lStat = checkLicense();

        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return selectFile(outputStream, inputStream, iMode, stFileName, stData);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////////////////////
    public int iSCUpdateBinary(boolean bIdEncoded, byte iOffsetHigh, byte iOffsetLow, String stBinaryData, byte[] stStatusCode) {
        // stStatusCode receives whatever data sendApduCommand copies from the reply and must hold
        // at least 256 bytes.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                return updateBinary(outputStream, inputStream, bIdEncoded, iOffsetHigh, iOffsetLow, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////////////////////////////
    public int iSCUpdateRecord(byte byRecordNumber, byte byWriteMode, String stBinaryData, byte[] stStatusCode) {
        // Gated like iSCReadBinary. It forwards to updateRecord, which limits the decoded data to
        // 249 bytes.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                return updateRecord(outputStream, inputStream, byRecordNumber, byWriteMode, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////
    public int iSCWriteBinary(boolean bIdEncoded, byte iOffsetHigh, byte iOffsetLow, String stBinaryData, byte[] stStatusCode) {
        // Folds bIdEncoded into the offset by setting the top bit, so 0x01 becomes 0x81 and 0x81
        // stays 0x81. The call then goes to the four-argument overload, which applies no further
        // flip.
        return iSCWriteBinary(bIdEncoded ? (byte) (iOffsetHigh | 0x80) : iOffsetHigh, iOffsetLow, stBinaryData, stStatusCode);
    }

    ////////////////////////////////////////////////////
    public int iSCWriteBinary(byte iOffsetHigh, byte iOffsetLow, String stBinaryData, byte[] stStatusCode) {
        // The offset bytes reach writeBinary unchanged, as P1 and P2.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }


        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {
                return writeBinary(outputStream, inputStream, iOffsetHigh, iOffsetLow, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;

    }

    ////////////////////////////////////////////
    public int iSCWriteRecord(byte bRecordNumber, byte byWriteMode, String stBinaryData, byte[] stStatusCode) {
        // Gated like iSCReadBinary. The record number and write mode become P1 and P2 of WRITE
        // RECORD.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);

        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return writeRecord(outputStream, inputStream, bRecordNumber, byWriteMode, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ///////////////////////////
    public int iSendReceiveApduCommand(String stAPDUCommand, byte[] stCommandResponse) {
        // stAPDUCommand is a complete APDU as hex text. It is prefixed with 0x15 and framed as it
        // stands, and an E7 61 reply is followed up with GET RESPONSE inside sendApduCommand.
        // stCommandResponse must hold at least 256 bytes.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);

        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return sendApduCommand(outputStream, inputStream, stAPDUCommand, stCommandResponse);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ///////////////////////////////////////////
    public int iSetOperatingMode(int iMode) {
        // Sends reader command 17 00 47 for SC_ISO_MODE or 17 00 45 for SC_EMV_MODE through
        // sendHexCommand. It succeeds only when the first returned data byte is 47 or 45.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }
        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);

        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {
                // Make Command
                if (iMode != SC_ISO_MODE && iMode != SC_EMV_MODE) {
                    return -2;
                }
                String cmdHd = "";
                // 270 bytes is above the 260-byte minimum that sendHexCommand requires.
                byte[] stReadData = new byte[270];
                if (iMode == SC_ISO_MODE) {
                    cmdHd = "170047";
                } else if (iMode == SC_EMV_MODE) {
                    cmdHd = "170045";
                }
                int readSize = sendHexCommand(outputStream, inputStream, cmdHd, stReadData);
                // Counts below 1, whether errors or an empty reply, are returned unchanged, so an
                // empty successful reply comes back as 0.
                if (readSize < 1) {
                    return readSize;
                }
                if (help) {
                    Log.d(TAG, "Resp: " + HexString.bufferToHex(stReadData, 0, 1));
                }
                String resp = HexString.bufferToHex(stReadData, 0, 1);
                // Either byte is accepted whichever mode was requested.
                if (resp.equals("47") || resp.equals("45")) {
                    if (help) Log.d(TAG, "Resp:.......... " + resp);
                    return 0;
                } else {
                    return SC_FAILURE;
                }
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * Gated like iSCReadBinary. iActivateMode uses the same four file modes as iSCSelectFile.
     */
    public int iSCActivateFile(int iActivateMode, String stFileName, byte[] stReadData) {
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }
        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return activateFile(outputStream, inputStream, iActivateMode, stFileName, stReadData);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ///////////////////////////////////
    public int iSCAppendRecord(byte byInternalFileID, byte byAppendMode, String stBinaryData, byte[] stStatusCode) {
        // Gated like iSCReadBinary. byInternalFileID becomes P1 and byAppendMode becomes P2 of
        // APPEND RECORD.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return appendRecord(outputStream, inputStream, byInternalFileID, byAppendMode, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ///////////////////////
    public int iSCCreateFile(String stFileDetails, byte[] stStatusCode) {
        // Gated like iSCReadBinary. stFileDetails is sent as the data of a CREATE FILE with P1 and
        // P2 set to zero.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }
        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return createFile(outputStream, inputStream, stFileDetails, stStatusCode);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    //////////////////////////////////////
    public int iSCDeactivateFile(int iDeactivateMode, String stFileName, byte[] stReadData) {
        // Gated like iSCReadBinary. iDeactivateMode uses the same four file modes as
        // iSCSelectFile.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return deactivateFile(outputStream, inputStream, iDeactivateMode, stFileName, stReadData);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    ////////////////////////////////////////////////
    public int iSCDeleteFile(int iDeleteMode, String stFileName, byte[] stReadData) {
        // Gated like iSCReadBinary. iDeleteMode uses the same four file modes as iSCSelectFile.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {

            if (inputStream != null && outputStream != null) {

                return deleteFile(outputStream, inputStream, iDeleteMode, stFileName, stReadData);
            }
            return SC_FAILURE;
        }
        return SC_INACTIVE_PERIPHERAL;
    }

    //////////////////////////////////////
    public int iSCEraseBinary(boolean bIdEncoded, byte iOffsetHigh, byte iOffsetLow, String stBinaryData, byte[] stStatusCode) {
        // Gated like iSCReadBinary. The P1 top bit is flipped when bIdEncoded is set, as in
        // iSCUpdateBinary.
        if (!setup.isActivated()) {
            return SC_DEMO_VERSION;
        }
        if (setup.getModeCode() == 3 && !setup.isPrimarySmartCardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        } else if (setup.getModeCode() == 4 && !setup.isSecondarySmartCardActive()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (setup.isAllPeripheralsReady()) {
            if (setup.isSecondarySmartCardReady()) {
                refreshStreams();
            }
        }

        int lStat = checkLicense();
        if (lStat != SC_SUCCESS) {
            return lStat;
        }

        boolean bMode = needsSelect || !(setup.getModeCode() == 3 || setup.getModeCode() == 4);
        if (!bMode || ((bMode) && (switchMode() == SC_SUCCESS))) {
            if (inputStream != null && outputStream != null) {

                return eraseBinary(outputStream, inputStream, bIdEncoded, iOffsetHigh, iOffsetLow, stBinaryData, stStatusCode);
            }
            return SC_FAILURE;

        }
        return SC_INACTIVE_PERIPHERAL;
    }

    /**
     * Background thread that discards whatever arrives on inputStream until flushDone is set, so
     * exchange starts from empty input. It locks the stream only around available() and reads
     * outside the lock.
     */
    class JunkTimeoutTask extends Thread {

        /**
         * Private constructor; in this class, only startJunkFlush creates instances.
         */
        private JunkTimeoutTask() {
        }


        @Override
        public void run() {

            try {

                // loop is never cleared, so the thread ends only through the break on flushDone or
                // through an exception.
                boolean loop = true;

                while (loop) {
                    int available = 0;
                    synchronized (inputStream) {
                        available = inputStream.available();
                    }
                    SystemClock.sleep(50);

                    // With nothing available and flushing still on, the loop simply polls again.
                    // Once bytes are available or flushDone is set, it pauses 25 ms and exits if
                    // flushing is done.
                    if (available == 0 && !flushDone) {
                        continue;
                    } else {
                        SystemClock.sleep(25);
                        if (flushDone) {
                            break;
                        }
                    }

                    // Read and drop the available bytes
                    if (available > 0 && !flushDone) {
                        // Only the count seen by available() is read, so each pass drops at most
                        // what had arrived by the time of that check.
                        byte[] junk = new byte[available];

                        inputStream.read(junk);
                    }
                    SystemClock.sleep(50);
                }
            } catch (Exception e) {

                // An exception ends draining and sets flushDone, which also ends the wait in
                // flushJunkData.
                if (help)
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                flushDone = true;
                e.printStackTrace();
            }
            // The thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
        }

    }

}
