/*
 * Drives a battery-reporting accessory module over a USB serial link. It switches a sysfs node
 * into OTG host mode, opens the first usable /dev/ttyUSB0..10 port and sends fixed request frames.
 * The serial listener reassembles the reply chunks, checks the header, length, CRC and status, and
 * posts each outcome to a Handler on the main looper, which calls the registered callbacks and
 * schedules the next poll. The flags isOpenSerial, isOpenSerialIng and isSending are shared by
 * pool threads, the listener and the main thread, and keep sends from overlapping. initialize must
 * run before startMonitorModuleInfo, and release stops the observer, the handler and the pool,
 * then closes every port.
 */
package com.selderix.rfid;

import android.content.Context;
import android.device.DeviceManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UEventObserver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selderix.serial.utils.SerialPortListener;
import com.selderix.serial.utils.SerialPortTool;
import com.selderix.utils.ByteUtil;
import com.selderix.utils.ConfigPrefsTool;
import com.selderix.utils.DeviceHelper;
import com.selderix.utils.LogHelper;
import com.selderix.utils.LogPath;
import com.selderix.utils.LogUtil;
import com.selderix.utils.ThreadPool;
import com.selderix.utils.tlv.TLV;
import com.selderix.utils.tlv.TLVTools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lazily created singleton: getInstance builds the object on first use, and release clears the
 * static reference, so the next getInstance returns a fresh, uninitialized object.
 */
public class RfidReaderMange {

    private static final String TAG = RfidReaderMange.class.getSimpleName();
    private static RfidReaderMange instance;
    private Context mContext;
    /**
     * The sysfs node that DeviceHelper.enableOtg writes enableOtgHost ("2") to when a port is
     * opened and disableOtgHost ("0") to on detach or release; isEnableOtg reads it after failures
     * to see whether host mode is still on.
     */
    private String defaultNodeName = "/sys/devices/virtual/pogo/pogo_pin/pogo_otg_mode";

    /**
     * Baud rate passed to SerialPortTool.openSerialPort for every candidate path.
     */
    private int defaultSpeed = 115200;

    /**
     * Every reply must start with these four bytes; onReceive compares the first four buffered
     * bytes against them and resets with a format error on any mismatch.
     */
    private byte[] respMessageHeader = ByteUtil.hexString2Bytes("02699601");
    /**
     * Frames sent as they are: this one goes out for every battery read, and the next four go out
     * from rebootModule, getModuleVersion, enableRFIDModule and disableRFIDModule respectively.
     */
    private String defaultRequestData = "02699601CEE802001501";
    private String rebootModuleRequestData = "02699601862902000902";
    private String getModuleVersionInfoRequestData = "02699601C62802000901";
    private String enableRFIDModuleRequestData = "026996010EB802001400";
    private String disableRFIDRequestData = "02699601CF7802001401";
    private String enableOtgHost = "2";
    private String disableOtgHost = "0";


    /**
     * Tool for the most recently opened port. Each successful openSerialPort replaces it and also
     * appends it to mSerialPortToolList, so older tools stay open in that list until
     * closeSerialPort(boolean) removes them.
     */
    private SerialPortTool mSerialPortTool;
    /**
     * mCallBack serves one-shot reads (requestFlag 1), mActiveCallBack serves polling results and
     * module status, and the version callback receives getModuleVersion results.
     */
    private RfidReaderMangeCallBack mCallBack;
    private RfidReaderMangeModuleInfoCallBack mActiveCallBack;
    private RfidModuleVersionInfoCallBack mRfidModuleVersionInfoCallBack;
    /**
     * Passed to SerialPortTool.startTimer before each battery send; the unit is whatever that
     * method takes.
     */
    private static final int defaultTimeOut = 1;
    private int timeOut = defaultTimeOut;
    /**
     * Assembly buffer for one reply frame; each received chunk is appended at currentResponseLen,
     * and resetData zeroes it.
     */
    private byte[] totalResponseDataBuff = new byte[1024];
    private byte[] responseDataBuff = new byte[0];
    /**
     * Payload length read from frame bytes 6..7; it is recomputed from the buffer on every chunk
     * once 8 bytes are present.
     */
    private int responseDataLen = 0;
    private int currentResponseLen = 0;
    private TLVTools mTLVTools = new TLVTools();
    /**
     * 1 marks a one-shot read and 0 marks a poll; the success and failure handlers use it to
     * choose between mCallBack and the polling logic.
     */
    private int requestFlag = 0;
    /**
     * Set to 0 by initialize and to 2 before a one-shot read posts an open request; the
     * OpenSerialPortWhat handler only logs it.
     */
    private int openSerialPortFlag = -1;
    /**
     * True once startMonitorModuleInfo runs; the success, failure and timeout handlers reschedule
     * the next poll only while it is set.
     */
    private boolean isStartActiveRequestBatteryInfo = false;
    /**
     * Milliseconds between polls, used as the delay of the rescheduled RequestBatteryInfoWhat
     * message.
     */
    private long intervalTime = 1000;
    /**
     * Polling failures since the last success. It drives the close-after-three-failures rule and
     * the even-count status reports, and is cleared on success, on detach and after passing 999.
     */
    private int addErrorCount = 0;

    /**
     * Set by the failure handlers on a third failure after a success; the next poll task then
     * closes mSerialPortTool before it reopens a port.
     */
    private boolean isNeedCloseSerialPort = false;//是否需要关闭串口

    /**
     * Message codes handled by onHandleMessage; every listener result and every callback goes
     * through the main-looper handler under one of these codes.
     */
    private static final int RequestBatteryInfoWhat = 1;
    private static final int RequestBatteryInfoFail = 2;
    private static final int RequestBatteryInfoSuccess = 3;
    private static final int RequestBatteryInfoTimeOut = 4;
    private static final int OpenSerialPortWhat = 5;
    private static final int ModuleStatusWhat = 7;
    private static final int CloseSerialPortWhat = 8;
    private static final int RequestModuleVersionSuccess = 9;
    private static final int RequestModuleVersionFail = 10;
    private static final int RequestModuleVersionTimeOut = 11;


    /**
     * Created in initialize and set to null in release; while it is null, every
     * sendCallBackDataByHandle call drops its message.
     */
    private MyHandler mHandler;

    /**
     * 错误码标识
     */
    //调用方法参数是空，必需参数
    private static final int RequestFail_Error_NewParameters = 1;
    //权限不够
    private static final int RequestFail_Error_Permission = 2;
    //IO异常
    private static final int RequestFail_Error_IO = 3;
    //解析数据过程参数异常
    private static final int RequestFail_Error_Parameters = 4;
    //模块PIN未到位
    private static final int RequestFail_Error_PIN = 5;
    //模块数据发送失败
    private static final int RequestFail_Error_Send = 6;
    //入参为空
    private static final int RequestFail_Error_Null = 7;
    //Host模式打开失败
    private static final int RequestFail_Error_OpenFail = 8;
    //设备忙
    private static final int RequestFail_Error_Busy = 9;
    //未初始化
    private static final int RequestFail_Error_Initilize = 10;
    //数据格式错误
    private static final int RequestFail_Error_Format = 11;
    //CRC校验失败
    private static final int RequestFail_Error_CRC = 12;
    //模块响应错误
    private static final int RequestFail_Error_Status = 13;
    //模块数据错误
    private static final int RequestFail_Error_ResponseData = 14;
    //模块未响应
    private static final int RequestFail_Error_TimeOut = 15;

    /**
     * 是否成功初始化
     */
    private boolean isInitialize;
    /**
     * 是否发送中
     */
    private boolean isSending;

    /**
     * 串口是否打开
     **/
    private boolean isOpenSerial;
    /**
     * 串口是否正在打开
     **/
    private boolean isOpenSerialIng;

    /**
     * 当前电池电量和充电状态
     */
    private int batteryLevel = 0;
    /**
     * Counts battery replies. The level is re-read from the reply only when batteryLevel is 0 or
     * the count is a multiple of 5, and the count restarts at 0 after exceeding 100000000.
     */
    private long batteryCounter = 0;
    /**
     * When true, the level handed to callbacks is remapped by toTrans; batteryLevel itself keeps
     * the module value.
     */
    private boolean isTrans = false;

    /**
     * Incremented by each poll task; printCycleLog sends a message to the persistent log only when
     * this count is a multiple of PrintLogCycleCounter, and the count wraps after exceeding
     * 100000.
     */
    private long recordReadCounter;//记录读取次数
    private static final long PrintLogCycleCounter = 1200;//打印log周期
    private boolean isFirstGet = true;
    /**
     * Last module status sent to mActiveCallBack. "0" and "1" come from the pogo id (attached or
     * not), "2" follows a polling success, "3" follows failures while attached, "1" follows
     * failures while detached, and "-1" means there is no status node.
     */
    private String lastModuleStatusVal = "";
    /**
     * Gate for the close-after-failures rule together with isLastSuccess.
     */
    private boolean isLastSuccessFlag = true;
    /**
     * Set by a polling success and cleared when a port close is scheduled, so that rule fires at
     * most once per run of successes.
     */
    private boolean isLastSuccess = false;

    /**
     * Receives raw serial chunks from SerialPortTool. onReceive accumulates them until a whole
     * frame is buffered, validates it and dispatches it by module and function code; every result
     * is posted through the handler so that callbacks run on the main looper.
     */
    private SerialPortListener mSerialPortListener = new SerialPortListener() {
        @Override
        public void onReceive(byte[] data) {

            try {
                printCycleLog(6, TAG, ">>receive start: " + ByteUtil.bytes2HexString(data));
                // Chunks are appended after the bytes already held; the count is reset only by
                // resetData or by the clearing done after a whole frame is consumed.
                System.arraycopy(data, 0, totalResponseDataBuff, currentResponseLen, data.length);
                currentResponseLen = currentResponseLen + data.length;
                printCycleLog(4, TAG, "currentResponseLen:" + currentResponseLen);
                // A frame needs at least 8 bytes before anything is parsed: 4 header bytes, 2 CRC
                // bytes and a 2-byte length, low byte first; shorter input waits for more chunks.
                if (currentResponseLen < 8) {
                    return;
                }

                byte[] dataLenBuff = new byte[2];

                if (currentResponseLen >= 4) {
                    byte[] msgHeaderBuffer = new byte[4];
                    System.arraycopy(totalResponseDataBuff, 0, msgHeaderBuffer, 0, msgHeaderBuffer.length);
                    printCycleLog(4, TAG, "respMessageHeader:" + ByteUtil.bytes2HexString(msgHeaderBuffer));
                    // A wrong header discards everything buffered, so the next chunk is treated as
                    // the start of a new frame.
                    if (ByteUtil.comparabytes(respMessageHeader, msgHeaderBuffer, msgHeaderBuffer.length) != 0) {
                        resetData();//检查报文格式出错全重置
                        sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_Format, getErrorMessage(RequestFail_Error_Format));
                        return;
                    }
                }

                if (currentResponseLen >= 8) {
                    // Bytes 6..7 hold the payload length, low byte first as in the request
                    // frames; for example 15 00 gives responseDataLen 21, so the whole frame is
                    // 29 bytes.
                    System.arraycopy(totalResponseDataBuff, 6, dataLenBuff, 0, 2);
                    printCycleLog(4, TAG, "dataLenBuff>=8: " + ByteUtil.bytes2HexString(dataLenBuff));
                    responseDataLen = ByteUtil.bigEndianConvertToInt(new byte[]{dataLenBuff[1], dataLenBuff[0]}, 2);
                    printCycleLog(4, TAG, "responseDataLen: " + responseDataLen);
                }

                printCycleLog(4, TAG, "currentResponseLen  Start: " + currentResponseLen);
                // Waits until the header, CRC, length and payload are all present; for example, a
                // responseDataLen of 21 needs 29 buffered bytes, and a 20-byte buffer returns to
                // wait for the next chunk.
                if (currentResponseLen < responseDataLen + 8) {
                    return;
                }

                //接收报文完成

                responseDataBuff = new byte[responseDataLen];
                // The payload starts right after the 2 length bytes, at offset 8.
                System.arraycopy(totalResponseDataBuff, 8, responseDataBuff, 0, responseDataBuff.length);
                printCycleLog(4, TAG, "responseDataBuff: " + ByteUtil.bytes2HexString(responseDataBuff));

                // The header copy and the CRC copy below are only logged or compared; the header
                // has already been checked above.
                byte[] STXBuff = new byte[4];
                System.arraycopy(totalResponseDataBuff, 0, STXBuff, 0, 4);
                printCycleLog(4, TAG, "STXBuff: " + ByteUtil.bytes2HexString(STXBuff));

                byte[] CRCBuff = new byte[2];
                System.arraycopy(totalResponseDataBuff, 4, CRCBuff, 0, 2);
                printCycleLog(4, TAG, "CRCBuff: " + ByteUtil.bytes2HexString(CRCBuff));

                //校验CRC
                byte[] CRCResouceBuff = new byte[dataLenBuff.length + responseDataBuff.length];
                // The CRC covers the 2 length bytes followed by the payload. ByteUtil.CrcCall
                // returns it as a hex string, which is turned back into bytes and compared with
                // frame bytes 4..5.
                System.arraycopy(dataLenBuff, 0, CRCResouceBuff, 0, dataLenBuff.length);
                System.arraycopy(responseDataBuff, 0, CRCResouceBuff, dataLenBuff.length, responseDataBuff.length);
                printCycleLog(4, TAG, "CRCResouceBuff:" + ByteUtil.bytes2HexString(CRCResouceBuff));
                byte[] CRCBuff2 = ByteUtil.hexString2Bytes(ByteUtil.CrcCall(CRCResouceBuff));
                if (ByteUtil.comparabytes(CRCBuff, CRCBuff2, CRCBuff.length) != 0) {
                    resetData();//CRC校验出错全重置
                    printCycleLog(4, TAG, "CRC校验失败");
                    sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_CRC, getErrorMessage(RequestFail_Error_CRC));
                    return;
                }

                // Payload layout: byte 0 is the module code, byte 1 the function code, bytes 2..3
                // the status, and the rest is TLV data; for example, responseDataLen 21 leaves 17
                // data bytes.
                byte[] moduleCodeBuff = new byte[1];
                byte[] functionCodeBuff = new byte[1];
                byte[] commandStatusBuff = new byte[2];
                //4代表模块代码，命令代码，命令状态长度总和
                byte[] dataBuff = new byte[(responseDataLen - 4)];
                System.arraycopy(responseDataBuff, 0, moduleCodeBuff, 0, 1);
                System.arraycopy(responseDataBuff, 1, functionCodeBuff, 0, 1);
                System.arraycopy(responseDataBuff, 2, commandStatusBuff, 0, 2);
                System.arraycopy(responseDataBuff, 4, dataBuff, 0, dataBuff.length);

                //清空资源
                Arrays.fill(totalResponseDataBuff, (byte) 0);
                // The frame is consumed here, so a later chunk starts a new frame even if a branch
                // below returns early.
                currentResponseLen = 0;
                responseDataBuff = new byte[0];

                // Both status bytes must be zero; anything else is reported as a response error
                // (13) after a reset.
                if (commandStatusBuff[0] != 0x00 || commandStatusBuff[1] != 0x00) {
                    resetData();//数据响应出错全重置
                    printCycleLog(4, TAG, "数据响应失败");
                    sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_Status, getErrorMessage(RequestFail_Error_Status));
                    return;
                }

                // The do-while(false) block lets each recognised reply type break out; a frame
                // that matches neither branch ends without posting any message.
                do {
                    // Module code 0x15 with function 0x01 is the battery reply.
                    if (moduleCodeBuff[0] == 0x15 && functionCodeBuff[0] == 0x01) {
                        String respData = ByteUtil.bytes2HexString(dataBuff);
                        printCycleLog(4, TAG, "电池信息应答数据:" + respData);
                        List<TLV> tlvList = mTLVTools.unpack(respData);
                        if (tlvList != null && tlvList.size() > 0) {

                            //D0--电池电量百分比  D1--电压  D2---充电检测
                            // D0、D2一般是必返回的，建议赋值，D1可能返回也可能不返回
                            String tlvD0 = mTLVTools.TLV_Find("D0", respData);
                            String tlvD2 = mTLVTools.TLV_Find("D2", respData);

                            LogHelper.e(TAG, "D0:" + tlvD0 + "\nD2:" + tlvD2);

                            int tlvD2Int = 0;
                            boolean isCharg = false;

                            // The counter is bumped before the refresh test, so with a non-zero
                            // level the 5th, 10th, 15th replies re-read D0.
                            batteryCounter++;
                            if (!TextUtils.isEmpty(tlvD2)) {
                                byte[] tlvD2Buffer = ByteUtil.hexString2Bytes(tlvD2);
                                // A D2 value of 1 means charging; any other value, or a missing
                                // D2, counts as not charging.
                                tlvD2Int = ByteUtil.bigEndianConvertToInt(tlvD2Buffer, tlvD2Buffer.length);

                                //充电状态计算
                                String isCharging = tlvD2Int == 1 ? "dcin" : "dcout";
                                isCharg = tlvD2Int == 1;
                                printCycleLog(4, TAG, "batteryCounter:" + batteryCounter + "==tlvD2Int:" + tlvD2Int + "\nisCharging:" + isCharging);
                            }
                            // With level 0 the value is read on every reply; otherwise, for
                            // example, counters 6 to 9 reuse the level read at 5, and counter 10
                            // reads a new one.
                            if (batteryLevel == 0 || batteryCounter % 5 == 0) {
                                if (!TextUtils.isEmpty(tlvD0)) {
                                    byte[] tlvD0Buffer = ByteUtil.hexString2Bytes(tlvD0);
                                    int tlvD0Int = ByteUtil.bigEndianConvertToInt(tlvD0Buffer, tlvD0Buffer.length);
                                    //电量百分比计算
                                    batteryLevel = convertPower(tlvD0Int, isCharg);
                                    printCycleLog(4, TAG, "tlvD0Int:" + tlvD0Int + "==batteryCounter:" + batteryCounter + "==电量:" + batteryLevel);
                                    if (batteryCounter > 100000000) {
                                        LogHelper.e(TAG, "batteryCounter reset:" + batteryCounter);
                                        batteryCounter = 0;
                                    }
                                }
                            }
                            // resetData clears isSending before the success is posted, so the next
                            // scheduled poll is not skipped as busy.
                            resetData();
                            if (mHandler != null) {
                                Map<String, Object> respMap = new HashMap<>();
                                int newbatteryLevel = batteryLevel;
                                if (isTrans) {
                                    newbatteryLevel = toTrans(batteryLevel);
                                }
                                respMap.put("BatteryLevel", newbatteryLevel);
                                // BatteryStatus is 0 while charging and 1 otherwise, the reverse
                                // of the isCharg flag.
                                respMap.put("BatteryStatus", isCharg ? 0 : 1);
                                sendCallBackDataByHandle(RequestBatteryInfoSuccess, respMap);
                            }
                        } else {
                            // An empty or unparsable TLV list is reported as a response data error
                            // (14).
                            resetData();
                            printCycleLog(4, TAG, "数据格式错误 end：" + respData);
                            cancelTimer();
                            sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_ResponseData, getErrorMessage(RequestFail_Error_ResponseData));
                        }
                        break;
                    }

                    // Module code 0x09 with function 0x01 is the version reply.
                    if (moduleCodeBuff[0] == 0x09 && functionCodeBuff[0] == 0x01) {
                        String respData = ByteUtil.bytes2HexString(dataBuff);
                        LogUtil.printLog(4, TAG, "模块版本应答数据:" + respData);
                        List<TLV> tlvList = mTLVTools.unpack(respData);

                        if (tlvList != null && tlvList.size() > 0) {
                            //D0--模块版本
                            String tlvD0 = mTLVTools.TLV_Find("D0", respData);
                            LogUtil.printLog(6, TAG, "Module Ver:" + tlvD0);

                            if (mHandler != null) {
                                // Removing both pending messages stops the 1000 ms timeout armed
                                // by getModuleVersion from reporting an empty version after this
                                // success. A reply with no TLV items removes nothing, so that
                                // timeout later calls onVersionInfo with "".
                                mHandler.removeMessages(RequestModuleVersionFail);
                                mHandler.removeMessages(RequestModuleVersionTimeOut);
                            }
                            // The D0 hex is turned into bytes and decoded as text with the
                            // platform default charset; a missing D0 yields "".
                            sendCallBackDataByHandle(RequestModuleVersionSuccess, TextUtils.isEmpty(tlvD0) ? "" : new String(ByteUtil.hexString2Bytes(tlvD0)));

                        }
                        break;
                    }
                } while (false);
            } catch (Exception e) {
                // Any exception while parsing, including a bad length or bad hex, resets the
                // buffer and is reported as a format error (11).
                e.printStackTrace();
                printCycleLog(4, TAG, "Serial Receive  数据格式错误：" + e.toString());
                cancelTimer();
                resetData();
                sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_Format, getErrorMessage(RequestFail_Error_Format));
            }
        }

        @Override
        public void onFail(String code, String msg) {
            // Failures reported by SerialPortTool clear the buffer and the busy flag here.
            LogHelper.e(TAG, "SerialPort receive:" + code + "==" + msg);
            resetData();
            int errorCode = RequestFail_Error_Status;
            try {
                // The code string is used as the error code when it parses as an integer;
                // otherwise the response error code (13) is sent with the original message.
                errorCode = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendCallBackDataByHandle(RequestBatteryInfoFail, errorCode, msg);
        }
    };


    /**
     * Holds the manager through a WeakReference, so queued messages do not keep it reachable;
     * messages that arrive after it is collected are ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RfidReaderMange> mRfidReaderMangeWR;

        public MyHandler(RfidReaderMange mRfidReaderMange, Looper looper) {
            super(looper);
            mRfidReaderMangeWR = new WeakReference<>(mRfidReaderMange);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (mRfidReaderMangeWR.get() != null) {
                mRfidReaderMangeWR.get().onHandleMessage(msg);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on the main looper for every posted message, so all callbacks and all poll rescheduling
     * happen on that thread.
     */
    private void onHandleMessage(@NonNull Message msg) {

        switch (msg.what) {
            case RequestBatteryInfoWhat:
                requestBatteryInfo();
                break;
            case RequestBatteryInfoFail: {
                // Stops the read timer and clears the buffer and busy flag before deciding
                // anything, so a late chunk cannot be joined to a failed frame.
                cancelTimer();
                mHandler.removeMessages(RequestBatteryInfoTimeOut);
                resetData();
                boolean isNormal = isModuleIsNormal();
                LogHelper.e(TAG, "requestBatteryInfoFail:>>>>" + requestFlag + ">>isNormal:" + isNormal);
                // A one-shot read reports the code and message straight to mCallBack; only polls
                // update the error bookkeeping below.
                if (requestFlag == 1) {
                    if (mCallBack != null)
                        mCallBack.onFail(msg.arg1 + "", (String) msg.obj);
                } else {
                    addErrorCount++;
                    printCycleLog(4, TAG, "RequestBatteryInfoFail addErrorCount:" + addErrorCount + ">>" + isLastSuccess);
                    // For example, after a success, failures one and two only count; if the third
                    // carries an IO (3), timeout (15) or PIN (5) code, the port is marked closed
                    // and flagged for closing. Clearing isLastSuccess stops this from repeating
                    // until the next success.
                    if (isLastSuccessFlag && addErrorCount % 3 == 0 && isLastSuccess && (msg.arg1 == RequestFail_Error_IO || msg.arg1 == RequestFail_Error_TimeOut || msg.arg1 == RequestFail_Error_PIN)) {//关闭串口
                        isLastSuccess = false;
                        isOpenSerial = false;
                        isNeedCloseSerialPort = true;
                    }
                    // Attached but failing reports "3", detached reports "1". An attached module
                    // reports only on even counts, so a single failure after a success does not
                    // change the status, while a detach is reported at once.
                    String tmpStatus = isNormal ? "3" : "1";
                    if (!TextUtils.equals(lastModuleStatusVal, tmpStatus) && (!isNormal || addErrorCount % 2 == 0)) {
                        sendCallBackDataByHandle(ModuleStatusWhat, tmpStatus);
                        lastModuleStatusVal = tmpStatus;
                    }
                    //OTG Host模式未开启则标记串口未打开
                    if (isNormal && !DeviceHelper.getInstance().isEnableOtg(defaultNodeName)) {
                        LogUtil.printLog(5, TAG, "Host 模式关闭");
                        isOpenSerial = false;
                    }
                }
                // The count is cleared when detached, and also once it passes 999, which keeps the
                // modulo checks cycling.
                if (!isNormal || addErrorCount > 999) {
                    addErrorCount = 0;
                }
                // Failed polls retry after the poll interval and only while the module is attached; a
                // detached module stops the loop until the uevent observer restarts it.
                if (isStartActiveRequestBatteryInfo && isNormal) {
                    mHandler.removeMessages(RequestBatteryInfoWhat);
                    mHandler.sendEmptyMessageDelayed(RequestBatteryInfoWhat, intervalTime);
                }
                // With more than two tools held, the extra ones are closed on a new thread,
                // keeping the last one.
                if (mSerialPortToolList.size() > 2) {
                    mHandler.sendEmptyMessage(CloseSerialPortWhat);
                }
                break;
            }
            case RequestBatteryInfoSuccess:
                // Success also cancels the read timer, so it cannot report a timeout for the frame
                // just handled.
                cancelTimer();
                mHandler.removeMessages(RequestBatteryInfoTimeOut);
                printCycleLog(4, TAG, requestFlag + ">>>RequestBatteryInfoSuccess:" + msg.obj + "\nisStartActiveRequestBatteryInfo:" + isStartActiveRequestBatteryInfo);
                if (requestFlag == 1 && msg.obj instanceof Map) {
                    if (mCallBack != null)
                        mCallBack.onReadBatteryInfo((Map) msg.obj);
                } else {
                    // A polling success restarts the failure count and re-arms the close rule
                    // through isLastSuccess.
                    addErrorCount = 0;

                    isLastSuccess = true;
                    // The "2" status is sent only when the last reported status differs, so
                    // repeated successes do not repeat the callback.
                    if (!TextUtils.equals(lastModuleStatusVal, "2")) {
                        sendCallBackDataByHandle(ModuleStatusWhat, "2");
                    }
                    if (mActiveCallBack == null) {
                        printCycleLog(4, TAG, "mActiveCallBack is Null");
                    }
                    if (mActiveCallBack != null && msg.obj instanceof Map) {
                        printCycleLog(4, TAG, "onReadBatteryInfo Call Back .start:" + mActiveCallBack);
                        mActiveCallBack.onReadBatteryInfo((Map) msg.obj);
                    }
                }
                if (isStartActiveRequestBatteryInfo) {
                    mHandler.removeMessages(RequestBatteryInfoWhat);
                    mHandler.sendEmptyMessageDelayed(RequestBatteryInfoWhat, intervalTime);
                }
                // Recorded for both request types, so a one-shot success also suppresses the next
                // "2" report from polling.
                lastModuleStatusVal = "2";
                break;
            case RequestBatteryInfoTimeOut: {
                // Same steps as the failure case above, applied when a timeout message arrives.
                cancelTimer();
                mHandler.removeMessages(RequestBatteryInfoTimeOut);
                resetData();
                boolean isNormal = isModuleIsNormal();
                printCycleLog(6, TAG, "RequestBatteryInfoTimeOut" + requestFlag + ">>isNormal:" + isNormal);
                if (requestFlag == 1) {
                    if (mCallBack != null)
                        mCallBack.onFail(msg.arg1 + "", (String) msg.obj);
                } else {
                    addErrorCount++;
                    printCycleLog(4, TAG, "RequestBatteryInfoTimeOut addErrorCount:" + addErrorCount + ">>" + isLastSuccess);
                    if (isLastSuccessFlag && addErrorCount % 3 == 0 && isLastSuccess && (msg.arg1 == RequestFail_Error_IO || msg.arg1 == RequestFail_Error_TimeOut || msg.arg1 == RequestFail_Error_PIN)) {//关闭串口
                        isLastSuccess = false;
                        isOpenSerial = false;
                        isNeedCloseSerialPort = true;
                    }

                    String tmpStatus = isNormal ? "3" : "1";
                    if (!TextUtils.equals(lastModuleStatusVal, tmpStatus) && (!isNormal || addErrorCount % 2 == 0)) {
                        sendCallBackDataByHandle(ModuleStatusWhat, tmpStatus);
                        lastModuleStatusVal = tmpStatus;
                    }
                    //OTG Host模式未开启则标记串口未打开
                    if (isNormal && !DeviceHelper.getInstance().isEnableOtg(defaultNodeName)) {
                        LogUtil.printLog(5, TAG, "Host 模关闭");
                        isOpenSerial = false;
                    }
                }
                if (!isNormal || addErrorCount > 999) {
                    addErrorCount = 0;
                }
                if (isStartActiveRequestBatteryInfo && isNormal) {
                    mHandler.removeMessages(RequestBatteryInfoWhat);
                    mHandler.sendEmptyMessageDelayed(RequestBatteryInfoWhat, intervalTime);
                }
                if (mSerialPortToolList.size() > 2) {
                    mHandler.sendEmptyMessage(CloseSerialPortWhat);
                }
                break;
            }
            case OpenSerialPortWhat: {
                printCycleLog(4, TAG, "openSerialPort Flag:" + openSerialPortFlag);
                // Runs openSerialPort, including its one-second sleep, on the main looper thread.
                openSerialPort();
                break;
            }
            case ModuleStatusWhat: {
                LogUtil.printLog(6, TAG, "onModuleStatus:" + msg.obj);
                if (mActiveCallBack != null) {
                    mActiveCallBack.onModuleStatus((String) msg.obj);
                }
                break;
            }
            case CloseSerialPortWhat:
                // Closes every held tool except the last one, on a new thread.
                closeSerialPortThread(false);
                break;
            case RequestModuleVersionSuccess: {
                LogUtil.printLog(6, TAG, "RequestModuleVersionSuccess:" + msg.obj);
                if (mRfidModuleVersionInfoCallBack != null) {
                    mRfidModuleVersionInfoCallBack.onVersionInfo((String) msg.obj);
                }
                break;
            }
            // Both outcomes report an empty version string to the version callback.
            case RequestModuleVersionFail:
            case RequestModuleVersionTimeOut: {
                LogUtil.printLog(4, TAG, "RequestModuleVersionFail:" + msg.obj);
                if (mRfidModuleVersionInfoCallBack != null) {
                    mRfidModuleVersionInfoCallBack.onVersionInfo("");
                }
                break;
            }

            default:
                break;
        }
    }

    private RfidReaderMange() {

    }

    /**
     * Creates the instance on first call; after release the next call creates a new one.
     */
    public static RfidReaderMange getInstance() {
        if (instance == null) {
            instance = new RfidReaderMange();
        }
        return instance;
    }

    /**
     * The model string is fixed and returned only after initialize; otherwise the result is empty.
     */
    public String getRfidModel() {
        if (isInitialize) {
            return "RFDT50";
        }
        return "";
    }

    /**
     * 初始化方法
     */
    public int initialize(Context mContext) {
        try {
            LogPath.createDefaultFile(mContext);
            LogUtil.printLog(1, TAG, " initialize start:" + isInitialize);
            // A repeat call returns 0 without creating a new handler or resetting any state.
            if (isInitialize) {
                return 0;
            }
            // Binds the handler to the context's main looper, which is why every callback runs on
            // the main thread.
            mHandler = new MyHandler(this, mContext.getMainLooper());
            this.mContext = mContext;
            isInitialize = true;
            isSending = false;
            isFirstGet = true;
            batteryLevel = 0;
            batteryCounter = 0;
            isLastSuccess = false;
            // This check comes after isInitialize is set, so a busy result (9) still leaves the
            // manager initialized, and a later call returns 0.
            if (isOpenSerialIng) {
                return RequestFail_Error_Busy;
            }
            openSerialPortFlag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns 0 unless an exception was thrown before isInitialize was set, in which case it
        // returns 10.
        return isInitialize ? 0 : RequestFail_Error_Initilize;
    }

    /**
     * Called before each send and after each outcome; clearing isSending lets the next request
     * through.
     */
    private void resetData() {
        Arrays.fill(totalResponseDataBuff, (byte) 0);
        currentResponseLen = 0;
        responseDataBuff = new byte[0];
        isSending = false;
    }

    /**
     * 打开串口
     */
    private int openSerialPort() {
        int iRet = -1;
        try {
            // A detached module returns PIN (5) without touching host mode or the ports.
            boolean isNormal = isModuleIsNormal();
            printCycleLog(1, TAG, "ModuleIsNormal:" + isNormal);
            if (!isNormal) {
                return RequestFail_Error_PIN;
            }

            isOpenSerialIng = true;
            iRet = DeviceHelper.getInstance().enableOtg(true, defaultNodeName, enableOtgHost);
            printCycleLog(4, TAG, "enableOtg:" + iRet);
            // Only 0 and 1 from enableOtg count as success. The OpenFail code set here is
            // overwritten by the open result below, so the return value depends on opening the
            // port alone.
            if (iRet != 0 && iRet != 1) {
                //打开otg Host模式失败
                isOpenSerial = false;
                isOpenSerialIng = false;
                iRet = RequestFail_Error_OpenFail;
            }
            //延时1秒再打开串口
            SystemClock.sleep(1000);
            mSerialPortTool = new SerialPortTool();
            List<String> pathNameList = new ArrayList<>();
            // Eleven candidate paths, /dev/ttyUSB0 to /dev/ttyUSB10, are handed to SerialPortTool,
            // which chooses the one to open.
            for (int i = 0; i < 11; i++) {
                pathNameList.add("/dev/ttyUSB" + i);
            }
            iRet = mSerialPortTool.openSerialPort(pathNameList, defaultSpeed);
            printCycleLog(1, TAG, "openSerialPort:" + iRet);
            // Only a result of 0 marks the port open; any other code is returned to the caller,
            // which maps it with getErrorMessage.
            isOpenSerial = iRet == 0;
            if (isOpenSerial) {
                mSerialPortTool.setOnListener(mSerialPortListener);
                //添加mSerialPortTool集合
                if (mSerialPortToolList.size() > 0) {
                    try {
                        // The previous tool's timer callbacks are removed, so only the newest
                        // tool's timer stays active; the previous tool stays in the list until it
                        // is closed.
                        mSerialPortToolList.get(mSerialPortToolList.size() - 1).removeTimerCallbacks();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mSerialPortToolList.add(mSerialPortTool);
            }
            isOpenSerialIng = false;
        } catch (Exception e) {
            e.printStackTrace();
            isOpenSerial = false;
            isOpenSerialIng = false;
            printCycleLog(4, TAG, "openSerialPort EE:" + iRet);
        }
        return iRet;
    }

    /**
     * 读电池信息
     */
    private void readBatteryInfo(int timeOut, RfidReaderMangeCallBack mCallBack) {
        // One-shot read with a caller-chosen timeout; busy or uninitialized callers get an
        // immediate onFail.
        try {
            if (!isInitialize) {
                if (mCallBack != null)
                    mCallBack.onFail(RequestFail_Error_Initilize + "", getErrorMessage(RequestFail_Error_Initilize));
                return;
            }
            if (isSending) {
                if (mCallBack != null)
                    mCallBack.onFail(RequestFail_Error_Busy + "", getErrorMessage(RequestFail_Error_Busy));
                return;
            }
            requestFlag = 1;
            if (mHandler != null) {
                mHandler.removeMessages(RequestBatteryInfoWhat);//移除主动请求
            }
            this.mCallBack = mCallBack;
            this.timeOut = timeOut;
            // When the port is closed, this only posts an open request to the handler and returns
            // without sending.
            if (!isOpenSerial) {
                if (isOpenSerialIng)//正在打开串口 return
                    return;
                if (mHandler != null) {
                    openSerialPortFlag = 2;
                    mHandler.sendEmptyMessage(OpenSerialPortWhat);
                }
                return;
            }
            readBatteryInfoRequest();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "sendDataBySerialPort EE:" + e.toString());
            sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_IO, getErrorMessage(RequestFail_Error_IO));
        }
    }

    /**
     * 读电池信息
     * 请求是否成功
     */
    private void readBatteryInfoRequest() {
        // Sends the battery request on the calling thread and reports a send error code through
        // the failure handler.
        LogHelper.e(TAG, "readBatteryInfoRequest start");
        try {

            resetData();
            // Timed before the send, so that a fast reply cannot cancel the timer before it runs.
            reStartTimer(timeOut);
            byte[] sendDataBuffer = ByteUtil.hexString2Bytes(defaultRequestData);
            int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
            LogHelper.e(TAG, "sendBuffData:" + iRet);
            if (iRet == 0) {
                //发送成功
                isSending = false;
            } else {
                sendCallBackDataByHandle(RequestBatteryInfoFail, iRet, getErrorMessage(iRet));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "readBatteryInfoRequest EE:" + e.toString());
            sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_IO, getErrorMessage(RequestFail_Error_IO));
        }
    }

    private void readBatteryInfo(RfidReaderMangeCallBack mCallBack) {
        // One-shot read that runs the same pool task as polling, but with requestFlag 1 and the
        // default timeout.
        try {
            if (!isInitialize) {
                if (mCallBack != null)
                    mCallBack.onFail(RequestFail_Error_Initilize + "", getErrorMessage(RequestFail_Error_Initilize));
                return;
            }
            if (isSending) {
                if (mCallBack != null)
                    mCallBack.onFail(RequestFail_Error_Busy + "", getErrorMessage(RequestFail_Error_Busy));
                return;
            }
            requestFlag = 1;
            if (mHandler != null) {
                mHandler.removeMessages(RequestBatteryInfoWhat);//移除主动请求
            }
            this.mCallBack = mCallBack;
            timeOut = defaultTimeOut;
            requestBatteryInfo(requestFlag);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "sendDataBySerialPort EE:" + e.toString());
            sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_IO, getErrorMessage(RequestFail_Error_IO));
        }
    }

    /**
     * 开启主动读电池
     */
    public int startMonitorModuleInfo(RfidReaderMangeModuleInfoCallBack mModuleInfoCallBack) {
        // Returns -1 before initialize and 0 otherwise; a second call keeps the first callback and
        // starts nothing new.
        LogUtil.printLog(TAG, "startMonitorModuleInfo:" + isInitialize);
        if (!isInitialize) {
            return -1;
        }
        if (isStartActiveRequestBatteryInfo) {
            return 0;
        }
        this.mActiveCallBack = mModuleInfoCallBack;
        isStartActiveRequestBatteryInfo = true;
        startModuleStatus();
        requestBatteryInfo();//主动读取电池
        return 0;
    }


    private boolean isModuleIsNormal() {
        // The module counts as attached only when the pogoid event node exists and the pogo_id
        // setting, trimmed, equals "0"; any exception counts as detached.
        try {
            if (!new File("/sys/devices/virtual/pogoid_event/pogoid_event/pogoid").exists()) {
                return false;
            }
            DeviceManager mDeviceManager = new DeviceManager();
            String status = mDeviceManager.getSettingProperty("File-/sys/class/pogo/pogo_pin/pogo_id");
            if (TextUtils.isEmpty(status)) {
                status = "";
            } else {
                status = status.trim();
            }
            return TextUtils.equals(status, "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Time of the last attach uevent; an attach event within 1500 ms of the previous one leaves
     * isSending unchanged.
     */
    private long lastStartModule = 0;
    private UEventObserver mUEventObserver;

    /**
     * 开启模块状态监控
     **/
    private void startModuleStatus() {
        LogUtil.printLog("ModuleStatus", "start ModuleStatus");
        // Sends the current attach status once, then follows uevents. Without the node, or on any
        // Throwable, it sends "-1" instead.
        try {

            if (new File("/sys/devices/virtual/pogoid_event/pogoid_event/pogoid").exists()) {
                LogUtil.printLog(TAG, "ModuleStatus UEventObserver to node start");
                DeviceManager mDeviceManager = new DeviceManager();
                String status = mDeviceManager.getSettingProperty("File-/sys/class/pogo/pogo_pin/pogo_id");
                LogUtil.printLog("ModuleStatus Start URvService", "status:" + status);
                if (TextUtils.isEmpty(status)) {
                    status = "";
                } else {
                    status = status.trim();
                }
                // Anything other than "0", including an empty setting, maps to "1" (detached).
                status = TextUtils.equals(status, "0") ? "0" : "1";
                if (!TextUtils.equals(status, lastModuleStatusVal)) {
                    sendCallBackDataByHandle(ModuleStatusWhat, status);
                    lastModuleStatusVal = status;
                }
                // On each matching uevent the pogo_id is read again. A detach resets the error
                // count, turns host mode off and closes the extra tools; an attach marks the port
                // closed so that the immediate poll reopens it.
                mUEventObserver = new UEventObserver() {
                    @Override
                    public void onUEvent(UEvent event) {
                        String status = mDeviceManager.getSettingProperty("File-/sys/class/pogo/pogo_pin/pogo_id");
                        LogUtil.printLog("ModuleStatus URvService", "status:" + status);
                        if (TextUtils.isEmpty(status)) {
                            status = "";
                        } else {
                            status = status.trim();
                        }
                        boolean isNormal = TextUtils.equals(status, "0");//true 连接 false 断开
                        status = isNormal ? "0" : "1";
                        if (!TextUtils.equals(status, lastModuleStatusVal)) {
                            sendCallBackDataByHandle(ModuleStatusWhat, status);
                            lastModuleStatusVal = status;
                        }
                        if (!isNormal) {
                            addErrorCount = 0;
                            int iRet = DeviceHelper.getInstance().enableOtg(false, defaultNodeName, disableOtgHost);
                            LogUtil.printLog(1, TAG, "ModuleStatus enableOtg false:" + iRet);
                        }
                        if (mHandler != null) {
                            if (isNormal) {
                                isOpenSerial = false;
                                // For example, two attach events 800 ms apart: the first clears
                                // isSending and the second leaves it as it is.
                                if (System.currentTimeMillis() - lastStartModule > 1500) {
                                    LogHelper.w("ModuleStatus", "isSending = false");
                                    isSending = false;
                                }
                                lastStartModule = System.currentTimeMillis();
                                mHandler.removeMessages(RequestBatteryInfoWhat);
                                mHandler.sendEmptyMessage(RequestBatteryInfoWhat);
                            } else {
                                mHandler.sendEmptyMessage(CloseSerialPortWhat);
                            }
                        }
                    }
                };
                // Only uevents whose DEVPATH matches the pogoid event device reach onUEvent.
                mUEventObserver.startObserving("DEVPATH=/devices/virtual/pogoid_event/pogoid_event");
                // Returning here skips the "-1" status posted below.
                return;
            }
            LogUtil.printLog(TAG, "ModuleStatus UEventObserver NO node");
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.printLog(TAG, "UEventObserver EE:" + e.toString());
        }
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ModuleStatusWhat;
            msg.obj = "-1";
            mHandler.sendMessage(msg);
        }
    }


    /**
     * 读电池信息请求
     */
    private void requestBatteryInfo() {
        // Polling read. It is also the target of every RequestBatteryInfoWhat message, whether
        // posted by the handler's rescheduling or by the uevent observer.
        printCycleLog(1, TAG, "requestBatteryInfo Start:" + isOpenSerial + ">>isOpenSerialIng:" + isOpenSerialIng + ">>isSending:" + isSending);
        requestFlag = 0;
        // While a port is opening or a frame is outstanding, this call is skipped entirely and no
        // failure is posted.
        if (isOpenSerialIng || isSending) {//正在打开串口或者正在发送
            return;
        }
        ThreadPool.getInstantiation().addParallelTask(new Runnable() {
            @Override
            public void run() {
                try {
                    printCycleLog(4, TAG, "Thread Start:" + isOpenSerial + ">>" + isNeedCloseSerialPort);
                    recordReadCounter++;
                    if (!isOpenSerial) {
                        // A close flagged by the failure handler is carried out here, just before
                        // reopening, so the stale port is released first.
                        if (isNeedCloseSerialPort) {//需要重新打开
                            closeSerialPort(mSerialPortTool);
                        }
                        int iRet = openSerialPort();
                        printCycleLog(4, TAG, "requestBatteryInfo openSerialPort:" + iRet);
                        // An open failure is reported with its own code; for example, a detached
                        // module posts PIN (5), "Not connected".
                        if (iRet != 0) {
                            sendCallBackDataByHandle(RequestBatteryInfoFail, iRet, getErrorMessage(iRet));
                            return;
                        }
                        isOpenSerial = iRet == 0;
                    }
                    // Checked again after opening, since the module can detach during the
                    // one-second wait.
                    if (!isModuleIsNormal()) {
                        sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_PIN, getErrorMessage(RequestFail_Error_PIN));
                        return;
                    }
                    //清空接收缓存 继续发送
                    resetData();
                    // Busy and timed before the send, so that a fast reply, which clears both,
                    // cannot come back before they are set.
                    reStartTimer(defaultTimeOut);
                    isSending = true;
                    byte[] sendDataBuffer = ByteUtil.hexString2Bytes(defaultRequestData);
                    int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                    printCycleLog(4, TAG, "requestBatteryInfo sendBuffData:" + iRet);
                    if (iRet == 0) {
                        //发送成功
                        timeOut = defaultTimeOut;
                    } else {
                        resetData();
                        sendCallBackDataByHandle(RequestBatteryInfoFail, iRet, getErrorMessage(iRet));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.e(TAG, "requestBatteryInfo ee:" + e.toString());
                    resetData();
                    sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_IO, getErrorMessage(RequestFail_Error_IO));
                }
                // Keeps the counter bounded; printCycleLog logs persistently again from 0.
                if (recordReadCounter > 100000) {
                    LogUtil.printLog(TAG, "recordReadCounter:" + recordReadCounter);
                    recordReadCounter = 0;
                }
            }
        });
    }

    /**
     * Same task as the polling version but with the caller's flag and without the log counter.
     */
    private void requestBatteryInfo(int flag) {
        LogHelper.i(TAG, "requestBatteryInfo Start:" + isOpenSerial + ">>isOpenSerialIng:" + isOpenSerialIng + ">>isSending:" + isSending);
        requestFlag = flag;
        if (isOpenSerialIng || isSending) {//正在打开串口或者正在发送
            return;
        }
        ThreadPool.getInstantiation().addParallelTask(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.e(TAG, "Thread Start:" + isOpenSerial + ">>" + isNeedCloseSerialPort);
                    if (!isOpenSerial) {
                        if (isNeedCloseSerialPort) {//需要重新打开
                            closeSerialPort(mSerialPortTool);
                        }
                        int iRet = openSerialPort();
                        LogHelper.e(TAG, "read openSerialPort:" + iRet);
                        if (iRet != 0) {
                            sendCallBackDataByHandle(RequestBatteryInfoFail, iRet, getErrorMessage(iRet));
                            return;
                        }
                        isOpenSerial = iRet == 0;
                    }
                    if (!isModuleIsNormal()) {
                        sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_PIN, getErrorMessage(RequestFail_Error_PIN));
                        return;
                    }
                    //清空接收缓存 继续发送
                    resetData();
                    // Busy and timed before the send, as in the polling version.
                    reStartTimer(defaultTimeOut);
                    isSending = true;
                    byte[] sendDataBuffer = ByteUtil.hexString2Bytes(defaultRequestData);
                    int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                    LogHelper.e(TAG, "sendBuffData:" + iRet);
                    if (iRet == 0) {
                        //发送成功
                        timeOut = defaultTimeOut;
                    } else {
                        resetData();
                        sendCallBackDataByHandle(RequestBatteryInfoFail, iRet, getErrorMessage(iRet));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.e(TAG, "requestBatteryInfo ee:" + e.toString());
                    resetData();
                    sendCallBackDataByHandle(RequestBatteryInfoFail, RequestFail_Error_IO, getErrorMessage(RequestFail_Error_IO));
                }
            }
        });
    }

    /**
     * Each overload drops the message while the handler is null, that is, before initialize and
     * after release.
     */
    private void sendCallBackDataByHandle(int what, Object obj) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Puts the error code in arg1 and the text in obj; the handlers read them back in that form.
     */
    private void sendCallBackDataByHandle(int what, int code, String data) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = code;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Delayed form, used for the version timeout so that it can be removed by its message code.
     */
    private void sendCallBackDataByHandle(int what, int code, String data, long delayMillis) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = code;
            msg.obj = data;
            mHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Codes from SerialPortTool.sendBuffData and openSerialPort also pass through here, so any
     * value outside 0 to 15 becomes "Unknown error".
     */
    public String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Success";
            case RequestFail_Error_NewParameters:
                return "Invalid parameter";
            case RequestFail_Error_Permission:
                return "Permission denied";
            case RequestFail_Error_IO:
                return "Io Exception";
            case RequestFail_Error_Parameters:
                return "Parameter error";
            case RequestFail_Error_PIN:
                return "Not connected";
            case RequestFail_Error_Send:
                return "Failed to send";
            case RequestFail_Error_Null:
                return "Parameter empty";
            case RequestFail_Error_OpenFail:
                return "Host model open failed";
            case RequestFail_Error_Busy:
                return "Device busy";
            case RequestFail_Error_Initilize:
                return "Uninitialized";
            case RequestFail_Error_Format:
                return "Data Format Error";
            case RequestFail_Error_CRC:
                return "CRC verification failed";
            case RequestFail_Error_Status:
                return "Response error";
            case RequestFail_Error_ResponseData:
                return "Response data error";
            case RequestFail_Error_TimeOut:
                return "Time out";
            default:
                return "Unknown error";
        }
    }

    /**
     * 获取当前波特率
     **/
    public int getCurrentSpeed() {
        // Returns -1 until a port has been opened.
        if (mSerialPortTool != null) {
            return mSerialPortTool.getCurrentSpeed();
        }
        return -1;
    }

    /**
     * 获取当前串口路径
     **/
    public String getCurrentPathName() {
        if (mSerialPortTool != null) {
            return mSerialPortTool.getPathName();
        }
        return "";
    }

    /**
     * cancel timer
     **/
    private void cancelTimer() {
        LogHelper.w(TAG, "cancelTimer...");
        // Only the current tool's timer is affected; tools held in the list keep theirs until they
        // are closed.
        if (mSerialPortTool != null) {
            mSerialPortTool.cancelTimer();
        }

    }

    /**
     * 重启定时器计时
     **/
    private void reStartTimer(int time) {
        // Cancelling first replaces a pending timer instead of adding a second one.
        LogHelper.w(TAG, "reStartTimer...");
        if (mSerialPortTool != null) {
            mSerialPortTool.cancelTimer();
            mSerialPortTool.startTimer(time);
        }
    }

    // Pool threads add to it, close threads remove from it and the main thread reads it.
    private List<SerialPortTool> mSerialPortToolList = new CopyOnWriteArrayList<>();

    /**
     * 关闭
     **/
    private void closeSerialPort(SerialPortTool item) {
        try {
            // The flags are cleared even when nothing is closed. The port is closed only when the
            // module is attached and a tool is given; release passes null just to clear the flags.
            LogUtil.printLog(TAG, "closeSerialPort item start");
            isOpenSerial = false;
            isOpenSerialIng = false;
            isNeedCloseSerialPort = false;
            isSending = false;
            boolean isNormal = isModuleIsNormal();
            LogHelper.i(TAG, "ModuleStatus:" + isNormal);
            if (isNormal && item != null) {
                int iRet = item.close();
                LogHelper.e(TAG, "close Serial Port:" + iRet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void closeSerialPortThread(boolean isCloseAll) {
        //关闭集合
        new Thread(new Runnable() {
            @Override
            public void run() {
                printCycleLog(4, TAG, "closeSerialPortThread Start");
                closeSerialPort(isCloseAll);
            }
        }).start();

    }

    private void closeSerialPort(boolean isCloseAll) {
        // Closes the held tools; when not closing all, the last entry is left out.
        printCycleLog(4, TAG, "CloseSerialPort List Thread Start:" + isCloseAll);
        //关闭集合
        int maxSize = mSerialPortToolList.size();
        if (!isCloseAll) {
            maxSize--;
        }
        // Example: the list is [A, B, C] with C current on ttyUSB1, A on ttyUSB0 and B on ttyUSB1.
        // maxSize is 2, A is closed and removed and i steps back, then B, now at index 0, shares
        // C's path and is kept.
        for (int i = 0; i < maxSize; i++) {//非全部关闭时最后一个不关闭
            try {
                if (mSerialPortToolList.get(i) == null) {
                    continue;
                }
                if (isCloseAll) {
                    mSerialPortToolList.get(i).cancelTimer();
                    mSerialPortToolList.get(i).closeSerial();
                    mSerialPortToolList.remove(i);
                    // Decrementing both the limit and the index after a removal makes the loop
                    // look at the element that moved into this slot.
                    --maxSize;
                    --i;
                    continue;
                }
                // Tools on the same path as the current tool are kept open.
                if (mSerialPortTool == null || !TextUtils.equals(mSerialPortToolList.get(i).getPathName(), mSerialPortTool.getPathName())) {
                    mSerialPortToolList.get(i).cancelTimer();
                    mSerialPortToolList.get(i).closeSerial();
                    mSerialPortToolList.remove(i);
                    --maxSize;
                    --i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 重启模块
     **/
    public void rebootModule() {
        // Queues the reboot frame on the serial task queue, opening the port first if needed;
        // nothing waits for a reply, and every result is only logged.
        LogUtil.printLog(TAG, "rebootModule Start..");
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.e(TAG, "rebootModule Thread Start ");
                    if (!isOpenSerial) {
                        int iRet = openSerialPort();
                        LogUtil.printLog(TAG, "read reboot openSerialPort:" + iRet);
                        if (iRet != 0) {
                            return;
                        }
                        isOpenSerial = iRet == 0;
                    }
                    if (!isModuleIsNormal()) {
                        return;
                    }
                    byte[] sendDataBuffer = ByteUtil.hexString2Bytes(rebootModuleRequestData);
                    int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                    LogUtil.printLog(TAG, "rebootModule sendBuffData:" + iRet);

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printLog(TAG, "rebootModule ee:" + e.toString());
                }
            }
        });
    }

    /**
     * 使能RFID模块
     **/
    public void enableRFIDModule() {
        // Never opens the port itself. When the port is closed it waits two seconds and sends only
        // if another task has opened it by then.
        LogUtil.printLog(TAG, "enableRFIDModule Start..");
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                if (!isOpenSerial) {
                    SystemClock.sleep(2000);
                }
                try {
                    LogHelper.e(TAG, "enableRFIDModule Thread Start ");
                    if (!isModuleIsNormal()) {
                        return;
                    }
                    if (isOpenSerial) {
                        byte[] sendDataBuffer = ByteUtil.hexString2Bytes(enableRFIDModuleRequestData);
                        int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                        LogUtil.printLog(TAG, "enableRFIDModule sendBuffData:" + iRet);
                        if (iRet != 0) {
                            LogUtil.printLog(TAG, "enableRFIDModule send fail iRet == " + iRet);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printLog(TAG, "enableRFIDModule ee:" + e.toString());
                }
            }
        });
    }

    /**
     * 禁用RFID模块
     **/
    public void disableRFIDModule() {
        // Queued on the serial task queue, so release can wait for it to go out before closing the
        // ports.
        LogUtil.printLog(TAG, "disableRFIDModule Start..");
        // Taken at the call, so that release(), which clears it next, still sends the command.
        final boolean initialized = isInitialize;
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }
                try {
                    if (!isModuleIsNormal()) {
                        return;
                    }
                    // Sends only on an already open port; a closed port is not reopened for this
                    // command.
                    if (isOpenSerial) {
                        byte[] sendDataBuffer = ByteUtil.hexString2Bytes(disableRFIDRequestData);
                        int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                        LogUtil.printLog(TAG, "disableRFIDModule sendBuffData:" + iRet);
                        if (iRet != 0) {
                            LogUtil.printLog(TAG, "disableRFIDModule send fail iRet == " + iRet);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printLog(TAG, "disableRFIDModule ee:" + e.toString());
                }
            }
        });
    }

    /**
     * 获取模块版本信息
     **/
    public void getModuleVersion(RfidModuleVersionInfoCallBack mVersionInfoCallBack) {
        // Each call replaces the version callback, so only the latest caller receives the result.
        LogUtil.printLog(TAG, "getModuleVersion Start..");
        this.mRfidModuleVersionInfoCallBack = mVersionInfoCallBack;
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.e(TAG, "getModuleVersion Thread Start ");
                    if (!isOpenSerial) {
                        int iRet = openSerialPort();
                        LogUtil.printLog(TAG, "read openSerialPort:" + iRet);
                        if (iRet != 0) {
                            // A failure to open the port is reported with the timeout code (15)
                            // instead of the open error.
                            sendCallBackDataByHandle(RequestModuleVersionFail, RequestFail_Error_TimeOut, getErrorMessage(RequestFail_Error_TimeOut));
                            return;
                        }
                        isOpenSerial = iRet == 0;
                    }
                    if (!isModuleIsNormal()) {
                        sendCallBackDataByHandle(RequestModuleVersionFail, RequestFail_Error_PIN, getErrorMessage(RequestFail_Error_PIN));
                        return;
                    }
                    // The timeout is armed before the send, so that a fast reply, which removes it,
                    // cannot come back before it is set.
                    if (mHandler != null) {
                        mHandler.removeMessages(RequestModuleVersionTimeOut);
                        // Posts the timeout 1000 ms ahead; a version reply removes it, and
                        // otherwise it calls onVersionInfo with "".
                        sendCallBackDataByHandle(RequestModuleVersionTimeOut, RequestFail_Error_TimeOut, getErrorMessage(RequestFail_Error_TimeOut), 1000);
                    }
                    byte[] sendDataBuffer = ByteUtil.hexString2Bytes(getModuleVersionInfoRequestData);
                    int iRet = mSerialPortTool.sendBuffData(sendDataBuffer, sendDataBuffer.length);
                    LogHelper.w(TAG, "getModuleVersion sendBuffData:" + iRet);
                    if (iRet != 0) {
                        // A failed send removes the pending timeout, so the caller gets a single
                        // empty result instead of two.
                        if (mHandler != null) {
                            mHandler.removeMessages(RequestModuleVersionTimeOut);
                        }
                        sendCallBackDataByHandle(RequestModuleVersionFail, RequestFail_Error_Send, getErrorMessage(RequestFail_Error_Send));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printLog(TAG, "getModuleVersion ee:" + e.toString());

                }
            }
        });

    }

    /**
     * 设置开启logger 日志记录
     **/
    public void setEnableLog(boolean enable) {
        // Sets the shared static flag on LogHelper, so it applies to every user of that class.
        LogHelper.DEBUG = enable;
    }

    /**
     * 记录log
     **/
    private void printCycleLog(int level, String tag, String msg) {
        // For example, recordReadCounter values 0, 1200 and 2400 send the message to the
        // persistent log, and the values in between go to LogHelper; before the first poll the
        // counter is 0, so every message goes to the persistent log.
        if (recordReadCounter % PrintLogCycleCounter == 0) {
            LogUtil.printLog(level, tag, msg);
        } else {
            LogHelper.print(level, tag, msg);
        }
    }

    /**
     * 释放资源
     **/
    public void release() {
        LogUtil.printLog(TAG, "release:" + isInitialize + "======================================");
        // Queued before the isInitialize check; on an uninitialized manager the queued task sees
        // the false snapshot and returns.
        disableRFIDModule();
        if (!isInitialize) {
            return;
        }
        isLastSuccess = false;
        // The static reference is cleared now, while this object's background thread below keeps
        // closing its ports.
        instance = null;
        isInitialize = false;
        requestFlag = 0;
        isStartActiveRequestBatteryInfo = false;
        batteryCounter = 0;
        batteryLevel = 0;
        isFirstGet = true;
        mPowerPercentList.clear();
        long currentTimeMillis = System.currentTimeMillis();
        // Saves the last reported level and the release time in preferences before clearing
        // lastPercent.
        ConfigPrefsTool.putLong(mContext, "lastRfidBatteryTimeMillis", currentTimeMillis);
        ConfigPrefsTool.putInt(mContext, "lastRfidBattery", lastPercent);
        LogUtil.printLog(TAG, "convertPower release currentTimeMillis:" + currentTimeMillis + ">>lastPercent:" + lastPercent);
        lastPercent = 0;
        mErrorPowerCount = 0;
        addErrorCount = 0;
        resetData();
        if (mUEventObserver != null) {
            mUEventObserver.stopObserving();
            mUEventObserver = null;
        }
        final ThreadPool mThreadPool = ThreadPool.getInstantiation();
        if (mHandler != null) {
            // Queued polls and pending callbacks are dropped before the pool is stopped; the pool
            // is stopped only when a handler existed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mThreadPool.stopThreadPool();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogHelper.e(TAG, "release run");
                    // The disable command queued above goes out before the port is closed.
                    mThreadPool.awaitSerialTasks(5000);
                    isOpenSerial = false;
                    isSending = false;
                    // Host mode is turned off before the ports are closed.
                    int iRet = DeviceHelper.getInstance().enableOtg(false, defaultNodeName, disableOtgHost);
                    LogHelper.e(TAG, "disableOtg:" + iRet);
                    // With a null tool this only clears the open, opening, close-pending and
                    // sending flags.
                    closeSerialPort(null);
                    // Closes and removes every held tool, including the current one.
                    closeSerialPort(true);
                    LogUtil.printLog(TAG, "release end:======================================");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 电池百分比
     **/
    private int lastPercent = 0;
    private List<Integer> mPowerPercentList = new ArrayList<>();
    private static final int maxPowerCount = 200;
    private static final int maxErrorPowerCount = 10;
    private int mErrorPowerCount = 0;
    private static final int mPowerPercentScope = 5;

    /**
     * 电量值转换，直接返回模块上报值
     **/
    private int convertPower(int vol, boolean isCharging) {
        // Returns the module value unchanged and ignores the charging flag; lastPercent is what
        // release saves.
        lastPercent = vol;
        return vol;
    }

    /**
     * Values from 0 to 20 map to 0 and 21 to 100 are stretched onto 0 to 100, for example 60 gives
     * round(40 * 1.25) = 50 and 21 gives 1. Values outside 0 to 100 pass through unchanged.
     */
    private int toTrans(int batLev) {
        try {
            if (batLev >= 0 && batLev <= 20) {
                return 0;
            } else if (batLev > 20 && batLev <= 100) {
                return (int) Math.round((batLev - 20) * 1.25);
            } else {
                return batLev;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return batLev;
        }
    }


}
