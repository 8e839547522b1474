/*
 * Turns wavelength readings from a serial device into physical values and shows them either as a
 * list or as a spectrum chart. A TtySReader built with a WlgHandler yields messages that
 * DisposeMsg handles: what 0 carries a list of WLNData peaks and what 1 carries the chart points
 * of one channel. Each peak is matched to a phyConv row by channel and wavelength window, and that
 * row's formula is evaluated with a SQLite "Select" after WL, W0 and $N references are replaced.
 * Gather and StopReceive bracket a capture, opening and closing a CSV file that every processed
 * list is appended to. The options menu switches between the two views, sends settings, and resets
 * or edits the phyConv rows.
 */
package com.midator.lasermonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.midator.lasermonitor.dataView.DataAdapter;
import com.midator.lasermonitor.dataView.TagData;
import com.midator.lasermonitor.dataView.ViewData;
import com.midator.lasermonitor.dataView.WLNData;
import com.midator.lasermonitor.ttyHelper.TtySPower;
import com.midator.lasermonitor.ttyHelper.TtySReader;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also the row-click listener of the list adapter, so taps on a row's inner view reach
 * InnerItemClick.
 */
public class MainActivity extends AppCompatActivity
        implements DataAdapter.InnerItemOnclickListener {
    static final String TAG = "LASERMONITOR";
    private TtySReader ttySReader;
    private TtySPower ttySPower;
    /**
     * Latest peak list, refilled from every what 0 message; the reset dialog builds its default
     * phyConv rows from it.
     */
    private ArrayList<WLNData> mWlns;
    /**
     * 24 fixed display rows that the adapter shows, reused on every update rather than rebuilt.
     */
    protected ArrayList<ViewData> mLstData;
    private DataAdapter mDataAdapter;
    private Toolbar toolbar;
    private ListView listView;
    private LineChart mCrtSp;
    private FloatingActionButton fab;
    private LinearLayout mLytWL;
    private WlgHandler wlgHandler;
    /**
     * Inflated once and shown in every sensor dialog, so it is detached from its previous parent
     * before each reuse.
     */
    private View mDlgView;
    /**
     * Reused by every settings dialog in the same way as mDlgView.
     */
    private View mDipView;
    private EditText mEdtW0,mEdtMin,mEdtMax ;
    private EditText mEdtEval;
    private EditText mEdtDip;
    /**
     * Reopened from the application's DBHelper at each use and closed again by the same method, so
     * it holds no connection between calls.
     */
    private SQLiteDatabase mSqldb;
    /**
     * Non-null only while a capture has an open CSV file; notifyDataSetChanged writes rows only
     * when it is set.
     */
    private BufferedWriter mBufWriter;
    private File mFile;

    /**
     * Matches a reference such as "$3" in a formula, meaning the physical value of the sensor
     * whose phyConv id is 3.
     */
    private static final Pattern PATTERN = Pattern.compile("\\$\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Writes the time column of the CSV file, once per processed peak list.
     */
    static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Chart line colours indexed by the channel serial, so only serials 0 to 4 have a colour.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,Color.MAGENTA} ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        mWlns = new ArrayList<>();
        mLstData = new ArrayList<>()	;
        // Creates rows with ids 1 to 24; the count caps how many peaks of one channel can be
        // shown.
        for(int idx=1;idx<25;idx++)
        {
            mLstData.add(new ViewData(idx));
        }
        mDataAdapter = new DataAdapter(mLstData,this);
        mDataAdapter.setOnInnerItemOnClickListener(this);
        listView = (ListView) findViewById(R.id.lstView);
        listView.setAdapter(mDataAdapter);

        wlgHandler = new WlgHandler(this);
        ttySReader = new TtySReader(wlgHandler);
        // The power line is switched in onStart and onStop, separately from the data port that
        // onResume opens.
        ttySPower = new TtySPower("/dev/ttyS2");

        // Inflated with no parent so the same view can later be handed to any AlertDialog.
        mDlgView = LayoutInflater.from(this).inflate( R.layout.content_dialog,null,false);
        mEdtW0 = (EditText)mDlgView.findViewById(R.id.edtW0);
        mEdtMin = (EditText)mDlgView.findViewById(R.id.edtMin);
        mEdtMax = (EditText)mDlgView.findViewById(R.id.edtMax);
        mEdtEval = (EditText)mDlgView.findViewById(R.id.edtEval);

        mDipView = LayoutInflater.from(this).inflate( R.layout.content_dip,null,false);
        mEdtDip = (EditText)mDipView.findViewById(R.id.edtDip);

        mLytWL = (LinearLayout) findViewById(R.id.LytWL);
        mCrtSp = (LineChart) findViewById(R.id.CrtSP);

        // The list starts visible, and DisposeMsg reads this visibility to decide which message
        // kind to accept.
        mLytWL.setVisibility(View.VISIBLE);
        mCrtSp.setVisibility(View.GONE);


        InitLineChart();
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The button toggles capture, using the reader's running state instead of the
                // button's tag.
                if (ttySReader.isRunning()) {
                    StopReceive();
                } else {
                    Gather();
                }
            }
        });
    }
    /**
     * Sets up the chart with an empty LineData so notifyCrtChanged can count and extend its data
     * sets. The label count of 4096 is replaced by the point count of the first data set that
     * arrives.
     */
    private void InitLineChart(){
        Description desc = new Description();
        desc.setText("光谱图");
        desc.setTextColor(Color.BLUE);
        mCrtSp.setDescription(desc);
        mCrtSp.setNoDataText("无图表数据");
        mCrtSp.setTouchEnabled(false);
        LineData lineData = new LineData();
        mCrtSp.setData(lineData);
        XAxis xAxis = mCrtSp.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(4096,false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        YAxis leftYaxis= mCrtSp.getAxisLeft();
        YAxis rightYaxis= mCrtSp.getAxisRight();
        rightYaxis.setEnabled(false);
        leftYaxis.setLabelCount(5,false);
        leftYaxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        Legend legend = mCrtSp.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(true);
        legend.setEnabled(true);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the power line is active only while the activity is visible.
        ttySPower.Active();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ttySPower.Stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data port is reopened on every resume because onPause closes it.
        if (!ttySReader.Open("/dev/ttyS1"))
            Toast.makeText(this, "串口打开失败...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops receiving before the port is closed, so any open CSV file is flushed and closed
        // first.
        StopReceive();
        ttySReader.Close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Switching views also tells the device which data to send: "*chs!;" while the chart is
        // shown and "*chw!;" while the list is shown.
        if (id == R.id.action_switch) {
            if (mLytWL.getVisibility() == View.VISIBLE) {
                mLytWL.setVisibility(View.GONE);
                mCrtSp.setVisibility(View.VISIBLE);
                ttySReader.Write("*chs!;");
            } else {
                mLytWL.setVisibility(View.VISIBLE);
                mCrtSp.setVisibility(View.GONE);
                ttySReader.Write("*chw!;");
            }
        } else if (id == R.id.action_Other) {
            // A view can have only one parent, so the settings view is removed from the previous
            // dialog's container before it is set again.
            ViewGroup dVg = (ViewGroup)mDipView.getParent();
            if(dVg!=null)
                dVg.removeAllViews();

            AlertDialog dDlg= new AlertDialog.Builder(this).create();
            dDlg.setIcon(R.mipmap.ic_launcher);
            dDlg.setTitle(item.getTitle());
            dDlg.setView(mDipView);
            dDlg.setButton(AlertDialog.BUTTON_POSITIVE,"确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int nDip=0;
                    try {
                        nDip = Integer.parseInt(mEdtDip.getText().toString());
                        // Only 10 to 1200 is sent; a number outside that range closes the dialog
                        // with no message, and text that is not a number shows a toast.
                        if (nDip > 9 && nDip < 1201) {
                            ttySReader.Write(String.format("*dip:%d;", nDip));
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(MainActivity.this, "无效的设置参数", Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });
            dDlg.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dDlg.show();
        }else if (id == R.id.action_setting) {
            AlertDialog dDlg= new AlertDialog.Builder(this).create();
            dDlg.setIcon(R.mipmap.ic_launcher);
            dDlg.setTitle(item.getTitle());
            dDlg.setMessage("重置将清空现有的物理量计算公式，并使用默认的系数。\n\tWL:当前波长\n\tW0:初始波长\n\t$N:引用ID号N的传感器物理量\n\t注:当一个传感器引用了其它传感器计算物理量，它不能被其它传感器引用。\n\n是否确定重置？");
            dDlg.setButton(AlertDialog.BUTTON_POSITIVE,"确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Capture is paused during the rebuild and restarted afterwards, which opens a
                    // new CSV file.
                    boolean bGather = ttySReader.isRunning();
                    if(bGather){
                        StopReceive();
                    }
                    mSqldb = ((LaserApplication)getApplication()).DBHelper.getWritableDatabase();
                    // Every phyConv row is dropped, including user formulas, and is replaced by
                    // one default "WL-W0" row per current peak.
                    mSqldb.execSQL("Delete From phyConv");
                    WLNData[] wlnArrays = mWlns.toArray(new WLNData[mWlns.size()]);
                    int wMin =0;
                    int wMax;
                    int nCval;
                    // idx advances only inside the Insert arguments (++idx), which makes ids start
                    // at 1; after that call wlnArrays[idx-1] still names the current peak.
                    for(int idx=0;idx<wlnArrays.length;){
                        nCval = wlnArrays[idx].Chn;
                        // wMin is the previous peak's wMax, but never lower than WL-2000, and it
                        // restarts at WL-2000 for the first peak and at each channel change. With
                        // peaks 10000 and 20000 on one channel, the second gets wMin 18000 rather
                        // than the first's wMax of 12000.
                        if(idx ==0 || nCval!=wlnArrays[idx-1].Chn || wMin<(wlnArrays[idx].WaveLength-2000)){
                            wMin = wlnArrays[idx].WaveLength-2000;
                        }
                        // Windows are tied only between neighbouring entries, so peaks of one
                        // channel must be adjacent and ascending for the windows not to overlap.
                        if(idx==(wlnArrays.length-1)){
                            wMax = wlnArrays[idx].WaveLength +2000;
                        }else if(nCval == wlnArrays[idx+1].Chn){
                            // Splits the gap at the midpoint but keeps the window within 2000 of
                            // the peak. For 10000 and 13000 the midpoint 11500 is kept, and for
                            // 10000 and 20000 the midpoint 15000 is capped to 12000.
                            wMax = (wlnArrays[idx].WaveLength+wlnArrays[idx+1].WaveLength)>>1;
                            if(wMax>wlnArrays[idx].WaveLength+2000) {
                                wMax = wlnArrays[idx].WaveLength;
                                wMax += 2000;
                            }
                        }else{
                            wMax = wlnArrays[idx].WaveLength;
                            wMax += 2000;
                        }
                        // %3$d repeats the third argument, so the wl column gets the same value as
                        // w0.
                        mSqldb.execSQL(String.format("Insert Into phyConv (id, chnl, w0, wMin, wMax, eval, wl) Values (%d, %d, %d, %d, %d, '%s', %3$d)",
                                ++idx,nCval,wlnArrays[idx-1].WaveLength,wMin,wMax,"WL-W0"));
                        wMin = wMax;
                    }
                    mSqldb.close();
                    dialog.dismiss();
                    if(bGather)
                        Gather();

                }
            });
            dDlg.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dDlg.show();
        }else if(id == R.id.action_exit){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the rows and starts receiving. A file is opened only if the reader starts; if the
     * file cannot be created, receiving continues without a file.
     */
    public void Gather() {
        for (ViewData mldata : mLstData)
            mldata.clear();

        if (ttySReader.StartReceive()) {
            // Each capture writes to a new file in Download, named by its start time to the
            // second.
            mFile = new File(Environment.getExternalStorageDirectory(), "Download/"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".csv");
            fab.setImageResource(android.R.drawable.ic_media_pause);
            fab.setTag(true);
            try {
                mBufWriter = new BufferedWriter(new FileWriter(mFile,false),8192);
            }catch (IOException ex){
                Toast.makeText(MainActivity.this, "不能创建数据文件", Toast.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(listView, "串口打开失败...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        mDataAdapter.notifyDataSetChanged();
    }
    public void StopReceive() {

        ttySReader.Stop();
        fab.setImageResource(android.R.drawable.ic_media_play);
        fab.setTag(false);

        // Only when a capture opened a file: a non-empty file is announced to the media scanner
        // and an empty one is deleted. When nothing was captured, the method only stops the reader
        // and resets the button.
        if(mBufWriter!=null) {
            try {
                mBufWriter.flush();
                mBufWriter.close();
                mBufWriter = null;
                if(mFile.exists() && mFile.length()>0) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(mFile));
                    sendBroadcast(intent);
                }else if(mFile.exists()){
                    mFile.delete();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    public void DisposeMsg(Message msg){
        // A message is shown only if the matching view is visible; otherwise the device is sent
        // the command for the view that is shown, since it is still sending the other kind.
        if(msg.what ==  0) {
            if(mLytWL.getVisibility() == View.VISIBLE) {
                notifyDataSetChanged((ArrayList<WLNData>) msg.obj);
            }else{
                ttySReader.Write("*chs!;");
            }
        }else if(msg.what == 1){
            if(mCrtSp.getVisibility() == View.VISIBLE) {
                // arg1 is the channel serial, which selects the chart line.
                notifyCrtChanged(msg.arg1, (ArrayList<Entry>) msg.obj);
            }else{
                ttySReader.Write("*chw!;");
            }
        }
        // Drops the message's reference to the delivered list once it has been used.
        msg.obj =null;
    }
    private void notifyCrtChanged(int nSerial, ArrayList<Entry> entries){
        String strName=String.format("通道%d",nSerial);
        LineData lneData =mCrtSp.getLineData();
        int nIdx = lneData.getDataSetCount();
        if(nIdx==0){
            XAxis xAxis = mCrtSp.getXAxis();
            xAxis.setLabelCount(entries.size(),false);
        }
        // A new line is appended whenever the serial is not below the line count, so a line's
        // index equals its serial only if serials 0, 1, 2 … first arrive in that order.
        if(nSerial>=nIdx){
            LineDataSet lineDataset = new LineDataSet(entries,strName);
            lineDataset.setDrawCircles(false);
            lineDataset.setDrawValues(false);
            lineDataset.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataset.setLineWidth(2.5f);
            lineDataset.setColor(COLORS[nSerial]);
            lneData.addDataSet(lineDataset);
        }else{
            LineDataSet lineDataset = (LineDataSet)lneData.getDataSetByIndex(nSerial);
            lineDataset.setValues(entries);
            lneData.notifyDataChanged();
            mCrtSp.notifyDataSetChanged();
        }
        mCrtSp.invalidate();
    }
    /**
     * Works in three passes over the peaks. The first evaluates plain formulas and records each
     * value under "$id". The second evaluates formulas that reference others, using those values.
     * The last retries the formulas that were deferred, then fills the rows and the CSV file.
     */
    private void notifyDataSetChanged(ArrayList<WLNData> al) {

        HashMap<String,Float> hash = new HashMap<>();
        mWlns.clear();
        mWlns.addAll(al);
        // The message's list is emptied once it has been copied.
        al.clear();
        for (ViewData mldata : mLstData)
            mldata.clear();
        mSqldb = ((LaserApplication)getApplication()).DBHelper.getWritableDatabase();
        Cursor cursor;
        Matcher wm;

        for(WLNData wln_data:mWlns){
            // Takes the lowest-id row of the peak's channel whose open window (wMin, wMax)
            // contains the wavelength.
            cursor = mSqldb.rawQuery(String.format("Select id,w0,eval,quote From phyConv Where chnl = %d And wMin <%d and wMax >%2$d order by id",wln_data.Chn,wln_data.WaveLength),null);
            if(cursor.moveToFirst()){
                wln_data.tag = cursor.getInt(0);
                wln_data.w0 = cursor.getInt(1);
                // The formula is turned into a SQLite expression. With "WL-W0", wavelength 1550
                // and w0 1500, it becomes "1550-1500", and the Select below returns 50.
                wln_data.eval = cursor.getString(2).replaceAll("(?i)WL",String.valueOf(wln_data.WaveLength)).replaceAll("(?i)W0",String.valueOf(wln_data.w0));
                wln_data.quote = cursor.getInt(3);
                cursor.close();
                // quote 0 marks a formula with no $N reference, which can be evaluated at once;
                // others wait for the next pass.
                if(wln_data.quote==0) {
                    try {
                        cursor = mSqldb.rawQuery(String.format("Select %s", wln_data.eval), null);
                        if (cursor.moveToFirst()) {
                            wln_data.phy = cursor.getFloat(0);
                            hash.put(String.format("$%d", wln_data.tag), wln_data.phy);
                        }
                    }catch (SQLiteException ex){
                        wln_data.tag=0;
                        // Float.MIN_VALUE marks a failed value, and the substitution loops stop
                        // when they meet it.
                        wln_data.phy = Float.MIN_VALUE;
                    }
                    cursor.close();
                }
            }else{
                // A peak with no matching row gets tag 0, so its row and CSV line show no physical
                // value.
                wln_data.tag =0;
                wln_data.phy =0.0f;
                cursor.close();
            }
        }

        for(WLNData wln_data:mWlns){
            // Only peaks whose formula references others are handled here, in list order, so a
            // reference to a value computed later in this pass is not yet in the hash.
            if(wln_data.tag>0 && wln_data.quote ==1){
                wm = PATTERN.matcher(wln_data.eval);
                try{
                    // Substitute each referenced "$N" with that sensor's value; a missing one ends in quote=2
                    for (; wm.find(); wm = PATTERN.matcher(wln_data.eval)) {
                        String tag =wm.group(0);
                        // hash.get returns null for an id with no value yet; unboxing it into a
                        // float throws the NullPointerException handled below.
                        float f = hash.get(tag);
                        if (f == Float.MIN_VALUE)
                            break;
                        String str = String.valueOf(f);
                        wln_data.eval = wln_data.eval.replaceAll(Matcher.quoteReplacement(tag), str);
                    }

                    cursor = mSqldb.rawQuery(String.format("Select %s", wln_data.eval), null);
                    if (cursor.moveToFirst()) {
                        wln_data.phy = cursor.getFloat(0);
                        hash.put(String.format("$%d", wln_data.tag), wln_data.phy);
                    }
                    cursor.close();
                }catch (SQLiteException ex){
                    wln_data.tag=0;
                    wln_data.phy = Float.MIN_VALUE;
                }catch (NullPointerException ex){
                    wln_data.quote=2;
                }
            }
        }

        // Each record ends in a newline, but only the first record of a list is preceded by the
        // time, so later records begin with an empty time column; a peak with tag 0 leaves the
        // value column empty.
        String strFmtOk=",%d,%d,%f\n";
        String strFmtEr = ",%d,%d,\n";
        ViewData view_data;
        int chnl=0;
        int self = 0;
        boolean bFirst = true;
        for(WLNData wln_data:mWlns){
            // The row index restarts at 0 on each channel change, so the n-th peak of every
            // channel goes to row n, and up to 24 peaks per channel fit.
            if(wln_data.Chn!=chnl){
                chnl=wln_data.Chn;
                self=0;
            }
            view_data = mLstData.get(self++);

            // Deferred formulas are retried with the full hash; any failure, including a
            // still-missing reference, marks the peak as failed.
            if(wln_data.tag>0 && wln_data.quote > 1) {
                try {
                    for (wm = PATTERN.matcher(wln_data.eval); wm.find(); wm = PATTERN.matcher(wln_data.eval)) {
                        String tag = wm.group(0);
                        float f = hash.get(tag);
                        if (f == Float.MIN_VALUE)
                            break;
                        String str = String.valueOf(f);
                        wln_data.eval = wln_data.eval.replaceAll(Matcher.quoteReplacement(tag), str);
                    }

                    cursor = mSqldb.rawQuery(String.format("Select %s", wln_data.eval), null);
                    if (cursor.moveToFirst()) {
                        wln_data.phy = cursor.getFloat(0);
                    }
                    cursor.close();
                }catch (Exception ex){
                    wln_data.tag=0;
                    wln_data.phy = Float.MIN_VALUE;
                }
            }
            view_data.setData(chnl,wln_data.WaveLength,wln_data.phy,wln_data.tag);

            if(mBufWriter!=null) {
                try {
                    if(bFirst){
                        mBufWriter.write(simpleDateFormat.format(new Date(System.currentTimeMillis())));
                        bFirst=false;
                    }
                    if (wln_data.tag > 0) {
                        mBufWriter.write(String.format(strFmtOk, chnl, wln_data.WaveLength, wln_data.phy));
                    } else {
                        mBufWriter.write(String.format(strFmtEr, chnl, wln_data.WaveLength));
                    }
                }catch (IOException e){
                    Toast.makeText(MainActivity.this, "数据文件写入失败", Toast.LENGTH_LONG).show();
                }
            }
        }
        mSqldb.close();
        mDataAdapter.notifyDataSetChanged();
        hash.clear();
    }
    @Override
    public void InnerItemClick(View view) {
        // The tapped view carries the sensor id, wavelength and channel of its row; rows without a
        // wavelength are ignored.
        TagData tag_data = (TagData)view.getTag();
        int SID = tag_data.Tag;
        int Wl = tag_data.WaveLength;

        if(Wl>0) {
            mSqldb = ((LaserApplication) getApplication()).DBHelper.getWritableDatabase();
            // Tag 0 means no phyConv row matched this peak, so one is created around its
            // wavelength before the dialog opens.
            if (SID == 0) {
                int nCval = tag_data.Chn;
                int wMin =Wl - 2000;
                int wMax = Wl + 2000;
                // An aggregate always returns one row, so on an empty table the NULL maximum reads
                // as 0 and the new id becomes 1.
                Cursor cursor = mSqldb.rawQuery("Select Max(id) From phyConv",null);
                if(cursor.moveToFirst()){
                    SID = cursor.getInt(0)+1;
                }else{
                    SID = 1;
                }
                cursor.close();

                // Raises wMin to the highest window end below the peak on this channel, so the
                // windows do not overlap. With Wl 10000 and a neighbour ending at 9000, wMin
                // becomes 9000 instead of 8000.
                cursor = mSqldb.rawQuery(String.format("Select Max(wMax) From phyConv Where chnl=%d And wMax <%d",nCval,Wl),null);
                if(cursor.moveToFirst()) {
                    int nVal = cursor.getInt(0);
                    if (nVal > wMin)
                        wMin = nVal;
                }
                cursor.close();

                cursor = mSqldb.rawQuery(String.format("Select Min(wMin) From phyConv Where chnl=%d And wMIN >%d",nCval,Wl),null);
                if(cursor.moveToFirst()) {
                    int nVal = cursor.getInt(0);
                    // A result of 0 means no window starts above the peak, and then the WL+2000
                    // default is kept.
                    if(nVal >0 && nVal<wMax)
                        wMax = nVal;
                }
                cursor.close();
                mSqldb.execSQL(String.format("Insert Into phyConv (id, chnl, w0, wMin, wMax, eval, wl) Values (%d, %d, %d, %d, %d, '%s', %3$d)",
                        SID,nCval,Wl,wMin,wMax,"WL-W0"));
            }

            Cursor c = mSqldb.rawQuery(String.format("Select w0,wMin,wMax,eval From phyConv Where id=%d", SID), null) ;
            if(c.moveToFirst()){
                mEdtW0.setText(String.valueOf(c.getInt(0)));
                mEdtMin.setText(String.valueOf(c.getInt(1)));
                mEdtMax.setText(String.valueOf(c.getInt(2)));
                mEdtEval.setText(c.getString(3));
                c.close();
                mSqldb.close();

                // Same parent detachment as for the settings view, because this dialog view is
                // shared by every sensor.
                ViewGroup dVg = (ViewGroup)mDlgView.getParent();
                if(dVg!=null)
                    dVg.removeAllViews();

                AlertDialog dDlg= new AlertDialog.Builder(this).create();
                dDlg.setIcon(R.mipmap.ic_launcher);
                dDlg.setTitle(String.format("传感器ID[%d]",SID));
                dDlg.setView(mDlgView);
                final int nID = SID;
                dDlg.setButton(AlertDialog.BUTTON_POSITIVE,"确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Capture is paused while the row changes and restarted afterwards, which
                        // begins a new CSV file.
                        boolean bListen=ttySReader.isRunning();
                        if(bListen) {
                            StopReceive();
                        }
                        try{
                            int nW0 = Integer.parseInt(mEdtW0.getText().toString());
                            int nMin = Integer.parseInt(mEdtMin.getText().toString());
                            int nMax = Integer.parseInt(mEdtMax.getText().toString());
                            String strEval = mEdtEval.getText().toString().trim();
                            Matcher wm_ = PATTERN.matcher(strEval);
                            // The stored quote flag records only whether the formula has a $N
                            // reference (1) or not (0); the value 2 is set only while data is
                            // processed.
                            int nQuote = wm_.find()?1:0;
                            mSqldb = ((LaserApplication)getApplication()).DBHelper.getWritableDatabase();
                            mSqldb.execSQL("Update phyConv Set w0=?,wMin=?,wMax=?,eval=?,quote=? where id=?",
                                    new Object[]{nW0,nMin,nMax,strEval,nQuote,nID});
                            mSqldb.close();
                        }catch (NumberFormatException e){
                            Toast.makeText(MainActivity.this, "无效的设置参数", Toast.LENGTH_LONG).show();
                        }
                        if(bListen){
                            Gather();
                        }
                        dialog.dismiss();
                    }
                });
                dDlg.setButton(AlertDialog.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dDlg.show();
            }else{
                c.close();
                mSqldb.close();
            }
        }
    }
}
