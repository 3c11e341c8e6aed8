/*
 * Shows a list of purchasable items fetched over the network and starts a payment for the one the
 * user taps. onCreate reads the caller's device id, token and username, then asks HttpUtil for the
 * item list and hands it mHandler, so replies come back through handleMessage by message code.
 * Code 0 fills the list and wires item taps to a bottom dialog, whose Alipay row requests an order
 * with the stored credentials. Codes 1 and 2 carry order info in a map and launch WeChat Pay or
 * Alipay on a worker thread.
 */
package com.sellara.see51.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fgcms.cmsqr.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class PayCloudListAcy extends Activity implements View.OnClickListener{
	private ListView list_cloud;
	private LinearLayout back_layout;
	private String deviceID,token,username;
	private IWXAPI msgApi;

	/**
	 * Created during activity construction, so it handles messages on the main thread where list
	 * and adapter work is allowed; msg.obj is cast without checks, so each code must carry the
	 * matching object type.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			int what=msg.what;
			// Code 0: msg.obj is the item list, and each map needs String values under "id",
			// "name" and "price".
			if(what==0){
				@SuppressWarnings("unchecked")
				final ArrayList<HashMap<String, Object>> al=(ArrayList<HashMap<String, Object>>) msg.obj;
				PayInfoAdapter payInfoAdapter=new PayInfoAdapter(al, PayCloudListAcy.this);
				list_cloud.setAdapter(payInfoAdapter);
				list_cloud.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long arg3) {
						// position indexes the same list the adapter shows, so the tapped row and
						// its data line up.
						final String shopId=(String) al.get(position).get("id");
						final String shopName=(String) al.get(position).get("name");
						final String shopPrice=(String) al.get(position).get("price");
						showDialog(shopId,shopName,shopPrice);
					}
				});
			}else if(what==1){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map=(HashMap<String, Object>) msg.obj;
				String orderinfo= (String)map.get("orderinfo");
				
				// A map without "orderinfo" is ignored with no message to the user.
				if(orderinfo!=null){
					// Each field is cut from text of the form
					// nonceStr=..,package='..',partnerId=..,prepayId=..,timeStamp=..,sign=..,signType=..};
					// the offset added is the key's length with its "=", e.g. "nonceStr=" is 9
					// chars, each end is the next field's marker, and nonceStr ends at the first
					// comma in the whole string.
					final String nonceStr=orderinfo.substring(orderinfo.indexOf("nonceStr=")+9, orderinfo.indexOf(","));
					final String packageName=orderinfo.substring(orderinfo.indexOf("package='")+9,orderinfo.indexOf("',partnerId"));
					final String partnerId=orderinfo.substring(orderinfo.indexOf("partnerId=")+10, orderinfo.indexOf(",prepayId"));
					final String prepayId=orderinfo.substring(orderinfo.indexOf("prepayId=")+9, orderinfo.indexOf(",timeStamp"));
					final String timestamp=orderinfo.substring(orderinfo.indexOf("timeStamp=")+10, orderinfo.indexOf(",sign"));
					final String sign=orderinfo.substring(orderinfo.indexOf("sign=")+5, orderinfo.indexOf(",signType"));
					final String signType=orderinfo.substring(orderinfo.indexOf("signType=")+9, orderinfo.indexOf("}"));
					Log.i("md5", "noncestr:"+nonceStr+"\n"+"packageName:"+packageName+"\n"+"partnerId:"+partnerId+"\n"+"timestamp:"+timestamp+"\n"+"prepayId:"+prepayId+"\n"+"signType:"+signType);
					
					new Thread(new Runnable() {
						public void run() {
							PayReq request = new PayReq();
							request.appId = "YOUR_WECHAT_PAY_APP_ID";
							request.partnerId =partnerId;
							request.prepayId= prepayId;
							// packageName and signType go only to the log; the request uses this
							// fixed package value.
							request.packageValue = "Sign=WXPay";
							request.nonceStr= nonceStr;
							request.timeStamp= timestamp;
							request.sign=sign;
							System.out.println("appId:"+request.appId);
							System.out.println("partnerId:"+request.partnerId);
							System.out.println("prepayId:"+request.prepayId);
							System.out.println("packageValue:"+request.packageValue);
							System.out.println("nonceStr:"+request.nonceStr);
							System.out.println("timeStamp:"+request.timeStamp);
							System.out.println("sign:"+request.sign);
							// msgApi is created and registered in onCreate, so this relies on
							// onCreate having run first.
							msgApi.sendReq(request);
						}
					}).start();
				}
			}else if(what==2){
				// Code 2: the order string is passed to Alipay unchanged.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map=(HashMap<String, Object>) msg.obj;
				final String orderinfo= (String)map.get("orderinfo");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// payV2 blocks until the Alipay flow ends, which is why it runs on its own
						// thread rather than in the handler.
						PayTask alipay = new PayTask(PayCloudListAcy.this);
						alipay.payV2(orderinfo,true);
					}
				}).start();
			}
		}
	};
	
	/**
	 * Builds a dialog anchored to the bottom and as wide as the screen, labels both payment rows
	 * with the item name and price in yuan, and binds the row clicks.
	 */
	public void showDialog(final String shopId,final String name,final String price){
		final Dialog mydialog=new Dialog(PayCloudListAcy.this,R.style.Erro_Dialog);
		mydialog.setContentView(R.layout.paypage);
		Window window=mydialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialog_animation_style);
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams lp=mydialog.getWindow().getAttributes();
		// Screen width in pixels from the default display makes the dialog span the full width.
		lp.width=dm.widthPixels;
		mydialog.getWindow().setAttributes(lp);
		mydialog.show();
		
		final RelativeLayout rel_ali=(RelativeLayout) mydialog.findViewById(R.id.rel_ali);
		final RelativeLayout rel_wechat=(RelativeLayout) mydialog.findViewById(R.id.rel_wechat);
		final TextView text_wechat=(TextView) mydialog.findViewById(R.id.text_wechat);
		final TextView text_ali=(TextView) mydialog.findViewById(R.id.text_ali);
		
		text_wechat.setText("("+name+" "+price+"元)");
		text_ali.setText("("+name+" "+price+"元)");
		
		rel_ali.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests an order for this item with type "2" using the credentials from the
				// intent; the dialog closes at once and the reply arrives later on mHandler.
				HttpUtil.getPayOrder(username, token, deviceID,shopId,"2",mHandler);
				mydialog.dismiss();
			}
		});
		
		rel_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The WeChat row only shows a toast and requests no order.
				Toast.makeText(PayCloudListAcy.this, "微信支付尚未开通！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paycloud);
		msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		
		// getExtras returns null when the intent has no extras, so callers must supply "id",
		// "token" and "username".
		final Bundle bundle=getIntent().getExtras();
		deviceID=bundle.getString("id");
		token=bundle.getString("token");
		username=bundle.getString("username");
		initView();
		// Runs after initView so list_cloud is set before a code 0 reply fills it.
		HttpUtil.getShopInfo(mHandler);
	}

	private void initView() {
		list_cloud=(ListView) findViewById(R.id.list_cloud);
		back_layout=(LinearLayout) findViewById(R.id.back_layout);
		
		back_layout.setOnClickListener(this);
	}
	
	
	//---------------------------点击事件----------------------------
	@Override
	public void onClick(View v) {
		// Only back_layout is registered with this listener.
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		}
	}
	//-----------------------点击事件-----------------------
	
	
	//-----------------------Adapter适配器-----------------------
	class PayInfoAdapter extends BaseAdapter{
		/**
		 * Rows come from the list in a code 0 message; the row index doubles as the item id.
		 */
		ArrayList<HashMap<String, Object>> al;
		Context mContext;
		
		public PayInfoAdapter(ArrayList<HashMap<String, Object>> al,Context mContext) {
			this.al=al;
			this.mContext=mContext;
		}
		@Override
		public int getCount() {
			return al.size();
		}

		@Override
		public Object getItem(int position) {
			return al.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row once and keeps its two TextViews in the tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_list_item, null);
				viewHolder.textName = (TextView) convertView.findViewById(R.id.textView1);
				viewHolder.textPrice = (TextView) convertView.findViewById(R.id.textView2);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.i("md5", al.get(position).get("name")+"");
			viewHolder.textName.setText((String) al.get(position).get("name"));
			viewHolder.textPrice.setText((String) al.get(position).get("price"));
			return convertView;
		}
		
		class ViewHolder {
			TextView textName,textPrice;
		}
		
	}
	//-----------------------Adapter适配器-----------------------
}
