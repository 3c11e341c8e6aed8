/*
 * Shows three livestock charts for one farm: a pie of counts per name, grouped bars of counts per
 * subtype, and a line chart of daily in and out counts. Each chart has a fetch method that POSTs
 * {"FId":nfarId} as JSON to a server endpoint with OkHttp. On HTTP success and a "state" of 200,
 * the callback posts the "list" array to mHandler, whose handleMessage calls the matching setter
 * on the main thread to rebuild that chart. onCreate sets up the charts and starts all three
 * fetches. The timer then re-fetches only the pie and line data until onDestroy cancels it.
 */
package com.sellara.see51.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.fgcms.cmsqr.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.sellara.see51.serviceconfig.ServiceConfig;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsActivity extends Activity implements View.OnClickListener {
	private LinearLayout backLayout;
	private BarChart TotalBarChart;
	private PieChart TotalPieChart;
	private LineChart Laster7DataInOutStatsChart;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity, which is the main thread. Every chart update goes through it because OkHttp
	 * callbacks run on background threads.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Farm id sent as "FId" in every request; nothing in this class changes it from 1.
	 */
	private int nfarId=1;
	/**
	 * Codes 1 to 3 carry the parsed JSONArray in msg.obj for the matching setter; code 4 carries
	 * nothing and triggers a refresh.
	 */
	private static final int MSG_GetAniCountByFId=1;
	private static final int MSG_GetAniDetailCountByFId=2;
	private static final int MSG_GetAniInOutStats=3;
	private static final int MSG_RefreshAni=4;
	/**
	 * Timer thread task: first run 3 s after onCreate, then every 10 s until onDestroy. It
	 * refreshes only the pie and the line chart; the bar chart is fetched once.
	 */
	private final Timer timer = new Timer();
	/**
	 * Runs on the Timer's own background thread; the message is sent from the UI thread via
	 * runOnUiThread, and handleMessage processes it later on the main looper.
	 */
	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(MSG_RefreshAni);
				}
			});
		}
	};
	
	/**
	 * Static and holding the activity only through a WeakReference, so queued messages do not keep
	 * a finished activity reachable; it forwards every message to the activity's handleMessage.
	 */
	static class MyHandler extends Handler {
	WeakReference<StatsActivity> mActivity;

		MyHandler(StatsActivity activity) {
			mActivity = new WeakReference<StatsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StatsActivity activity = mActivity.get();
			activity.handleMessage(msg);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		setContentView(R.layout.acy_stats);
		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		TotalBarChart = (BarChart) findViewById(R.id.TotalBarChart);
		TotalBarChart.setNoDataText("无数据");
		TotalBarChart.setExtraLeftOffset(0);
		TotalBarChart.setExtraRightOffset(0);
		TotalPieChart=(PieChart)findViewById(R.id.TotalPieChart);
		TotalPieChart.setNoDataText("无数据");
		// Slices show raw counts, not percentages.
		TotalPieChart.setUsePercentValues(false);
		TotalPieChart.getDescription().setEnabled(false);
		TotalPieChart.setExtraOffsets(5, 10, 5, 5);
		TotalPieChart.setDragDecelerationFrictionCoef(0.95f);
		TotalPieChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
		TotalPieChart.setDrawHoleEnabled(false);
		TotalPieChart.setHoleColor(Color.WHITE);
		TotalPieChart.setTransparentCircleColor(Color.WHITE);
		TotalPieChart.setTransparentCircleAlpha(110);
		TotalPieChart.setHoleRadius(0);
		TotalPieChart.setTransparentCircleRadius(61f);
		TotalPieChart.setDrawCenterText(true);
		// Starts the first slice at 180 degrees, the left side of the circle.
		TotalPieChart.setRotationAngle(180);
		// disable rotation of the chart by touch
		TotalPieChart.setRotationEnabled(false);
		TotalPieChart.setHighlightPerTapEnabled(true);
		TotalPieChart.setExtraLeftOffset(0);
		Legend l = TotalPieChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setDrawInside(false);

		// The fetches are asynchronous, so their results can arrive in any order; each setter
		// touches only its own chart. The bar chart's axes are set in IniBarData before it starts
		// its own fetch.
		GetAniCountByFId();
		IniBarData();
		InitInOutStats();
		timer.schedule(mTimerTask, 3000, 10000);
	}

	/**
	 * Dispatches on msg.what and casts msg.obj to JSONArray for codes 1 to 3; any other code is
	 * ignored. A refresh re-fetches the line and pie data only.
	 */
	private void handleMessage(Message msg) {
		if(msg.what==MSG_GetAniCountByFId)
		{
			setAniCountData((JSONArray)msg.obj);
		}
		else if(msg.what==MSG_GetAniDetailCountByFId)
		{
			setAniDetailCount((JSONArray)msg.obj);
		}
		else if(msg.what==MSG_GetAniInOutStats)
		{
			SetAniInOutStatus((JSONArray)msg.obj);
		}
		else if(msg.what==MSG_RefreshAni)
		{
			GetAniInOut();
			GetAniCountByFId();
		}
	}
	
	/**
	 * Builds the body by string concatenation, so nfarId 1 gives {"FId":1}. enqueue returns at
	 * once, and the callbacks run on an OkHttp worker thread, so no view is touched there. If the
	 * request fails, the state is not 200, or parsing throws, no message is sent and the pie keeps
	 * its previous data.
	 */
	private void GetAniCountByFId() {
		String reqUrl = ServiceConfig.IocServerUrl + "/Iot/Dev/GetAniCountByFId";
		String JsonData = "{" + "\"FId\":" + nfarId +"}";
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody JsonBody = RequestBody.create(JSON, JsonData);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(reqUrl).post(JsonBody)
				.addHeader("Content-Type", "application/json").build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.d("kwwl", "获取数据成功了");
			}
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					JSONObject JsonData;
					try {
						// string() reads the whole body and closes it, so this branch needs no
						// explicit close.
						JsonData = new JSONObject(response.body().string());
						int ResType = JsonData.getInt("state");
						if (ResType == 200) {
							JSONArray jslist = JsonData.getJSONArray("list");
							Message msg = new Message();
							msg.what = MSG_GetAniCountByFId;
							msg.obj = jslist;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
					}
				} else {
					Log.d("err", response.message());
					// On an HTTP error the body is closed without being read, which releases the
					// connection.
					response.body().close();
				}
			}
		});
	}
	
	/**
	 * Adds one slice per list element, using ct1 parsed as an int for the value and Name for the
	 * label. An element with a missing key or a non-numeric ct1 is skipped by the empty catch. The
	 * whole chart data is replaced on each call, so every refresh redraws from scratch.
	 */
	private void setAniCountData(JSONArray jsList) {
		ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
		for (int i = 0; i < jsList.length(); i++) {
			JSONObject object;
			try {
				object = jsList.getJSONObject(i);
				String ct1 =object.getString("ct1");
				String Name= object.getString("Name");
				entries.add(new PieEntry(Integer.parseInt(ct1), Name));
			} catch (Exception e) {
			}
		}
		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);
		dataSet.setValueLinePart1OffsetPercentage(80.f);
		dataSet.setValueLinePart1Length(0.2f);
		dataSet.setValueLinePart2Length(0.4f);
		// MPAndroidChart cycles colours by slice index, so a fifth slice reuses blue.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.BLUE);
		colors.add(Color.GREEN);
		colors.add(Color.GRAY);
		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);

		dataSet.setValueTextColor(Color.BLACK);
		// Values are drawn outside the slices on connector lines shaped by the value-line settings
		// above.
		dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

		PieData data = new PieData(dataSet);
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.BLACK);
		TotalPieChart.setData(data);
		TotalPieChart.setEntryLabelColor(Color.BLACK);
		TotalPieChart.invalidate();
	}

	private void IniBarData() {
		XAxis xAxis = TotalBarChart.getXAxis();
		TotalBarChart.setScaleEnabled(false);
		TotalBarChart.getDescription().setEnabled(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(true);
		xAxis.setGranularity(1f);
		// Centred labels with granularity 1 place each label between grid lines, which suits
		// grouped bars.
		xAxis.setCenterAxisLabels(true);
		TotalBarChart.getAxisRight().setEnabled(false);

		YAxis leftAxis = TotalBarChart.getAxisLeft();

		leftAxis.setLabelCount(8, false);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setSpaceTop(15f);
		leftAxis.setAxisMinimum(0f); // this replaces setStartAtZero(true)
		// Placeholder maximum only; setAniDetailCount replaces it with the largest count received.
		leftAxis.setAxisMaximum(20f);

		Legend l = TotalBarChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setYEntrySpace(2f);
		l.setFormSize(3f);
		GetAniDetailCount();
	}
	
	private void GetAniDetailCount() {
		String reqUrl = ServiceConfig.IocServerUrl + "/Iot/Dev/GetAniDetailCount";
		String JsonData = "{" + "\"FId\":" + nfarId +"}";
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody JsonBody = RequestBody.create(JSON, JsonData);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(reqUrl).post(JsonBody)
				.addHeader("Content-Type", "application/json").build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.d("kwwl", "获取数据成功了");
			}
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					JSONObject JsonData;
					try {
						JsonData = new JSONObject(response.body().string());
						int ResType = JsonData.getInt("state");
						if (ResType == 200) {
							JSONArray jslist =  JsonData.getJSONArray("list");
							Message msg=new Message();
							msg.what=MSG_GetAniDetailCountByFId;
							msg.obj=jslist;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
					}
				} else {
					Log.d("err", response.message());
					response.body().close();
				}
			}
		});
	}
	
	/**
	 * Routes each element into one of six series by subtype 1 to 6; any other subtype is dropped.
	 * Each entry takes SubId as x and ct1 as y. maxct starts at 10 and rises to the largest ct1
	 * seen. Because ct1 is read before subtype, a row that is later dropped or fails to parse can
	 * still raise it: counts 4, 15 and 7 give an axis maximum of 15, and counts all at or below 10
	 * leave it at 10.
	 */
	private void setAniDetailCount(JSONArray jsList) {
		ArrayList<BarEntry> shan_yanggao_values = new ArrayList<>();
		ArrayList<BarEntry> mian_yanggao_values = new ArrayList<>();
		ArrayList<BarEntry> shan_yangjie_values = new ArrayList<>();
		ArrayList<BarEntry> mian_yangjie_values = new ArrayList<>();
		ArrayList<BarEntry> niudu_values = new ArrayList<>();
		ArrayList<BarEntry> niu2_values = new ArrayList<>();
		int subtype=0;
		int SubId=0;
		String aname;
		int ct1=0;
		int maxct=10;//默认
		for (int i = 0; i < jsList.length(); i++) {
			JSONObject object;
			try {
				object = jsList.getJSONObject(i);
				ct1=Integer.parseInt(object.getString("ct1"));
				if(ct1>maxct){maxct=ct1;}
				subtype= Integer.parseInt(object.getString("subtype"));
				SubId= Integer.parseInt(object.getString("SubId"));
				aname=object.getString("aname");
				if(subtype==1)
					shan_yanggao_values.add(new BarEntry(SubId, ct1));
				else if(subtype==2)
					mian_yanggao_values.add(new BarEntry(SubId, ct1));
				else if(subtype==3)
					shan_yangjie_values.add(new BarEntry(SubId, ct1));
				else if(subtype==4)
					mian_yangjie_values.add(new BarEntry(SubId, ct1));
				else if(subtype==5)
					niudu_values.add(new BarEntry(SubId, ct1));
				else if(subtype==6)
					niu2_values.add(new BarEntry(SubId, ct1));
			} catch (Exception e) {
			}
		}
		YAxis leftAxis = TotalBarChart.getAxisLeft();
		leftAxis.setAxisMaximum(maxct);
		BarDataSet set1 = new BarDataSet(shan_yanggao_values, "山羔");
		set1.setDrawIcons(false);
		set1.setColor(Color.rgb(104, 241, 175));

		BarDataSet set2 = new BarDataSet(mian_yanggao_values, "绵羔");
		set2.setDrawIcons(false);
		set2.setColor(Color.rgb(164, 228, 251));

		BarDataSet set3 = new BarDataSet(shan_yangjie_values, "山羯");
		set3.setDrawIcons(false);
		set3.setColor(Color.rgb(242, 247, 158));

		BarDataSet set4 = new BarDataSet(mian_yangjie_values, "绵羯");
		set4.setDrawIcons(false);
		set4.setColor(Color.rgb(255, 102, 0));
		
		BarDataSet set5 = new BarDataSet(niudu_values, "牛犊");
		set5.setDrawIcons(false);
		set5.setColor(Color.rgb(155, 102, 0));
		
		BarDataSet set6 = new BarDataSet(niu2_values, "成牛");
		set6.setDrawIcons(false);
		set6.setColor(Color.rgb(80, 102, 100));
		
		// All six sets are always added, even empty ones, and their order fixes the order of the
		// bars inside each group.
		BarData data = new BarData(set1, set2, set3, set4,set5,set6);

		TotalBarChart.setData(data);
		// Each group is 6 × (0.2 + 0.03) + 0.08 = 1.46 x units wide. If the longest set has 3
		// entries, the axis ends at 4.38; with 1 entry, 1.46 is raised to the minimum of 2.
		float groupSpace = 0.08f;
		// 两个柱子之间的空隙
		float barSpace = 0.03f;
		float barWidth = 0.2f;
		TotalBarChart.getXAxis().setAxisMinimum(0);
		// At least 2, and wide enough for every group (one per row of the longest set).
		TotalBarChart.getXAxis().setAxisMaximum(Math.max(2f, (data.getDataSetCount() * (barWidth + barSpace) + groupSpace) * data.getMaxEntryCountSet().getEntryCount()));
		// Bar width must be set after setData, because getBarData returns the data just attached.
		TotalBarChart.getBarData().setBarWidth(barWidth);
		// groupBars rewrites each entry's x to lay the groups out from 0, so the SubId x values
		// are overwritten. The groups follow entry order within each set.
		TotalBarChart.groupBars(0, groupSpace, barSpace);
		TotalBarChart.invalidate();
	}
	
	public void backMainActivity() {
		finish();
		// Must follow finish immediately to replace the default exit animation with a slide to the
		// right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
    private void InitInOutStats()
    {
    	// The view is looked up here rather than in onCreate, so this method must run before any
    	// in/out data is applied.
    	Laster7DataInOutStatsChart = (LineChart) findViewById(R.id.mInOutChar);
    	Laster7DataInOutStatsChart.setScaleXEnabled(false);
    	Laster7DataInOutStatsChart.setScaleYEnabled(false);
		Description desc=new Description();
		desc.setText("进/出栏");
		Laster7DataInOutStatsChart.setDescription(desc);
		Legend l = Laster7DataInOutStatsChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setYEntrySpace(2f);
		l.setFormSize(3f);
		XAxis xAxis = Laster7DataInOutStatsChart.getXAxis();
		xAxis.setLabelRotationAngle(-60f);
		// The visible x range is offsets 1 to 7 from the base day computed in SetAniInOutStatus,
		// which is today minus seven days; so it covers six days ago through today.
		xAxis.setAxisMinimum(1f); // 最小X数值
		xAxis.setAxisMaximum(7f);
		GetAniInOut();
    }
	
    /**
     * Same request and callback flow as GetAniCountByFId, against the seven-day in/out endpoint;
     * it posts MSG_GetAniInOutStats on success.
     */
    private void GetAniInOut()
    {
		String JsonData = "{" + "\"FId\":" + nfarId +"}";
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody JsonBody = RequestBody.create(JSON, JsonData);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(ServiceConfig.IocServerUrl + "/Iot/Dev/GetLast7DayOutAnisStatus").post(JsonBody)
				.addHeader("Content-Type", "application/json").build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.d("kwwl", "获取数据成功了");
			}
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					JSONObject JsonData;
					try {
						JsonData = new JSONObject(response.body().string());
						int ResType = JsonData.getInt("state");
						if (ResType == 200) {
							JSONArray jslist =  JsonData.getJSONArray("list");
							Message msg=new Message();
							msg.what=MSG_GetAniInOutStats;
							msg.obj=jslist;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
					}
				} else {
					Log.d("err", response.message());
					response.body().close();
				}
			}
		});
    }
    
    /**
     * Shared styling for both lines: the line, circles and area fill all take the given colour.
     */
    void SetSetStyle(LineDataSet dataSet,int color)
    {
    	dataSet.setColor(color);
    	dataSet.setCircleColor(color);
    	dataSet.setLineWidth(1f);
    	dataSet.setCircleRadius(3f);
    	dataSet.setDrawCircleHole(false);
    	dataSet.setValueTextSize(9f);
    	dataSet.setDrawFilled(true);
    	dataSet.setFormLineWidth(1f);
    	dataSet.setFormSize(15.f);
    	 dataSet.setFillColor(color);
    }
	/**
	 * Splits the list into an out series and an in series, with x as the day offset from a base
	 * day seven days back and y as ct1. countMax starts at 10 and grows to the largest ct1, then
	 * becomes the y-axis maximum. Rows with a missing key or an unparsable number or date are
	 * skipped.
	 */
	private void SetAniInOutStatus(JSONArray jsList) {
		ArrayList<Entry> OutValues = new ArrayList<Entry>();
		ArrayList<Entry> InValues = new ArrayList<Entry>();
		Calendar c=Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -7);
		SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
		
		// Formatting with yyyy-MM-dd drops the time of day, so both this date and each day1 parse
		// back to local midnight before they are subtracted.
		String day=f.format(c.getTime());
		
		String day1="";
		int ct1=0;
		int sta=0;		
		int countMax=10;
		for (int i1 = 0; i1 < jsList.length(); i1++) {
			JSONObject object;
			try {
				object = jsList.getJSONObject(i1);
				day1 = object.getString("day1");
				ct1 = Integer.parseInt(object.getString("ct1"));
				sta = Integer.parseInt(object.getString("sta"));
				// Raised before the date is parsed, so a row with a bad day1 still affects the
				// axis maximum.
				if(ct1>countMax) countMax=ct1;
				// The offset is the number of days from the base date, across month ends too.
				int lx=(int)Math.round((f.parse(day1).getTime()-f.parse(day).getTime())/86400000.0);
				// 0-出栏
				if (sta == 0)
					OutValues.add(new Entry(lx, ct1));
				else
					InValues.add(new Entry(lx, ct1));
			} catch (Exception e) {
			}
		}
		// Series order in LineData below puts the out line first and the in line second.
		LineDataSet OutSet1 = new LineDataSet(OutValues, "出");
		LineDataSet InSet1 = new LineDataSet(InValues, "进");

		SetSetStyle(OutSet1,Color.BLUE);
		SetSetStyle(InSet1,Color.GREEN);
		
		LineData data = new LineData(OutSet1,InSet1);
		Laster7DataInOutStatsChart.setData(data);
		YAxis YAxis1 = Laster7DataInOutStatsChart.getAxisLeft();
		// The y axis runs from 0 to countMax, at least 10, so small counts do not fill the whole
		// height.
		YAxis1.setAxisMinimum(0f);
		YAxis1.setAxisMaximum(countMax);
		YAxis1.setEnabled(true);
		// Only the left axis shows a scale; the right one is hidden.
		Laster7DataInOutStatsChart.getAxisRight().setEnabled(false);
		Laster7DataInOutStatsChart.invalidate();
	}

	@Override
	public void onClick(View view) {
		// Only the back area is registered with this listener; tapping it closes the screen.
		if (view.getId() == R.id.back_layout) {
			backMainActivity();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}	

	@Override
	protected void onDestroy() {
		// The refresh stops with the screen.
		timer.cancel();
		super.onDestroy();
	}

}
