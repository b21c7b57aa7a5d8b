/*
 * Drives a fingerprint sensor through byte streams held by Setup, for capture, verification and
 * live finger feedback. The public capture and verify methods refresh the streams when Setup flags
 * it, run checkDeviceState and put Setup in mode 2 before any exchange. A request is framed as
 * sequence byte, command and CRC, byte-stuffed between start and end markers. Stale input is
 * drained, the frame is written, an ACK echoing the static packetSeq is awaited, and CRC-checked
 * frames are read until a terminating type arrives. Results land in shared fields (decodedData,
 * imageBuffer, lastPacketData, captureMode) that the getters read later, and the status goes to
 * returnCode.
 */
package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FPS {
   /**
    * Status codes returned by the public methods and kept in returnCode. Failures are negative and
    * SUCCESS is -5, not zero, so callers must compare against the constant. A positive result from
    * the match or image methods is instead a reference index or a data length.
    */
   public static final int REMOVE_FINGER = 7;
   public static final int SUCCESS = -5;
   public static final int FAILURE = -1;
   public static final int INVALID_OPERATION = -8;
   public static final int PARAMETER_ERROR = -3;
   public static final int NO_FINGER = 0;
   public static final int MOVE_FINGER_UP = 1;
   public static final int MOVE_FINGER_DOWN = 2;
   public static final int MOVE_FINGER_LEFT = 3;
   public static final int MOVE_FINGER_RIGHT = 4;
   public static final int PRESS_FINGER_HARDER = 5;
   public static final int LATENT = 6;
   public static final int FINGER_OK = 8;
   public static final int TIME_OUT = -2;
   public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
   public static final int ENROLL_FAILED = -13;
   public static final int FPS_ILLEGAL_LIBRARY = -50;
   public static final int FPS_DEMO_VERSION = -51;
   public static final int FPS_INACTIVE_PERIPHERAL = -52;
   public static final int FPS_INVALID_DEVICE_ID = -53;
   /**
    * Logging tag; the Log calls in this class run only when help is set, so with help off nothing
    * is written through Log.
    */
   private static final String TAG = "Nimbus Scan SDK 0.04 FPS";
   private static final int NO_ERROR = 0;
   /**
    * Outcome of the last operation, read by callers through iGetReturnCode. Most paths overwrite
    * it, but the image fetch entry points return some early failure codes without storing them.
    * checkDeviceState stores FPS_ILLEGAL_LIBRARY for an unchecked license even when it goes on to
    * return SUCCESS, and that value stays until something overwrites it.
    */
   int returnCode = 0;
   ReaderThread readerThread;
   /**
    * Framing bytes: a frame opens with STX_BYTE and ends with ESCAPE_BYTE followed by ETX_BYTE,
    * and inside the frame ESCAPE_BYTE starts a stuffed pair. The framing code below writes these
    * values as literals (2, 3, 27).
    */
   private static final byte STX_BYTE = 2;
   private static final byte ETX_BYTE = 3;
   private static final byte ESCAPE_BYTE = 27;
   /**
    * Second byte of a device reply. checkAck and the multi-packet branch of sendVerifyMatch accept
    * a packet only when it equals ACK_CODE (-30); NAK_CODE (-28) gets no special handling, and any
    * value other than ACK_CODE counts as a refusal.
    */
   private static final byte ACK_CODE = -30;
   private static final byte NAK_CODE = -28;
   /**
    * Type byte after STX for single command frames, as written by buildCommand, buildVerifyCommand
    * and the one-packet branch of sendVerifyMatch; ACK and NAK frames use 98 and 100 in that slot
    * instead.
    */
   private static final byte COMMAND_ID = 97;
   /**
    * Frame types and status seen by the receive loops. A LAST_PACKET_FLAG (-63) frame is parsed by
    * processPacket, and a receive ends on a frame typed CONTINUE_MARK_A or CONTINUE_MARK_B (-95,
    * -31) whose status byte is not END_MARK (113).
    */
   private static final byte LAST_PACKET_FLAG = -63;
   private static final byte CONTINUE_MARK_A = -95;
   private static final byte CONTINUE_MARK_B = -31;
   private static final byte END_MARK = 113;
   /**
    * Debug switch copied from Setup.help once, when the class loads; later changes to Setup.help
    * are not seen here.
    */
   static volatile boolean help;
   /**
    * Sequence byte shared by every FPS instance. Outgoing frames carry it, and checkAck requires
    * the ACK to echo it and then increments it. sendVerifyMatch bumps it by hand after each
    * non-final packet. As a byte it wraps from 127 to -128.
    */
   private static byte packetSeq;
   /**
    * Consecutive CRC failures in the current receive. The loops NAK a bad frame while the count is
    * below 3. The fourth bad frame in a row is ACKed and the count reset to 0, so a corrupt frame
    * is skipped after three resend requests.
    */
   private static int crcRetryCount;
   /**
    * Progress counters. totalPackets is packetTotalSize / 1024 + 1, so a total of 3000 bytes gives
    * 3. receivedPackets is the count of data frames taken so far in the current receive.
    */
   private static int totalPackets;
   private static int receivedPackets;
   /**
    * Command bodies reused across requests, so they carry state between calls. templateCommand
    * byte 4 holds the timeout and byte 7 the finger mode. imageCommand byte 4 holds the timeout,
    * and bytes 22 and 23 hold the image mode and the WSQ ratio. Being static, they are shared by
    * all FPS instances.
    */
   private static byte[] templateCommand;
   private static byte[] imageCommand;
   /**
    * Lookup tables for computeCrc: at each step the index picks the new high byte from
    * crcTableHigh and a value from crcTableLow that is mixed with the old high byte.
    */
   private static final byte[] crcTableHigh;
   private static final byte[] crcTableLow;
   /**
    * Set true by the compressed fetch, and false by the uncompressed fetch and by the uncompressed
    * branch of buildImageCommand.
    */
   private static boolean compressedFlag;
   /**
    * Source of license, activation, mode and stream state; the public paths consult it before
    * writing to the device.
    */
   Setup gSetup;
   /**
    * Timer and task that flushJunkData arms through startWatchdog; they are recreated on each
    * flush and torn down by stopWatchdog.
    */
   private Timer watchdogTimer;
   private TimerTask watchdogTask;
   private InputStream inputStream;
   private OutputStream outputStream;
   /**
    * Static timer created by startTimeout and cancelled and cleared by cancelTimer. All instances
    * share this one slot, so a new startTimeout replaces the reference to the previous timer.
    */
   private static Timer sharedTimer;
   private TimerTask timeoutTask;
   /**
    * Result of the last sendPackets, sendPacketsWithMode or sendPacketsAndRead call; set to null
    * when the ACK check fails.
    */
   private byte[] lastResponse;
   /**
    * Total payload size from the last processPacket call, read from bytes 1 and 2 of the data. It
    * starts at 2, so the progress estimate is 1 packet before any parse.
    */
   private int packetTotalSize = 2;
   /**
    * Frame kept for post-receive parsing in receiveResponse. It holds the first frame over 25
    * bytes, unless a frame of 25 bytes or less arrives later and replaces it.
    */
   private byte[] rawResponse = null;
   /**
    * Raw byte 10 of the last received frame whose byte 7 is 1; iGetCurrentFingerPosition returns
    * it unchanged.
    */
   private byte fingerPosition;
   /**
    * Data, with sequence and CRC stripped, of the last non-final frame in receiveSagemResponse.
    * Its first 12 bytes are a header that bGetMinutiaeData drops in Template_Mode.
    */
   private byte[] lastPacketData = null;
   /**
    * Counts receiveResponse calls on this instance.
    */
   private int count = 0;
   /**
    * Image bytes assembled by receiveResponse. It is recreated empty at the start of each receive
    * and on failures, and bGetImageData returns it as is. It stays null until the first capture,
    * or a failure, sets it.
    */
   private ByteBuffer imageBuffer = null;
   /**
    * Raw quality byte, taken from frame byte 10 when frame byte 7 is -128 or 64.
    */
   private byte rawQuality = 0;
   /**
    * Quality reported by iGetCurrentFingerQuality. It is rawQuality scaled to 0..100, or byte 26
    * of the decoded template when processPacket overwrites it, and it is reset to 0 when a receive
    * fails.
    */
   private int fingerQuality = 0;
   static volatile boolean asyncEnabled;
   /**
    * Armed by vSetAsyncInstance and cleared when receiveResponse or receiveSagemResponse finishes,
    * whether it succeeded or not. While it is set, iGetCurrentFingerPosition returns
    * fingerPosition instead of -1.
    */
   boolean asyncDataReady = false;
   /**
    * Template parsed by processPacket, which bGetMinutiaeData returns in the image modes. Being
    * static, it is shared across instances. sendPacketsWithMode empties it before each image
    * request, and failed receives set it to null.
    */
   private static byte[] decodedData;
   /**
    * Records which capture produced the current data; bGetMinutiaeData uses it to choose between
    * decodedData and lastPacketData. It is set to INVALID_MODE before a capture and on most
    * failure paths, so bGetMinutiaeData returns null after such a failed capture.
    */
   private FPS.CaptureMode captureMode;
   /**
    * Delay in milliseconds after which startWatchdog schedules the watchdog task.
    */
   private long watchdogDelay;
   /**
    * Written by flushJunkData, stopWatchdog and the reader thread and polled across threads, hence
    * volatile. A value of true ends both the reader loop and the wait in flushJunkData.
    */
   volatile boolean stopRequested;

   /**
    * Rejects a null argument with a plain Exception. reinitStreams later replaces the streams
    * given here with those from Setup, when Setup reports peripherals and smart card ready.
    */
   public FPS(Setup setup, OutputStream output, InputStream input) throws Exception {
      this.captureMode = FPS.CaptureMode.INVALID_MODE;
      this.watchdogDelay = 200L;
      this.stopRequested = false;
      if (setup != null && output != null && input != null) {
         this.inputStream = input;
         this.outputStream = output;
         this.gSetup = setup;
      } else {
         throw new Exception("Null Parameters");
      }
   }

   /**
    * Captures a template through bFpsCaptureTemplate and drops its first 12 bytes, the header that
    * holds the length at bytes 10 and 11; a 312-byte template gives 300 bytes. Returns null, with
    * returnCode already set, when the capture fails.
    */
   public byte[] bFpsCaptureMinutiae(FpsConfig config) {
      byte[] template = this.bFpsCaptureTemplate(config);
      if (template != null && template.length > 0) {
         byte[] minutiae = new byte[template.length - 12];
         System.arraycopy(template, 12, minutiae, 0, minutiae.length);
         return minutiae;
      } else {
         return null;
      }
   }

   /**
    * Captures one template. Unlike the image and match paths, it does not test isActivated;
    * captureTemplate validates the parameters.
    */
   public byte[] bFpsCaptureTemplate(FpsConfig config) {
      // When Setup signals that peripherals and the smart card are ready, the streams are re-read
      // from Setup. reinitStreams clears the smart-card flag, so this refresh happens once per
      // signal. The same step opens the other public methods.
      if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
         this.reinitStreams();
      }

      // checkDeviceState returns SUCCESS (-5) when the license and the device allow use; any other
      // value is handed straight back as the failure code.
      int state = this.checkDeviceState();
      if (state != -5) {
         this.returnCode = state;
         return null;
      }

      int errorCode;
      if (this.inputStream != null && this.outputStream != null) {
         // The device must be in mode 2: either Setup already reports it, or changeMode switches
         // to it and returns 10. Any other changeMode result gives FPS_INACTIVE_PERIPHERAL (-52).
         if (this.gSetup.getModeCode() == 2 || this.gSetup.changeMode(2, this.outputStream, this.inputStream) == 10) {
            // Cleared before capturing, so that an early failure inside captureTemplate cannot
            // leave an earlier capture's mode, and with it stale data, readable through
            // bGetMinutiaeData.
            this.captureMode = FPS.CaptureMode.INVALID_MODE;
            return this.captureTemplate(this.outputStream, this.inputStream, config);
         }

         errorCode = -52;
      } else {
         errorCode = -1;
      }

      this.returnCode = errorCode;
      return null;
   }

   /**
    * Returns the image bytes assembled by the last receiveResponse; it sends nothing to the device
    * beyond the state and mode checks. It fails with FPS_DEMO_VERSION (-51) when Setup is not
    * activated.
    */
   public byte[] bGetImageData() {
      int errorCode;
      if (!this.gSetup.isActivated()) {
         errorCode = -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return null;
         }

         if (this.gSetup.getModeCode() == 2 || this.gSetup.changeMode(2, this.outputStream, this.inputStream) == 10) {
            try {
               // If no receive has run yet, imageBuffer is null; the resulting exception lands in
               // the catch below and gives FAILURE (-1).
               byte[] imageData = this.imageBuffer.getBuffer();
               if (help && imageData != null && imageData.length > 10) {
                  Log.d(TAG, "Image Data Length = " + imageData.length);
                  Log.d(TAG, "Obtained Image Data is <" + HexString.bufferToHex(imageData, 0, 7) + ">");
               }

               this.returnCode = -5;
               return imageData;
            } catch (Exception e) {
               this.returnCode = -1;
               if (help) {
                  Log.e(TAG, "Get Image Data Exception");
               }

               return null;
            }
         }

         errorCode = -52;
      }

      this.returnCode = errorCode;
      return null;
   }

   /**
    * Returns the template from the last capture without talking to the device. captureMode decides
    * which buffer it reads: decodedData for the three image modes, and lastPacketData minus its
    * 12-byte header for Template_Mode. The fetch methods and receiveResponse also call it, so its
    * state and mode checks run again there.
    */
   public byte[] bGetMinutiaeData() {
      if (help) {
         Log.d(TAG, "bGetMinutiaeData");
      }

      int errorCode;
      if (!this.gSetup.isActivated()) {
         errorCode = -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return null;
         }

         if (this.gSetup.getModeCode() == 2 || this.gSetup.changeMode(2, this.outputStream, this.inputStream) == 10) {
            if (help) {
               Log.e(TAG, "> Lcl Mode of API : " + this.captureMode.toString());
            }

            // In each image mode, a null or empty decodedData means the parse in processPacket did
            // not run or did not finish; this is reported as FAILURE (-1).
            if (this.captureMode == FPS.CaptureMode.Uncompressed_Mode) {
               if (help) {
                  Log.d(TAG, "UN COMPRESSED");
               }

               if (decodedData == null || decodedData.length == 0) {
                  this.returnCode = -1;
                  return null;
               }
            } else if (this.captureMode == FPS.CaptureMode.Compresed_Mode) {
               if (help) {
                  Log.d(TAG, "COMPRESSED");
               }

               if (decodedData == null || decodedData.length == 0) {
                  this.returnCode = -1;
                  return null;
               }
            } else {
               if (this.captureMode != FPS.CaptureMode.Wsq_Mode) {
                  if (this.captureMode == FPS.CaptureMode.Template_Mode) {
                     if (help) {
                        Log.d(TAG, "TEMPLATE");
                     }

                     // Example: a 312-byte lastPacketData yields 300 bytes taken from offset 12.
                     // Only receiveSagemResponse fills lastPacketData, and the template capture
                     // path uses it.
                     int minutiaeLength = this.lastPacketData.length - 12;
                     byte[] minutiae = new byte[minutiaeLength];
                     System.arraycopy(this.lastPacketData, 12, minutiae, 0, minutiaeLength);
                     this.returnCode = -5;
                     if (help) {
                        Log.d(TAG, "Inside Get minutiae data() value = " + HexString.bufferToHex(minutiae));
                     }

                     return minutiae;
                  }

                  if (help) {
                     Log.d(TAG, "INVALID");
                  }

                  this.returnCode = -1;
                  return null;
               }

               if (help) {
                  Log.d(TAG, "WSQ MODE");
               }

               if (decodedData == null || decodedData.length == 0) {
                  this.returnCode = -1;
                  return null;
               }
            }

            this.returnCode = -5;
            return decodedData;
         }

         errorCode = -52;
      }

      this.returnCode = errorCode;
      return null;
   }

   /**
    * Reports whether vSetAsyncInstance armed async feedback and no receive has cleared it yet.
    * Failures return false, with the reason in returnCode.
    */
   public synchronized boolean blGetAsyncInstance() {
      if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
         this.reinitStreams();
      }

      int state = this.checkDeviceState();
      if (state != -5) {
         this.returnCode = state;
         return false;
      } else if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
         this.returnCode = -52;
         return false;
      } else {
         return this.asyncDataReady;
      }
   }

   /**
    * Arms asyncDataReady, so that iGetCurrentFingerPosition reports the position seen while the
    * next capture runs. The flag drops back to false when that capture's receive loop ends.
    */
   public synchronized void vSetAsyncInstance() {
      if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
         this.reinitStreams();
      }

      int state = this.checkDeviceState();
      if (state != -5) {
         this.returnCode = state;
      } else if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
         this.returnCode = -52;
      } else {
         this.asyncDataReady = true;
      }
   }

   /**
    * Captures a live template and matches it against the stored records. Each record needs a
    * 12-byte header whose bytes 10 and 11 hold the template length. Returns the 1-based index of
    * the matched record, or a negative code mapped as in verifyMatchWith.
    */
   public int iFpsVerifyMany(byte[][] templates) {
      if (!this.gSetup.isActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.inputStream != null && this.outputStream != null) {
               if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
                  this.returnCode = -52;
                  return -52;
               }

               return this.verifyCapturedTemplates(templates, this.outputStream, this.inputStream);
            }

            this.returnCode = -1;
            return -1;
         }
      }
   }

   /**
    * Same as iFpsVerifyMany, but the stored entries are bare minutiae without the 12-byte header,
    * and they are passed to the device as they are.
    */
   public int iFpsVerifyManyMinutiae(byte[][] minutiae) {
      if (!this.gSetup.isActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.inputStream != null && this.outputStream != null) {
               if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
                  this.returnCode = -52;
                  return -52;
               }

               return this.verifyCapturedMinutiae(minutiae, this.outputStream, this.inputStream);
            }

            this.returnCode = -1;
            return -1;
         }
      }
   }

   /**
    * Verifies a live finger against one stored record that has a 12-byte header. Unlike the match
    * methods, it checks the streams and the template for null first and does not test isActivated.
    */
   public int iFpsVerifyTemplate(byte[] template, FpsConfig config) {
      if (this.inputStream != null && this.outputStream != null && template != null) {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
               this.returnCode = -52;
               return -52;
            } else {
               return this.verifyTemplateData(this.outputStream, this.inputStream, template, config);
            }
         }
      } else {
         this.returnCode = -1;
         return -1;
      }
   }

   /**
    * Verifies a live finger against bare minutiae, by first giving them the 12-byte header that
    * verifyTemplateData expects.
    */
   public int iFpsVerifyMinutiae(byte[] minutiae, FpsConfig config) {
      if (this.inputStream != null && this.outputStream != null && minutiae != null) {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
               this.returnCode = -52;
               return -52;
            } else {
               byte[] templateData = null;

               try {
                  // Prefix the minutiae with a 12-byte header carrying the length at offset 10
                  ByteBuffer buffer = new ByteBuffer();
                  byte[] header = new byte[12];
                  int length = minutiae.length;
                  // The length is stored low byte first: 300 minutiae bytes (0x012C) give
                  // header[10] = 0x2C and header[11] = 0x01. Lengths above 65535 lose their high
                  // bits.
                  header[10] = (byte)(length & 255);
                  header[11] = (byte)(length >> 8 & 255);
                  buffer.appendBytes(header);
                  buffer.appendBytes(minutiae);
                  templateData = buffer.getBuffer();
               } catch (Exception e) {
                  if (help) {
                     Log.d(TAG, "The Minutae conversion error occoured");
                  }

                  e.printStackTrace();
               }

               // If the conversion threw, templateData is still null; verifyTemplateData then
               // fails inside its own try block and returns FAILURE (-1).
               return this.verifyTemplateData(this.outputStream, this.inputStream, templateData, config);
            }
         }
      } else {
         this.returnCode = -1;
         return -1;
      }
   }

   /**
    * Sends a probe record and 1 to 19 reference records, each with a 12-byte header, for a match
    * on the device without a live capture. Returns the 1-based index of the matching reference, or
    * a negative code.
    */
   public int iFpsVerifyMatch(byte[] probe, byte[][] references) {
      if (!this.gSetup.isActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.inputStream != null && this.outputStream != null) {
               if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
                  this.returnCode = -52;
                  return -52;
               }

               return this.verifyMatchWith(probe, references, this.outputStream, this.inputStream);
            }

            this.returnCode = -1;
            return -1;
         }
      }
   }

   /**
    * Same as iFpsVerifyMatch for bare minutiae: the probe and the references are copied whole
    * instead of being stripped of a header.
    */
   public int iFpsVerifyMatchMinutiae(byte[] probe, byte[][] references) {
      if (!this.gSetup.isActivated()) {
         this.returnCode = -51;
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else {
            if (this.inputStream != null && this.outputStream != null) {
               if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
                  this.returnCode = -52;
                  return -52;
               }

               return this.verifyMatchTemplates(probe, references, this.outputStream, this.inputStream);
            }

            this.returnCode = -1;
            return -1;
         }
      }
   }

   /**
    * Returns the raw position byte received while async feedback is armed. Returns -1 when it is
    * not armed or a stream is null; a null stream here does not set returnCode.
    */
   public synchronized int iGetCurrentFingerPosition() {
      if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
         this.reinitStreams();
      }

      if (this.inputStream != null && this.outputStream != null) {
         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
            this.returnCode = -52;
            return -52;
         } else if (this.asyncDataReady) {
            if (help) {
               Log.d(TAG, "asyncdata libpos" + this.asyncDataReady);
            }

            return this.fingerPosition;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Returns fingerQuality as last set by a receive or by processPacket; unlike the position
    * getter, it does not depend on asyncDataReady. A null stream gives -1 without setting
    * returnCode.
    */
   public synchronized int iGetCurrentFingerQuality() {
      if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
         this.reinitStreams();
      }

      if (this.inputStream != null && this.outputStream != null) {
         int state = this.checkDeviceState();
         if (state != -5) {
            this.returnCode = state;
            return state;
         } else if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
            this.returnCode = -52;
            return -52;
         } else {
            if (help) {
               Log.d(TAG, "asyncdata liblog3qual" + this.asyncDataReady);
            }

            if (help) {
               Log.d(TAG, "print value of iGlbFingerQuality" + this.fingerQuality);
            }

            return this.fingerQuality;
         }
      } else {
         return -1;
      }
   }

   /**
    * Captures a compressed image. On success it returns the length of the resulting template,
    * otherwise a negative code. The early failures here are returned without being stored in
    * returnCode.
    */
   public int iGetFingerImageCompressed(byte[] imageData, FpsConfig config) {
      if (!this.gSetup.isActivated()) {
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            return state;
         } else if (this.inputStream != null && this.outputStream != null) {
            if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
               return -52;
            } else {
               // Reset before the request, so that bGetMinutiaeData cannot return an earlier
               // capture's data if this one fails early.
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return this.fetchCompressedImage(this.outputStream, this.inputStream, imageData, config);
            }
         } else {
            return -1;
         }
      }
   }

   /**
    * Captures a WSQ-compressed image; fetchWsqImage validates compressionRatio, where 0 selects
    * 15.
    */
   public int iGetFingerImageCompressedWSQ(byte[] imageData, FpsConfig config, int compressionRatio) {
      if (!this.gSetup.isActivated()) {
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            return state;
         } else if (this.inputStream != null && this.outputStream != null) {
            if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
               return -52;
            } else {
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return this.fetchWsqImage(this.outputStream, this.inputStream, imageData, config, compressionRatio);
            }
         } else {
            return -1;
         }
      }
   }

   /**
    * Captures an uncompressed image, with the same flow and return convention as
    * iGetFingerImageCompressed.
    */
   public int iGetFingerImageUnCompressed(byte[] imageData, FpsConfig config) {
      if (!this.gSetup.isActivated()) {
         return -51;
      } else {
         if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isSmartCardReady()) {
            this.reinitStreams();
         }

         int state = this.checkDeviceState();
         if (state != -5) {
            return state;
         } else if (this.inputStream != null && this.outputStream != null) {
            if (this.gSetup.getModeCode() != 2 && this.gSetup.changeMode(2, this.outputStream, this.inputStream) != 10) {
               return -52;
            } else {
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return this.fetchUncompressedImage(this.outputStream, this.inputStream, imageData, config);
            }
         } else {
            return -1;
         }
      }
   }

   /**
    * Status of the last operation, as described at returnCode.
    */
   public int iGetReturnCode() {
      return this.returnCode;
   }

   /**
    * Performs a compressed image capture. The timeout must be 0 to 120. A timeout of 0 writes zero
    * into imageCommand byte 4; any other valid timeout writes config.timeoutByte there.
    * sendImageRequest sends the request, and the reply is checked for the timeout pattern and
    * copied into imageData. The result is the length of the template that bGetMinutiaeData
    * returns, or returnCode when there is none.
    */
   private int fetchCompressedImage(OutputStream output, InputStream input, byte[] imageData, FpsConfig config) {
      if (help) {
         Log.d(TAG, "FP1 ");
      }

      compressedFlag = true;
      if (config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         byte[] response;
         try {
            if (config.getTimeOut() > 0) {
               imageCommand[4] = config.timeoutByte;
            } else {
               imageCommand[4] = 0;
            }

            this.captureMode = FPS.CaptureMode.Compresed_Mode;
            // captureMode is set before sending, because receiveResponse calls bGetMinutiaeData,
            // which reads this mode to return the freshly parsed template.
            response = this.sendImageRequest(output, input, FPS.CaptureMode.Compresed_Mode, (byte)0);
            if (response == null) {
               if (help) {
                  Log.e(TAG, "Exception occoured in l_getFpImage_new ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -1;
            }

            if (help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            // Only logged; the decision below uses bytes 4 to 6.
            String statusByte = HexString.bufferToHex(response, 6, 1);
            if (help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String status = HexString.bufferToHex(response, 4, 3);
            if (help) {
               Log.d(TAG, "Check 2 resp6 : " + status);
            }

            // Bytes 4, 5 and 6 equal to 05 00 FA are treated as a capture timeout: the image
            // buffer and the mode are reset, and TIME_OUT (-2) is returned.
            if (status.equalsIgnoreCase("0500FA")) {
               if (help) {
                  Log.d(TAG, "Capture FPS with image compressed Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -2;
            }

            if (help) {
               Log.d(TAG, "Capture FPS with image compressed Success");
            }

            this.captureMode = FPS.CaptureMode.Compresed_Mode;
         } catch (Exception e) {
            if (help) {
               Log.d(TAG, "Exception occoured in iGetCmpImg ");
            }

            e.printStackTrace();
            this.captureMode = FPS.CaptureMode.INVALID_MODE;
            return -1;
         }

         try {
            if (help) {
               Log.d(TAG, "continuing frm here am in try 2 " + response.length);
            }

            // imageData must hold at least response.length bytes; a shorter or null array gives
            // PARAMETER_ERROR (-3). On a normal parse the response is the template from
            // bGetMinutiaeData, so that template is what gets copied, while the image itself stays
            // in imageBuffer for bGetImageData.
            System.arraycopy(response, 0, imageData, 0, response.length);
         } catch (Exception e) {
            e.printStackTrace();
            if (help) {
               Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
            }

            return -3;
         }

         if (help && response != null && response.length > 10) {
            Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(imageData, 0, 10));
         }

         // bGetMinutiaeData repeats the activation, state and mode checks. When no template is
         // available, the returnCode it leaves becomes this method's result.
         byte[] minutiae = this.bGetMinutiaeData();
         if (minutiae != null && minutiae.length > 0) {
            return minutiae.length;
         } else {
            return this.returnCode;
         }
      } else {
         if (help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = FPS.CaptureMode.INVALID_MODE;
         return -3;
      }
   }

   /**
    * Uncompressed counterpart of fetchCompressedImage, with the same timeout range, timeout
    * pattern and return convention; buildImageCommand writes the uncompressed mode bytes.
    */
   private int fetchUncompressedImage(OutputStream output, InputStream input, byte[] imageData, FpsConfig config) {
      compressedFlag = false;
      if (config.getTimeOut() < 0 || config.getTimeOut() > 120) {
         if (help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = FPS.CaptureMode.INVALID_MODE;
         return -3;
      } else {
         byte[] response;
         try {
            if (config.getTimeOut() > 0) {
               imageCommand[4] = config.timeoutByte;
            } else {
               imageCommand[4] = 0;
            }

            this.captureMode = FPS.CaptureMode.Uncompressed_Mode;
            response = this.sendImageRequest(output, input, FPS.CaptureMode.Uncompressed_Mode, (byte)0);
            if (response == null) {
               if (help) {
                  Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -1;
            }

            if (help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            String statusByte = HexString.bufferToHex(response, 6, 1);
            if (help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String status = HexString.bufferToHex(response, 4, 3);
            if (help) {
               Log.d(TAG, "Check 2 resp6 : " + status);
            }

            if (status.equalsIgnoreCase("0500FA")) {
               if (help) {
                  Log.d(TAG, "Uncompressed Enroll FPS Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -2;
            }

            if (help) {
               Log.d(TAG, "Uncompressed Enroll FPS Success");
            }

            this.captureMode = FPS.CaptureMode.Uncompressed_Mode;
         } catch (Exception e) {
            if (help) {
               Log.d(TAG, "Exception occoured iGetUncmpImg  " + e);
               e.printStackTrace();
            }

            this.captureMode = FPS.CaptureMode.INVALID_MODE;
            return -1;
         }

         try {
            System.arraycopy(response, 0, imageData, 0, response.length);
         } catch (Exception e) {
            e.printStackTrace();
            if (help) {
               Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
            }

            return -3;
         }

         if (help) {
            Log.d(TAG, "recv fpscapture" + HexString.bufferToHex(imageData, 0, response.length));
         }

         byte[] minutiae = this.bGetMinutiaeData();
         if (minutiae != null && minutiae.length > 0) {
            return minutiae.length;
         } else {
            return this.returnCode;
         }
      }
   }

   /**
    * WSQ counterpart of fetchCompressedImage. The compression ratio travels in imageCommand byte
    * 23, and receiveResponse drops 24 extra leading bytes from the image it assembles.
    */
   private int fetchWsqImage(OutputStream output, InputStream input, byte[] imageData, FpsConfig config, int compressionRatio) {
      if (help) {
         Log.d(TAG, "FP1 ");
      }

      // Ratio rules: 0 means the default of 15, and values from 2 to 255 pass. Anything else (1,
      // negatives, 256 and up) gives PARAMETER_ERROR (-3) before the device is contacted.
      if (compressionRatio == 0) {
         compressionRatio = 15;
      } else if (compressionRatio < 2 || compressionRatio > 255) {
         if (help) {
            Log.e(TAG, "WSQ Invalid iCompressionRatio : " + compressionRatio);
         }

         this.imageBuffer = new ByteBuffer();
         this.captureMode = FPS.CaptureMode.INVALID_MODE;
         return -3;
      }

      if (config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         byte[] response;
         try {
            if (config.getTimeOut() > 0) {
               imageCommand[4] = config.timeoutByte;
            } else {
               imageCommand[4] = 0;
            }

            // Masked to 8 bits. Ratios from 128 to 255 become negative Java bytes (200 is stored
            // as -56) but reach the device as the same unsigned value.
            byte ratio = (byte)(compressionRatio & 255);
            this.captureMode = FPS.CaptureMode.Wsq_Mode;
            response = this.sendImageRequest(output, input, FPS.CaptureMode.Wsq_Mode, ratio);
            if (response == null) {
               if (help) {
                  Log.e(TAG, "Exception occoured in l_getFpImage_new WSQ ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -1;
            }

            if (help && response != null && response.length > 7) {
               Log.d(TAG, "Resp l_getFpImage_new WSQ Data is :\n" + HexString.bufferToHex(response, 0, 7));
            }

            String statusByte = HexString.bufferToHex(response, 6, 1);
            if (help) {
               Log.d(TAG, "Check 1 resp6 : " + statusByte);
            }

            String status = HexString.bufferToHex(response, 4, 3);
            if (help) {
               Log.d(TAG, "Check 2 resp6 : " + status);
            }

            if (status.equalsIgnoreCase("0500FA")) {
               if (help) {
                  Log.d(TAG, "Capture FPS with image compressed WSQ Timeout");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               return -2;
            }

            if (help) {
               Log.d(TAG, "Capture FPS with image compressed WSQ Success");
            }

            this.captureMode = FPS.CaptureMode.Wsq_Mode;
         } catch (Exception e) {
            if (help) {
               Log.d(TAG, "Exception occoured in iGetCmpImg WSQ ");
            }

            e.printStackTrace();
            this.captureMode = FPS.CaptureMode.INVALID_MODE;
            return -1;
         }

         try {
            if (help) {
               Log.d(TAG, "continuing frm here am in try 2 " + response.length);
            }

            System.arraycopy(response, 0, imageData, 0, response.length);
         } catch (Exception e) {
            e.printStackTrace();
            if (help) {
               Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
            }

            return -3;
         }

         if (help && response != null && response.length > 10) {
            Log.d(TAG, " recv fps capture final data " + HexString.bufferToHex(imageData, 0, 10));
         }

         byte[] minutiae = this.bGetMinutiaeData();
         if (minutiae != null && minutiae.length > 0) {
            return minutiae.length;
         } else {
            return this.returnCode;
         }
      } else {
         if (help) {
            Log.d(TAG, "Parameter error");
         }

         this.captureMode = FPS.CaptureMode.INVALID_MODE;
         return -3;
      }
   }

   /**
    * Reads a 16-bit unsigned value by way of a hex string. With bigEndian false, the byte at
    * offset + 1 is the high byte: bytes 0x2C, 0x01 at offset give 0x012C = 300. It throws when
    * offset + 1 lies outside data.
    */
   private static int readShortAt(byte[] data, int offset, boolean bigEndian) {
      byte[] value = new byte[2];
      if (bigEndian) {
         value[0] = data[offset];
         value[1] = data[offset + 1];
      } else {
         value[0] = data[offset + 1];
         value[1] = data[offset];
      }

      return Integer.parseInt(HexString.bufferToHex(value), 16);
   }

   /**
    * Builds and sends one match command for a probe and its references, possibly split into
    * several packets, and interprets the reply. Results: the 1-based index of the matched
    * reference; 0 when none matched; -4 on a device timeout; -1 when an intermediate packet is not
    * ACKed; -2 for bad input, an unknown reply or any exception.
    */
   private int sendVerifyMatch(byte[] probe, byte[][] references, int referenceCount, OutputStream output, InputStream input) {
      // Six-byte block prefixes: the probe uses probeHeader and each reference uses
      // referenceHeader; the two differ only at bytes 3 and 4.
      byte[] probeHeader = new byte[]{64, 2, 0, 0, 0, 110};
      int result = 0;
      byte[] referenceHeader = new byte[]{64, 2, 0, -1, 1, 110};

      try {
         this.flushJunkData();
         int probeLength = probe.length;
         if (probe == null) {
            return -2;
         }

         // Between 1 and 19 references are accepted; 0, or 20 and more, give -2 before anything is
         // sent.
         if (referenceCount <= 0 || referenceCount >= 20) {
            return -2;
         }

         byte[] singlePacket = new byte[13500];
         // The buffer reserves 650 bytes per template. Each reference takes at most 603 bytes (the
         // marker, 2 length bytes, and a block of at most 600), and the probe shares the first
         // slot with the 8-byte command header.
         byte[] command = new byte[(referenceCount + 1) * 650];
         command[0] = 35;
         command[1] = 0;
         command[2] = 0;
         command[3] = 5;
         command[4] = 0;
         command[5] = 63;
         // Bytes 6 and 7 hold the probe block length, that is the data plus its 8 bytes of prefix,
         // low byte first. A 200-byte probe gives 208, written as {0xD0, 0x00}.
         byte[] size = intToBytes(probeLength + 8, false);
         command[6] = size[0];
         command[7] = size[1];
         int offset = 8;

         int index;
         for(index = 0; index < probeHeader.length; ++index) {
            command[offset + index] = probeHeader[index];
         }

         offset += index;
         size = intToBytes(probeLength, false);
         command[offset++] = size[0];
         command[offset++] = size[1];

         for(index = 0; index < probeLength; ++index) {
            command[offset + index] = probe[index];
         }

         offset += index;

         // Each reference is written as: marker 63, a 2-byte block length, referenceHeader, a
         // 2-byte data length, then the data.
         for(int n = 0; n < referenceCount; ++n) {
            byte[] reference = references[n];
            command[offset++] = 63;
            int blockLength = reference.length + 8;
            // A block over 600 bytes, that is a reference over 592 bytes, rejects the whole call
            // with -2.
            if (blockLength > 600) {
               return -2;
            }

            size = intToBytes(blockLength, false);
            command[offset++] = size[0];
            command[offset++] = size[1];

            for(index = 0; index < referenceHeader.length; ++index) {
               command[offset + index] = referenceHeader[index];
            }

            offset += index;
            size = intToBytes(reference.length, false);
            command[offset++] = size[0];
            command[offset++] = size[1];

            for(index = 0; index < reference.length; ++index) {
               command[offset + index] = reference[index];
            }

            offset += index;
         }

         // Bytes 1 and 2 get the length of everything after the first three bytes, low byte first.
         // offset is the total command length, so offset - 3 leaves out the leading byte and this
         // field.
         size = intToBytes(offset - 3, false);
         command[1] = size[0];
         command[2] = size[1];
         if (help) {
            Log.e(TAG, "=============================");
         }

         if (help) {
            Log.e(TAG, "The real Verify Match Command length : " + offset);
         }

         byte[] response;
         // A command over 1024 bytes goes out as several frames: a first frame typed 65,
         // intermediate frames typed 1, and a last frame typed 33. A command of 1024 bytes or less
         // goes as one frame typed 97.
         if (offset > 1024) {
            if (help) {
               Log.d(TAG, "More than One Packet");
            }

            // The command is split into 1024-byte packets
            int fullPackets = offset / 1024;
            int remainder = offset % 1024;
            // Example: a 2500-byte command gives 2 full chunks and a 452-byte remainder, so 3
            // packets; a 2048-byte command gives exactly 2.
            int packetCount = remainder != 0 ? fullPackets + 1 : fullPackets;
            if (help) {
               Log.d(TAG, "Total Packets: " + packetCount + ", : ");
            }

            if (help) {
               Log.e(TAG, ">>>>>>>=============================");
            }

            response = null;

            for(int n = 0; n < packetCount; ++n) {
               byte[] packetCopy = new byte[10500];
               if (n == 0) {
                  if (help) {
                     Log.d(TAG, "Expecting First Packet n=0 :" + n);
                  }

                  if (help) {
                     Log.e(TAG, "=============================");
                  }

                  System.arraycopy(command, 0, packetCopy, 3, 1024);
                  byte[] chunk = new byte[1024];
                  System.arraycopy(command, 0, chunk, 0, 1024);
                  // The CRC covers the chunk only. The sequence byte is prepended afterwards, then
                  // the whole body is stuffed and wrapped between STX and the type at the front
                  // and the ESC ETX tail.
                  byte[] crc = computeCrc(chunk);
                  byte[] body = new byte[chunk.length + 3];
                  body[0] = packetSeq;
                  System.arraycopy(chunk, 0, body, 1, chunk.length);
                  body[body.length - 2] = crc[0];
                  body[body.length - 1] = crc[1];
                  byte[] stuffed = stuffBytes(body);
                  byte[] packet = new byte[stuffed.length + 4];
                  System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                  packet[0] = 2;
                  packet[1] = 65;
                  packet[packet.length - 2] = 27;
                  packet[packet.length - 1] = 3;
                  if (help) {
                     Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
                  }

                  this.flushJunkData();
                  // A response length of 0 makes sendAndRead write without reading, because the
                  // acknowledgement is read separately below.
                  this.sendAndRead("FPS Mode", packet, (byte)0, output, input);
                  if (help) {
                     Log.i(TAG, "Data is Sent.....");
                  }

                  // This path does not go through checkAck, so packetSeq is advanced here for the
                  // next packet.
                  ++packetSeq;
                  SystemClock.sleep(1500L);
                  // After a fixed 1.5-second pause, three bytes are read and the second must be
                  // ACK_CODE (-30); anything else ends the call with -1. A null read raises an
                  // exception, which is caught below and gives -2.
                  if (this.readBytes(3, input)[1] != -30) {
                     return -1;
                  }
               } else {
                  int lastIndex = packetCount - 1;
                  if (n == lastIndex) {
                     if (help) {
                        Log.d(TAG, "Expecting Last Packet n=noofPackets " + n);
                     }

                     if (help) {
                        Log.e(TAG, ">>>>>>>=============================");
                     }

                     int start;
                     int packetLength;
                     byte[] chunk;
                     // Both branches take the bytes after the last full 1024-byte boundary: 2500
                     // gives start 2048 and length 452, and 2048 gives start 1024 and length 1024.
                     if (remainder == 0) {
                        if (help) {
                           Log.i(TAG, "Current offsets> j: " + offset);
                        }

                        start = lastIndex * 1024;
                        packetLength = offset - start;
                        if (help) {
                           Log.i(TAG, "Current offsets>  packetLength: " + packetLength);
                        }

                        System.arraycopy(command, start, packetCopy, 3, packetLength);
                        chunk = new byte[packetLength];
                     } else {
                        if (help) {
                           Log.i(TAG, "Current offsets> j: " + offset);
                        }

                        start = lastIndex * 1024;
                        packetLength = offset - start;
                        if (help) {
                           Log.i(TAG, "Current offsets>  packetLength: " + packetLength);
                        }

                        System.arraycopy(command, start, packetCopy, 3, packetLength);
                        chunk = new byte[packetLength];
                     }

                     System.arraycopy(command, start, chunk, 0, packetLength);
                     byte[] crc = computeCrc(chunk);
                     byte[] body = new byte[chunk.length + 3];
                     body[0] = packetSeq;
                     System.arraycopy(chunk, 0, body, 1, chunk.length);
                     body[body.length - 2] = crc[0];
                     body[body.length - 1] = crc[1];
                     byte[] stuffed = stuffBytes(body);
                     byte[] packet = new byte[stuffed.length + 4];
                     System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                     packet[0] = 2;
                     packet[1] = 33;
                     packet[packet.length - 2] = 27;
                     packet[packet.length - 1] = 3;
                     if (help) {
                        Log.d(TAG, "Last data packet :\n" + HexString.bufferToHex(packet));
                     }

                     this.flushJunkData();
                     // The last frame goes through sendPackets, which waits for an ACK carrying
                     // packetSeq and then collects the reply frames. The final raw frame is
                     // unstuffed whole, so its trailing escape and end byte are dropped.
                     response = unstuffBytes(this.sendPackets(new byte[][]{packet}, packetSeq, output, input));
                     if (help) {
                        Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
                     }
                  } else {
                     if (help) {
                        Log.d(TAG, "Expecting Intermediate Packets n= " + n);
                     }

                     if (help) {
                        Log.e(TAG, ">>>>>>>=============================");
                     }

                     int start = n * 1024;
                     byte[] chunk = new byte[1024];
                     System.arraycopy(command, start, chunk, 0, 1024);
                     byte[] crc = computeCrc(chunk);
                     byte[] body = new byte[chunk.length + 3];
                     body[0] = packetSeq;
                     System.arraycopy(chunk, 0, body, 1, chunk.length);
                     body[body.length - 2] = crc[0];
                     body[body.length - 1] = crc[1];
                     byte[] stuffed = stuffBytes(body);
                     byte[] packet = new byte[stuffed.length + 4];
                     System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
                     packet[0] = 2;
                     packet[1] = 1;
                     packet[packet.length - 2] = 27;
                     packet[packet.length - 1] = 3;
                     if (help) {
                        Log.d(TAG, "Intermidiate data packet :\n" + HexString.bufferToHex(packet));
                     }

                     this.flushJunkData();
                     this.sendAndRead("FPS Mode", packet, (byte)0, output, input);
                     ++packetSeq;
                     SystemClock.sleep(1500L);
                     if (this.readBytes(3, input)[1] != -30) {
                        return -1;
                     }
                  }
               }
            }
         } else {
            if (help) {
               Log.d(TAG, "Only One Packet");
            }

            if (help) {
               Log.e(TAG, ">>>>>>>=============================");
            }

            System.arraycopy(command, 0, singlePacket, 3, offset);
            byte[] chunk = new byte[offset];
            System.arraycopy(command, 0, chunk, 0, offset);
            byte[] crc = computeCrc(chunk);
            byte[] body = new byte[chunk.length + 3];
            body[0] = packetSeq;
            System.arraycopy(chunk, 0, body, 1, chunk.length);
            body[body.length - 2] = crc[0];
            body[body.length - 1] = crc[1];
            byte[] stuffed = stuffBytes(body);
            byte[] packet = new byte[stuffed.length + 4];
            System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
            packet[0] = 2;
            packet[1] = 97;
            packet[packet.length - 2] = 27;
            packet[packet.length - 1] = 3;
            if (help) {
               Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
            }

            this.flushJunkData();
            response = unstuffBytes(this.sendPackets(new byte[][]{packet}, packetSeq, output, input));
            if (help) {
               Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(response));
            }
         }

         // After unstuffing, the status sits at index 5 when index 2 holds 27, and at index 4
         // otherwise. Status 5 ends the call: -4 if byte 6 or 7 is -6, else 0, meaning no match.
         if (response[2] == 27 && response[5] == 5 || response[2] != 27 && response[4] == 5) {
            if (response[6] == -6 || response[7] == -6) {
               result = -4;
               if (help) {
                  Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + result);
               }
            }

            return result;
         }

         // A reply whose first data byte is 35, the same as the command's first byte, carries the
         // match result. Byte 4 equal to 3, byte 7 equal to 1 and byte 8 not -1 mean the reference
         // at byte 8 matched, reported 1-based, so byte 8 = 0 gives 1. Anything else leaves 0.
         if (response[3] == 35) {
            if (response[4] == 3) {
               if (response[7] == 1 && response[8] != -1) {
                  result = response[8] + 1;
                  if (help) {
                     Log.d(TAG, "Resbuff Verify Match : " + result + ", resbuf: " + (int)response[8]);
                  }
               } else if (help) {
                  Log.d(TAG, "In else Verify DID NOT Match : " + result);
               }
            }

            if (help) {
               Log.e(TAG, "Result of Verify Match : " + result);
            }

            return result;
         }

         // Any other reply shape is reported as -2.
         return -2;
      } catch (Exception e) {
         if (help) {
            Log.d(TAG, ">>> Exception in Verify Match : " + e);
            e.printStackTrace();
         }

         return -2;
      }
   }

   /**
    * Matches probe and reference records whose 12-byte headers extractTemplate strips, and maps
    * the codes from sendVerifyMatch. A positive code stores SUCCESS and is returned as the index.
    * 0 gives VERIFYMATCH_INVALID_RESPONSE (-7), and -1 stays -1. -2 stores INVALID_OPERATION (-8)
    * but returns -1, and -4 gives TIME_OUT (-2). Other codes return -1 and leave returnCode
    * unchanged.
    */
   private int verifyMatchWith(byte[] probe, byte[][] references, OutputStream output, InputStream input) {
      int result;
      int referenceCount = references.length;
      byte[][] templates = new byte[referenceCount][];

      for(int i = 0; i < referenceCount; ++i) {
         templates[i] = this.extractTemplate(references[i]);
      }

      int matchResult = this.sendVerifyMatch(this.extractTemplate(probe), templates, referenceCount, output, input);
      if (matchResult > 0) {
         this.returnCode = -5;
         if (help) {
            Log.d(TAG, "Verify Match Success ");
         }

         result = matchResult;
      } else if (matchResult == 0) {
         this.returnCode = -7;
         if (help) {
            Log.d(TAG, "Verify Match Failed ");
         }

         result = -7;
      } else if (matchResult == -1) {
         this.returnCode = -1;
         if (help) {
            Log.d(TAG, "Invalid Response for Verify Match Operation ");
         }

         result = -1;
      } else if (matchResult == -2) {
         this.returnCode = -8;
         if (help) {
            Log.d(TAG, "Verify Match Invalid Operation");
         }

         result = -1;
      } else if (matchResult == -4) {
         this.returnCode = -2;
         if (help) {
            Log.d(TAG, "Verify Match Operation timeout.....!");
         }

         result = -2;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Same code mapping as verifyMatchWith, but the probe and the references are bare minutiae,
    * copied whole.
    */
   private int verifyMatchTemplates(byte[] probe, byte[][] references, OutputStream output, InputStream input) {
      int result;
      int referenceCount = references.length;
      byte[][] templates = new byte[referenceCount][];

      for(int i = 0; i < referenceCount; ++i) {
         templates[i] = this.copyTemplate(references[i]);
      }

      int matchResult = this.sendVerifyMatch(this.copyTemplate(probe), templates, referenceCount, output, input);
      if (matchResult > 0) {
         this.returnCode = -5;
         if (help) {
            Log.d(TAG, "Verify Match Success ");
         }

         result = matchResult;
      } else if (matchResult == 0) {
         this.returnCode = -7;
         if (help) {
            Log.d(TAG, "Verify Match Failed ");
         }

         result = -7;
      } else if (matchResult == -1) {
         this.returnCode = -1;
         if (help) {
            Log.d(TAG, "Invalid Response for Verify Match Operation ");
         }

         result = -1;
      } else if (matchResult == -2) {
         this.returnCode = -8;
         if (help) {
            Log.d(TAG, "Verify Match Invalid Operation");
         }

         result = -1;
      } else if (matchResult == -4) {
         this.returnCode = -2;
         if (help) {
            Log.d(TAG, "Verify Match Operation timeout.....!");
         }

         result = -2;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Captures a live template with fetchTemplate (fingerCount 0), strips the 12-byte headers of
    * the capture and of the references, and maps the match result as verifyMatchWith does. A
    * failed capture returns the returnCode that fetchTemplate stored.
    */
   private int verifyCapturedTemplates(byte[][] references, OutputStream output, InputStream input) {
      int result;
      int referenceCount = references.length;
      byte[][] templates = new byte[referenceCount][];

      for(int i = 0; i < referenceCount; ++i) {
         templates[i] = this.extractTemplate(references[i]);
      }

      // fetchTemplate does not set templateCommand byte 4, so the timeout left there by the last
      // captureTemplate call, or the initial 0, applies.
      byte[] captured = this.fetchTemplate(output, input, 0);
      if (captured == null) {
         if (help) {
            Log.e(TAG, "Comparision Template Capture Failed");
         }

         return this.returnCode;
      } else {
         int matchResult = this.sendVerifyMatch(this.extractTemplate(captured), templates, referenceCount, output, input);
         if (matchResult > 0) {
            this.returnCode = -5;
            if (help) {
               Log.d(TAG, "Verify Match Success ");
            }

            result = matchResult;
         } else if (matchResult == 0) {
            this.returnCode = -7;
            if (help) {
               Log.d(TAG, "Verify Match Failed ");
            }

            result = -7;
         } else if (matchResult == -1) {
            this.returnCode = -1;
            if (help) {
               Log.d(TAG, "Invalid Response for Verify Match Operation ");
            }

            result = -1;
         } else if (matchResult == -2) {
            this.returnCode = -8;
            if (help) {
               Log.d(TAG, "Verify Match Invalid Operation");
            }

            result = -1;
         } else if (matchResult == -4) {
            this.returnCode = -2;
            if (help) {
               Log.d(TAG, "Verify Match Operation timeout.....!");
            }

            result = -2;
         } else {
            result = -1;
         }

         return result;
      }
   }

   /**
    * Like verifyCapturedTemplates, except that the references are bare minutiae copied whole; the
    * live capture still has its 12-byte header removed.
    */
   private int verifyCapturedMinutiae(byte[][] references, OutputStream output, InputStream input) {
      int result;
      int referenceCount = references.length;
      byte[][] templates = new byte[referenceCount][];

      for(int i = 0; i < referenceCount; ++i) {
         templates[i] = this.copyTemplate(references[i]);
      }

      byte[] captured = this.fetchTemplate(output, input, 0);
      if (captured == null) {
         if (help) {
            Log.e(TAG, "Comparision Template Capture Failed");
         }

         return this.returnCode;
      } else {
         int matchResult = this.sendVerifyMatch(this.extractTemplate(captured), templates, referenceCount, output, input);
         if (matchResult > 0) {
            this.returnCode = -5;
            if (help) {
               Log.d(TAG, "Verify Match Success ");
            }

            result = matchResult;
         } else if (matchResult == 0) {
            this.returnCode = -7;
            if (help) {
               Log.d(TAG, "Verify Match Failed ");
            }

            result = -7;
         } else if (matchResult == -1) {
            this.returnCode = -1;
            if (help) {
               Log.d(TAG, "Invalid Response for Verify Match Operation ");
            }

            result = -1;
         } else if (matchResult == -2) {
            this.returnCode = -8;
            if (help) {
               Log.d(TAG, "Verify Match Invalid Operation");
            }

            result = -1;
         } else if (matchResult == -4) {
            this.returnCode = -2;
            if (help) {
               Log.d(TAG, "Verify Match Operation timeout.....!");
            }

            result = -2;
         } else {
            result = -1;
         }

         return result;
      }
   }

   /**
    * Acknowledges a received frame by echoing its sequence byte in an ACK frame; this frame has no
    * ESC ETX tail.
    */
   private void sendAck(byte sequence, OutputStream output, InputStream input) throws Exception {
      byte[] ack = this.wrapCommand(sequence);
      output.flush();
      output.write(ack);
   }

   /**
    * Sleeps through SystemClock.sleep, which does not throw on interrupt; the catch only sets
    * FAILURE in returnCode.
    */
   private void sleepMs(int millis) {
      try {
         SystemClock.sleep((long)millis);
      } catch (Exception e) {
         e.printStackTrace();
         this.returnCode = -1;
      }

   }

   /**
    * Schedules a TimeoutTask to run once after delay milliseconds, on a new static timer;
    * cancelTimer is the matching teardown.
    */
   private void startTimeout(long delay) {
      try {
         sharedTimer = new Timer();
         this.timeoutTask = this.createTimeoutTask();
         if (help) {
            Log.d(TAG, "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
         }

         sharedTimer.schedule(this.timeoutTask, delay);
      } catch (Exception e) {
         this.returnCode = -1;
      }

   }

   /**
    * Each call creates a fresh task bound to this instance. A TimerTask can be scheduled only
    * once, so startWatchdog needs a new one for every flush.
    */
   private TimerTask createWatchdogTask() {
      return new WatchdogTask(this);
   }

   /**
    * Stuffs a single byte, as sequence numbers in ACK and NAK frames need: 17 becomes {27, 18},
    * and a value that needs no escape stays one byte.
    */
   private static byte[] stuffByte(byte value) {
      return stuffBytes(new byte[]{value});
   }

   // Escapes 0x11, 0x13 and 0x1B as 0x1B 0x12, 0x1B 0x14 and 0x1B 0x1B
   private static byte[] stuffBytes(byte[] data) {
      // countStuffedLength sizes the output exactly. Example: {0x05, 0x11, 0x1B} becomes {0x05,
      // 0x1B, 0x12, 0x1B, 0x1B}.
      byte[] stuffed = new byte[countStuffedLength(data)];

      try {
         int out = 0;

         for(int i = 0; i < data.length; ++i) {
            switch(data[i]) {
            case 17:
               stuffed[out] = 27;
               ++out;
               stuffed[out] = 18;
               break;
            case 19:
               stuffed[out] = 27;
               ++out;
               stuffed[out] = 20;
               break;
            case 27:
               stuffed[out] = 27;
               ++out;
               stuffed[out] = 27;
               break;
            default:
               stuffed[out] = data[i];
            }

            ++out;
         }
      } catch (Exception e) {
      }

      return stuffed;
   }

   /**
    * Starts the reader thread that discards incoming bytes, and schedules the watchdog task
    * watchdogDelay (200 ms) later. A failure here only sets FAILURE (-1) in returnCode.
    */
   private void startWatchdog() {
      try {
         this.readerThread = new FPS.ReaderThread();
         this.readerThread.start();
         this.watchdogTimer = new Timer();
         this.watchdogTask = this.createWatchdogTask();
         this.watchdogTimer.schedule(this.watchdogTask, this.watchdogDelay);
      } catch (Exception e) {
         this.returnCode = -1;
      }

   }

   /**
    * Accepts the reply when it has at least 3 bytes, its second byte is ACK_CODE (-30), and the
    * unstuffed bytes from index 2 start with the expected sequence. Only then is packetSeq
    * incremented, so the next command after a refusal reuses the same sequence.
    */
   private boolean checkAck(byte sequence, InputStream input) throws Exception {
      byte[] reply = this.readAckOrNak(input);
      if (reply.length < 3) {
         return false;
      }

      byte[] payload = new byte[reply.length - 2];
      System.arraycopy(reply, 2, payload, 0, payload.length);
      if (reply[1] == -30 && unstuffBytes(payload)[0] == sequence) {
         ++packetSeq;
         return true;
      }

      return false;
   }

   /**
    * ACK frame: STX, 98, then the stuffed sequence byte; for example, sequence 19 gives {2, 98,
    * 27, 20}.
    */
   private byte[] wrapCommand(byte sequence) throws Exception {
      byte[] stuffed = stuffByte(sequence);
      byte[] command = new byte[stuffed.length + 2];
      command[0] = 2;
      command[1] = 98;
      System.arraycopy(stuffed, 0, command, 2, stuffed.length);
      return command;
   }

   /**
    * Returns true for every type except -95 and -31, including -63. The receive loops keep reading
    * while it holds, so only those two types can end a receive, and only when the status byte is
    * not 113.
    */
   private static boolean isIntermediateType(byte packetType) {
      return packetType != -95 && packetType != -31;
   }

   // Reads from the start byte up to an end byte preceded by an unescaped 0x1B
   private byte[] readFrame(byte startByte, byte endByte, InputStream input) throws Exception {
      ByteBuffer buffer = new ByteBuffer();

      // Locks the stream so that the flush reader thread, which reads under the same lock, cannot
      // take bytes out of the middle of a frame.
      synchronized(input) {
         byte current;
         do {
            current = (byte)input.read();
         } while(current != startByte);

         buffer.appendByte(current);
         byte previous = 0;

         while(true) {
            byte next = (byte)input.read();
            buffer.appendByte(next);
            // An end byte after an escape can itself be escaped data. If the byte before that
            // escape is not 27, the frame ends. Otherwise the run of 27s is counted, its length
            // being 2 plus escapes; an odd total leaves the last escape unpaired, so the frame
            // ends. Thus 1B 1B 03 is data, while 1B 1B 1B 03 ends the frame.
            if (next == endByte && current == 27) {
               if (previous != 27) {
                  break;
               }

               byte[] data = buffer.getBuffer();
               int index = data.length - 4;
               int escapes = 0;

               for(; data[index] == 27; --index) {
                  ++escapes;
               }

               if (escapes % 2 != 0) {
                  break;
               }
            }

            previous = current;
            current = next;
         }
      }

      byte[] frame = buffer.getBuffer();
      return frame.length == 0 ? null : frame;
   }

   /**
    * Output size for stuffBytes: one extra byte for each 17, 19 or 27, so {0x11, 0x00, 0x1B} gives
    * 5.
    */
   private static int countStuffedLength(byte[] data) {
      int length = data.length;

      for(int i = 0; i < data.length; ++i) {
         byte value = data[i];
         if (value == 17 || value == 19 || value == 27) {
            ++length;
         }
      }

      return length;
   }

   // Drains pending input until the watchdog signals a stop
   private void flushJunkData() {
      try {
         if (help) {
            Log.i(TAG, "FlushJunkData");
         }

         // The reader thread starts with stopRequested cleared, and this loop polls the flag every
         // 50 ms until something sets it true. The caller's write follows at least 500 ms after
         // the draining stops.
         this.stopRequested = false;
         this.startWatchdog();

         do {
            SystemClock.sleep(50L);
         } while(!this.stopRequested);

         this.stopWatchdog();
         this.stopWatchdog();
         SystemClock.sleep(500L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each startTimeout gets a fresh TimeoutTask bound to this instance, because a TimerTask cannot
    * be scheduled twice.
    */
   private TimerTask createTimeoutTask() {
      return new TimeoutTask(this);
   }

   /**
    * Cancels and clears the static timer that startTimeout created. If no timer is running, the
    * resulting exception only sets FAILURE in returnCode.
    */
   final void cancelTimer() {
      try {
         sharedTimer.cancel();
         this.timeoutTask = null;
         sharedTimer = null;
         if (help) {
            Log.d(TAG, "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
         }
      } catch (Exception e) {
         this.returnCode = -1;
      }

   }

   /**
    * Reverses stuffBytes: 27 followed by 18, 20 or 27 gives 17, 19 or 27. An escape followed by
    * any other byte drops both, which is how the ESC ETX tail of a whole frame disappears. A lone
    * escape at the end stops the loop through the caught exception.
    */
   private static byte[] unstuffBytes(byte[] data) {
      ByteBuffer buffer = new ByteBuffer();

      try {
         for(int i = 0; i < data.length; ++i) {
            if (data[i] != 27) {
               buffer.appendByte(data[i]);
            } else {
               ++i;
               switch(data[i]) {
               case 18:
                  buffer.appendByte((byte)17);
                  break;
               case 20:
                  buffer.appendByte((byte)19);
                  break;
               case 27:
                  buffer.appendByte((byte)27);
               }
            }
         }
      } catch (Exception e) {
         if (help) {
            Log.d(TAG, "Exception while unstuffing: " + e);
         }
      }

      return buffer.getBuffer();
   }

   /**
    * Blocks until length bytes are read; end of stream is stored as 0xFF. A read error ends the
    * read with the bytes read so far. Returns null when nothing was read.
    */
   private byte[] readBytes(int length, InputStream input) {
      if (input == null) {
         throw new RuntimeException("Device is not connected...");
      } else {
         ByteBuffer buffer = new ByteBuffer();
         int read = 0;

         // Held for the whole read, so the flush reader thread cannot interleave its reads with
         // this one.
         synchronized(input) {
            while(read < length) {
               try {
                  buffer.appendByte((byte)input.read());
                  ++read;
               } catch (Exception e) {
                  if (help) {
                     Log.d(TAG, "Exception is " + e);
                  }
                  break;
               }
            }
         }

         byte[] data = buffer.getBuffer();
         if (data.length == 0) {
            return null;
         } else {
            if (help) {
               Log.d(TAG, "Response: " + HexString.bufferToHex(data));
            }

            return data;
         }
      }
   }

   // Table-driven 16-bit CRC, returned as {high, low}
   private static byte[] computeCrc(byte[] data) {
      // crc[1] is folded with the next data byte to pick a table index. The new crc[1] is the low
      // table entry XOR the old crc[0], and the new crc[0] is the high table entry. Since it
      // starts from {0, 0}, empty input returns {0, 0}.
      byte[] crc = new byte[2];

      for(int i = 0; i < data.length; ++i) {
         short index = (short)((crc[1] ^ data[i]) & 255);
         crc[1] = (byte)(crcTableLow[index] ^ crc[0]);
         crc[0] = crcTableHigh[index];
      }

      return crc;
   }

   /**
    * Interrupts the reader thread, cancels the watchdog timer and sets stopRequested. The
    * SystemClock.sleep calls in the reader loop do not end on interrupt, so the thread stops on
    * the flag. If the thread or the timer is already null, the exception is caught and returnCode
    * becomes FAILURE (-1).
    */
   private void stopWatchdog() {
      try {
         this.readerThread.interrupt();
         this.readerThread = null;
         this.watchdogTimer.cancel();
         this.watchdogTask = null;
         this.watchdogTimer = null;
         this.readerThread = null;
         this.stopRequested = true;
      } catch (Exception e) {
         this.returnCode = -1;
      }

   }

   /**
    * Reads the 3-byte ACK or NAK reply (STX, code, sequence), plus one more byte when the third is
    * 27, because a stuffed sequence takes two bytes. Exceptions are caught, the bytes read so far
    * are dropped, and null is returned.
    */
   private byte[] readAckOrNak(InputStream input) throws Exception {
      byte[] reply = null;

      try {
         ByteBuffer buffer = new ByteBuffer();
         int read = 0;
         if (help) {
            Log.d(TAG, "inside in ACKrNAK: ");
         }

         while(true) {
            synchronized(input) {
               byte value = (byte)input.read();
               buffer.appendByte(value);
               ++read;
               if (read != 3) {
                  continue;
               }

               if (value == 27) {
                  buffer.appendByte((byte)input.read());
               }
            }

            reply = buffer.getBuffer();
            break;
         }

         if (help) {
            Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(reply));
         }

         if (reply.length == 0) {
            return null;
         }

         return reply;
      } catch (Exception e) {
         if (help) {
            Log.d(TAG, "Exc in ACKrNAK: " + e);
         }
      }

      return reply;
   }

   /**
    * The new streams are used by the checks and exchanges that follow in the same call.
    */
   private void reinitStreams() {
      this.inputStream = this.gSetup.getInputStream();
      this.outputStream = this.gSetup.getOutputStream();
      this.gSetup.setSmartCardReady(false);
      if (help) {
         Log.d(TAG, "IO streams FPS re initialized");
      }

   }

   /**
    * Gate run before device exchanges, in this order. A disabled FPS gives -52. An unchecked
    * license stores FPS_ILLEGAL_LIBRARY (-50) but carries on, and Setup then resets its streams.
    * FULL_VERSION and DEMO_MODE licenses pass, and any mode other than DEVICE_LIST fails with -50.
    * DEVICE_LIST passes if Setup is verified or verifyDevice returns 10; otherwise the result is
    * FPS_INVALID_DEVICE_ID (-53).
    */
   private synchronized int checkDeviceState() {
      if (!this.gSetup.isFpsEnabled()) {
         return -52;
      }

      if (!this.gSetup.isLicenseChecked()) {
         this.returnCode = -50;
      }

      this.gSetup.resetStreams(this.outputStream, this.inputStream);
      if (this.gSetup.getLicenseMode() != Setup.LicenseMode.DEVICE_LIST) {
         if (this.gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
            return -5;
         }

         if (this.gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
            return -5;
         }

         return -50;
      }

      if (this.gSetup.isVerified()) {
         return -5;
      }

      if (this.gSetup.verifyDevice(null, this.outputStream, this.inputStream) == 10) {
         return -5;
      }

      return -53;
   }

   /**
    * Writes data and, when responseLength is positive, reads exactly that many bytes; since
    * responseLength is a byte, at most 127. Errors are only logged, so null means either no read
    * was requested or the exchange failed.
    */
   private byte[] sendAndRead(String label, byte[] data, byte responseLength, OutputStream output, InputStream input) {
      byte[] response = null;
      ByteBuffer buffer = new ByteBuffer();

      try {
         output.write(data);
         output.flush();
         if (help) {
            Log.e(TAG, ">>>>>>> Sent Length: " + data.length);
         }

         if (help) {
            Log.e(TAG, "Sent data : " + HexString.bufferToHex(data));
         }

         if (responseLength > 0) {
            for(int i = 0; i < responseLength; ++i) {
               buffer.appendByte((byte)input.read());
            }

            response = buffer.getBuffer();
            if (help) {
               Log.d(TAG, "Response: " + HexString.bufferToHex(response));
            }
         } else if (help) {
            Log.d(TAG, "Not reading any Response");
         }
      } catch (IOException e) {
         if (help) {
            Log.e(TAG, "...Exc in Sending: " + e);
         }
      } catch (NumberFormatException e) {
         if (help) {
            Log.e(TAG, "...no excep Exc in Sending: " + e);
         }
      } catch (Exception e) {
         if (help) {
            Log.e(TAG, "...Exception Caught " + e);
         }
      }

      return response;
   }

   /**
    * Receive loop for image requests. Each frame is unstuffed, CRC-checked and ACKed or NAKed.
    * Data frames are appended to imageBuffer, and the final -63 frame replaces it with the image
    * part returned by processPacket, which also fills decodedData. Afterwards rawResponse is
    * checked for the timeout pattern, then bGetMinutiaeData is tried, and failing that a template
    * is cut out of rawResponse.
    */
   private byte[] receiveResponse(OutputStream output, InputStream input, FPS.CaptureMode mode) throws Exception {
      this.imageBuffer = new ByteBuffer();
      crcRetryCount = 0;
      ++this.count;
      int largeFrames = 0;
      int packetNumber = 0;
      boolean hasNextPacket = false;

      try {
         do {
            byte[] frame = this.readFrame((byte)2, (byte)3, input);
            if (frame.length == 0 || frame == null) {
               throw new RuntimeException("Not able to receive Response");
            }

            if (help) {
               Log.d(TAG, ">>>>>>>>>>>>> Receiving Data");
            }

            // Frames of 25 bytes or less overwrite rawResponse every time, larger ones only if
            // none was stored yet: frames of 30, 1024 and 12 bytes leave the 12-byte frame.
            if (frame.length > 25) {
               if (largeFrames < 1) {
                  this.rawResponse = frame;
                  ++largeFrames;
               }
            } else {
               this.rawResponse = frame;
            }

            // Feedback is read from the frame before unstuffing. Byte 7 equal to 1 carries a
            // position at byte 10. Byte 7 equal to -128 or 64 carries a quality at byte 10, which
            // is scaled as unsigned to 0..100: 0xFF gives 100 and 0x80 gives 50.
            if (frame[7] == 1) {
               this.fingerPosition = frame[10];
            } else if (frame[7] == -128 || frame[7] == 64) {
               this.rawQuality = frame[10];
               if (help) {
                  Log.d(TAG, "print value of bytequality" + (int)this.rawQuality);
               }

               this.fingerQuality = (int)((float)(this.rawQuality & 255) / 255.0F * 100.0F);
            }

            byte packetType = frame[1];
            // Drops STX and the type at the front and ESC ETX at the end, then unstuffs; the
            // result is the sequence byte, the data, and then 2 CRC bytes.
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] packet = unstuffBytes(stuffed);
            if (help) {
               Log.d(TAG, "Unstuffed Response New : " + HexString.bufferToHex(packet, 0, 5));
            }

            // The CRC covers the data only, not the sequence byte, which matches how buildCommand
            // computes the CRC of outgoing frames.
            byte[] payload = new byte[packet.length - 3];
            System.arraycopy(packet, 1, payload, 0, payload.length);
            byte[] crc = computeCrc(payload);
            if (crc[0] == packet[packet.length - 2] && crc[1] == packet[packet.length - 1]) {
               this.sendAck(packet[0], output, input);
               crcRetryCount = 0;
               if (help) {
                  Log.d(TAG, "CRC OK : <" + packetNumber + "> Packet Over");
               }

               byte status = packet[1];
               // status is the first data byte; a value of 113 keeps the loop going even on a
               // terminating type.
               hasNextPacket = isIntermediateType(packetType) || status == 113;
               if (help) {
                  Log.i(TAG, "hasNextPacket: " + hasNextPacket);
               }

               byte[] data = new byte[packet.length - 3];
               System.arraycopy(packet, 1, data, 0, data.length);
               // Data frames other than -63 are appended in order. The -63 frame instead starts
               // imageBuffer afresh with the bytes after the template that processPacket returns;
               // in Wsq_Mode, 24 more leading bytes are removed.
               if (packetType != -63) {
                  ++packetNumber;
                  if (help) {
                     Log.d(TAG, "Packet : " + packetNumber);
                  }

                  this.imageBuffer.appendBytes(data);
                  totalPackets = this.packetTotalSize / 1024 + 1;
                  receivedPackets = packetNumber;
               } else {
                  this.imageBuffer = new ByteBuffer();
                  byte[] imageData;
                  if (mode == FPS.CaptureMode.Wsq_Mode) {
                     if (help) {
                        Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
                     }

                     byte[] processed = this.processPacket(data, false, false);
                     imageData = new byte[processed.length - 24];
                     System.arraycopy(processed, 24, imageData, 0, imageData.length);
                  } else {
                     if (help) {
                        Log.e(TAG, ">>>>> Original Code");
                     }

                     imageData = this.processPacket(data, false, false);
                  }

                  this.imageBuffer.appendBytes(imageData);
                  packetNumber = 1;
               }
            } else {
               // Three NAKs in a row are allowed. The fourth bad frame is ACKed and its data is
               // not kept.
               if (crcRetryCount >= 3) {
                  this.sendAck(packet[0], output, input);
                  crcRetryCount = 0;
               } else {
                  this.sendNak(packet[0], output, input);
                  ++crcRetryCount;
               }

               if (help) {
                  Log.d(TAG, "CRC Failed : " + packetNumber);
               }
            }
         } while(hasNextPacket);

         this.asyncDataReady = false;
      } catch (IOException e) {
         if (help) {
            Log.e(TAG, ">>> >> > IOException in recvResponseData_new " + e);
            e.printStackTrace();
         }

         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         decodedData = null;
         this.fingerQuality = 0;
         this.asyncDataReady = false;
         return null;
      } catch (Exception e) {
         if (help) {
            Log.e(TAG, ">>> >> > Exception in recvResponseData_new " + e);
            e.printStackTrace();
         }

         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         decodedData = null;
         this.fingerQuality = 0;
         this.asyncDataReady = false;
         return null;
      }

      this.asyncDataReady = false;

      try {
         // Works on an unstuffed copy of rawResponse, which still starts with STX and the type
         // byte, and checks its bytes 4 to 6 for the 05 00 FA timeout pattern.
         byte[] response = new byte[this.rawResponse.length];
         System.arraycopy(this.rawResponse, 0, response, 0, this.rawResponse.length);
         byte[] unstuffed = unstuffBytes(response);
         String head = HexString.bufferToHex(unstuffed, 0, 5);
         if (help) {
            Log.d(TAG, "<><><> <><> <> Data in resp: " + head);
         }

         if (unstuffed != null && unstuffed[4] == 5 && unstuffed[5] == 0 && unstuffed[6] == -6) {
            if (help) {
               Log.e(TAG, ">>> >> > Timeout has Occourred");
            }

            this.returnCode = -2;
            return unstuffed;
         }

         // When processPacket parsed a template during this receive, bGetMinutiaeData returns it
         // for the current image mode, and it becomes the response.
         byte[] minutiae = this.bGetMinutiaeData();
         if (unstuffed != null && minutiae != null) {
            if (help) {
               Log.e(TAG, ">>> >> > Just returning back");
            }

            return minutiae;
         }

         // The template length follows the FFFFFFFF6E marker
         int offset = (HexString.bufferToHex(unstuffed, 0, 25).indexOf("FFFFFFFF6E") + 10) / 2;
         if (help) {
            Log.e(TAG, "Current offset 1 : " + offset);
         }

         if (help) {
            Log.e(TAG, "Current resp Length: " + unstuffed.length);
         }

         // Example: the marker at hex index 20 gives offset (20 + 10) / 2 = 15; the length is read
         // little-endian at 15, and the template ends at 17 + length. If the marker is missing,
         // indexOf gives -1 and offset becomes 4.
         int templateLength = readShortAt(unstuffed, offset, false);
         if (help) {
            Log.d(TAG, "Current data at offset: " + HexString.bufferToHex(unstuffed, 0, offset));
         }

         int end = offset + 2 + templateLength;
         if (help) {
            Log.e(TAG, "Current offset 2 : " + end);
         }

         if (help) {
            Log.d(TAG, "========\nFinal Packet Data upto offset : \n" + HexString.bufferToHex(unstuffed, 0, 7));
         }

         // The round trip through hex copies bytes 0 up to end - 1, so the returned template keeps
         // the frame's leading bytes.
         byte[] template = HexString.hexToBuffer(HexString.bufferToHex(unstuffed, 0, end));
         if (help) {
            Log.e(TAG, ">>>>>>>>> Returning Template.......!");
         }

         return template;
      } catch (Exception e) {
         if (help) {
            Log.e(TAG, "Exception in parsing data recvResponseData_new : " + e);
         }

         if (help) {
            e.printStackTrace();
         }

         // A parse failure clears imageBuffer and rawResponse and returns null.
         this.imageBuffer = new ByteBuffer();
         this.rawResponse = null;
         return this.rawResponse;
      }
   }

   /**
    * Receive loop for template and verify requests. It tracks position and quality like
    * receiveResponse and skips frames whose status is 113. Each kept data frame goes through
    * processPacket with keepPacket set, which fills decodedData unless skipParsing is true. It
    * returns lastPacketData; any exception clears the shared state and returns null.
    */
   private byte[] receiveSagemResponse(OutputStream output, InputStream input, boolean skipParsing) throws Exception {
      ByteBuffer buffer = new ByteBuffer();
      crcRetryCount = 0;
      int packetNumber = 0;
      boolean hasNextPacket = false;

      try {
         do {
            byte[] frame = this.readFrame((byte)2, (byte)3, input);
            if (frame.length == 0 || frame == null) {
               throw new RuntimeException("Not able to receive Sagem Response");
            }

            if (help) {
               Log.d(TAG, "Got STX & ETX ");
            }

            if (help) {
               Log.d(TAG, "Respnse " + HexString.bufferToHex(frame));
            }

            if (frame[7] == 1) {
               this.fingerPosition = frame[10];
            } else if (frame[7] == -128 || frame[7] == 64) {
               this.rawQuality = frame[10];
               if (help) {
                  Log.d(TAG, "print value of bytequality" + (int)this.rawQuality);
               }

               this.fingerQuality = (int)((float)(this.rawQuality & 255) / 255.0F * 100.0F);
            }

            byte packetType = frame[1];
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] packet = unstuffBytes(stuffed);
            byte[] payload = new byte[packet.length - 3];
            System.arraycopy(packet, 1, payload, 0, payload.length);
            byte[] crc = computeCrc(payload);
            if (crc[0] == packet[packet.length - 2] && crc[1] == packet[packet.length - 1]) {
               this.sendAck(packet[0], output, input);
               crcRetryCount = 0;
               if (help) {
                  Log.d(TAG, "CRC OK : " + packetNumber);
               }

               byte status = packet[1];
               hasNextPacket = isIntermediateType(packetType) || status == 113;
               if (status != 113) {
                  byte[] data = new byte[packet.length - 3];
                  System.arraycopy(packet, 1, data, 0, data.length);
                  if (packetType != -63) {
                     ++packetNumber;
                     buffer.appendBytes(data);
                     totalPackets = this.packetTotalSize / 1024 + 1;
                     receivedPackets = packetNumber;
                     // Only non-final frames update lastPacketData, so the template that
                     // bGetMinutiaeData reads in Template_Mode comes from the last of them.
                     this.lastPacketData = data;
                     this.processPacket(data, true, skipParsing);
                  } else {
                     buffer.appendBytes(this.processPacket(data, true, skipParsing));
                     packetNumber = 1;
                  }
               }
            } else {
               if (crcRetryCount >= 3) {
                  this.sendAck(packet[0], output, input);
                  crcRetryCount = 0;
               } else {
                  this.sendNak(packet[0], output, input);
                  ++crcRetryCount;
               }

               if (help) {
                  Log.d(TAG, "CRC Failed : " + packetNumber);
               }
            }
         } while(hasNextPacket);

         this.asyncDataReady = false;
         if (help) {
            Log.d(TAG, "recvResponse1 asyndata liblog1" + this.asyncDataReady);
         }
      } catch (Exception e) {
         if (help) {
            Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 " + e);
            e.printStackTrace();
         }

         this.rawResponse = null;
         decodedData = null;
         this.fingerQuality = 0;
         this.asyncDataReady = false;
         return null;
      }

      this.asyncDataReady = false;
      if (help) {
         Log.d(TAG, "recvResponse1 asyndata liblog2" + this.asyncDataReady);
      }

      return this.lastPacketData;
   }

   /**
    * Receive loop used by sendPackets for match commands. It handles CRC, ACK and NAK like the
    * other loops but does not track feedback. It returns the last raw frame read, still stuffed
    * and framed, and rethrows any exception to the caller.
    */
   private byte[] receiveTemplateFrames(OutputStream output, InputStream input) throws Exception {
      ByteBuffer buffer = new ByteBuffer();
      crcRetryCount = 0;
      int packetNumber = 0;
      boolean hasNextPacket = false;

      try {
         byte[] frame;
         do {
            frame = this.readFrame((byte)2, (byte)3, input);
            if (frame.length == 0 || frame == null) {
               throw new RuntimeException("Not able to receive Sagem Response");
            }

            if (help) {
               Log.d(TAG, "Got STX & ETX ");
            }

            if (help) {
               Log.d(TAG, "Respnse " + HexString.bufferToHex(frame));
            }

            byte packetType = frame[1];
            byte[] stuffed = new byte[frame.length - 4];
            System.arraycopy(frame, 2, stuffed, 0, stuffed.length);
            byte[] packet = unstuffBytes(stuffed);
            byte[] payload = new byte[packet.length - 3];
            System.arraycopy(packet, 1, payload, 0, payload.length);
            byte[] crc = computeCrc(payload);
            if (crc[0] == packet[packet.length - 2] && crc[1] == packet[packet.length - 1]) {
               this.sendAck(packet[0], output, input);
               crcRetryCount = 0;
               byte status = packet[1];
               hasNextPacket = isIntermediateType(packetType) || status == 113;
               if (status != 113) {
                  byte[] data = new byte[packet.length - 3];
                  System.arraycopy(packet, 1, data, 0, data.length);
                  if (packetType != -63) {
                     ++packetNumber;
                     buffer.appendBytes(data);
                     totalPackets = this.packetTotalSize / 1024 + 1;
                     receivedPackets = packetNumber;
                  } else {
                     buffer.appendBytes(this.processPacket(data, false, false));
                     packetNumber = 1;
                  }
               }
            } else if (crcRetryCount >= 3) {
               this.sendAck(packet[0], output, input);
               crcRetryCount = 0;
            } else {
               this.sendNak(packet[0], output, input);
               ++crcRetryCount;
            }
         } while(hasNextPacket);

         return frame;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Builds the image command for mode, drains stale input, and sends the command, waiting for the
    * ACK of the current packetSeq. Returns null for a mode that has no image command.
    */
   private byte[] sendImageRequest(OutputStream output, InputStream input, FPS.CaptureMode mode, byte wsqRatio) throws Exception {
      byte[] command = this.buildImageCommand(packetSeq, mode, wsqRatio);
      if (command == null) {
         return null;
      } else {
         this.flushJunkData();
         if (help) {
            Log.e(TAG, ">>> The Command is :\n" + HexString.bufferToHex(command));
         }

         return this.sendPacketsWithMode(new byte[][]{command}, packetSeq, output, input, mode);
      }
   }

   /**
    * The response is read only after an ACK for this sequence. Without one, the result is null.
    */
   private byte[] sendPackets(byte[][] packets, byte sequence, OutputStream output, InputStream input) throws Exception {
      for(int i = 0; i < packets.length; ++i) {
         if (help) {
            Log.d(TAG, "resp12 and 13 ");
         }

         byte[] packet = packets[i];
         output.flush();
         if (help) {
            Log.e(TAG, "SendFpPackets Command :\n" + HexString.bufferToHex(packet));
         }

         output.write(packet);
         // checkAck must see the ACK for sequence; it then increments packetSeq before
         // receiveTemplateFrames reads the reply.
         if (this.checkAck(sequence, input)) {
            this.lastResponse = this.receiveTemplateFrames(output, input);
         } else {
            this.lastResponse = null;
         }
      }

      return this.lastResponse;
   }

   /**
    * Empties decodedData before waiting for the ACK, so that bGetMinutiaeData returns null rather
    * than an older template when this request fails or its parse does not run.
    */
   private byte[] sendPacketsWithMode(byte[][] packets, byte sequence, OutputStream output, InputStream input, FPS.CaptureMode mode) throws Exception {
      for(int i = 0; i < packets.length; ++i) {
         byte[] packet = packets[i];
         output.flush();
         output.write(packet);
         decodedData = new byte[0];
         if (this.checkAck(sequence, input)) {
            this.lastResponse = this.receiveResponse(output, input, mode);
         } else {
            this.lastResponse = null;
         }
      }

      return this.lastResponse;
   }

   /**
    * Pauses 50 ms before each write. receiveSagemResponse reads the reply, with skipParsing passed
    * on so that verify replies skip the template parse.
    */
   private byte[] sendPacketsAndRead(byte[][] packets, byte sequence, OutputStream output, InputStream input, boolean skipParsing) throws Exception {
      for(int i = 0; i < packets.length; ++i) {
         if (help) {
            Log.e(TAG, "Packet i: " + i + "\n" + HexString.bufferToHex(packets[i]));
         }

         byte[] packet = packets[i];
         output.flush();
         SystemClock.sleep(50L);
         output.write(packet);
         if (this.checkAck(sequence, input)) {
            if (help) {
               Log.d(TAG, "ack rcvd");
            }

            this.lastResponse = this.receiveSagemResponse(output, input, skipParsing);
         } else {
            this.lastResponse = null;
         }
      }

      return this.lastResponse;
   }

   /**
    * Refuses the frame with this sequence by sending the NAK frame that wrapNakCommand builds.
    */
   private void sendNak(byte sequence, OutputStream output, InputStream input) throws Exception {
      byte[] nak = this.wrapNakCommand(sequence);
      output.flush();
      output.write(nak);
   }

   /**
    * NAK frame: STX, 100, then the stuffed sequence byte; like the ACK frame, it has no tail.
    */
   private byte[] wrapNakCommand(byte sequence) throws Exception {
      byte[] stuffed = stuffByte(sequence);
      byte[] command = new byte[stuffed.length + 2];
      command[0] = 2;
      command[1] = 100;
      System.arraycopy(stuffed, 0, command, 2, stuffed.length);
      return command;
   }

   /**
    * Converts a length to two bytes through a hex string. 200 gives "c8", a single byte, padded to
    * {0x00, 0xC8} and returned as {0xC8, 0x00} when bigEndian is false. 0x1234 gives {0x12, 0x34},
    * swapped to {0x34, 0x12}.
    */
   private static byte[] intToBytes(int value, boolean bigEndian) {
      byte[] padded = new byte[2];
      byte[] bytes = HexString.hexToBuffer(Integer.toHexString(value));
      if (bytes.length == 1) {
         padded[1] = bytes[0];
         bytes = padded;
      }

      if (bigEndian) {
         return bytes;
      } else {
         byte first = bytes[0];
         bytes[0] = bytes[1];
         bytes[1] = first;
         return bytes;
      }
   }

   /**
    * Captures a template for the verify-many paths. It checks license, activation and FPS
    * enablement, each with its own code, and accepts fingerCount 0 or 1, sent as mode 0 or 3. Byte
    * 3 equal to FA counts as ENROLL_FAILED (-13); a null reply or an exception gives FAILURE (-1).
    * It leaves captureMode unchanged on success.
    */
   private byte[] fetchTemplate(OutputStream output, InputStream input, int fingerCount) {
      if (!this.gSetup.isLicenseChecked()) {
         this.returnCode = -50;
         return null;
      } else if (!this.gSetup.isActivated()) {
         this.returnCode = -51;
         return null;
      } else if (!this.gSetup.isFpsEnabled()) {
         this.returnCode = -52;
         return null;
      } else {
         byte[] template = new byte[0];
         if (fingerCount != 0 && fingerCount != 1) {
            if (help) {
               Log.d(TAG, "Enroll FPS Failed ");
            }

            this.returnCode = -13;
            return null;
         } else {
            int mode = fingerCount == 0 ? 0 : 3;

            try {
               template = this.fetchTemplateViaCommand(output, input, mode);
               if (template == null) {
                  if (help) {
                     Log.e(TAG, "Exception occoured in l_getFPTemplate ");
                  }

                  this.captureMode = FPS.CaptureMode.INVALID_MODE;
                  this.returnCode = -1;
                  return null;
               }

               if (help && template != null && template.length > 2) {
                  Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(template, 0, 2));
               }

               if (!HexString.bufferToHex(template, 3, 1).equalsIgnoreCase("FA")) {
                  if (help) {
                     Log.d(TAG, "Enroll FPS Success ");
                  }
               } else {
                  if (help) {
                     Log.d(TAG, "Enroll FPS Failed ");
                  }

                  this.returnCode = -13;
                  return null;
               }
            } catch (Exception e) {
               if (help) {
                  Log.d(TAG, "Exception in Capture " + e);
               }

               this.returnCode = -1;
               return null;
            }

            return template;
         }
      }
   }

   /**
    * Captures a template under config: noOfFinger must be 0 or 1 and the timeout 0 to 120,
    * otherwise PARAMETER_ERROR (-3). The timeout goes to templateCommand byte 4, and byte 3 equal
    * to FA in the reply means TIME_OUT (-2). On success captureMode becomes Template_Mode, which
    * makes bGetMinutiaeData read lastPacketData.
    */
   private byte[] captureTemplate(OutputStream output, InputStream input, FpsConfig config) {
      if (help) {
         Log.d(TAG, "bFPsCaptureTemplate ");
      }

      if ((config.getNoOfFinger() == 0 || config.getNoOfFinger() == 1) && config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         byte[] template;
         try {
            int mode = config.getNoOfFinger() == 0 ? 0 : 3;
            if (config.getTimeOut() > 0) {
               templateCommand[4] = config.timeoutByte;
            } else {
               templateCommand[4] = 0;
            }

            this.captureMode = FPS.CaptureMode.Template_Mode;
            template = this.fetchTemplateViaCommand(output, input, mode);
            if (template == null) {
               if (help) {
                  Log.e(TAG, "Exception occoured in l_getFPTemplate ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               this.returnCode = -1;
               return null;
            }

            if (help && template != null && template.length > 2) {
               Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(template, 0, 2));
            }

            if (HexString.bufferToHex(template, 3, 1).equalsIgnoreCase("FA")) {
               if (help) {
                  Log.d(TAG, "Enroll FPS Time out occured");
               }

               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               this.returnCode = -2;
               return null;
            }

            if (help) {
               Log.d(TAG, "Enroll FPS Success");
            }

            this.captureMode = FPS.CaptureMode.Template_Mode;
            this.returnCode = -5;
         } catch (Exception e) {
            if (help) {
               Log.d(TAG, "Exception in Capture " + e);
            }

            this.captureMode = FPS.CaptureMode.INVALID_MODE;
            this.returnCode = -1;
            return null;
         }

         if (help) {
            Log.d(TAG, "Recv fpscapture" + HexString.bufferToHex(template));
         }

         this.returnCode = -5;
         return template;
      } else {
         if (help) {
            Log.d(TAG, "Parameter Error ");
         }

         this.captureMode = FPS.CaptureMode.INVALID_MODE;
         this.returnCode = -3;
         return null;
      }
   }

   /**
    * skipParsing is false, so processPacket parses each kept frame and fills decodedData and
    * fingerQuality.
    */
   private byte[] fetchTemplateViaCommand(OutputStream output, InputStream input, int mode) throws Exception {
      byte[] command = this.buildTemplateCommand(packetSeq, mode);
      this.flushJunkData();
      if (help) {
         Log.e(TAG, "Command is : " + HexString.bufferToHex(command));
      }

      return this.sendPacketsAndRead(new byte[][]{command}, packetSeq, output, input, false);
   }

   /**
    * Mode 0 writes 1 into templateCommand byte 7, and any other mode writes 3; the change persists
    * in the static array for later requests.
    */
   private byte[] buildTemplateCommand(byte sequence, int mode) {
      if (mode == 0) {
         templateCommand[7] = 1;
      } else {
         templateCommand[7] = 3;
      }

      return this.buildCommand(templateCommand, sequence);
   }

   /**
    * Selects the image mode in imageCommand bytes 22 and 23: 44, 0 for uncompressed; 60, 0 for
    * compressed; -100 followed by the ratio for WSQ. Any other mode returns null and leaves the
    * array unchanged.
    */
   private byte[] buildImageCommand(byte sequence, FPS.CaptureMode mode, byte wsqRatio) {
      if (mode == FPS.CaptureMode.Uncompressed_Mode) {
         imageCommand[22] = 44;
         imageCommand[23] = 0;
         compressedFlag = false;
      } else if (mode == FPS.CaptureMode.Compresed_Mode) {
         imageCommand[22] = 60;
         imageCommand[23] = 0;
      } else {
         if (mode != FPS.CaptureMode.Wsq_Mode) {
            if (help) {
               Log.e(TAG, "Invalid Command request....! " + mode.toString());
            }

            return null;
         }

         imageCommand[22] = -100;
         imageCommand[23] = wsqRatio;
      }

      return this.buildCommand(imageCommand, sequence);
   }

   // Frames a command: sequence + command + CRC, byte-stuffed, between STX 0x61 and ESC ETX
   private byte[] buildCommand(byte[] command, byte sequence) {
      byte[] body = new byte[command.length + 3];
      body[0] = sequence;
      System.arraycopy(command, 0, body, 1, command.length);
      // The CRC covers the command bytes only. The frame length is the stuffed body plus the
      // 2-byte head and the 2-byte tail.
      byte[] crc = computeCrc(command);
      body[body.length - 2] = crc[0];
      body[body.length - 1] = crc[1];
      byte[] stuffed = stuffBytes(body);
      byte[] frame = new byte[stuffed.length + 2 + 2];
      frame[0] = 2;
      frame[1] = 97;
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      frame[frame.length - 2] = 27;
      frame[frame.length - 1] = 3;
      return frame;
   }

   /**
    * Returns a copy of the whole array, used for inputs that have no 12-byte header.
    */
   private byte[] copyTemplate(byte[] template) {
      int length = template.length;
      byte[] copy = new byte[length];
      System.arraycopy(template, 0, copy, 0, length);
      if (help) {
         Log.d(TAG, "Template: " + HexString.bufferToHex(copy));
      }

      return copy;
   }

   // The template length is stored at offset 10, the template itself starts at offset 12
   private byte[] extractTemplate(byte[] record) {
      // A record must hold at least 12 + length bytes, or arraycopy throws: bytes 10 and 11 =
      // {0x2C, 0x01} give 300, so 312 bytes are needed.
      int length = readShortAt(record, 10, false);
      if (help) {
         Log.d(TAG, "Length is " + length);
      }

      byte[] template = new byte[length];
      System.arraycopy(record, 12, template, 0, length);
      if (help) {
         Log.d(TAG, "Template: " + HexString.bufferToHex(template));
      }

      return template;
   }

   // Parses the final packet: stores the embedded template and returns the data after it
   private byte[] processPacket(byte[] packet, boolean keepPacket, boolean rawOnly) {
      try {
         // Bytes 1 and 2 give the total size, with packet[2] as the high byte: {0x00, 0x0C} reads
         // as 0x0C00 = 3072, so totalPackets becomes 4.
         this.packetTotalSize = Integer.parseInt(HexString.bufferToHex(new byte[]{packet[2], packet[1]}), 16);
         if (help) {
            Log.d(TAG, "ProcessPacket totalSize : " + this.packetTotalSize);
         }

         totalPackets = this.packetTotalSize / 1024 + 1;
         receivedPackets = 1;
         // The 05 00 FA pattern at bytes 4 to 6 marks a timeout: TIME_OUT (-2) goes to returnCode
         // and the packet is returned unchanged.
         if (packet != null && packet[4] == 5 && packet[5] == 0 && packet[6] == -6) {
            if (help) {
               Log.e(TAG, ">>> >> processPacket > Timeout has Occourred");
            }

            this.returnCode = -2;
            return packet;
         }

         // rawOnly stops before the template parse, so decodedData keeps its previous value.
         if (rawOnly) {
            return packet;
         }

         // The marker is searched for only in the first 20 bytes; when it is absent, offset
         // becomes (-1 + 10) / 2 = 4.
         int offset = (HexString.bufferToHex(packet, 0, 20).indexOf("FFFFFFFF6E") + 10) / 2;
         if (help) {
            Log.e(TAG, "ProcessPacket offset : " + offset);
         }

         if (help) {
            Log.e(TAG, "ProcessPacket Data Length: " + packet.length);
         }

         if (help) {
            Log.e(TAG, "ProcessPacket Data Received at ZERO   : " + HexString.bufferToHex(packet));
         }

         if (help) {
            Log.d(TAG, "ProcessPacket Data at offset : " + HexString.bufferToHex(packet, offset, 20));
         }

         // decodedData receives the length-prefixed template. Its byte 26 is read as the quality,
         // signed, so values above 127 come out negative.
         decodedData = new byte[readShortAt(packet, offset, false)];
         int dataStart = offset + 2;
         System.arraycopy(packet, dataStart, decodedData, 0, decodedData.length);
         if (help) {
            Log.e(TAG, "ProcessPacket Current offset : " + dataStart);
         }

         if (help) {
            Log.e(TAG, "ProcessPacket Current fpTemplate Length : " + decodedData.length);
         }

         if (help) {
            Log.d(TAG, "ProcessPacket Current fpTemplate : " + HexString.bufferToHex(decodedData));
         }

         String quality = String.format("%X", Byte.valueOf(decodedData[26]));
         this.fingerQuality = decodedData[26];
         // With keepPacket set, the data frame is returned untouched after decodedData is filled;
         // only the image path goes on to locate the image bytes.
         if (keepPacket) {
            return packet;
         }

         if (help) {
            Log.e(TAG, "ProcessPacket Current Quality : " + quality + ", Val: " + (int)decodedData[26]);
         }

         // The image starts 7 bytes after the template when the bytes there read 0 and then 10,
         // otherwise 3 bytes after it; a template ending at 217 gives 224 or 220.
         int dataEnd = dataStart + decodedData.length;
         int imageStart = dataEnd + 7;
         if (packet[imageStart] != 0 || packet[dataEnd + 8] != 10) {
            imageStart = dataEnd + 3;
         }

         byte[] header = new byte[12];
         System.arraycopy(packet, imageStart, header, 0, header.length);
         byte[] imageData = new byte[packet.length - imageStart];
         System.arraycopy(packet, imageStart, imageData, 0, imageData.length);
         return imageData;
      } catch (Exception e) {
         if (help) {
            Log.e(TAG, "Ignore Exception during verify template ");
            Log.e(TAG, "Exception in ProcessPacket " + e);
            e.printStackTrace();
         }

         return packet;
      }
   }

   /**
    * Verifies a live finger against one header-prefixed template. The timeout must be 0 to 120,
    * otherwise PARAMETER_ERROR (-3) is returned without being stored. The template is unwrapped
    * and sent by verifyTemplates, and the reply is checked after a 500 ms pause. Byte 3 equal to
    * -6 means TIME_OUT (-2), byte 4 equal to 1 means SUCCESS (-5), and anything else gives FAILURE
    * (-1).
    */
   private int verifyTemplateData(OutputStream output, InputStream input, byte[] templateData, FpsConfig config) {
      if (config.getTimeOut() >= 0 && config.getTimeOut() <= 120) {
         try {
            if (help) {
               Log.d(TAG, "fpdata is : " + HexString.bufferToHex(templateData));
            }

            int length = readShortAt(templateData, 10, false);
            if (help) {
               Log.d(TAG, "Length is " + length);
            }

            byte[] template = new byte[length];
            System.arraycopy(templateData, 12, template, 0, length);
            if (help) {
               Log.d(TAG, "Template: " + HexString.bufferToHex(template));
            }

            Vector templates = new Vector();
            templates.addElement(template);
            byte[] response = this.verifyTemplates(templates, output, input, config);
            if (response == null) {
               if (help) {
                  Log.e(TAG, "Exception occoured in l_getFPTemplate ");
               }

               this.imageBuffer = new ByteBuffer();
               this.captureMode = FPS.CaptureMode.INVALID_MODE;
               this.returnCode = -1;
               return -1;
            }

            if (help && response != null && response.length > 2) {
               Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(response, 0, 2));
            }

            this.sleepMs(500);
            if (response[3] == -6) {
               this.returnCode = -2;
               return -2;
            }

            if (response != null && response.length > 4 && response[4] == 1) {
               if (help) {
                  Log.d(TAG, "Verify FPS Success ");
               }

               this.returnCode = -5;
               return -5;
            }

            if (help) {
               Log.d(TAG, "Verify FPS Failed ");
            }

            this.returnCode = -1;
            return -1;
         } catch (Exception e) {
            if (help) {
               Log.d(TAG, "" + e);
            }

            this.returnCode = -1;
            return -1;
         }
      } else {
         return -3;
      }
   }

   /**
    * Sends a verify command for the templates, with skipParsing set so that the reply frames are
    * not parsed as templates.
    */
   private byte[] verifyTemplates(Vector templates, OutputStream output, InputStream input, FpsConfig config) throws Exception {
      byte[] command = this.buildVerifyCommand(templates, packetSeq, config);
      this.flushJunkData();
      if (help) {
         Log.d(TAG, "Verify FP Command: " + HexString.bufferToHex(command));
      }

      return this.sendPacketsAndRead(new byte[][]{command}, packetSeq, output, input, true);
   }

   /**
    * Builds the verify frame by hand. Before stuffing, the layout is: sequence, 32, total length
    * low byte first, then an 8-byte header (timeout, 0, 5, 0, 0, 63, last block size). One block
    * per template follows, made of a 6-byte prefix, a 2-byte length and the data, and the CRC of
    * everything after the sequence comes last.
    */
   private byte[] buildVerifyCommand(Vector templates, byte sequence, FpsConfig config) {
      if (help) {
         Log.d(TAG, "Inside verify FP ");
      }

      if (help) {
         Log.d(TAG, "v: " + templates);
      }

      byte[][] blocks = new byte[templates.size()][];
      byte[] header = new byte[8];
      header[2] = 5;
      header[5] = 63;
      byte[] isoHeader = new byte[6];
      isoHeader[0] = 64;
      isoHeader[1] = 2;
      isoHeader[4] = 1;
      isoHeader[5] = 110;
      isoHeader[3] = -1;
      int totalLength = 0;
      byte[] blockSize = null;

      for(int i = 0; i < templates.size(); ++i) {
         byte[] template = (byte[])templates.elementAt(i);
         if (help) {
            Log.d(TAG, "template is : " + HexString.bufferToHex(template));
         }

         int length = template.length;
         if (help) {
            Log.d(TAG, "Int to Hex " + Integer.toHexString(template.length));
         }

         if (help) {
            Log.d(TAG, "template length is : " + length);
         }

         byte[] templateSize = intToBytes(length, false);
         if (help) {
            Log.d(TAG, "template size is : " + HexString.bufferToHex(templateSize));
         }

         totalLength = totalLength + length + 8;
         blocks[i] = new byte[length + 8];
         blocks[i][0] = isoHeader[0];
         blocks[i][1] = isoHeader[1];
         blocks[i][2] = isoHeader[2];
         blocks[i][3] = isoHeader[3];
         blocks[i][4] = isoHeader[4];
         blocks[i][5] = isoHeader[5];
         blocks[i][6] = templateSize[0];
         blocks[i][7] = templateSize[1];
         System.arraycopy(template, 0, blocks[i], 8, length);
         if (help) {
            Log.d(TAG, "data in loop  is : " + HexString.bufferToHex(blocks[i]));
         }

         blockSize = intToBytes(blocks[i].length, false);
         if (help) {
            Log.d(TAG, "templatesize2  is : " + HexString.bufferToHex(blockSize));
         }
      }

      // header[6..7] hold the size of the last block; with the single template that
      // verifyTemplateData sends, that is its own block. The timeout from config is stored as a
      // byte.
      header[0] = config.getTimeOut();
      if (help) {
         Log.d(TAG, "Verify time out is : " + (int)config.getTimeOut());
      }

      header[1] = 0;
      header[6] = blockSize[0];
      header[7] = blockSize[1];
      if (help) {
         Log.d(TAG, "ISOTemp loop  is : " + HexString.bufferToHex(isoHeader));
      }

      // Example with one 200-byte template: the block is 208 bytes, so totalLength is 208.
      // totalSize, computed from 216, is {0x00, 0xD8} and is stored swapped, so command[4] = 0xD8
      // and command[5] = 0x00. The command array is 224 bytes, and the CRC lands at 222 and 223.
      byte[] totalSize = intToBytes(totalLength + 8, true);
      if (help) {
         Log.d(TAG, "totlen  is : " + HexString.bufferToHex(totalSize));
      }

      byte[] command = new byte[totalLength + 6 + 10];
      if (help) {
         Log.d(TAG, "findata  length is : " + command.length);
      }

      command[0] = 2;
      command[1] = 97;
      command[2] = sequence;
      command[3] = 32;
      command[4] = totalSize[1];
      command[5] = totalSize[0];
      if (help) {
         Log.d(TAG, "HERD2  length is : " + HexString.bufferToHex(header));
      }

      System.arraycopy(header, 0, command, 6, header.length);
      if (help) {
         Log.d(TAG, "findata  is : " + HexString.bufferToHex(command));
      }

      int offset = 14;

      for(int i = 0; i < templates.size(); ++i) {
         System.arraycopy(blocks[i], 0, command, offset, blocks[i].length);
         offset += blocks[i].length;
      }

      if (help) {
         Log.d(TAG, "findata  is :" + HexString.bufferToHex(command));
      }

      byte[] crc;
      try {
         // The CRC input runs from index 3 to offset - 1, leaving out the two placeholder bytes
         // and the sequence.
         byte[] crcInput = new byte[offset - 3];
         System.arraycopy(command, 3, crcInput, 0, crcInput.length);
         crc = computeCrc(crcInput);
      } catch (Exception e) {
         if (help) {
            Log.d(TAG, "Exc : " + e);
         }

         System.out.println("Exc :" + e);
         crc = null;
      }

      command[offset] = crc[0];
      command[offset + 1] = crc[1];
      // body spans index 2 to offset + 1, that is the sequence, the payload and the CRC; bytes 0
      // and 1 were placeholders, and the real STX and type are added after stuffing.
      byte[] body = new byte[offset];
      System.arraycopy(command, 2, body, 0, body.length);
      byte[] stuffed = stuffBytes(body);
      byte[] frame = new byte[stuffed.length + 4];
      System.arraycopy(stuffed, 0, frame, 2, stuffed.length);
      frame[0] = 2;
      frame[1] = 97;
      frame[frame.length - 2] = 27;
      frame[frame.length - 1] = 3;
      return frame;
   }

   /**
    * Background drain for flushJunkData. About every 50 ms it checks how many bytes are available,
    * then reads and discards them under the stream lock, and it exits once stopRequested is set. A
    * stream error sets stopRequested itself, so the wait in flushJunkData ends anyway.
    */
   class ReaderThread extends Thread {
      private ReaderThread() {
      }

      @Override
      public void run() {
         try {
            while(true) {
               int available;
               synchronized(FPS.this.inputStream) {
                  available = FPS.this.inputStream.available();
               }

               SystemClock.sleep(50L);
               // With nothing pending and no stop requested, it keeps polling; otherwise it waits
               // 25 ms more and checks the flag again before reading.
               if (available == 0 && !FPS.this.stopRequested) {
                  continue;
               }

               SystemClock.sleep(25L);
               if (FPS.this.stopRequested) {
                  break;
               }

               if (available > 0 && !FPS.this.stopRequested) {
                  byte[] junk = new byte[available];
                  synchronized(FPS.this.inputStream) {
                     FPS.this.inputStream.read(junk);
                  }
               }

               SystemClock.sleep(50L);
            }
         } catch (Exception e) {
            FPS.this.stopRequested = true;
            e.printStackTrace();
         }

         super.run();
      }
   }

   static {
      // Class-wide initial state: the sequence starts at 1, and the build methods patch the
      // command bodies below in place.
      help = Setup.help;
      packetSeq = 1;
      crcRetryCount = 0;
      totalPackets = 0;
      receivedPackets = 0;
      // Only bytes 4 (timeout) and 7 (mode) are patched; the rest is sent as is.
      templateCommand = new byte[]{33, 19, 0, 0, 0, 0, 0, 1, 1, 0, -1, 52, 4, 0, -63, 0, 0, 0, 56, 1, 0, 110};
      // Only bytes 4 (timeout), 22 and 23 (image mode and WSQ ratio) are patched; the rest is sent
      // as is.
      imageCommand = new byte[]{33, 28, 0, 0, 0, 0, 0, 1, 1, 0, -1, 56, 1, 0, 110, 61, 6, 0, 0, 62, 2, 0, 60, 0, 52, 4, 0, -63, 0, 0, 0};
      crcTableHigh = new byte[]{
         0, 33, 66, 99, -124, -91, -58, -25, 8, 41, 74, 107, -116, -83, -50, -17,
         49, 16, 115, 82, -75, -108, -9, -42, 57, 24, 123, 90, -67, -100, -1, -34,
         98, 67, 32, 1, -26, -57, -92, -123, 106, 75, 40, 9, -18, -49, -84, -115,
         83, 114, 17, 48, -41, -10, -107, -76, 91, 122, 25, 56, -33, -2, -99, -68,
         -60, -27, -122, -89, 64, 97, 2, 35, -52, -19, -114, -81, 72, 105, 10, 43,
         -11, -44, -73, -106, 113, 80, 51, 18, -3, -36, -65, -98, 121, 88, 59, 26,
         -90, -121, -28, -59, 34, 3, 96, 65, -82, -113, -20, -51, 42, 11, 104, 73,
         -105, -74, -43, -12, 19, 50, 81, 112, -97, -66, -35, -4, 27, 58, 89, 120,
         -120, -87, -54, -21, 12, 45, 78, 111, -128, -95, -62, -29, 4, 37, 70, 103,
         -71, -104, -5, -38, 61, 28, 127, 94, -79, -112, -13, -46, 53, 20, 119, 86,
         -22, -53, -88, -119, 110, 79, 44, 13, -30, -61, -96, -127, 102, 71, 36, 5,
         -37, -6, -103, -72, 95, 126, 29, 60, -45, -14, -111, -80, 87, 118, 21, 52,
         76, 109, 14, 47, -56, -23, -118, -85, 68, 101, 6, 39, -64, -31, -126, -93,
         125, 92, 63, 30, -7, -40, -69, -102, 117, 84, 55, 22, -15, -48, -77, -110,
         46, 15, 108, 77, -86, -117, -24, -55, 38, 7, 100, 69, -94, -125, -32, -63,
         31, 62, 93, 124, -101, -70, -39, -8, 23, 54, 85, 116, -109, -78, -47, -16};
      crcTableLow = new byte[]{
         0, 16, 32, 48, 64, 80, 96, 112, -127, -111, -95, -79, -63, -47, -31, -15,
         18, 2, 50, 34, 82, 66, 114, 98, -109, -125, -77, -93, -45, -61, -13, -29,
         36, 52, 4, 20, 100, 116, 68, 84, -91, -75, -123, -107, -27, -11, -59, -43,
         54, 38, 22, 6, 118, 102, 86, 70, -73, -89, -105, -121, -9, -25, -41, -57,
         72, 88, 104, 120, 8, 24, 40, 56, -55, -39, -23, -7, -119, -103, -87, -71,
         90, 74, 122, 106, 26, 10, 58, 42, -37, -53, -5, -21, -101, -117, -69, -85,
         108, 124, 76, 92, 44, 60, 12, 28, -19, -3, -51, -35, -83, -67, -115, -99,
         126, 110, 94, 78, 62, 46, 30, 14, -1, -17, -33, -49, -65, -81, -97, -113,
         -111, -127, -79, -95, -47, -63, -15, -31, 16, 0, 48, 32, 80, 64, 112, 96,
         -125, -109, -93, -77, -61, -45, -29, -13, 2, 18, 34, 50, 66, 82, 98, 114,
         -75, -91, -107, -123, -11, -27, -43, -59, 52, 36, 20, 4, 116, 100, 84, 68,
         -89, -73, -121, -105, -25, -9, -57, -41, 38, 54, 6, 22, 102, 118, 70, 86,
         -39, -55, -7, -23, -103, -119, -71, -87, 88, 72, 120, 104, 24, 8, 56, 40,
         -53, -37, -21, -5, -117, -101, -85, -69, 74, 90, 106, 122, 10, 26, 42, 58,
         -3, -19, -35, -51, -67, -83, -99, -115, 124, 108, 92, 76, 60, 44, 28, 12,
         -17, -1, -49, -33, -81, -65, -113, -97, 110, 126, 78, 94, 46, 62, 14, 30};
      compressedFlag = false;
      asyncEnabled = false;
   }

   /**
    * INVALID_MODE is the reset state, for which bGetMinutiaeData returns null.
    */
   private enum CaptureMode {
      INVALID_MODE,
      Template_Mode,
      Compresed_Mode,
      Uncompressed_Mode,
      Wsq_Mode
   }
}
