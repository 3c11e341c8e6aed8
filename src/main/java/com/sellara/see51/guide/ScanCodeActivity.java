/*
 * Collects a Wi-Fi SSID, password and encryption type, then turns them and the logged-in username
 * into a QR code shown on screen. onCreate binds the views and click handlers, then initView fills
 * the SSID list from the last Wi-Fi scan and wires the two picker dialogs. Those dialogs write the
 * chosen SSID into the text field and the chosen type's index into num. Pressing the build button
 * joins hex length prefixes and values into one string, encodes it as a GBK QR bitmap and swaps
 * the settings layout for the code layout; the no-build button swaps back. Both dialogs share the
 * adapter's static isSingleChoice and choiceItem, so each sets isSingleChoice before attaching its
 * adapter.
 */
package com.sellara.see51.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fgcms.cmsqr.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellara.see51.service.AppData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * wifi扫描添加设备
 */
public class ScanCodeActivity extends Activity implements OnClickListener{
	private EditText ssid; // 网络SSID
	private RelativeLayout wapLayout;
	private TextView wapTx; // 加密方式显示框
	private ImageView image_code;//二维码图片
	private EditText edit_fupwd;
	private Button btn_gofavorite;
	private AppData appData;
	private LinearLayout noButton; // 取消按钮
	private EditText passwordEditText; // 密码输入框
	private RelativeLayout llShowScanCode;
	private LinearLayout ll_wifisetshow;
	private Button btn_build;//生成二维码
	private Button btn_nobuild;//不生成二维码
	private ImageButton btnSelectWifi; // 选择wifi按钮
	private WifiManager mWifiManager; // 管理WiFi网络连接
	private String userName;
	/**
	 * Index into encrypType and encryTypeList, starting at 2 ("WPA2-PSK") until the user picks a
	 * type; onClick treats 3 ("NONE") as an open network.
	 */
	private int num = 2;
	private ImageButton showpwd;
	/**
	 * Tracks whether edit_fupwd is currently shown, flipped by the showpwd button.
	 */
	private boolean isShow = false;
	private int devCount;//设备数量
	// 加密方式
	private static final String[] encrypType = new String[] { "WEP",
			"WPA-PSK","WPA2-PSK", "NONE" };

	/**
	 * Filled once in initView, so a list position in the Wi-Fi dialog maps straight to an SSID
	 * here.
	 */
	private ArrayList<String> ssidList;
	/**
	 * A copy of encrypType in the same order, so a dialog position equals the value stored in num.
	 */
	private ArrayList<String> encryTypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scancode);
		appData = (AppData) getApplication();
		// Read once here and reused on every build, both as the last field of the QR string and
		// for its length prefix.
		userName = appData.getAccountInfo().getUsername();
		btnSelectWifi = (ImageButton) findViewById(R.id.btnSelectWifi);
		ssid = (EditText) findViewById(R.id.ssidEditText);

		wapLayout = (RelativeLayout) findViewById(R.id.tableRow3);
		wapTx = (TextView) findViewById(R.id.wpaTx);

		image_code = (ImageView) findViewById(R.id.image_code);
		edit_fupwd = (EditText) findViewById(R.id.edit_fupwd);
		btn_gofavorite = (Button) findViewById(R.id.btn_gofavorite);
		noButton = (LinearLayout) findViewById(R.id.add_devid_backLayout);

		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		llShowScanCode = (RelativeLayout) findViewById(R.id.ll_showscancode);
		ll_wifisetshow = (LinearLayout) findViewById(R.id.ll_wifisetshow);
		btn_build = (Button) findViewById(R.id.btn_build);
		btn_nobuild = (Button) findViewById(R.id.btn_nobuild);
		showpwd = (ImageButton) findViewById(R.id.showpwd);
		showpwd.setOnClickListener(this);
		btn_nobuild.setOnClickListener(this);
		btn_build.setOnClickListener(this);
		btn_gofavorite.setOnClickListener(this);

		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("设备数量"+devCount);
	}
	/**
	 * 初始化数据
	 */
	private void initView() {
		ssidList = new ArrayList<String>();
		mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// Uses whatever results the last scan left, taken once at creation and not refreshed when
		// the dialog opens; duplicate and empty SSIDs are added as they are.
		List<ScanResult> wifiList = mWifiManager.getScanResults();
		if (wifiList != null) {
			for (ScanResult scanResult : wifiList) {
				ssidList.add(scanResult.SSID);
			}
		}
		encryTypeList = new ArrayList<String>();
		for (int i = 0; i < encrypType.length; i++) {
			encryTypeList.add(encrypType[i]);
		}

		btnSelectWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(ScanCodeActivity.this,
						R.style.Erro_Dialog);
				dialog.setContentView(R.layout.wifilist_dialog);
				Button cancelBtn = (Button) dialog.findViewById(R.id.cancleBtn);
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				ListView listView = (ListView) dialog
						.findViewById(R.id.wifiListView);
				// A static flag shared with showEncryTypeDialog, which sets it true, so it is
				// reset here before the Wi-Fi list is built.
				wifiListAdapter.isSingleChoice = false;
				wifiListAdapter adapter = new wifiListAdapter(ssidList,
						getApplicationContext(), R.drawable.ic_switch_wifi_on);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The adapter was built from ssidList, so position indexes it directly.
						ssid.setText(ssidList.get(position));
						ssid.setTextColor(getResources().getColor(R.color.black));
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		wapLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEncryTypeDialog();
			}
		});

		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the closing uses the slide animations, unlike
				// btn_gofavorite, which finishes without them.
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

	}

	/**
	 * 选择加密方式
	 */
	public void showEncryTypeDialog() {
		final Dialog dialog = new Dialog(this, R.style.Erro_Dialog);
		dialog.setContentView(R.layout.filesize_dialog);
		ListView sizeList = (ListView) dialog.findViewById(R.id.sizeList);

		final wifiListAdapter adapter = new wifiListAdapter(encryTypeList, getApplicationContext(), R.drawable.lin_bac);
		wifiListAdapter.isSingleChoice = true;
		sizeList.setAdapter(adapter);
		sizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// choiceItem is static, so the marked type is remembered the next time the dialog
				// opens; notifyDataSetChanged redraws the mark.
				wifiListAdapter.choiceItem = position;
				adapter.notifyDataSetChanged();
				num =position;
				wapTx.setText(encryTypeList.get(position));
				dialog.dismiss();
			}
		});
		ImageView closeImg = (ImageView) dialog.findViewById(R.id.closeImg);
		closeImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Builds the pixel array row by row, with i as the column and j as the row; for a 1000-wide
	 * matrix, cell (3, 2) lands at index 2003. Set cells are black and the rest white, so RGB_565
	 * holds every colour needed.
	 */
	private Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] rawData = new int[w * h];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int color = Color.WHITE;
				if (matrix.get(i, j)) {
					color = Color.BLACK;
				}
				rawData[i + (j * w)] = color;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
		return bitmap;
	}
	/**
	 * Returns null when encoding fails, so the image view is then cleared. The text is encoded as
	 * GBK, where a character above 255 takes the two bytes that getWordCount counts.
	 */
	private Bitmap generateQRCode(String content) {
		try {
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix matrix = writer.encode(content,
					BarcodeFormat.QR_CODE, 1000, 1000, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "GBK"));
			return bitMatrix2Bitmap(matrix);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Counts code points 0–255 as one unit and all others as two, matching GBK's byte widths; for
	 * example "ab中" gives 1 + 1 + 2 = 4.
	 */
	public int  getWordCount(String s)  {
        int length = 0;
        for(int i = 0; i < s.length(); i++)
        {   
            int ascii = Character.codePointAt(s, i);
            if(ascii >= 0 && ascii <=255)
                length++;
            else
                length += 2;
            
        }
        return length;
        
    }


	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_build:
			// Lengths are written as lowercase hex with at least two digits, e.g. a 10-character
			// name gives "0a"; a length of 256 or more produces three digits.
			String userNameLen = String.format("%02x", userName.length()); //用戶名长度
			String pwdLen = String.format("%02x", passwordEditText.getText().toString().trim().length()); //密码长度
			// The SSID length uses getWordCount while the password uses plain char count, so
			// "家Wifi" gives "06" here.
			String ssidLen = String.format("%02x", getWordCount(ssid.getText().toString().trim())); //ssid长度
			String ssidStr = ssid.getText().toString().trim();//ssid名字
			String ssidPwd = passwordEditText.getText().toString().trim();//密码
			int opcode = 1;
			int encType = num; // the empty-SSID code sends index 0 without changing the chosen type
			boolean isShowT = true;
			// With no SSID, opcode 2 is sent with the one-character placeholders "0" and length
			// "01" for both fields, and type 0.
			if(ssidStr.equals("")){ //WIFI名字为空
				ssidLen = "01";
				pwdLen = "01";
				ssidStr = "0";
				ssidPwd = "0";
				encType = 0;
				opcode = 2;
				isShowT = true;
			}else if (!ssidStr.equals("") && (num != 3 && ssidPwd.equals(""))) {
				Toast.makeText(ScanCodeActivity.this, "请填入密码!",
						Toast.LENGTH_SHORT).show();
				isShowT = false;
			}else if(!ssidStr.equals("") && num == 3 ){ //开放类型
				pwdLen = "08";
				ssidPwd = "12345678";
				isShowT = true;
			}
			if(isShowT){ //显示二维码
				llShowScanCode.setVisibility(View.VISIBLE);
				ll_wifisetshow.setVisibility(View.GONE);
				// Field order is "01", opcode, SSID length, SSID, password length, password, "01",
				// type, username length, username, "0288"; SSID "home", password "12345678", type
				// 2 and user "bob" give "01104home081234567801203bob0288".
				String strCode = "01"+opcode+ssidLen+ssidStr+pwdLen+ssidPwd+"01"+encType+userNameLen+userName+"0288";
				
				Bitmap bit = generateQRCode(strCode);
				image_code.setImageBitmap(bit);
			}
			break;
		case R.id.btn_gofavorite:
			finish();
			break;
		case R.id.btn_nobuild:
			llShowScanCode.setVisibility(View.GONE);
			ll_wifisetshow.setVisibility(View.VISIBLE);
			break;
		case R.id.showpwd:
			// Shows or hides the separate edit_fupwd field; it does not change how
			// passwordEditText masks its text.
			if(!isShow){
				edit_fupwd.setVisibility(View.VISIBLE);
				isShow = true;
			}else{
				edit_fupwd.setVisibility(View.GONE);
				isShow = false;
			}
			break;
		}
	}

 
}
