/*
 * Runs the ECG patch as a foreground Android service: it links to the patch over BLE, feeds the
 * samples decoded from each packet into an Ecg analyser, and stores the analyser's trend,
 * interval, total and histogram results under the current record while relaying them to registered
 * DetectHandlers. A measurement starts in realtime, fast or offline mode, which decides how data
 * leaves the phone and which screen the ongoing notification opens; stopMeasure tears it down in a
 * fixed order. After a connect, a timer polls the battery every five seconds, and the first good
 * reply starts a chain of BLE reads that saves the patch settings locally and on the server. It
 * also flashes firmware block by block and re-sends ECG packets cached locally for a record.
 */
package com.obvifen.service.ble;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.EcgParameters;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.OutPointsInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.action.StatisticHRDaoOpe;
import com.obvifen.localdb.action.StatisticIntervalOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.action.TrendHROpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticHR;
import com.obvifen.localdb.model.DBStatisticInterval;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.DBTrendHR;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.hex.HexParser;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.BleManagerProvider;
import com.obvifen.sdk.bgservice.BgService;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.activity.FastMeasurementActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.OfflineMeasurementActivity;
import com.obvifen.ui.activity.RealtimeMeasurementActivity;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.ByteWriter;
import com.obvifen.utils.EcgByteWriter;
import com.obvifen.utils.EcgEventCodes;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;
import com.obvifen.utils.ToastUtils;
import com.stream.EcgMessageClient;
import com.stream.WebCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import utils.BytesReader;

/**
 * Android BLE 蓝牙控制器服务
 */
public class FitPatchService extends BgService<OutPointsInfo> {

    /**
     * Handed to binding clients by onBind; getService returns this running service, so activities
     * call its methods directly.
     */
    public class LocalBinder extends Binder {
        public FitPatchService getService() {
            return FitPatchService.this;
        }
    }

    /**
     * Analyser for the running measurement; null before a start, after stopMeasure and in offline
     * mode, and decodeFrames then returns no points.
     */
    private Ecg ecg;
    /**
     * Id written into every statistics row; stopMeasure copies it to lastRecordId before resetting
     * it to 0.
     */
    private long recordId = 0;
    private long userId = 0;
    /**
     * Device id given to a start method; the fast-mode upload in stopMeasure parses it with
     * UUID.fromString, so it must be in UUID form there.
     */
    private String deviceUuid = null;
    private int measureMode = 0;  //测量模式   （0 为 无 ， 1为实时模式，2为快速测量 ， 3为离线测量）
    /**
     * Used as the message-server user name, after "U:", when a realtime measure connects;
     * readSerialNumber overwrites it with the serial read from the patch.
     */
    public String deviceSerial = "123456AB" + (new Date().getTime() % 100);

    /**
     * Set by connectDevice to the MAC it was asked to connect.
     */
    private String deviceAddress = null;

    /**
     * Runs the job started by uploadCachedData; the dialog's stop button interrupts it.
     */
    private Thread workThread;  //工作线程


    /**
     * Added to and removed from under the list's own lock; ecgDetectHandler relays every analyser
     * callback to each entry.
     */
    private final List<DetectHandler> detectHandlers = new LinkedList<DetectHandler>();
    private StringBuffer ecgTextBuffer = new StringBuffer();
    private StringBuffer ecgTextBackup = new StringBuffer();
    private int unusedCounterN = 0;
    private int unusedCounterO = 0;
    private int unusedStateP = 1;
    private int unusedStateQ = 1;

    //-----------------------------------------  保存数据 --------------------------------------------------------


    private long startTime;

    String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ObviFen";
    //格式化时间；文件名用
    SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMddHHmmss");
    String fileTimestamp = fileDateFormat.format(new Date());
    String fileName = fileTimestamp + "_ECG.txt";

    StringBuffer rawTextBuffer = new StringBuffer();
    //原始二进制心电数据；
    ByteArrayOutputStream byteRecorderBuffer = new ByteArrayOutputStream();


    //------------------  测量控制相关  -------------------------

    /**
     * 心电事件处理句柄,转发到外部的业务处理器
     */
    private DetectHandler ecgDetectHandler = new DetectHandler() {

        // Each relay below catches Throwable per listener, so one failing listener neither stops
        // the others nor, in the methods that also write, the database insert that follows.
        @Override
        public void onDetectQRS(QrsInfo qrsinfo) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectQRS(qrsinfo);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onDetectEventBegin(EventInfo eventinfo) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectEventBegin(eventinfo);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo eventinfo) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onDetectEventEnd(eventinfo);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }


        @Override
        public void onGetTrend(TrendElement trendElement) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTrend(trendElement);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            //生成并保存 心率趋势值

            DBStatisticHR dbStatisticHR = new DBStatisticHR();

            // Rows take recordId as it is when the callback runs; stopMeasure closes ecg before it
            // clears recordId.
            dbStatisticHR.setRecordId(recordId);
            dbStatisticHR.setNListNum(trendElement.nListNum);
            dbStatisticHR.setNMaxHR(trendElement.nMaxHR);
            dbStatisticHR.setNMinHR(trendElement.nMinHR);
            dbStatisticHR.setNMeanHR(trendElement.nMeanHR);

            // Only the first entry of the ST array is stored.
            dbStatisticHR.setNMeanST(trendElement.nMeanST[0]);


            StatisticHRDaoOpe.insertData(context, dbStatisticHR);
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statisticElement) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetIntervalStatistic(statisticElement);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            //生成并保存 区间统计结果

            DBStatisticInterval dbStatisticStager = new DBStatisticInterval();

            dbStatisticStager.setRecordId(recordId);
            dbStatisticStager.setNListNum(statisticElement.nListNum);
            // The whole statistic is kept as JSON text, with nListNum stored in its own column
            // beside it.
            dbStatisticStager.setIntervalStatistic(statisticElement.toJson());   //设置 Json字符串

            StatisticIntervalOpe.insertData(context, dbStatisticStager);
        }

        @Override
        public void onGetTotalStatistic(StatisticElement statisticElement) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTotalStatistic(statisticElement);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            Log.e("=====统计报表（测量结束）-", statisticElement.toJson());

            //生成并保存 总结果统计报告
            String reportContent = Ecg.convert2Result(statisticElement);
            // convert2Result turns the statistic into the report text saved with the row.
            DBStatisticTotal dbStatisticTotal = new DBStatisticTotal();
            dbStatisticTotal.setUserId(userId);
            dbStatisticTotal.setRecordId(recordId);
            dbStatisticTotal.setStartTime(startTime);
            // For a fast measure this is a fixed 30 000 ms, otherwise the analyser's own cost
            // time.
            dbStatisticTotal.setTotalTime(getElapsedTime());

            // Written as 1 whatever the measure mode is.
            dbStatisticTotal.setWorkModel(1);

            dbStatisticTotal.setTotalStatistic(statisticElement.toJson());   //设置 Json字符串
            dbStatisticTotal.setReportContent(reportContent);

            StatisticTotalOpe.insertData(context, dbStatisticTotal);
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) {
            for (DetectHandler handler : detectHandlers) {
                try {
                    handler.onGetTotalHRHist(hrhist);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            //生成并保存 心率分布直方图
            DBTrendHR dbTrendHR = new DBTrendHR();

            // Expects at least 28 counts: index i fills the bucket named 30 + 10·i, so index 0
            // goes to hr_30 and index 27 to hr_300.
            int[] nArrHRhistVal = hrhist.nArrHRhistVal;

            dbTrendHR.setUserId(userId);
            dbTrendHR.setRecordId(recordId);

            dbTrendHR.setHr_30(nArrHRhistVal[0]);
            dbTrendHR.setHr_40(nArrHRhistVal[1]);
            dbTrendHR.setHr_50(nArrHRhistVal[2]);
            dbTrendHR.setHr_60(nArrHRhistVal[3]);

            dbTrendHR.setHr_70(nArrHRhistVal[4]);
            dbTrendHR.setHr_80(nArrHRhistVal[5]);
            dbTrendHR.setHr_90(nArrHRhistVal[6]);
            dbTrendHR.setHr_100(nArrHRhistVal[7]);

            dbTrendHR.setHr_110(nArrHRhistVal[8]);
            dbTrendHR.setHr_120(nArrHRhistVal[9]);
            dbTrendHR.setHr_130(nArrHRhistVal[10]);
            dbTrendHR.setHr_140(nArrHRhistVal[11]);

            dbTrendHR.setHr_150(nArrHRhistVal[12]);
            dbTrendHR.setHr_160(nArrHRhistVal[13]);
            dbTrendHR.setHr_170(nArrHRhistVal[14]);
            dbTrendHR.setHr_180(nArrHRhistVal[15]);

            dbTrendHR.setHr_190(nArrHRhistVal[16]);
            dbTrendHR.setHr_200(nArrHRhistVal[17]);
            dbTrendHR.setHr_210(nArrHRhistVal[18]);
            dbTrendHR.setHr_220(nArrHRhistVal[19]);
            dbTrendHR.setHr_230(nArrHRhistVal[20]);
            dbTrendHR.setHr_240(nArrHRhistVal[21]);
            dbTrendHR.setHr_250(nArrHRhistVal[22]);
            dbTrendHR.setHr_260(nArrHRhistVal[23]);

            dbTrendHR.setHr_270(nArrHRhistVal[24]);
            dbTrendHR.setHr_280(nArrHRhistVal[25]);
            dbTrendHR.setHr_290(nArrHRhistVal[26]);
            dbTrendHR.setHr_300(nArrHRhistVal[27]);


            TrendHROpe.insertData(context, dbTrendHR);
        }
    };


    /**
     * Counts successful battery replies since the last reset; onConnected and each failed or
     * disconnected poll reset it, and the reply that makes it 1 starts syncDeviceSettings.
     */
    private int batteryFailCount = 0;

    /**
     * Raised right after each battery send and cleared by each reply, so three ticks with no reply
     * in between reach 3 and report the patch as disconnected.
     */
    private int pollCounter = 0;

    /**
     * Replaced on every connect; only the old task is cancelled before a new Timer is created.
     */
    BatteryPollTask pollTask;

    Timer pollTimer;


    //===================Fit 设备配置相关===================//
    FitpatchModel fitpatchModel = new FitpatchModel();
    /**
     * Scratch row the settings read chain fills in; syncDeviceSettings sets it and saveDeviceInfo
     * writes it and sets it back to null.
     */
    DBFitPatch dbFitPatch = null;




    //----------------------------------------  通知栏相关 -----------------------------------------------
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Static and assigned in onCreate; every updateNotification call posts through it.
     */
    private static NotificationManager notificationManager;
    /**
     * Copy of recordId taken by stopMeasure, so the asynchronous fast-upload failure still marks
     * the right record once recordId is back to 0.
     */
    long lastRecordId = 0;


    /**
     * Reacts to link changes of the device made in connectDevice: a connect restarts battery
     * polling and points the notification at the screen for the current mode.
     */
    private BleDevice.ConnectionListener<BleDevice> connectionListener = new BleDevice.ConnectionListener<BleDevice>() {
        @Override
        public void onConnected() {
            bleConnected = true;

            Log.e("====BLE Device", "连接成功");

            // A known patch is written again and announced by MAC, an unknown one by its name, so
            // receivers get the address only for patches already stored.
            List<DBFitPatch> dbFitPatches = FitpatchDaoOpe.queryForMac(context, bleDevice.getDeviceAddress());
            if (dbFitPatches.size() == 0) {
                sendStringBroadcast("com.bleDevice.connectedState", bleDevice.getDeviceName());
            } else {
                DBFitPatch dbFitPatch = dbFitPatches.get(0);
                FitpatchDaoOpe.insertData(context, dbFitPatch);
                sendStringBroadcast("com.bleDevice.connectedState", bleDevice.getDeviceAddress());
            }
            // The next successful poll then counts as the first one and resyncs the settings.
            batteryFailCount = 0;
            //添加循环
            if (pollTask != null) {
                pollTask.cancel();
                pollTimer.purge();
            }
            pollTask = new BatteryPollTask();
            pollTimer = new Timer();
            // First poll after 1 s, then one every 5 s.
            pollTimer.schedule(pollTask, 1000, 5 * 1000);
            //基于测量模式判断 启动相应界面
            switch (measureMode) {
                // Measure modes 1, 2 and 3 map to notification modes 2, 3 and 4; no measure maps
                // to the main screen.
                case 1:
                    updateNotification(2);
                    break;
                case 2:
                    updateNotification(3);
                    break;
                case 3:
                    updateNotification(4);
                    break;
                default:
                    updateNotification(1);
                    break;
            }
        }

        @Override
        public void onDisconnected() {
            // Only the first disconnect after a connect changes the notification and broadcasts
            // "-1"; repeated callbacks only raise sequence, which is logged.
            if (bleConnected) {
                bleConnected = false;
                updateNotification(0);
                Log.e("===========BLE Device", "连接丢失    " + sequence);
                sendStringBroadcast("com.bleDevice.connectedState", "-1");
            }
            sequence++;
        }

        @Override
        public void onRssiRead(int rssi, int status) {
            Log.e("BLE Device", "RSSI：" + rssi);
        }
    };

    private boolean patchInProgress = false;

    private boolean patchRunning = false;
    private boolean uploadCancelled = false;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate() {
        // Gets the BLE manager and builds the notification that onStartCommand shows in the
        // foreground.
        bleManager = BleManagerProvider.getInstance(getApplication());


        notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is ongoing and FLAG_NO_CLEAR, so it cannot be swiped away; it opens
        // MainActivity until updateNotification swaps the intent.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        //设置属性
        notificationBuilder.setAutoCancel(false);      //设置为 不可取消样式
        notificationBuilder.setSmallIcon(R.drawable.ic_setting_heart);

        Intent intent = new Intent(FitPatchService.this, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                .setContentTitle("点击进入贴心宝")
                .setWhen(System.currentTimeMillis());


        notificationBuilder.setOngoing(true);
        notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("FitPatchService", "onStartCommand()---------");
        // Id 123 is the id updateNotification posts under, so each later update replaces this
        // foreground notification instead of adding a second one.
        startForeground(123, notification);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 根据状态更新通知栏点击后进入的界面
     */
    public void updateNotification(int mode) {

        // -1 resolves to 1 or 0 by connection state, 0 picks the screen from measureMode, and 1 to
        // 4 pick fixed screens; any other value only posts the current notification again. For
        // example, stopMeasure sets measureMode to 0 and passes -1, which gives the main screen
        // while connected.
        switch (mode) {
            case -1: { //测量停止

                if (bleConnected) {
                    updateNotification(1);
                } else {
                    updateNotification(0);
                }
                break;

            }
            case 0: { //按测量模式选择界面
                Intent intent = null;

                // With measureMode 0 this also opens MainActivity, the same as case 1.
                if (measureMode == 1) {
                    intent = new Intent(FitPatchService.this, RealtimeMeasurementActivity.class);

                } else if (measureMode == 2) {
                    intent = new Intent(FitPatchService.this, FastMeasurementActivity.class);
                } else if (measureMode == 3) {
                    intent = new Intent(FitPatchService.this, OfflineMeasurementActivity.class);
                } else {
                    intent = new Intent(FitPatchService.this, MainActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //Activity

                notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                        .setContentTitle("点击进入贴心宝")
                        .setWhen(System.currentTimeMillis());


                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                break;
            }
            case 1: {  //主界面

                Intent intent = new Intent(FitPatchService.this, MainActivity.class);


                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //Activity

                notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                        .setContentTitle("点击进入贴心宝")
                        .setWhen(System.currentTimeMillis());


                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                break;
            }

            case 2: { //实时测量界面
                Intent intent = new Intent(FitPatchService.this, RealtimeMeasurementActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                        .setContentTitle("点击进入贴心宝")
                        .setWhen(System.currentTimeMillis());


                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                break;
            }
            case 3: { //快速测量界面
                Intent intent = new Intent(FitPatchService.this, FastMeasurementActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                        .setContentTitle("点击进入贴心宝")
                        .setWhen(System.currentTimeMillis());

                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                break;
            }
            case 4: { //离线测量界面
                Intent intent = new Intent(FitPatchService.this, OfflineMeasurementActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationBuilder.setContentIntent(PendingIntent.getActivity(FitPatchService.this, 0, intent, 0))
                        .setContentTitle("点击进入贴心宝")
                        .setWhen(System.currentTimeMillis());


                notificationBuilder.setOngoing(true);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                break;
            }
        }
        notificationManager.notify(123, notification);

    }

    /**
     * 客户端连接指定URL的服务器
     *
     * @param url      服务器地址
     * @param deviceId 设备ID
     * @param userName 用户名
     */
    @Override
    protected void connectServer(String url, UUID deviceId, String userName) {
        // The old client is closed first so only one message-server client is open; the new one is
        // stored before the base class connects, and createMessageClient hands back this field.
        if (messageClient != null) {
            messageClient.close();
        }
        messageClient = new EcgMessageClient(deviceId, userName);
        super.connectServer(url, deviceId, userName);
    }

    /**
     * 设备类型
     */
    @Override
    public int getDeviceType() {
        // Device type code this service reports to its base class.
        return 1;
    }

    @Override
    public EcgMessageClient createMessageClient() {
        return messageClient;
    }

    /**
     * 解析原始的数据包中的全部数据点
     *
     * @param packet
     * @return
     */
    @Override
    public List<Object> decodeFrames(byte[] packet) {
        List<Object> lsPoints = new ArrayList<Object>();

        // Reads whole OutPointsInfo records from the packet until none is left and passes each to
        // the analyser.
        EcgBytesReader reader = new EcgBytesReader(packet, 1);
        while (reader.readAvailable(OutPointsInfo.class)) {

            OutPointsInfo ptInfo = reader.readEcgPoint();

            // Checked after the first point is read, so with no analyser the list comes back empty
            // and a fast-mode packet is not buffered either.
            if (ecg == null) {
                return lsPoints;
            }

            // Each point gives its first SQA value, its pace flag and its sample; what addPoint
            // returns goes into the result list.
            lsPoints.add(ecg.addPoint(ptInfo.pnSQA[0], ptInfo.nIsPACE, ptInfo.ecgPoint));


        }

        //快速测量时缓存原始数据
        switch (measureMode) {
            case 1:

                break;
            case 2:
                try {
                    // Only fast mode keeps whole packets; stopMeasure uploads this buffer in one
                    // piece.
                    byteRecorderBuffer.write(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:

                break;
            default:
                break;
        }

        return lsPoints;
    }

    //1.扫描   2.连接设备   3 启动服务    4   发送命令       5  读取数据点   --

    /**
     * 获取控制器通讯
     */
    public GattServiceClient getBleController() {
        // The cast holds for a device made by connectDevice, which creates it as a
        // GattServiceClient.
        return (GattServiceClient) bleDevice;
    }

    /**
     * 开始扫描设备
     */
    public void startScan(BluetoothAdapter.LeScanCallback scanCallback) {
        // A running scan is stopped first, so only the new callback receives results.
        bleManager.stopScan();

        bleManager.startScan("FitPatch", scanCallback);
    }

    /**
     * 连接指定MAC设备
     *
     * @param deviceMac
     */
    public void connectDevice(String deviceMac) {
        deviceAddress = deviceMac;
        // Listeners are attached to the returned device; nothing here waits for the link, which is
        // reported later through connectionListener.onConnected.
        bleDevice = bleManager.connectDevice(deviceMac, true, GattServiceClient.class);
        bleDevice.addConnectionListener(connectionListener);


        bleDevice.addDataListener(eventCallback);


    }

    /**
     * 断开设备连接
     */
    public void disconnectDevice() {
        // Broadcasts the same -10 the poll task sends when the link is down. bleConnected is
        // cleared before disconnect, so an onDisconnected arriving meanwhile skips its own
        // broadcast; both listeners are then removed.
        sendBroadcast(new Intent("com.bleDevice.battery").putExtra("com.controller.EXTRA_DATA", -10));
        bleConnected = false;
        Log.e("FitPatchService=", bleConnected + "");
        bleDevice.disconnect();
        bleDevice.removeDataListener(eventCallback);
        bleDevice.removeConnectionListener(connectionListener);
        updateNotification(0);

    }

    /**
     * 开始快速测量
     *
     * @param deviceId
     * @param uid
     * @param ecgID
     * @param isNew
     */
    public void startFastMeasure(String deviceId, Long uid, long ecgID, boolean isNew) {
        // Mode and analyser are set before the uploaders start, so decodeFrames both analyses and
        // buffers the first packets. This mode opens no message-server connection.
        measureMode = 2;
        startTime = (new Date()).getTime();


        recordId = ecgID;
        userId = uid;
        deviceUuid = deviceId;
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, isNew, ((short) 50), 0.5f, (byte) 0, new Date().getTime(), false, null);
        ecg.addDetectHandler(ecgDetectHandler);

        httpUploader.startRecord(deviceId, uid, ecgID, measureMode);
        dataPackQueue.start(deviceId, uid, ecgID);
        EcgByteWriter.startRecording(deviceId, uid, ecgID);
        updateNotification(3);
    }

    /**
     * 开始实时测量
     *
     * @param handler
     */
    public void startRealtimeMeasure(String deviceId, Long uid, long ecgID, Date timestamp, short minHR, short maxHR, short minlevel, float maflevel, byte levelADC, DetectHandler handler, boolean isFilterOn) {
        // Unlike fast mode, the analyser's start time comes from the caller's timestamp and its
        // filter switch from isFilterOn.
        measureMode = 1;
        recordId = ecgID;
        userId = uid;
        deviceUuid = deviceId;
        startTime = (new Date()).getTime();
        // Ecg is given the sign kept in preferences before the analyser is created.
        Ecg.initSign(PrefsHelper.getEcgSign(this));
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, isFilterOn, minlevel, maflevel, levelADC, timestamp.getTime(), false, null);

        // Sinus-event thresholds: the caller's minHR goes into TAC and maxHR into BRD, each with
        // nMinNum 5; the IREG rule uses the fixed values 100 and 6.
        EcgParameters.StrSinusEventSetting sses = new EcgParameters.StrSinusEventSetting();
        EcgParameters.StrTH_TAC tac = new EcgParameters.StrTH_TAC();
        tac.nMinHR = minHR;

        tac.nMinNum = 5;
        EcgParameters.StrTH_BRD brd = new EcgParameters.StrTH_BRD();
        brd.nMaxHR = maxHR;

        brd.nMinNum = 5;
        EcgParameters.StrTH_IREG ireg = new EcgParameters.StrTH_IREG();
        ireg.nMinDRR = 100;
        ireg.nMinNum = 6;
        sses.TH_TAC = tac;
        sses.TH_BRD = brd;
        sses.TH_IREG = ireg;
        sses.nFs = 125;
        ecg.setSinusEventPara(sses);

        ecg.addDetectHandler(ecgDetectHandler);
        // deviceId must parse as a UUID here; the user name is "U:" plus deviceSerial.
        connectServer("ws://" + BasicService.BASEURL + "/message/room/chat", UUID.fromString(deviceId), "U:" + deviceSerial);
        httpUploader.startRecord(deviceId, uid, ecgID, measureMode);
        dataPackQueue.start(deviceId, uid, ecgID);


        EcgByteWriter.startRecording(deviceId, uid, ecgID);
        updateNotification(2);
    }

    /**
     * 启动离线测量
     */
    public void startOfflineMeasure() {
        // Only the mode and the notification change; no analyser is made, so decodeFrames returns
        // empty lists and getElapsedTime returns 0.
        measureMode = 3;

        updateNotification(4);
    }

    /**
     * 当前已经测量的时长
     *
     * @return
     */
    public long getElapsedTime() {
        // A fast measure always reports 30 000 ms, any other running measure the analyser's time,
        // and no analyser gives 0.
        if (ecg != null && measureMode == 2) {
            return 30 * 1000L;//快速测量
        } else if (ecg != null) {
            return ecg.getCostTime();
        } else {
            return 0;
        }
    }


    @Override
    public void sendCommand(int cmd, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Sends only when a message client exists, which is during a realtime measure or a cached
        // replay; it reads ecg.getAverageHR, so a measurement must be running.
        EcgMessageClient messageClient = createMessageClient();
        if (messageClient != null) {
            EcgMessageClient.UserEventCommand userEvent = new EcgMessageClient.UserEventCommand(recordId);
            // The event spans the elapsed time to elapsed + 10, both cut to int; for example a
            // fast measure gives 30000 to 30010.
            userEvent.setInitOffset((int) getElapsedTime());
            userEvent.setTermOffset((int) getElapsedTime() + 10);
            userEvent.setAvgHeartRate((short) ecg.getAverageHR());

            // Command 62 is tagged as medication, 63 as symptom, and any other value as a manual
            // trigger.
            if (cmd == 62) {
                userEvent.setEventType(EcgMessageClient.EnumEventType.MEDICATION);
            } else if (cmd == 63) {
                userEvent.setEventType(EcgMessageClient.EnumEventType.SYMPTOM);
            } else {
                userEvent.setEventType(EcgMessageClient.EnumEventType.MANUAL_TRIGGER);
            }
            // One retry for this event.
            messageClient.setRetryTimes(1);
            messageClient.sendUserEvent(userEvent, callback);
        }
    }


    /**
     * 停止测量
     */
    public void stopMeasure() {

        // Taken first because recordId is reset to 0 at the end of this method, before the upload
        // callback below may run.
        lastRecordId = recordId;


        EcgByteWriter.stopRecording();
        dataPackQueue.stop();


        // An offline measure started no HTTP record, so only modes 1 and 2 stop one.
        if (measureMode == 1 || measureMode == 2) {
            httpUploader.stopRecord(this.context);
        }


        if (messageClient != null) {
            messageClient.close();
            messageClient = null;
            Log.e("FitPatchService", "messageClient.close()");
        }

        //快速测量：上传缓存的原始数据
        if (measureMode == 2) {
            // Upload frame: one byte 1, the 16 bytes of deviceUuid (most significant half first),
            // a 3-byte zero, then every packet buffered by decodeFrames.
            ByteWriter sw = new ByteWriter();
            sw.writeByte((byte) 1);
            UUID device = UUID.fromString(deviceUuid);
            sw.writeLong(device.getMostSignificantBits());
            sw.writeLong(device.getLeastSignificantBits());
            sw.writeInt24(0);
            sw.writeBytes(byteRecorderBuffer.toByteArray());

            // toByteArray made a copy, so the buffer is reset right after this call without
            // touching the pending upload; on failure the record is saved as not uploaded under
            // lastRecordId.
            new EcgDataService(this).addData(recordId, sw.toByteArray(), new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    Log.e("//////////addData", "  Success ! ");

                }

                @Override
                public void onFailure(String errorMessage, Throwable e) {
                    Log.e("//////////addData", "  onFailure ! " + errorMessage);

                    //标记为本次没成功上传
                    DBRecord dbRecord = new DBRecord();
                    dbRecord.ecgId = lastRecordId;
                    dbRecord.userId = userId;
                    dbRecord.uploaded = false;

                    RecordDaoOpe.insertData(context, dbRecord);
                }
            });

            //重置缓冲区内容，已上传
            byteRecorderBuffer.reset();
        }


        // The analyser is closed before recordId and measureMode are cleared, so callbacks it
        // raises while closing still see this record; an error here is logged and ecg is cleared
        // anyway.
        if (ecg != null) {
            try {
                ecg.close();
                ecg.removeDetectHandler(ecgDetectHandler);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        ecg = null;

        recordId = 0;
        measureMode = 0;
        updateNotification(-1);
    }

    /**
     * 添加检测处理句柄
     *
     * @param handler
     */
    public void addDetectHandler(DetectHandler handler) {
        synchronized (detectHandlers) {
            detectHandlers.add(handler);
        }
    }

    /**
     * 移除检测处理句柄
     *
     * @param handler
     */
    public void removeDetectHandler(DetectHandler handler) {
        synchronized (detectHandlers) {
            detectHandlers.remove(handler);
        }
    }

    /**
     * 获取平均心率值
     *
     * @return
     */
    public int getAverageHR() {
        // Returns -1 when no measurement is running.
        if (ecg != null) {
            return ecg.getAverageHR();
        } else {
            return -1;
        }
    }


    //检查心贴设备 配置  并进行相应同步操作


    private void syncDeviceSettings() {
        // dbFitPatch becomes a fresh row when the MAC is unknown, otherwise the last stored row
        // for that MAC, which the read chain then updates in place.
        dbFitPatch = new DBFitPatch();
        List<DBFitPatch> dbFitPatches = FitpatchDaoOpe.queryForMac(this, bleDevice.getDeviceAddress());

        if (dbFitPatches.size() <= 0) {

            readSerialNumber();

        } else {

            dbFitPatch = dbFitPatches.get(dbFitPatches.size() - 1);

            // The short settings push runs only for a stored patch with work model 0 and ECG type
            // 1 during a realtime measure; every other case rereads the full device info.
            if (dbFitPatch.workModel.intValue() == 0 && dbFitPatch.ecgType.intValue() == 1 && measureMode == 1) {
                //同步设备内部参数，包括 测量模式、滤波强度
                byte mode = dbFitPatch.getWorkModel().byteValue();
                byte[] ecgstate = new byte[]{mode};
                // Four writes run strictly in order, each started from the previous onSuccess:
                // work mode, filter, PACE state, then a last command with data {1} and timestamp
                // 0. A failure at any step quietly ends the chain.
                bleDevice.send(new BleConfigCommands.ConfigReadCommand(ecgstate), new BleDevice.BleCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // A stored strength of 2 is sent as 0; any other value is sent as 1.
                        int setEcgFilterStrength = dbFitPatch.getEcgFilterStrength().intValue();
                        byte[] bytes = new byte[1];
                        if (setEcgFilterStrength == 2) {
                            bytes[0] = 0;
                        } else {
                            bytes[0] = 1;
                        }

                        //心电滤波模式设置
                        bleDevice.send(new BleCommands.RawPayloadCommand(bytes), new BleDevice.BleCallback() {
                            @Override
                            public void onSuccess(Object object) {

                                //设置 PACE 模式
                                byte[] codec = new byte[]{dbFitPatch.getEcgPACEState().byteValue()};
                                bleDevice.send(new BleCommands.RawAckCommand(codec), new BleDevice.BleCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        final byte[] data = new byte[]{1};
                                        long timestamp = 0;
                                        bleDevice.send(new BleCommands.SetTimeCommand(data, timestamp), new BleDevice.BleCallback() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                Log.e("......setEcgPower ", "继续测量……");
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
            } else {

                readSerialNumber();
            }
        }

    }

    //----------1
    public void readSerialNumber() {

        // Step 1 of the chain that ends in saveDeviceInfo: each step calls the next only from
        // onSuccess, and a failure only logs, so nothing is saved. It writes into dbFitPatch, so
        // syncDeviceSettings must have set it first.
        final String[] str = new String[1];

        bleDevice.send(new BleConfigCommands.ConfigStartCommand(), new BleDevice.BleCallback() {
            @Override
            public void onSuccess(Object object) {
                BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                BytesReader reader = new BytesReader(response.getPayload());

                byte[] byt = reader.readBytes(0, reader.getBytesLenght());


                StringBuilder sb = new StringBuilder(byt.length);
                // Each payload byte becomes one character; for example the bytes 0x41 0x42 give
                // "AB".
                for (final byte b : byt)
                    // return a string filled with characters whose code values are in the range from 0 to 255
                    sb.append(String.format("%c", b));

                str[0] = sb.toString();
                fitpatchModel.serialnumber = str[0];
                dbFitPatch.setSerialNumber(str[0]);
                // Also becomes the message-server user name for later realtime measures.
                deviceSerial = str[0]; //  获取 设备号，为了链接  消息服务器

                Log.e("    onSuccess123    ", " SysGetDeviceId    " + str[0]);

                readHardwareNumber();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("    onFailure    ", " SysGetDeviceId    " + t.toString());
            }
        });
    }

    //-----------2

    private void readHardwareNumber() {
        final String[] str = new String[1];
        // Step 2: the reply text is stored as the model.
        bleDevice.send(new BleConfigCommands.ConfigOpenCommand(), new BleDevice.BleCallback() {
            @Override
            public void onSuccess(Object object) {
                BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                BytesReader reader = new BytesReader(response.getPayload());

                byte[] byt = reader.readBytes(0, reader.getBytesLenght());

                StringBuilder sb = new StringBuilder(byt.length);
                for (final byte b : byt)
                    // return a string filled with characters whose code values are in the range from 0 to 255
                    sb.append(String.format("%c", b));


                str[0] = sb.toString();
                fitpatchModel.model = str[0];
                dbFitPatch.setModel(str[0]);

                Log.e("    onSuccess    ", str[0]);

                readFirmwareVersion();
            }

            @Override
            public void onFailure(Throwable t) {
                t.toString();
                Log.e("    onFailure    ", " SysGetHardwareNumber");
            }
        });
    }

    //--------3

    private void readFirmwareVersion() {
        final String[] str = new String[1];
        // Step 3: the reply text is stored as the firmware version, and the BLE name is copied
        // into the server model.
        bleDevice.send(new BleConfigCommands.ConfigInfoCommand(), new BleDevice.BleCallback() {
            @Override
            public void onSuccess(Object object) {
                BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                BytesReader reader = new BytesReader(response.getPayload());

                byte[] byt = reader.readBytes(0, reader.getBytesLenght());

                StringBuilder sb = new StringBuilder(byt.length);
                for (final byte b : byt)
                    // return a string filled with characters whose code values are in the range from 0 to 255
                    sb.append(String.format("%c", b));


                str[0] = sb.toString();
                fitpatchModel.firmwareversion = str[0];

                fitpatchModel.name = bleDevice.getDeviceName();
                dbFitPatch.setFirmwareVersion(str[0]);


                Log.e("    onSuccess    ", str[0]);

                readEcgParams();
            }

            @Override
            public void onFailure(Throwable t) {
                t.toString();
                Log.e("    onFailure    ", " SysGetFirewareNumber");
            }
        });
    }
    //----------4 getEcgInfo

    private void readEcgParams() {
        //获取心贴信息
        bleDevice.send(new BleCommands.QueryCommand(), new BleDevice.BleCallback() {
            @Override
            public void onSuccess(Object object) {
                // Step 4 of the read chain.
                BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                BytesReader reader = new BytesReader(response.getPayload());
                byte[] bytes = reader.readBytes(0, reader.getBytesLenght());

                // Payload layout: byte 0 is the type, bytes 1–2 a big-endian divisor, byte 3 a
                // shift, bytes 4–5 a big-endian sample rate. level is 2 shifted left by byte 3,
                // and resolution is level over the divisor in integer maths; for example shift 11
                // gives 4096, and a divisor of 1000 gives 4.
                byte ecgType = bytes[0];         //type
                int levelLowerHigh = (bytes[1] & 0xFF) << 8;
                int levelLowerLow = bytes[2] & 0xFF;
                int levelShift = bytes[3];
                int level = 2 << levelShift;
                int levelLower = levelLowerHigh + levelLowerLow;
                // For example the bytes 0x00 0x7D give 125.
                int fs = ((bytes[4] & 0xFF) << 8) + (bytes[5] & 0xFF);        //采样率
                int resolution = level / levelLower;


                Log.e("    onSuccess    ", ecgType + " " + resolution + " " + fs + " ");

                //保存
                dbFitPatch.setEcgType((int) ecgType);
                dbFitPatch.setEcgResolution(resolution);
                dbFitPatch.setEcgSampeRate(fs);

                //继续 读取心电过滤器参数
                readEcgFilter();
            }

            @Override
            public void onFailure(Throwable t) {

                Log.e("    onFailure    ", " GetEcgPara");
            }
        });
    }

    //5
    private void readEcgFilter() {
        //继续 读取过滤参数
        bleDevice.send(new BleCommands.EmptyPayloadCommand(), new BleDevice.BleCallback() {
            @Override
            public void onSuccess(Object object) {
                BleDevice.BleResponse response = (BleDevice.BleResponse) object;

                // Step 5: only the first payload byte is read.
                byte[] byt = response.getPayload();

                Log.e("onSuccess GetEcgFilter ", byt[0] + " ");


                if (byt[0] == 0) {

                    dbFitPatch.setEcgFilterStrength((byte) 0);
                    fitpatchModel.highpassfiltervalue = (byte) 0;


                } else {
                    dbFitPatch.setEcgFilterStrength((byte) 1);
                    fitpatchModel.highpassfiltervalue = (byte) 1;

                }
                // What is finally kept in both objects is the raw byte itself, replacing the 0 or
                // 1 set just above; a reply of 2 is stored as 2.
                fitpatchModel.highpassfiltervalue = byt[0];
                dbFitPatch.setEcgFilterStrength(byt[0]);

                saveDeviceInfo();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("onFailure GetEcgFilter ", "GetEcgFilter");

            }
        });
    }


    //6  保存信息
    private void saveDeviceInfo() {

        // Step 6: the server upload and the local save run independently, and the local row is
        // written whatever the server answers.
        fitpatchModel.mac = bleDevice.getDeviceAddress();

        //存入服务器    心贴信息
        new FitPatchSettingService(this).setFitpatchInfo(fitpatchModel, new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                Log.e("上传服务器  设备设置信息onSuccess", " !");

            }

            @Override
            public void onFailure(String errorMessage, Throwable e) {
                Log.e("上传服务器  设备设置信息onFailure", errorMessage.toString());
            }

        });

        // usedTime marks this sync; an existing device name is kept, and a missing one is taken
        // from the BLE name.
        dbFitPatch.setUsedTime(new Date().getTime());

        if (dbFitPatch.getDeviceName() == null) {
            dbFitPatch.setDeviceName(bleDevice.getDeviceName());   //如果没有 名称，使用设备名称
        }
        dbFitPatch.setDeviceAdress(bleDevice.getDeviceAddress());


        //存入本地

        FitpatchDaoOpe.insertData(this, dbFitPatch);
        //清零
        dbFitPatch = null;
        // dbFitPatch is null from here, so the read chain has to be started again through
        // syncDeviceSettings.
        Log.e("success    ", "心贴参数 存入  本地数据库");

        //校验参数
        List<DBFitPatch> dbFitPatches = FitpatchDaoOpe.queryAll(this);
        // Only logs every stored patch; nothing is changed.
        for (int i = 0; i < dbFitPatches.size(); i++) {
            Log.e("心贴信息---", dbFitPatches.get(i).getDeviceName() + "   " + dbFitPatches.get(i).getDeviceAdress() + " " + dbFitPatches.get(i).getSerialNumber()
                    + " " + dbFitPatches.get(i).getEcgFilterStrength() + " " + dbFitPatches.get(i).getEcgPACEState() + " " + dbFitPatches.get(i).getEcgResolution()
                    + " " + dbFitPatches.get(i).getEcgSampeRate());
        }


    }

    //----------------- 升级固件  --------------------------------------

    public boolean upgradeFirmware(final Activity activity, final TextView tv_status, final FitpatchModel fitpatchModel1, final String mac, final String version) {
        // Blocks the calling thread with sleeps and a latch until the device reports a final
        // result or a send fails. Returns true only when the device sent one of the two failure
        // codes; success, a send failure, a missing image or an exception all return false.
        boolean isOver = false;
        try {
            final HexParser hexParser = new HexParser();
            // The settings screen downloads the image into the app's own files, where no other app can
            // replace it before it is flashed.
            File file = new File(activity.getFilesDir() + "/ObviFen", "FitPatchUpdata.hex");
            FileInputStream fileInputStream = new FileInputStream(file);
            // The whole image is read in one call sized by available().
            int length = fileInputStream.available();
            byte[] bytes = new byte[length];
            fileInputStream.read(bytes);
            final String[] status = {""};
            final CountDownLatch finished = new CountDownLatch(1);


            final byte[] data = hexParser.decode(bytes);
            fileInputStream.close();
            // A null from decode means no usable image, and the toast says no upgrade file was
            // found.
            if (data == null) {
                Toast.makeText(context, "未发现固件升级文件！", Toast.LENGTH_SHORT).show();
                isOver = false;
            } else {

                ///----------------------------------------
                Thread.sleep(500);
                // Notifications are turned on for the command, ack and status characteristics with
                // pauses between the writes, then there is a 1 s wait before the header is sent.
                bleDevice.setNotification(bleDevice.cmdCharacteristic, true);
                Thread.sleep(500);
                bleDevice.setNotification(bleDevice.ackCharacteristic, true);
                Thread.sleep(500);
                bleDevice.setNotification(bleDevice.statusCharacteristic, true);

                Thread.sleep(1000);


                ///----------------------------------------
                final byte[] payload = new byte[]{
                        (byte) hexParser.header.imageId,
                        (byte) (hexParser.header.imageId >> 8),
                        (byte) hexParser.header.length,
                        (byte) (hexParser.header.length >> 8),
                        (byte) hexParser.header.crc,
                        (byte) (hexParser.header.crc >> 8),
                        (byte) hexParser.header.type,
                        (byte) hexParser.header.hwVersion,
                };
                // The header above is 8 bytes, its 16-bit fields low byte first: image id, length,
                // CRC, then type and hardware version. Each block sent later is 14 bytes: a 2-byte
                // big-endian block index and 12 image bytes.
                final byte[] rawData = new byte[12 + 2];
                bleDevice.send(new BleNotifyCommands.NotifyStatusPayload(payload), new BleDevice.BleCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                        byte[] responseData = response.getPayload();
                        int type;
                        // A reply with command 0 asks for block 0; otherwise the first two payload
                        // bytes, read big-endian, give the block the device wants or a final code.
                        if (response.getCommand() == 0) {
                            type = 0;

                        } else {
                            int low = responseData[1] & 0xff;
                            type = ((responseData[0] & 0xff) << 8) + low;
                        }

                        switch (type) {
                            // 65533 and 65534 end the upgrade as failed and 65535 as succeeded;
                            // any other value is a block index.
                            case 65533:
                            case 65534:
                                status[0] = "升级失败！";
                                finished.countDown();
                                break;
                            case 65535:
                                status[0] = "升级成功！";
                                finished.countDown();


                                //更新本地数据库
                                List<DBFitPatch> dbFitPatches = FitpatchDaoOpe.queryForMac(context, mac);
                                if (dbFitPatches.size() != 0) {
                                    DBFitPatch dbFitPatch = dbFitPatches.get(0);
                                    dbFitPatch.setFirmwareVersion(version);
                                    FitpatchDaoOpe.insertData(context, dbFitPatch);
                                } else {
                                    return;
                                }
                                fitpatchModel1.firmwareversion = version;
                                //同步至服务器
                                new FitPatchSettingService(context).setFitpatchInfo(fitpatchModel1, new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        Log.e(" onSuccess ", version + "");

                                    }

                                    @Override
                                    public void onFailure(String errorMessage, Throwable e) {
                                        Log.e(" onFailure ", version + "");
                                    }
                                });

                                break;
                            default:
                                // Progress is (index + 1)·100 over length/3 in integer maths; for
                                // example length 600 and index 99 give 10000/200 = 50%.
                                status[0] = ((type + 1) * 100) / (hexParser.header.length / 3) + "%";

                                try {
                                    rawData[0] = (byte) (type >> 8);
                                    rawData[1] = (byte) type;
                                    // Block n copies image bytes n·12 to n·12 + 11 after the two
                                    // index bytes; the same rawData array is reused for every
                                    // block.
                                    System.arraycopy(data, type * 12, rawData, 0 + 2, 12);
                                    bleDevice.enqueue(new BleNotifyCommands.NotifyResultPayload(rawData));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        Log.e("AskOADImage onSuccess ", EcgEventCodes.bytesToHex(response.getPayload()));
                        setStatusText(activity, tv_status, status[0]);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("AskOADImage onFailure ", t.toString());
                        // A send failure releases the latch with the status still empty, so the
                        // method returns false.
                        finished.countDown();
                    }
                });
                finished.await();
                isOver = status[0].equals("升级失败！");

            }
        } catch (Exception e) {
            e.printStackTrace();
            isOver = false;
        }
        return isOver;
    }


    public void setStatusText(final Activity activity, final TextView tv_staus, final String str) {
        // Posted to the activity's UI thread, so the TextView is only touched there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_staus.setText(str);
            }
        });
    }

    //----------------------Activity回调函数 ---------------------------


    public void sendStringBroadcast(String intent, String state) {
        // Receivers read the text under EXTRA_DATA_STR; for connection state it is a MAC, a device
        // name, or "-1" for disconnected.
        final Intent replyIntent = new Intent(intent);
        replyIntent.putExtra("com.controller.EXTRA_DATA_STR", state);
        sendBroadcast(replyIntent);
    }

    // ···········连接状态
    private boolean bleConnected = false;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, each returning this same service.
        return new FitPatchService.LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    public boolean isConnected() {
        return bleConnected;
    }


    /**
     * Runs on the Timer's own thread every 5 s, scheduled by onConnected.
     */
    class BatteryPollTask extends TimerTask {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {

            // While disconnected, every tick broadcasts -10 and "-1" again; the timer keeps
            // running until the next connect replaces it.
            if (!bleConnected) {
                //连接断开，服务后台保留
                batteryFailCount = 0;
                sendBroadcast(new Intent("com.bleDevice.battery").putExtra("com.controller.EXTRA_DATA", -10));
                sendStringBroadcast("com.bleDevice.connectedState", "-1");

                Log.e("FitPatchService    ", bleConnected + "  ");
            } else {

                // The battery reply also serves as a link check: success sets bleConnected and
                // clears pollCounter, and failure marks the patch disconnected.
                getBleController().sendCommand(new BleConfigCommands.ConfigResetCommand(), new BleDevice.BleCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        BleDevice.BleResponse response = (BleDevice.BleResponse) object;
                        bleConnected = true;
                        byte[] batteryData = response.getPayload();
                        // The first payload byte is taken as a signed byte.
                        final int battery = batteryData[0];
                        Log.e("FitPatchService battery", battery + "  ");
                        sendBroadcast(new Intent("com.bleDevice.battery").putExtra("com.controller.EXTRA_DATA", battery));
                        batteryFailCount++;
                        pollCounter = 0;


                        // The first success since a reset starts the settings sync; later ones
                        // only broadcast.
                        if (batteryFailCount == 1) {//首次读取成功，进行 拉取核验

                            Log.e("FitPatchService ", "batt" + batteryFailCount);
                            syncDeviceSettings();
                        }

                        sendStringBroadcast("com.bleDevice.connectedState", bleDevice.getDeviceAddress());

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        bleConnected = false;
                        batteryFailCount = 0;
                        sendBroadcast(new Intent("com.bleDevice.battery").putExtra("com.controller.EXTRA_DATA", -10));
                        //boradcast  连接断开
                        sendStringBroadcast("com.bleDevice.connectedState", "-1");

                    }
                });

                //校验
                pollCounter++;

                // Counted at send time: three ticks without a reply give 3 and a disconnected
                // broadcast, without clearing bleConnected.
                if (pollCounter == 3) {
                    pollCounter = 0;
                    Log.e("000000FitPatchService", bleConnected + "  ");
                    sendBroadcast(new Intent("com.bleDevice.battery").putExtra("com.controller.EXTRA_DATA", -10));
                    sendStringBroadcast("com.bleDevice.connectedState", "-1");
                }

            }

        }
    }


    //重置蓝牙
    public void resetBle() {
        //断开设备，重置Bluetooth
        if (bleConnected) {
            // Disconnects only when connected; the adapter is then turned off and on again with a
            // 3 s sleep on the calling thread.
            disconnectDevice();

        }

        bleManager.disable();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bleManager.enable();
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification together with the foreground state.
        stopForeground(true);   ///清除 通知栏 通知
        super.onDestroy();
    }


    public void uploadCachedData(final long recordID, final Context context, final Activity activity) {
        final OneButtonDialog[] oneButtonDialog = new OneButtonDialog[1];
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on the UI thread; its single button is the user's way to
                // stop the upload.
                oneButtonDialog[0] = new OneButtonDialog(context, "提示",
                        "本地缓存数据正在上传中，请保持手机网络畅通，请耐心等待...", "不想等了，结束上传");
                oneButtonDialog[0].show();
                oneButtonDialog[0].setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {


                        ///  结束服务和线程，
                        workThread.interrupt();
                        ToastUtils.showToast(context, "终止上传");

                        // The flag, not the interrupt, ends the loop in uploadPendingRecords at
                        // its next pass, because that loop catches InterruptedException and
                        // carries on.
                        uploadCancelled = true;

                        oneButtonDialog[0].dismiss();
                    }
                });
            }
        });


        // The token is parsed as a UUID for the upload frame and for the message connection, so it
        // must be in UUID form.
        final String token = PrefsHelper.getToken(context);
        final int[] size = {0};
        // These rows are only counted for the log line below.
        final List<DBRecord> dbRecords = RecordDaoOpe.queryForIsUpdated(this.context, recordID, false);
        size[0] = dbRecords.size();

        workThread = new Thread(new Runnable() {
            public void run() {
                Log.e("=========未上传的心电数据记录    ", "" + size[0]);

                //获取 记录 Id
                final EcgDataService ecgDataService = new EcgDataService(context);
                final List<DBRecord> dbRecordList = RecordDaoOpe.queryForRecordId(context, recordID);


                ecgDataService.getAuditState(recordID, new ResultCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        AsynClient.Response2 response = (AsynClient.Response2) object;
                        final EcgDataModel ecgDataModel = response.parseAs(EcgDataModel.class);

                        // Chosen by server type and local row count: type 1 with fewer than 30
                        // rows is discarded (29 rows, for example), type 2 is a fast record sent
                        // as one frame, and everything else, including type 1 with 30 or more
                        // rows, is replayed over the message server.
                        if (dbRecordList.size() < 30 && ecgDataModel.type == 1) {   //本地记录少于30条时，丢弃

                            // Local rows are deleted whether or not the server delete succeeds;
                            // the local ECG file is deleted only on success.
                            ecgDataService.deleteEcgData(recordID, new ResultCallback() {
                                @Override
                                public void onSuccess(Object object) {

                                    //删除本地心电文件
                                    EcgFileUtils.deleteEcgFile(recordID);

                                    //删除本地数据库
                                    RecordDaoOpe.deleteByRecordId(context, recordID);
                                }

                                @Override
                                public void onFailure(String errorMessage, Throwable e) {

                                    RecordDaoOpe.deleteByRecordId(context, recordID);
                                }
                            });

                        } else if (ecgDataModel.type == 2) { //快速测量数据

                            // Same frame layout as the fast upload in stopMeasure, but with the
                            // token as the UUID and the bytes loaded from the record's file.
                            ByteWriter sw = new ByteWriter();
                            sw.writeByte((byte) 0x01);
                            UUID device = UUID.fromString(token);
                            sw.writeLong(device.getMostSignificantBits());
                            sw.writeLong(device.getLeastSignificantBits());
                            sw.writeInt24(0);
                            EcgByteWriter ecgByteWriter = new EcgByteWriter();
                            ecgByteWriter.loadFromFile(recordID);
                            final byte[] bytes = ecgByteWriter.getData(recordID);
                            sw.writeBytes(bytes);
                            Log.e("FitPatchService-", EcgEventCodes.bytesToHex(sw.toByteArray()));

                            ecgDataService.addData(recordID, sw.toByteArray(), new ResultCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    Log.e("//////////addData", "  Success ! ");

                                    //更新存在本地冗余的  心电数据
                                    for (int i = 0; i < dbRecordList.size(); i++) {
                                        DBRecord dbRecord = dbRecordList.get(i);
                                        dbRecord.uploaded = true;
                                        RecordDaoOpe.insertData(context, dbRecord);

                                    }

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    try {
                                        Date date = format.parse(ecgDataModel.timebegin);
                                        // A fast record closes with an end time of begin plus 30
                                        // 000 ms.
                                        ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(date.getTime() + 30000);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    ecgDataModel.timeuploadend = TimeFormatUtils.formatDateTime(new Date());
                                    ecgDataModel.status = 2;


                                    ecgDataService.closeEcgMeasure(recordID, ecgDataModel, new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            Log.e("=======closeEcgMeasure ", "success");
                                        }

                                        @Override
                                        public void onFailure(String errorMessage, Throwable e) {
                                            Log.e("======closeEcgMeasure ", "Failure");

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(String errorMessage, Throwable e) {
                                    Log.e("//////////addData", "  onFailure ! " + errorMessage);

                                }

                            });
                        } else {
                            //如果是实时传输的追数据
                            String url = "ws://" + BasicService.BASEURL + "/message/room/chat";
                            UUID deviceId = UUID.fromString(token);
                            String userName = "U:" + ecgDataModel.fpserialnumber;

                            // Replaces any open message client; uploadPendingRecords then blocks
                            // this thread until its loop ends.
                            connectServer(url, deviceId, userName);

                            Log.e("=========未上传    ", "" + userName);

                            ecgDataModel.timeuploadbegin = TimeFormatUtils.formatDateTime(new Date());
                            uploadCancelled = false;
                            uploadPendingRecords(recordID);


                            Log.e("=========上传    ", "结束");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date date = format.parse(ecgDataModel.timebegin);
                                // The end time is begin plus one second per local row; for example
                                // 45 rows give begin + 45 000 ms.
                                ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(date.getTime() + (dbRecordList.size() * 1000));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ecgDataModel.timeuploadend = TimeFormatUtils.formatDateTime(new Date());
                            ecgDataModel.status = 2;

                            ecgDataService.closeEcgMeasure(recordID, ecgDataModel, new ResultCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    Log.e("====closeEcgMeasure   ", "success");
                                }

                                @Override
                                public void onFailure(String errorMessage, Throwable e) {
                                    Log.e("====closeEcgMeasure   ", "Failure");

                                }
                            });


                        }

                        Log.e("====queryForIsUpdated ", recordID + " ");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Reads the pending rows again on the UI thread, so the toast
                                // reflects whatever is still unsent after the branch above.
                                List<DBRecord> pendingRecords = RecordDaoOpe.queryForIsUpdated(context, recordID, false);
                                if (pendingRecords.size() == 0) {
                                    ToastUtils.showToast(context, "已完成上传。");
                                } else {
                                    ToastUtils.showToast(context, "上传失败。");
                                }
                            }
                        });

                        // Records not uploaded yet (or whose upload is still running) are kept.
                        if (RecordDaoOpe.queryForIsUpdated(context, recordID, false).size() == 0) {
                            clearCachedData(context, recordID);
                        }
                        if (oneButtonDialog[0] != null && oneButtonDialog[0].isShowing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    oneButtonDialog[0].dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, Throwable e) {
                        Log.e("=====getAuditState   ", "Failure");


                        patchRunning = false;

                        // Without the audit state no upload is tried; the toast and cleanup only
                        // reflect the rows still pending.
                        List<DBRecord> pendingRecords = RecordDaoOpe.queryForIsUpdated(context, recordID, false);
                        if (pendingRecords.size() == 0) {
                            ToastUtils.showToast(context, "已完成上传。");
                        } else {
                            ToastUtils.showToast(context, "上传失败。");
                        }

                        if (pendingRecords.size() == 0) {
                            clearCachedData(context, recordID);
                        }
                        if (oneButtonDialog[0] != null && oneButtonDialog[0].isShowing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    oneButtonDialog[0].dismiss();
                                }
                            });
                        }
                    }
                });


            }
        });


        // Returns at once; all network work runs on workThread and in its callbacks.
        workThread.start();


    }


    /**
     * 逐个补传本地未上传的心电数据包
     *
     * @param recordId
     */
    private void uploadPendingRecords(long recordId) {

        // count is the number of passes since the pending total last dropped or a send succeeded,
        // and lastTime the smallest total seen so far.
        final int[] count = {0};
        long lastTime = -1;
        // Marks the replay as running; the stop test below only uses the empty and stall
        // conditions while this is set.
        patchRunning = true;
        while (true) {
            count[0]++;


            // Read again on every pass, so rows marked uploaded by a callback drop out.
            List<DBRecord> lsRecord = RecordDaoOpe.queryForIsUpdated(context, recordId, false);


            // For example totals 5, 5, 4 give lastTime 5 with count 0, then count 1, then lastTime
            // 4 with count back at 0.
            if (lastTime == -1 || lastTime > lsRecord.size()) {
                count[0] = 0;
                lastTime = lsRecord.size();
            }
            Log.e("========= ／／／／／／／", "onPacketPatch     " + lsRecord.size() + "   isPatch  " + patchInProgress);
            // && binds tighter here: the loop ends as soon as uploadCancelled is set, or, while
            // patchRunning is true, when nothing is pending or more than 1000 passes go by without
            // progress.
            if ((lastTime == 0 || count[0] > 1000) && patchRunning || uploadCancelled) {

                break;
            }

            // Only one packet is in flight at a time; while a send waits for its callback, the
            // loop sleeps 10 ms per pass.
            if (!patchInProgress) { //全局控制开关
                //待上传的数据包中，取第一个
                final DBRecord dbRecord = lsRecord.get(0);
                final int initOffset = dbRecord.getInitOffset();

                // Each packet is a file named by its start offset under
                // ObviFen/test/ecg_<recordId> on external storage.
                File recordDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test", "ecg_" + recordId);
                File dataFile = new File(recordDir, initOffset + ".dat");
                byte[] pbs = EcgFileUtils.readFileBytes(dataFile);


                final List<DBRecord> dbRecords = RecordDaoOpe.queryForPackIndex(context, recordId, initOffset);

                // No row has this offset, so the loop tries again on its next pass.
                if (dbRecords.size() == 0) {
                    continue;
                }

                //无文件的脏数据
                if (dbRecords.size() == 1 && pbs == null) {
                    // A lone row with no file is deleted so it stops holding the head of the
                    // queue.
                    DBRecord packRecord = dbRecords.get(0);
                    RecordDaoOpe.deleteData(context, packRecord);
                    continue;
                }
                final DBRecord packRecord = dbRecords.get(0);


                // connected comes from the base service's link to the message server.
                if (messageClient != null && connected) {
                    patchInProgress = true;
                    Log.e("========sendPatch ", initOffset + "  " + pbs.length + "  --  " + connected);
                    messageClient.sendEcgDataPackPatch(recordId, initOffset, pbs, new WebCommand.Callback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Clearing the stall count here makes the 1000-pass limit count from
                            // the last delivered packet.
                            count[0] = 0;
                            Log.e("===sendSuccessPatch ", initOffset + "  --  " + connected);

                            //更新本地数据库
                            packRecord.setUploaded(true);
                            RecordDaoOpe.insertData(context, packRecord);
                            // Only once the row is written does the loop read the ledger again, so
                            // it neither sends this packet twice nor ends before a late write that
                            // would add the row back after the cache is cleared.
                            patchInProgress = false;

                        }

                        @Override
                        public void onFailure(Throwable cause) {
                            Log.e("=======sendFailure ", cause.toString() + "   " + initOffset + "  --  " + connected);
                            //本地数据库  失败的心电数据
                            packRecord.setUploaded(false);
                            RecordDaoOpe.insertData(context, packRecord);
                            patchInProgress = false;
                        }

                        @Override
                        public void onClose(int exitValue, String reason) {
                        }

                        @Override
                        public void onSuccessString(String result) {

                        }

                    });

                } else if (!connected) {
                    // With no server link the row is written back as not uploaded, and the loop
                    // tries again on its next pass.
                    packRecord.setUploaded(false);
                    RecordDaoOpe.insertData(context, packRecord);
                }

            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        //恢复状态
        patchRunning = false;
        // The replay uses messageClient until here and closes it once the loop ends.
        if (messageClient != null) {
            messageClient.close();
            messageClient = null;
        }
    }


    /**
     * 清除本地缓存的心电数据记录
     */
    public void clearCachedData(final Context context, final long recordId) {
        // Deletes only the database rows for the record.
        RecordDaoOpe.deleteByRecordId(context, recordId);

        Log.e("===========", "清除 SD卡中缓存的本地原始数据");

    }


}
