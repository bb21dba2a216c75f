/*
 * Shows one ECG recording's report: start, end and length of the recording, the patient's details,
 * beat and event statistics, a written conclusion, and four switchable charts (waveform review,
 * heart-rate histogram, heart-rate trend, ST trend). onCreate either takes the record and user
 * from the intent, or loads the user and polls the server for the record's audit state.
 * showReportState then uses the record type and status to decide whether statistics come from the
 * server or from the local database. Statistics land in strEvent and feed showTextInfo, while
 * showChartInfo fills the histogram and trend arrays and, when no local file exists, downloads the
 * raw ECG data in ten-minute pages. Most results arrive in asynchronous callbacks that write
 * shared fields such as isrequest, strEvent, trend and st, which onClick reads later when a chart
 * tab is chosen.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.localdb.action.StatisticHRDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.action.TrendHROpe;
import com.obvifen.localdb.model.DBStatisticHR;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.DBTrendHR;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.UserModel;
import com.obvifen.model.UserSignModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.ECGReviewView;
import com.obvifen.ui.component.HeartBeatView;
import com.obvifen.ui.component.STTrendView;
import com.obvifen.ui.component.TrendView;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.ui.dialog.OneButtonDialog.ClickListenerInterface;
import com.obvifen.ui.fragment.ECGReviewFragment;
import com.obvifen.ui.fragment.HeartBeatViewFragment;
import com.obvifen.ui.fragment.STTrendViewFragment;
import com.obvifen.ui.fragment.TrendViewFragment;
import com.obvifen.utils.EcgByteWriter;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is itself the click listener for the back button and the four chart tabs. Every
 * network result is handled in an anonymous callback that writes back into its fields.
 */
public class ReportActivity extends FragmentActivity implements OnClickListener {
    /**
     * Set once report data has been accepted, either by showReportState or by a statistics result.
     * The polling thread in onCreate stops as soon as it is true. getTotalStatistic clears it
     * again when the algorithm totals are too short to use.
     */
    private boolean isrequest = false;
    /**
     * True while a getAuditState request is waiting for its answer, so the polling thread does not
     * start a second request before the first callback clears it.
     */
    private boolean isrequesting = false;
    public int[] spareIntArray;
    private LinearLayout ll_back;
    private long totalTime;
    private long startTime;
    private TextView tv_userName;
    private TextView tv_userSex;
    private TextView tv_userAge;
    private TextView tv_userHistory;
    private TextView tv_userIsPACE;
    private TextView tv_start_time;
    private TextView tv_end_time;
    private TextView tv_all_time;

    private LinearLayout ll_event_hand;
    private TextView tv_event_hand_all;
    private TextView tv_event_hand_fitpatch;
    private TextView tv_event_hand_medicine;
    private TextView tv_event_hand_ill;

    private LinearLayout ll_event_st;
    private TextView tv_event_st_max;
    private TextView tv_event_st_min;
    private TextView tv_event_st_all;

    private LinearLayout ll_veb_event;
    private TextView tv_veb_event_num;
    private TextView tv_veb_beats_num;
    private TextView tv_vta;
    private TextView tv_vbrd;
    private TextView tv_nsvt;
    private TextView tv_vrt;
    private TextView tv_run;
    private TextView tv_cpt;
    private TextView tv_mti;
    private TextView tv_bgm;
    private TextView tv_tgm;
    private TextView tv_vpb;

    private TextView tv_chart01;
    private TextView tv_chart02;
    private TextView tv_chart03;
    private TextView tv_chart04;

    private LinearLayout ll_ecg;

    private TextView tv_line01;
    private TextView tv_line02;
    private TextView tv_line03;

    private ECGReviewFragment ecgReviewFragment;
    private HeartBeatViewFragment heartBeatViewFragment;
    private TrendViewFragment trendViewFragment;
    private STTrendViewFragment stTrendViewFragment;

    private TextView tv_zongjie;
    private TextView tv_summary;
    private long ecgId;
    /**
     * Record type copied from the server model. Types 2 and 3 choose special paths in
     * showReportState: a fixed 30-second duration, and the offline upload checks. The value 1 is
     * only the default before a model arrives.
     */
    private int type = 1;
    /**
     * Parsed statistics for the record, taken from the doctor result, the algorithm totals or the
     * local database. It stays null until one of these succeeds, and showTextInfo does nothing
     * while it is null.
     */
    private StatisticElement strEvent = null;

    /**
     * Report text stored locally. It is filled only on the local-database path of showReportState
     * and is read when choosing the conclusion shown in tv_summary.
     */
    private String report_str = "";
    private List<UserSignModel> list_usersign = new ArrayList<UserSignModel>();

    private TextView tv_userId;
    /**
     * Shared service for the audit state, statistics, event and raw-data requests. showChartInfo
     * creates its own instances for the histogram and trend calls.
     */
    EcgDataService ecgDataService = new EcgDataService(this);
    /**
     * Parsed start and end of the recording. startDate is also passed to ECGReviewView with the
     * waveform data. endDate stays null when the server gives no end time.
     */
    Date startDate = null;
    Date endDate = null;
    private UserModel userModel;

    /**
     * A one-element array so the anonymous download callbacks can set it. Once it is true, the
     * next page response is treated as the end of the download.
     */
    private final boolean isfinished[] = new boolean[1];

    /**
     * Stops updataEcgData from opening a new loading dialog for every ten-minute page. It is reset
     * when the download finishes or fails.
     */
    private boolean dialogShow = false;
    /**
     * Index of the next ten-minute page to request. It only grows during a download and is never
     * reset.
     */
    private int min_num = 0;
    /**
     * Collects every downloaded page in arrival order. Its full contents are saved as the ECG file
     * once an empty page arrives.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    List<EcgRecordEvent> eventlist = new ArrayList<EcgRecordEvent>();

    /**
     * Heart-rate and ST samples for the two trend tabs, possibly thinned out. Both stay null until
     * at least 30 trend points have been received.
     */
    private int[] trend;
    private double[] st;

    private TextView tv_max_beat;
    private TextView tv_min_beat;
    private TextView tv_total_beats;
    private TextView tv_average_beats;

    private LinearLayout ll_max_beat;
    private LinearLayout ll_min_beat;
    private LinearLayout inusRhythmLayout;
    private TextView tv_tac_num;
    private TextView tv_tac;
    private TextView tv_tac_time;
    private TextView tv_brd_num;
    private TextView tv_brd;
    private TextView tv_brd_time;

    private EcgByteWriter ecgByteWriter;
    private ImageView auditStateImg;
    private boolean report_show;
    private long userId;
    /**
     * Bin labels for the heart-rate histogram: 28 steps of 10 BPM from 30 to 300, matching
     * trend_intVal index for index. The server histogram path replaces both arrays together.
     */
    private int[] trend_intBPM = { 30, 40, 50, 60, 70, 80, 90, 100, 110, 120,
            130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250,
            260, 270, 280, 290, 300 };

    /**
     * Count for each histogram bin. All are zero until the local trend row or the server histogram
     * fills them, and HeartBeatView is handed them even while they are zero.
     */
    private int[] trend_intVal = new int[28];

    /**
     * Set together with trend and st from the number of trend points: 30 to 60 points keep every
     * sample (0), 61 to 719 keep every fifth (1), and 720 or more keep every twentieth (2).
     */
    private int chart_type = 0; // 0 ：正常  1：粗略  2：最粗略
    /**
     * Audit status of the record. The code treats only the value 4 specially: it selects the
     * checked image, the server statistics and the server conclusion.
     */
    private short status;

    /**
     * Reads the record id. The value -2 means the full record and user models were passed in the
     * intent, and -1 means no id was given. Any other id needs the network: without it a dialog
     * closes the screen; with it the user is loaded and a background thread polls the audit state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Intent inttt = getIntent();
        ecgId = inttt.getLongExtra("ecgId", -1);
        Log.e("ecgid++++++++", ecgId + "  ");
        int isTest = inttt.getIntExtra("isTest", 0);
        // Read before any data arrives because it decides how much detail showTextInfo,
        // getUserEvent and the conclusion may show.
        report_show = PrefsHelper.isReportShow(this);

        // Views must be bound before either branch below, since showReportState and showUserInfo
        // write to them directly.
        init();
        if (ecgId == -2) {
            EcgDataModel ecgDataModel = (EcgDataModel) getIntent()
                    .getSerializableExtra("ecgModel");
            userModel = (UserModel) getIntent().getSerializableExtra("userModel");
            // The id is replaced with the model's id, so later file and service calls use the real
            // record id rather than -2.
            ecgId = ecgDataModel.id;
            showReportState(ecgDataModel);
            userId = userModel.id;
            showUserInfo(userModel);
        } else {
            // With no network the dialog closes the screen on confirm. With a network but an id
            // still at -1, nothing is loaded and the screen stays empty.
            if (!NetworkUtils.isNetworkAvailable(this)) {

                final OneButtonDialog onebtnDialog = new OneButtonDialog(this,
                        getString(R.string.remind),
                        getString(R.string.net_error),
                        getString(R.string.I_know));
                onebtnDialog.show();
                onebtnDialog
                        .setClicklistener(new ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                onebtnDialog.dismiss();
                                finish();
                            }

                        });

            } else if (ecgId != -1) {
                loadUser();

                // An isTest value of -1 picks the data-loading message and any other value picks
                // the algorithm-working message. Both dialogs are created with the same extra
                // argument.
                if (isTest == -1) {
                    LoadingDialog.createLoadingDialog(this,
                            getString(R.string.data_logining), 5);
                } else {
                    LoadingDialog.createLoadingDialog(this, getString(R.string.algorithm_working), 5);
                }
                // A one-element array so the polling thread can count its attempts. Starting at 1
                // and stopping once above 6 gives at most six one-second rounds.
                final int[] num = {1};
                // 轮询报告状态，最多 6 次
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each round sleeps first, so the first request goes out after about one
                        // second. The loop ends when a response has set isrequest or after the
                        // sixth round.
                        while (!isrequest && num[0] <= 6) {
                            try {
                                Thread.sleep(1000);
                                num[0]++;
                                Log.e("------", "getAudit_State     " + isrequest + "  " + isrequesting);
                                // A round is skipped while the previous request is still waiting,
                                // so slow answers do not pile up into parallel requests.
                                if (!isrequesting) {
                                    if (!isrequest) {
                                        getAudit_State(ecgId);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // If isrequest is still false after the loop, no usable answer arrived in
                        // time. The loading dialog is hidden and a timeout dialog closes the
                        // screen on confirm.
                        if (!isrequest) {
                            LoadingDialog.hideLoadingDialog();
                        }
                        if (!isrequest) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final OneButtonDialog muchTime = new OneButtonDialog(ReportActivity.this,
                                            ReportActivity.this.getString(R.string.remind), getString(R.string.algorithm_work_outoftime), getString(R.string.I_know));
                                    // The dialog is skipped when the activity is already
                                    // finishing, for example after a network dialog or the back
                                    // button closed it during polling.
                                    if (!ReportActivity.this.isFinishing()) {
                                        muchTime.show();
                                        muchTime.setClicklistener(new ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                muchTime.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loading dialog is hidden whenever the screen pauses. A download still running does
        // not reopen it, because dialogShow stays true until the download ends.
        LoadingDialog.hideLoadingDialog();
        MobclickAgent.onPause(this);
    }

    /**
     * Asks the server for the record's current model and hands it to showReportState. It is called
     * from the polling thread; the id -2 is served from the intent instead. On failure only the
     * in-flight flag is cleared, so the next polling round can try again, and the image shows the
     * unchecked state.
     */
    private void getAudit_State(long ecgId) {
        LoadingDialog.hideLoadingDialog();
        if (ecgId == -2) {
            EcgDataModel ecgDataModel = (EcgDataModel) getIntent().getSerializableExtra("ecgModel");

            showReportState(ecgDataModel);
        } else {
            isrequesting = true;
            ecgDataService.getAuditState(ecgId, new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {
                    Log.e("------", "      getAudit_State    onSuccess");
                    isrequesting = false;
                    // Set here as well as in showReportState, so the polling loop stops even if
                    // showReportState later returns early.
                    isrequest = true;
                    EcgDataModel ecgDataModel = response.parseAs(EcgDataModel.class);
                    showReportState(ecgDataModel);
                }

                @Override
                public void onFailure(String msg, Throwable throwable) {
                    isrequesting = false;
                    LoadingDialog.hideLoadingDialog();
                    auditStateImg.setBackgroundResource(R.drawable.ic_report_computer);
                }
            });
        }
    }

    /**
     * Fills the time fields, then picks the data source. Type 3 records need a finished upload,
     * status 4 records load server statistics, and other records use the local database or ask the
     * user to wait. Last it sets the conclusion text. A date parse failure returns early, before
     * status is read and before any data is requested.
     */
    private void showReportState(EcgDataModel ecgDataModel){
        isrequest = true;
        type = ecgDataModel.type;
        // Server times must match this pattern. Any other format throws, and the catch below ends
        // the method.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            startDate = simpleDateFormat.parse(ecgDataModel.timebegin);
            if (ecgDataModel.timeend == null) {
                endDate = null;
            } else {
                endDate = simpleDateFormat.parse(ecgDataModel.timeend);
            }
            startTime = startDate.getTime();
            String end_time = "";
            String totalTimes = "";
            // Type 2 records, and records with no end time, are shown as lasting 30 seconds from
            // the start. Otherwise the duration is in seconds: a start of 10:00:00 and an end of
            // 10:05:00 give 300000 ms, divided by 1000, so formatDuration(300).
            if (ecgDataModel.type == 2) {
                end_time = TimeFormatUtils.formatTimestampSlash(startDate.getTime() + 30 * 1000);
                totalTimes = TimeFormatUtils.formatDuration(30);
            } else {
                if (endDate != null) {
                    end_time = TimeFormatUtils.formatTimestampSlash(endDate.getTime());
                    totalTimes = TimeFormatUtils.formatDuration((endDate.getTime() - startDate.getTime()) / 1000);
                } else {
                    end_time = TimeFormatUtils.formatTimestampSlash(startDate.getTime() + 30 * 1000);
                    totalTimes = TimeFormatUtils.formatDuration(30);
                }
            }
            tv_end_time.setText(end_time);
            tv_all_time.setText(totalTimes);
            tv_start_time.setText(TimeFormatUtils.formatTimestampSlash(startDate
                    .getTime()));
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        // Kept in a field because getUserEvent and showTextInfo also check for 4 when they run
        // later inside callbacks.
        status = ecgDataModel.status;

        String timeuploadbegin = ecgDataModel.timeuploadbegin;
        String timeuploadend = ecgDataModel.timeuploadend;
        // An offline record with no upload start cannot be shown. One with a start but no upload
        // end counts as a failed upload. Both cases close the screen on confirm.
        if (type == 3) {  //离线数据
            if (timeuploadbegin == null) {
                Log.e("------", "      OneButtonDialog   " + isrequest);
                final OneButtonDialog onebtnDialog = new OneButtonDialog(
                        this, getString(R.string.remind), getString(R.string.offline_ecgdata_not_updata),
                        getString(R.string.I_know));
                onebtnDialog.show();
                onebtnDialog
                        .setClicklistener(new ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                onebtnDialog.dismiss();
                                finish();
                            }

                        });
                return;
            }

            // Both status branches load server statistics, and events when a network is present.
            // They differ only in the audit image.
            if (timeuploadend != null) {
                if (status == 4) {
                    auditStateImg
                            .setBackgroundResource(R.drawable.have_checked_img);
                    //获取数据
                    getTotalStatistic();
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        getUserEvent(ecgId);
                    }
                } else {
                    auditStateImg
                            .setBackgroundResource(R.drawable.ic_report_computer);
                    //获取数据
                    getTotalStatistic();
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        getUserEvent(ecgId);
                    }
                }

            } else {
                final OneButtonDialog onebtnDialog = new OneButtonDialog(this,
                        getString(R.string.remind), getString(R.string.offline_ecgdata_updata_fail),
                        getString(R.string.I_know));
                onebtnDialog.show();
                onebtnDialog
                        .setClicklistener(new ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                onebtnDialog.dismiss();
                                finish();
                            }
                        });
                return;
            }
        } else {
            // A checked record always goes to the server for statistics and events here, with no
            // network check of its own.
            if (status == 4) {
                auditStateImg.setBackgroundResource(R.drawable.have_checked_img);
                //获取数据
                getTotalStatistic();
                getUserEvent(ecgId);
            } else {
                auditStateImg.setBackgroundResource(R.drawable.ic_report_computer);

                // Unchecked records are shown from the local database, using the first stored
                // total for this record. With none stored, the user is told to wait for the
                // doctor's report and the screen closes on confirm.
                List<DBStatisticTotal> staticTtotallist = StatisticTotalOpe
                        .queryForRecordId(this, ecgId);
                if (staticTtotallist.size() == 0) {
                    final OneButtonDialog onebtnDialog = new OneButtonDialog(this,
                            ReportActivity.this.getString(R.string.remind), ReportActivity.this.getString(R.string.wait_doctor_report),
                            getString(R.string.I_know));
                    onebtnDialog.show();
                    onebtnDialog
                            .setClicklistener(new ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    onebtnDialog.dismiss();
                                    finish();
                                }

                            });
                    return;
                }

                // Marked events still come from the server when a network is present, but without
                // one the local report is shown anyway.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    getUserEvent(ecgId);
                }

                DBStatisticTotal statisticModel = staticTtotallist.get(0);
                // 加载本地报告描述
                Gson gson = new Gson();
                strEvent = gson.fromJson(
                        statisticModel.getTotalStatistic(),
                        StatisticElement.class);
                report_str = statisticModel.getReportContent();
                // Both show methods are told the data is local. That hides the detail blocks
                // unless report_show is on, and makes showChartInfo read the local trend tables.
                showTextInfo(true);

                showChartInfo(true);
            }
        }
        // Conclusion rules: status 4 uses the server conclusion. Otherwise, with report_show off,
        // the title is hidden and a waiting message shown. With it on, the local report text is
        // used, falling back to an offline-waiting or measure-again message when that text is null
        // or empty.
        String ReportConclusion="";
        if (status == 4) {
            ReportConclusion = ecgDataModel.conclusiony;
        } else {
            if (!report_show) {
                tv_zongjie.setVisibility(View.GONE);
                ReportConclusion = getString(R.string.wait_backstage_analysis);
            } else {
                ReportConclusion = report_str;
                if (ReportConclusion == null || ReportConclusion.isEmpty()) {
                    if (type == 3) {
                        ReportConclusion = getString(R.string.offline_ecgdata_updata_wait_doctor_report);
                    } else {
                        ReportConclusion = getString(R.string.invalid_measure_again);
                    }
                }

            }
        }
        tv_summary.setText(ReportConclusion);
    }

    /**
     * Prefers the doctor's result for the record. A body of exactly [] means there is none, and
     * the algorithm's total statistics are requested instead. Either way the first array element
     * becomes strEvent, and both the text and chart sections are filled as server data. A failed
     * doctor request is ignored.
     */
    private void getTotalStatistic() {
        ecgDataService.getDoctorResult(ecgId, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(final AsynClient.Response2 result) {
                Log.e("getDoctorResult", "var1======" + result.body.toString());

                if (result.body.toString().equals("[]")) {
                    ecgDataService.getTotalStatistic(ecgId, new ResultCallback<AsynClient.Response2>() {
                        @Override
                        public void onSuccess(AsynClient.Response2 response) {
                            try {
                                // A body under ten characters is treated as carrying no
                                // statistics. isrequest is cleared and the method returns before
                                // drawing, so neither the text nor the charts are filled.
                                if (response.body.toString().length() < 10) {
                                    isrequest = false;
                                    return;
                                }
                                Log.e("getTotalStatistic", "var1======" + response.body.toString());
                                JSONArray jsonarr = new JSONArray(response.body.toString());
                                // Only the first object of the returned array is used.
                                String nEventNum = jsonarr.getJSONObject(0).toString();
                                Gson gson = new Gson();
                                strEvent = gson.fromJson(nEventNum, StatisticElement.class);
                                isrequest = true;
                                Log.e("getTotalStatistic ", strEvent.fAlgoDataStrVersion + " " + (int) strEvent.ListInitTime.nHour + " - " + (int) strEvent.ListInitTime.nMinute + " - " + (int) strEvent.ListInitTime.nSecond);
                            } catch (JSONException e) {
                                // When parsing fails, strEvent keeps its previous value and
                                // showTextInfo returns early if it is still null, but
                                // showChartInfo still runs.
                                e.printStackTrace();
                            }
                            showTextInfo(false);
                            showChartInfo(false);
                        }

                        @Override
                        public void onFailure(String msg, Throwable throwable) {
                            // On a failed statistics request, the dialog's confirm only finishes
                            // the activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.hideLoadingDialog();
                                    final OneButtonDialog onebtnDialog = new OneButtonDialog(ReportActivity.this,
                                            ReportActivity.this.getString(R.string.remind), ReportActivity.this.getString(R.string.neterror_report_show_fail),
                                            ReportActivity.this.getString(R.string.I_know));
                                    onebtnDialog.show();
                                    onebtnDialog
                                            .setClicklistener(new ClickListenerInterface() {
                                                @Override
                                                public void doConfirm() {
                                                    finish();
                                                }

                                            });
                                }
                            });

                        }
                    });
                } else {
                    // Same parse as the fallback branch. isrequest is set here even when parsing
                    // fails.
                    try {
                        JSONArray jsonarr = new JSONArray(result.body.toString());
                        String nEventNum = jsonarr.getJSONObject(0).toString();
                        Gson gson = new Gson();
                        strEvent = gson.fromJson(nEventNum, StatisticElement.class);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    isrequest = true;
                    showTextInfo(false);
                    showChartInfo(false);
                }

            }

            @Override
            public void onFailure(String msg, Throwable throwable) {
            }
        });
    }


    /**
     * Downloads the raw ECG data one ten-minute page at a time: min_num 0 asks for 0 to 600000 ms,
     * min_num 1 for 600000 to 1200000 ms, and so on. Each page is requested from the previous
     * page's callback, so pages are appended strictly in order. When it ends, the buffer is saved
     * as the record's file, loaded into a new EcgByteWriter and shown in a review view.
     */
    private void updataEcgData() {
        if (dialogShow == false) {
            LoadingDialog.createLoadingDialog(this,getString(R.string.data_logining));
            dialogShow = true;
        }
        // 每次请求 10 分钟的数据，直到返回空数据为止
        ecgDataService.getData(ecgId, min_num * 10 * 60 * 1000,
                (min_num + 1) * 10 * 60 * 1000, new ResultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] data) {
                        long len = data.length;
                        try {
                            // Appending can run out of memory on long recordings. In that case any
                            // ECG file for the record is deleted, the waveform tab is hidden and
                            // the view switches to the heart-rate histogram.
                            out.write(data);
                        } catch (java.lang.OutOfMemoryError e) {
                            Runtime.getRuntime().freeMemory();
                            e.printStackTrace();
                            EcgFileUtils.deleteEcgFile(ecgId);
                            Log.e("ReportActivity  getData", "心电数据下载失败，无法显示波形回顾");
                            Toast.makeText(ReportActivity.this,getString(R.string.ecgdata_updata_fail_not_show),Toast.LENGTH_LONG).show();
                            tv_chart01.setVisibility(View.GONE);
                            tv_line01.setVisibility(View.GONE);
                            clearChartBtn();
                            tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                            tv_chart02.setTextColor(Color.WHITE);
                            ll_ecg.removeAllViews();
                            ll_ecg.addView(new HeartBeatView(ReportActivity.this,
                                    trend_intVal, trend_intBPM));
                            // The download ends here, so no partial file is saved later.
                            LoadingDialog.hideLoadingDialog();
                            return;
                        } catch (IOException e) {
                            // An IOException is only logged, and the method goes on to check the
                            // page length as usual.
                            Log.e("ReportActivity catch ", e.toString());
                            e.printStackTrace();
                        }
                        // The download is finished when the server returns zero bytes, or when
                        // isfinished was already set, for example by an earlier failed page.
                        if (len == 0 || isfinished[0] == true) {
                            try {
                                EcgFileUtils.saveEcgFile(ecgId,
                                        out.toByteArray());
                                // Marked finished only after the save call returns. The writer is
                                // then built from the same buffered bytes.
                                isfinished[0] = true;
                                ecgByteWriter = new EcgByteWriter();
                                ecgByteWriter.writeData(ecgId,
                                        out.toByteArray());
                            } catch (java.lang.OutOfMemoryError e) {
                                Runtime.getRuntime().freeMemory();
                                e.printStackTrace();
                                Log.e("ReportActivity  getData", "心电数据下载失败，无法显示波形回顾");
                                Toast.makeText(ReportActivity.this,getString(R.string.ecgdata_updata_fail_not_show),Toast.LENGTH_LONG).show();
                                tv_chart01.setVisibility(View.GONE);
                                tv_line01.setVisibility(View.GONE);
                                clearChartBtn();
                                tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                                tv_chart02.setTextColor(Color.WHITE);
                                ll_ecg.removeAllViews();
                                ll_ecg.addView(new HeartBeatView(ReportActivity.this,
                                        trend_intVal, trend_intBPM));
                            } catch (Exception e) {
                                // Any other failure while saving or writing falls back to the
                                // histogram tab in the same way, but without deleting the file.
                                Log.e("ReportActivity   catch ", e.toString());
                                Toast.makeText(ReportActivity.this,getString(R.string.ecgdata_updata_fail_not_show),Toast.LENGTH_LONG).show();
                                tv_chart01.setVisibility(View.GONE);
                                tv_line01.setVisibility(View.GONE);
                                clearChartBtn();
                                tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                                tv_chart02.setTextColor(Color.WHITE);
                                ll_ecg.removeAllViews();
                                ll_ecg.addView(new HeartBeatView(ReportActivity.this,
                                        trend_intVal, trend_intBPM));
                            }
                            LoadingDialog.hideLoadingDialog();
                            dialogShow = false;
                            // The review view is added only when the user model and its pacemaker
                            // flag are known. Otherwise the waveform container stays empty here.
                            if (userModel != null && userModel.ispacemaker!=null) {
                                ECGReviewView ecgReview = new ECGReviewView(ReportActivity.this, ecgId, ecgByteWriter,
                                        startDate, userModel.ispacemaker);
                                ll_ecg.addView(ecgReview);
                            }

                        } else {
                            // Next page: calling the method again from this callback continues the
                            // download until a page is empty or a request fails.
                            min_num++;
                            updataEcgData();
                        }

                    }

                    // A failed page stops the download, deletes any ECG file for the record, hides
                    // the waveform tab and moves the user to the histogram tab.
                    @Override
                    public void onFailure(String msg, Throwable throwable) {
                        Log.e("ReportActivity onFail", msg);
                        LoadingDialog.hideLoadingDialog();
                        isfinished[0] = true;
                        dialogShow = false;
                        Log.e("ReportActivity  getData", "心电数据下载失败，无法显示波形回顾");
                        Toast.makeText(ReportActivity.this,getString(R.string.ecgdata_updata_fail_not_show),Toast.LENGTH_SHORT).show();
                        EcgFileUtils.deleteEcgFile(ecgId);
                        tv_chart01.setVisibility(View.GONE);
                        tv_line01.setVisibility(View.GONE);
                        clearChartBtn();
                        tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                        tv_chart02.setTextColor(Color.WHITE);
                        ll_ecg.removeAllViews();
                        ll_ecg.addView(new HeartBeatView(ReportActivity.this,
                                trend_intVal, trend_intBPM));
                    }
                });
    }

    /**
     * Fetches the record's marked events, appends them to eventlist and counts event types 61, 62
     * and 63, which fill the fitpatch, medicine and ill lines in that order. The block is shown
     * only when the sum is positive and the record is checked (status 4) or report_show is on.
     * Nothing happens for id -2 or on failure.
     */
    private void getUserEvent(long ecgId) {
        if (ecgId != -2) {
            ecgDataService.getEvent(ecgId, new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {

                    String UserEvent = response.body.toString();
                    JsonParser parser = new JsonParser();
                    JsonArray arry = parser.parse(UserEvent).getAsJsonArray();
                    Gson gson = new Gson();
                    EcgRecordEvent ee;
                    for (JsonElement one : arry) {
                        ee = gson.fromJson(one, EcgRecordEvent.class);
                        // eventlist is a field that this method appends to and never clears, so
                        // the counts below include every event gathered by earlier calls as well.
                        eventlist.add(ee);
                    }
                    int event_hand_num2 = 0;
                    int event_hand_num3 = 0;
                    int event_hand_num4 = 0; //贴片位置
                    for (int i = 0; i < eventlist.size(); i++) {

                        if (eventlist.get(i).getEventtype() == 61) {
                            event_hand_num4++;
                        } else if (eventlist.get(i).getEventtype() == 62) {
                            event_hand_num3++;
                        } else if (eventlist.get(i).getEventtype() == 63) {
                            event_hand_num2++;
                        }
                    }
                    // For example, two type-61 events and one type-63 event give a total of 3,
                    // with 2 on the fitpatch line, 0 on medicine and 1 on ill.
                    int event_hand_num1 = event_hand_num2 + event_hand_num3
                            + event_hand_num4;
                    if (event_hand_num1 > 0) {
                        if (status == 4 || report_show) {
                            ll_event_hand.setVisibility(View.VISIBLE);
                            tv_event_hand_all.setText(event_hand_num1 + "" + getString(R.string.happen_times));
                            tv_event_hand_fitpatch.setText(event_hand_num4 + "" + getString(R.string.happen_times));
                            tv_event_hand_medicine.setText(event_hand_num3 + "" + getString(R.string.happen_times));
                            tv_event_hand_ill.setText(event_hand_num2 + "" + getString(R.string.happen_times));
                        }
                    }
                }

                @Override
                public void onFailure(String msg, Throwable throwable) {
                }
            });
        }
    }

    /**
     * Binds every view and hides the event, ST, ventricular and sinus blocks until data shows
     * them. It also hides the two trend tabs and their dividers until at least 30 trend points
     * exist, selects the waveform tab, and registers the activity as click listener for the back
     * button and all four tabs.
     */
    private void init() {

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        ll_event_hand = (LinearLayout) findViewById(R.id.ll_event_hand);
        ll_event_hand.setVisibility(View.GONE);
        ll_event_st = (LinearLayout) findViewById(R.id.ll_event_st);
        ll_event_st.setVisibility(View.GONE);
        ll_veb_event = (LinearLayout) findViewById(R.id.ll_veb_event);
        ll_veb_event.setVisibility(View.GONE);
        ll_max_beat = (LinearLayout) findViewById(R.id.ll_max_beat);
        ll_min_beat = (LinearLayout) findViewById(R.id.ll_min_beat);

        ll_ecg = (LinearLayout) findViewById(R.id.ll_ecg);

        tv_chart01 = (TextView) findViewById(R.id.tv_chart01);
        tv_chart02 = (TextView) findViewById(R.id.tv_chart02);
        tv_chart03 = (TextView) findViewById(R.id.tv_chart03);
        tv_chart04 = (TextView) findViewById(R.id.tv_chart04);

        tv_line01 = (TextView) findViewById(R.id.tv_line01);
        tv_line02 = (TextView) findViewById(R.id.tv_line02);
        tv_line03 = (TextView) findViewById(R.id.tv_line03);

        tv_chart03.setVisibility(View.GONE);
        tv_chart04.setVisibility(View.GONE);

        tv_line02.setVisibility(View.GONE);
        tv_line03.setVisibility(View.GONE);

        // clearChartBtn resets every tab first, so only the waveform tab ends up highlighted.
        clearChartBtn();
        tv_chart01.setBackgroundResource(R.drawable.usersetting_border_r);
        tv_chart01.setTextColor(Color.WHITE);

        tv_userId = (TextView) findViewById(R.id.tv_userId);
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_userSex = (TextView) findViewById(R.id.tv_userSex);
        tv_userAge = (TextView) findViewById(R.id.tv_userAge);
        tv_userHistory = (TextView) findViewById(R.id.tv_userHistory);
        tv_userIsPACE = (TextView) findViewById(R.id.tv_userIsPACE);

        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        tv_all_time = (TextView) findViewById(R.id.tv_all_time);
        tv_total_beats = (TextView) findViewById(R.id.tv_total_beats);
        tv_average_beats = (TextView) findViewById(R.id.tv_average_beats);
        tv_max_beat = (TextView) findViewById(R.id.tv_max_beat);
        tv_min_beat = (TextView) findViewById(R.id.tv_min_beat);

        tv_event_hand_all = (TextView) findViewById(R.id.tv_event_hand_all);
        tv_event_hand_fitpatch = (TextView) findViewById(R.id.tv_event_hand_fitpatch);
        tv_event_hand_medicine = (TextView) findViewById(R.id.tv_event_hand_medicine);
        tv_event_hand_ill = (TextView) findViewById(R.id.tv_event_hand_ill);

        tv_event_st_max = (TextView) findViewById(R.id.tv_event_st_max);
        tv_event_st_min = (TextView) findViewById(R.id.tv_event_st_min);
        tv_event_st_all = (TextView) findViewById(R.id.tv_event_st_all);

        tv_veb_event_num = (TextView) findViewById(R.id.tv_veb_event_num);
        tv_veb_beats_num = (TextView) findViewById(R.id.tv_veb_beats_num);
        tv_vta = (TextView) findViewById(R.id.tv_vta);
        tv_vbrd = (TextView) findViewById(R.id.tv_vbrd);
        tv_nsvt = (TextView) findViewById(R.id.tv_nsvt);
        tv_vrt = (TextView) findViewById(R.id.tv_vrt);
        tv_run = (TextView) findViewById(R.id.tv_run);
        tv_cpt = (TextView) findViewById(R.id.tv_cpt);
        tv_mti = (TextView) findViewById(R.id.tv_mti);
        tv_bgm = (TextView) findViewById(R.id.tv_bgm);
        tv_tgm = (TextView) findViewById(R.id.tv_tgm);
        tv_vpb = (TextView) findViewById(R.id.tv_vpb);

        tv_tac_num = (TextView) findViewById(R.id.tv_tac_num);
        tv_tac = (TextView) findViewById(R.id.tv_tac);
        tv_tac_time = (TextView) findViewById(R.id.tv_tac_time);
        tv_brd_num = (TextView) findViewById(R.id.tv_brd_num);
        tv_brd = (TextView) findViewById(R.id.tv_brd);
        tv_brd_time = (TextView) findViewById(R.id.tv_brd_time);

        tv_zongjie = (TextView) findViewById(R.id.tv_zongjie);
        tv_summary = (TextView) findViewById(R.id.tv_summary);
        auditStateImg = (ImageView) findViewById(R.id.audit_img);
        inusRhythmLayout = (LinearLayout) findViewById(R.id.inus_rhythm_layout);
        inusRhythmLayout.setVisibility(View.GONE);
        ll_back.setOnClickListener(this);
        tv_chart01.setOnClickListener(this);
        tv_chart02.setOnClickListener(this);
        tv_chart03.setOnClickListener(this);
        tv_chart04.setOnClickListener(this);
    }

    /**
     * isLocal is true for data from the local database and false for data fetched from the server.
     */
    private void showChartInfo(boolean isLocal) {
        // 判断本地有没有原始数据
        Log.e("ReportActivity  ", "判断本地有没有原始数据  " + EcgFileUtils.ecgFileExists(ecgId));
        // With no local ECG file the download starts. Its pages arrive later, so this method
        // carries straight on with the histogram and trend data. The tab listener is set again
        // because onClick removes it when it finds no file.
        if (!EcgFileUtils.ecgFileExists(ecgId)) {
            try {
                updataEcgData();
                tv_chart01.setOnClickListener(this);
            } catch (Exception e) {
                Log.e("ReportActivity  catch", e.toString());
                Toast.makeText(this, getString(R.string.ecgdata_updata_fail_not_show), Toast.LENGTH_LONG).show();
                tv_chart01.setVisibility(View.GONE);
                tv_line01.setVisibility(View.GONE);
                clearChartBtn();
                tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                tv_chart02.setTextColor(Color.WHITE);
                ll_ecg.removeAllViews();
                ll_ecg.addView(new HeartBeatView(ReportActivity.this,
                        trend_intVal, trend_intBPM));
            }
        } else {
            // An existing file is loaded into a fresh writer, which onClick reuses when the
            // waveform tab is chosen again.
            ecgByteWriter = new EcgByteWriter();
            ecgByteWriter.loadFromFile(ecgId);
            if(userModel!=null){
                if (userModel.ispacemaker != null) {
                    ECGReviewView ecgReview = new ECGReviewView(this, ecgId, ecgByteWriter,
                            startDate, userModel.ispacemaker);
                    ll_ecg.addView(ecgReview);
                }
            }
        }
        // Local data reads the newest trend row for the histogram and the per-interval statistics
        // for the trend tabs. Server data is fetched with two independent requests, and their
        // order of arrival is not fixed.
        if (isLocal) {
            List<DBTrendHR> trendlist = TrendHROpe.queryForRecordId(this, ecgId);
            // With no trend row for the record the report cannot be drawn, and the dialog closes
            // the screen on confirm.
            if (trendlist.size() == 0) {
                final OneButtonDialog onebtnDialog = new OneButtonDialog(this,
                        getString(R.string.remind), getString(R.string.report_data_error_show_fail),
                        getString(R.string.I_know));
                onebtnDialog.show();
                onebtnDialog
                        .setClicklistener(new ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                finish();
                            }
                        });
            } else {
                // The last row returned is used. Its 28 bin counts are copied in the order of
                // trend_intBPM, from the 30 BPM bin up to the 300 BPM bin.
                DBTrendHR trendModel = trendlist.get(trendlist.size() - 1);
                trend_intVal[0] = trendModel.getHr_30();
                trend_intVal[1] = trendModel.getHr_40();
                trend_intVal[2] = trendModel.getHr_50();
                trend_intVal[3] = trendModel.getHr_60();
                trend_intVal[4] = trendModel.getHr_70();
                trend_intVal[5] = trendModel.getHr_80();
                trend_intVal[6] = trendModel.getHr_90();
                trend_intVal[7] = trendModel.getHr_100();
                trend_intVal[8] = trendModel.getHr_110();
                trend_intVal[9] = trendModel.getHr_120();
                trend_intVal[10] = trendModel.getHr_130();
                trend_intVal[11] = trendModel.getHr_140();
                trend_intVal[12] = trendModel.getHr_150();
                trend_intVal[13] = trendModel.getHr_160();
                trend_intVal[14] = trendModel.getHr_170();
                trend_intVal[15] = trendModel.getHr_180();
                trend_intVal[16] = trendModel.getHr_190();
                trend_intVal[17] = trendModel.getHr_200();
                trend_intVal[18] = trendModel.getHr_210();
                trend_intVal[19] = trendModel.getHr_220();
                trend_intVal[20] = trendModel.getHr_230();
                trend_intVal[21] = trendModel.getHr_240();
                trend_intVal[22] = trendModel.getHr_250();
                trend_intVal[23] = trendModel.getHr_260();
                trend_intVal[24] = trendModel.getHr_270();
                trend_intVal[25] = trendModel.getHr_280();
                trend_intVal[26] = trendModel.getHr_290();
                trend_intVal[27] = trendModel.getHr_300();
                List<DBStatisticHR> hrslist = StatisticHRDaoOpe.queryForRecordId(this, ecgId);
                // Fewer than 30 interval points leave the trend tabs hidden, and trend and st stay
                // null.
                if (hrslist.size() >= 30) {

                    tv_chart03.setVisibility(View.VISIBLE);
                    tv_chart04.setVisibility(View.VISIBLE);

                    tv_line02.setVisibility(View.VISIBLE);
                    tv_line03.setVisibility(View.VISIBLE);
                    tv_chart01.setTextSize(12);
                    tv_chart02.setTextSize(12);
                    tv_chart03.setTextSize(12);
                    tv_chart04.setTextSize(12);

                    int[] nMeanHR = new int[hrslist.size()];
                    double[] nMeanST = new double[hrslist.size()];
                    for (int i = 0; i < hrslist.size(); i++) {
                        nMeanHR[i] = hrslist.get(i).nMeanHR;
                        nMeanST[i] = hrslist.get(i).getNMeanST();
                    }
                    int trendNum = nMeanST.length;

                    // Worked cases: 45 points keep all 45 (type 0). 100 points give arrays of
                    // 100/5+1 = 21 and copy samples 0, 5, …, 95, which is 20 values. 800 points
                    // give arrays of 41 and copy samples 0, 20, …, 780, which is 40 values.
                    // Exactly 60 points falls in the first branch.
                    if (trendNum >= 30 && trendNum <= 60) {
                        chart_type = 0;
                        trend = nMeanHR;
                        st = nMeanST;
                    } else if (trendNum >= 60 && trendNum < 720) {
                        chart_type = 1;
                        trend = new int[trendNum / 5 + 1];
                        st = new double[trendNum / 5 + 1];
                        int index = 0;
                        // The loop starts at 1 and reads index i - 1, so it copies the same
                        // samples as a loop from 0 in steps of five. The inner check always holds,
                        // because the loop condition already ensures it.
                        for (int i = 1; i <= trendNum; i += 5) {
                            if (i <= trendNum) {
                                trend[index] = nMeanHR[i - 1];
                                st[index] = nMeanST[i - 1];
                                index++;
                            }
                        }
                    } else {
                        chart_type = 2;
                        trend = new int[trendNum / 20 + 1];
                        st = new double[trendNum / 20 + 1];
                        int index = 0;
                        for (int i = 0; i < trendNum; i += 20) {
                            if (i < trendNum) {
                                trend[index] = nMeanHR[i];
                                st[index] = nMeanST[i];
                                index++;
                            }
                        }
                    }
                }
            }
        } else {
            // Replaces both histogram arrays with the server's labels and counts, so their length
            // follows the server rather than the fixed 28 bins. A failure keeps the existing
            // labels and the zero counts.
            new EcgDataService(this).getHrhist(ecgId, new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {
                    Log.e("getTrend   getHrhist   ", response.body.toString());
                    Gson gson = new Gson();
                    TrendElement.StrHRhist strHRhist = gson.fromJson(response.body.toString(), TrendElement.StrHRhist.class);
                    trend_intBPM = strHRhist.nArrHRhistBPM;
                    trend_intVal = strHRhist.nArrHRhistVal;
                }

                @Override
                public void onFailure(String msg, Throwable throwable) {
                }
            });

            // Each array element is one trend point. Only the first ST value of each point is
            // kept, and the thinning rules match the local branch.
            new EcgDataService(this).getTrend(ecgId, new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {
                    String UserTrend = response.body.toString();
                    JsonParser parser = new JsonParser();
                    JsonArray arry = parser.parse(UserTrend).getAsJsonArray();

                    // Same 30-point threshold as the local branch. Only above it do the trend tabs
                    // appear and all four tabs switch to the smaller text size.
                    if (arry.size() >= 30) {

                        tv_chart03.setVisibility(View.VISIBLE);
                        tv_chart04.setVisibility(View.VISIBLE);

                        tv_line02.setVisibility(View.VISIBLE);
                        tv_line03.setVisibility(View.VISIBLE);

                        tv_chart01.setTextSize(12);
                        tv_chart02.setTextSize(12);
                        tv_chart03.setTextSize(12);
                        tv_chart04.setTextSize(12);

                        TrendElement trendElement = null;
                        int[] nMeanHR = new int[arry.size()];
                        double[] nMeanST = new double[arry.size()];
                        for (int i = 0; i < arry.size(); i++) {
                            JsonElement one = arry.get(i);
                            Gson gson = new Gson();
                            trendElement = gson.fromJson(one, TrendElement.class);
                            nMeanHR[i] = trendElement.nMeanHR;
                            nMeanST[i] = trendElement.nMeanST[0];
                        }
                        Log.e("getTrend   onSuccess  ", response.body.toString());
                        int trendNum = nMeanST.length;
                        if (trendNum >= 30 && trendNum <= 60) {
                            chart_type = 0;
                            trend = nMeanHR;
                            st = nMeanST;
                        } else if (trendNum >= 60 && trendNum < 720) {
                            chart_type = 1;
                            trend = new int[trendNum / 5 + 1];
                            st = new double[trendNum / 5 + 1];
                            int index = 0;
                            for (int i = 1; i <= trendNum; i += 5) {
                                if (i <= trendNum) {
                                    trend[index] = nMeanHR[i - 1];
                                    st[index] = nMeanST[i - 1];
                                    index++;
                                }
                            }
                        } else {
                            chart_type = 2;
                            trend = new int[trendNum / 20 + 1];
                            st = new double[trendNum / 20 + 1];
                            int index = 0;
                            for (int i = 0; i < trendNum; i += 20) {
                                if (i < trendNum) {
                                    trend[index] = nMeanHR[i];
                                    st[index] = nMeanST[i];
                                    index++;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String msg, Throwable throwable) {
                }
            });
        }
    }

    /**
     * Fetches the current user and fills the patient fields. userModel must also be set before any
     * waveform view can be built. A failure message containing Network shows a dialog that closes
     * the screen on confirm. Any other failure shows a toast and closes the screen at once.
     */
    private void loadUser() {
        UserService userService = new UserService(this);
        userService.getUser(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                userModel = response2.parseAs(UserModel.class);
                showUserInfo(userModel);

            }

            @Override
            public void onFailure(String msg, Throwable throwable) {
                if (msg.contains("Network")) {
                    final OneButtonDialog onebtnDialog = new OneButtonDialog(ReportActivity.this,
                            ReportActivity.this.getString(R.string.remind), ReportActivity.this.getString(R.string.neterror_request_fail),
                            ReportActivity.this.getString(R.string.I_know));
                    onebtnDialog.show();
                    onebtnDialog
                            .setClicklistener(new ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    onebtnDialog.dismiss();
                                    finish();
                                }

                            });
                } else {
                    ToastUtils.showToast(ReportActivity.this,
                            ReportActivity.this
                                    .getString(R.string.getUser_fail_please_try_again));
                    ReportActivity.this.finish();
                }

            }
        });
    }

    /**
     * Fills the patient fields from the model. The id is shown after a fixed prefix of 17 and
     * followed by spaces, and the name is the first name followed directly by the last name.
     */
    private void showUserInfo(UserModel userModel) {
        tv_userId.setText("17" + userModel.id + "   ");
        tv_userName.setText(userModel.firstname + userModel.lastname);
        tv_userSex.setText(userModel.gender == 1 ? this.getString(R.string.male) : this.getString(R.string.female));
        String birthday = userModel.dateofbirth;

        // The age is the difference of the two Date.getYear values, whose shared base year
        // cancels. It counts calendar years only, not whether the birthday has passed this year. A
        // birthday that is null or does not parse leaves the age text unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd");
        try {
            Date date = new Date();
            date = dateFormat.parse(birthday);
            int newDate = new Date().getYear();
            int age = newDate - date.getYear();
            tv_userAge.setText(age + ReportActivity.this.getString(R.string.years));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null allergy shows the no-content text, while an empty string is shown as it is.
        if (userModel.allergy == null) {
            tv_userHistory.setText(R.string.no_content);
        } else {
            tv_userHistory.setText(userModel.allergy);
        }
        // Only Boolean.TRUE shows on; false and null both show off.
        tv_userIsPACE.setText(Boolean.TRUE.equals(userModel.ispacemaker) ? "on" : "off");

    }

    /**
     * Writes total beats and mean rate whenever statistics exist. It then either hides the detail
     * blocks, or fills the maximum and minimum rate, the sinus, ST and ventricular events. isLocal
     * tells whether strEvent came from the local database.
     */
    private void showTextInfo(boolean isLocal) {
        if (strEvent == null) {
            return;
        }
        // Total beats and mean rate appear in every case, even when the detail blocks below stay
        // hidden.
        tv_total_beats.setText("" + strEvent.ListBeat.nTotalNum + this.getString(R.string.heart_beat));
        // 平均心率
        tv_average_beats.setText("" + strEvent.ListHR.nMeanHR + "  BPM");
        // The detail blocks stay hidden when report_show is off and either the data is local
        // or it is a server type 3 record not yet at status 4. In every other case they are
        // filled.
        if (!isLocal && report_show == false && type == 3 && status != 4) {
            ll_max_beat.setVisibility(View.GONE);
            ll_min_beat.setVisibility(View.GONE);
            inusRhythmLayout.setVisibility(View.GONE);
            ll_event_st.setVisibility(View.GONE);
            ll_veb_event.setVisibility(View.GONE);
        } else if (isLocal && report_show == false) {
            ll_max_beat.setVisibility(View.GONE);
            ll_min_beat.setVisibility(View.GONE);
            inusRhythmLayout.setVisibility(View.GONE);
            ll_event_st.setVisibility(View.GONE);
            ll_veb_event.setVisibility(View.GONE);
        } else {
            tv_max_beat.setText("" + strEvent.ListHR.nMaxHR + "  BPM");
            tv_min_beat.setText("" + strEvent.ListHR.nMinHR + "  BPM");

            // 窦律事件
            if (strEvent.ListSinusEvent.TACList.nEventNum > 0
                    || strEvent.ListSinusEvent.BRDList.nEventNum > 0) {
                // The sinus block appears when either TACList or BRDList has events. A list with
                // no events shows 0 as its time instead of a timestamp.
                inusRhythmLayout.setVisibility(View.VISIBLE);
                tv_tac_num.setText(strEvent.ListSinusEvent.TACList.nEventNum + this.getString(R.string.happen_times));
                tv_tac.setText(strEvent.ListSinusEvent.nMaxTAC + "    BPM");
                String tac_time = "";
                if (strEvent.ListSinusEvent.TACList.nEventNum == 0) {
                    tac_time = "0";
                } else {
                    // The stored position is added to startTime as a millisecond offset, so a
                    // position of 90000 on a recording that starts at 10:00:00 is shown as
                    // 10:01:30.
                    tac_time = TimeFormatUtils.formatTimestampSlash(strEvent.ListSinusEvent
                            .nMaxTACpos + startTime);
                }
                tv_tac_time.setText(tac_time);
                tv_brd_num.setText(strEvent.ListSinusEvent.BRDList.nEventNum
                        + this.getString(R.string.happen_times));
                tv_brd.setText(strEvent.ListSinusEvent.nMinBRD + "    BPM");
                String brd_time = "";
                if (strEvent.ListSinusEvent.BRDList.nEventNum == 0) {
                    brd_time = "0";
                } else {
                    brd_time = TimeFormatUtils
                            .formatTimestampSlash(strEvent.ListSinusEvent.nMinBRDpos
                                    + startTime);
                }

                tv_brd_time.setText(brd_time);
            }

            // ST事件

            if (strEvent.ListSTE[0].STelement.nEventNum + strEvent.ListSTD[0].STelement.nEventNum > 0) {
                // Shown when ListSTE[0] and ListSTD[0] have events between them. Values get three
                // decimals, so 0.12 becomes 0.120. The ListSTE value gets a plus sign, and a
                // ListSTD value of exactly zero gets a minus sign so it reads -0.000.
                ll_event_st.setVisibility(View.VISIBLE);
                String str_maxst2 = String.format("%1.3f",
                        strEvent.ListSTE[0].nMaxST);
                String str_maxst3 = String.format("%1.3f",
                        strEvent.ListSTD[0].nMaxST);
                if (strEvent.ListSTD[0].nMaxST == 0) {
                    str_maxst3 = "-" + str_maxst3;
                }
                tv_event_st_max.setText("+" + str_maxst2 + " mV");
                tv_event_st_min.setText(str_maxst3 + " mV");
                tv_event_st_all
                        .setText((strEvent.ListSTE[0].STelement.nEventNum + strEvent.ListSTD[0].STelement.nEventNum)
                                + this.getString(R.string.happen_times));
            }

            // 室性事件
            if (strEvent.ListPVC.nBeatsNum > 0) {
                // The ventricular block depends on beats, not events: it appears when
                // ListPVC.nBeatsNum is positive, and each sub-list line shows that list's beat
                // count.
                ll_veb_event.setVisibility(View.VISIBLE);

                tv_veb_event_num.setText(strEvent.ListPVC.nEventNum + this.getString(R.string.happen_times));
                tv_veb_beats_num.setText(strEvent.ListPVC.nBeatsNum + this.getString(R.string.heart_beat));

                tv_vta.setText(strEvent.ListPVC.VTAlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_vbrd.setText(strEvent.ListPVC.VBRDlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_nsvt.setText(strEvent.ListPVC.NSVTlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_vrt.setText(strEvent.ListPVC.VRTlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_run.setText(strEvent.ListPVC.RUNlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_cpt.setText(strEvent.ListPVC.CPTlist.nBeatsNum + this.getString(R.string.heart_beat));

                tv_mti.setText(strEvent.ListPVC.MTIlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_bgm.setText(strEvent.ListPVC.BGMlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_tgm.setText(strEvent.ListPVC.TGMlist.nBeatsNum + this.getString(R.string.heart_beat));
                tv_vpb.setText(strEvent.ListPVC.VPBlist.nBeatsNum + this.getString(R.string.heart_beat));
            }
        }
    }

    /**
     * Each tab clears all tab highlights, highlights itself and empties the chart container. It
     * then adds a new view built from the current fields, so a tab shows whatever data has arrived
     * by the time it is tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back: // 返回
                this.finish();
                break;

            case R.id.tv_chart01: // ecg
                clearChartBtn();
                tv_chart01.setBackgroundResource(R.drawable.usersetting_border_r);
                tv_chart01.setTextColor(Color.WHITE);
                ll_ecg.removeAllViews();
                // With no ECG file the listener is removed, so later taps on this tab do nothing
                // until showChartInfo registers it again.
                if (!EcgFileUtils.ecgFileExists(ecgId)) {
                    Toast.makeText(this,getString(R.string.ecgdata_updata_fail_not_show),Toast.LENGTH_LONG).show();
                    tv_chart01.setOnClickListener(null);
                } else {
                    // The waveform view needs both the user model and its pacemaker flag; without
                    // them the container stays empty. It reuses the writer built by the download
                    // or by showChartInfo.
                    if(userModel!=null){
                        if (userModel.ispacemaker != null) {
                            ECGReviewView ecgReview = new ECGReviewView(this, ecgId, ecgByteWriter,
                                    startDate, userModel.ispacemaker);
                            ll_ecg.addView(ecgReview);
                        }
                    }
                }
                break;
            case R.id.tv_chart02: // 心博
                clearChartBtn();
                tv_chart02.setBackgroundResource(R.drawable.usersetting_border_r);
                tv_chart02.setTextColor(Color.WHITE);
                ll_ecg.removeAllViews();
                // Uses the histogram arrays as they are now, which may still be all zero if no
                // trend data has arrived.
                ll_ecg.addView(new HeartBeatView(this, trend_intVal,
                        trend_intBPM));
                break;
            case R.id.tv_chart03: // 心率趋势
                clearChartBtn();
                tv_chart03.setBackgroundResource(R.drawable.usersetting_border_r);
                tv_chart03.setTextColor(Color.WHITE);
                ll_ecg.removeAllViews();
                // This tab is reachable only after trend has been filled, because tv_chart03
                // becomes visible at the same time. Without statistics no average line is drawn.
                TrendView trendView = new TrendView(this, chart_type,
                        strEvent == null ? 0 : strEvent.ListHR.nMeanHR, trend, true);
                ll_ecg.addView(trendView);
                break;
            case R.id.tv_chart04: // ST趋势
                clearChartBtn();
                tv_chart04.setBackgroundResource(R.drawable.usersetting_border_r);
                tv_chart04.setTextColor(Color.WHITE);
                ll_ecg.removeAllViews();
                // st is filled together with trend and chart_type, and this tab becomes visible
                // only at that point.
                STTrendView stTrendView = new STTrendView(this, chart_type, st);
                ll_ecg.addView(stTrendView);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all four tabs to the unselected look. Resource id 0 removes the background, so the
     * caller only has to restyle the chosen tab.
     */
    private void clearChartBtn() {
        tv_chart01.setBackgroundResource(0);
        tv_chart02.setBackgroundResource(0);
        tv_chart03.setBackgroundResource(0);
        tv_chart04.setBackgroundResource(0);
        tv_chart01.setTextColor(Color.DKGRAY);
        tv_chart02.setTextColor(Color.DKGRAY);
        tv_chart03.setTextColor(Color.DKGRAY);
        tv_chart04.setTextColor(Color.DKGRAY);
    }

}
