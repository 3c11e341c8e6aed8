/*
 * Shows the app version and lets the user choose which server the app connects to. onCreate builds
 * ServerList: the first entry stands for the default address, then a fixed host, then any device
 * ip saved in preferences. ServerAdapter renders this list inside the dialog that showDialog
 * opens. Tapping a row records its index in pos and sets isselect, and OK saves the chosen address
 * as the register ip and relaunches the app. A row's edit button opens showEditTextDialog, which
 * rewrites that list entry and saves it as the device ip, so the list and both preference values
 * are matched by index.
 */
package com.sellara.see51.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.fgcms.cmsqr.R;
import com.sellara.see51.data.database.bean.ServerBean;
import com.sellara.see51.service.AppData;

import java.util.ArrayList;

public class AboutActivity extends SherlockFragmentActivity {

	private LinearLayout back;
	private LinearLayout ll_content;
	private RelativeLayout rel_about;
	private TextView stringversion;
	
	private AppData appData;

	private LinearLayout user_rl,deivice_rl;
	/**
	 * Row order matters: index 0 is the default placeholder, and both dialogs store an empty
	 * string for index 0 instead of its text.
	 */
	private ArrayList<ServerBean> ServerList;
	private ServerBean serverBean;
	private ServerAdapter serverAdapter;
	/**
	 * Index of the highlighted row; it starts at 0, so the default row is coloured before any
	 * pick.
	 */
	private int pos=0;
	/**
	 * Set by the first row tap and never cleared, so it stays true for the rest of the activity's
	 * life.
	 */
	private boolean isselect=false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_content);
		appData = (AppData) getApplication();

		back = (LinearLayout) this.findViewById(R.id.backLayout);
		ll_content = (LinearLayout) this.findViewById(R.id.ll_content);
		rel_about = (RelativeLayout) this.findViewById(R.id.rel_about);

		stringversion = (TextView) this.findViewById(R.id.stringversion);

		deivice_rl = (LinearLayout) this.findViewById(R.id.deivice_rl);
		deivice_rl.setVisibility(View.VISIBLE);
		ServerList=new ArrayList<ServerBean>();
		serverAdapter=new ServerAdapter();

		serverBean=new ServerBean();
		serverBean.setIp("默认地址");
		ServerList.add(serverBean);

		String defIp = "user.hosttwo.example";
		serverBean=new ServerBean();
		serverBean.setIp(defIp);
		ServerList.add(serverBean);
		// The saved device ip becomes a third row only when it is non-empty and differs from the
		// fixed host, so the list has two or three rows; a saved value equal to the fixed host
		// adds nothing.
		String sip = SharedPreferencesUtil.GetDeviceip(this);
		if (sip!=null&&sip.length()>0&&!sip.equals(defIp)){
			serverBean=new ServerBean();
			serverBean.setIp(sip);
			ServerList.add(serverBean);
		}

		deivice_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(AboutActivity.this, "请选择服务器地址连接", "连接", true);
			}
		});

		// Reads the version name of the fixed package; if that package is not found, the error is
		// only logged and the text view keeps its layout text.
		try {
			String version = AppData.mcontext.getPackageManager().getPackageInfo("com.fgcms.cmsqr", 0).versionName;
			stringversion.setText(version);
			Log.e("version", "version:" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("version", "e:" + e.toString());
		}

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AboutActivity.this.finish();
			}
		});
		
		rel_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AboutActivity.this, ".........", Toast.LENGTH_LONG).show();
			}
		});
		
		ll_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AboutActivity.this, "ll_content", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Enables the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
	 * finish().
	 */
	public void setActionBar() {
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		Drawable titleDrawable = getResources().getDrawable(R.drawable.title_bg);
		actionBar.setBackgroundDrawable(titleDrawable);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds a non-cancellable dialog around the shared ServerAdapter; msg and okmsg fill the
	 * message and the OK button, and isdevice is not read. Because the adapter and the list are
	 * fields, edits made in the nested edit dialog show up here at once.
	 */
	public Dialog showDialog(Context context, String msg, String okmsg, boolean isdevice) {
		final Dialog dialog = new Dialog(context, R.style.NobackDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
		TextView message = (TextView) view.findViewById(R.id.message);
		Button ok = (Button) view.findViewById(R.id.dialogOk);
		ok.setText(okmsg);
		Button Cancel = (Button) view.findViewById(R.id.dialogCancel);
		message.setText(msg);
		Button input_bt = (Button) view.findViewById(R.id.input_bt);
		ListView serverlist=(ListView) view.findViewById(R.id.server_list);
		serverlist.setAdapter(serverAdapter);

		// Scrolls to the row matching the saved device ip; this only moves the list and does not
		// touch pos, so the highlight still follows the last tap.
		String sip = SharedPreferencesUtil.GetDeviceip(this);
		if (sip!=null){
			for (int ii=0;ii<ServerList.size();ii++){
				ServerBean ss=ServerList.get(ii);
				if (ss.getIp().equals(sip)){
					serverlist.setSelection(ii);
					break;
				}
			}
		}


		// notifyDataSetChanged redraws every row, so getView recolours both the old and the new
		// pick.
		serverlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pos=position;
				serverAdapter.notifyDataSetChanged();
				isselect=true;
			}
		});


		// One listener serves all three buttons and dismisses the dialog after the switch. The
		// exception is OK pressed with nothing picked, which returns early and keeps the dialog
		// open. input_bt has no case of its own and only dismisses.
		View.OnClickListener _onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialogOk:
						if (!isselect){
							Toast.makeText(context, "请选择服务器地址", Toast.LENGTH_LONG).show();
							return;
						}
						String ip=ServerList.get(pos).getIp();

						if (pos==0){   // 0 为默认地址
							SharedPreferencesUtil.setRegisterip(context,"");
						}else {
							SharedPreferencesUtil.setRegisterip(context,ip);
						}

						Log.e("ServerList","getIp:"+ip+"pos:"+pos);
						Toast.makeText(context, "修改成功,请重新登录",Toast.LENGTH_LONG).show();
						// Restarts the launch activity with FLAG_ACTIVITY_CLEAR_TOP after the
						// register ip is stored; for example, picking row 1 stores the fixed host
						// and picking row 0 stores an empty string.
						Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						break;
					case R.id.dialogCancel:
						break;
					default:
						break;
				}
				dialog.dismiss();
			}
		};
		ok.setOnClickListener(_onClickListener);
		Cancel.setOnClickListener(_onClickListener);
		input_bt.setOnClickListener(_onClickListener);

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);//触摸窗体外部，不会消失
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
	/**
	 * pos here is the parameter, the row being edited, and it hides the pos field; ettext seeds
	 * the input. From the adapter, only rows 1 and up reach this, since row 0 hides its edit
	 * button.
	 */
	public Dialog showEditTextDialog( String msg,String ettext,int pos){
		final Dialog EditTextdialog = new Dialog(AboutActivity.this, R.style.NobackDialog);
		View view = LayoutInflater.from(AboutActivity.this).inflate(R.layout.dialog_edittext, null);
		final EditText editText=(EditText) view.findViewById(R.id.edittext);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(msg);
		editText.setText(ettext);
		Button ok = (Button) view.findViewById(R.id.dialogOk);
		Button Cancel = (Button) view.findViewById(R.id.dialogCancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strEidt=editText.getText().toString().trim();
				// The empty check, the list and the saved device ip all take the trimmed text.
				if (strEidt.equals("")){
					Toast.makeText(AboutActivity.this, "地址不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				ServerList.get(pos).setIp(strEidt);
				serverAdapter.notifyDataSetChanged();
				// Row 0 would store an empty device ip, mirroring the register-ip rule in
				// showDialog.
				if (pos == 0) {
					SharedPreferencesUtil.SetDeviceip(AboutActivity.this,"");
				} else {
					SharedPreferencesUtil.SetDeviceip(AboutActivity.this,strEidt);
				}
				EditTextdialog.dismiss();
				Log.e("ServerList","getIp:"+strEidt+"pos:"+pos);
			}
		});
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditTextdialog.dismiss();
			}
		});

		EditTextdialog.setContentView(view);
		EditTextdialog.setCanceledOnTouchOutside(true);//触摸窗体外部会消失
		EditTextdialog.show();
		return EditTextdialog;
	}
	/**
	 * Caches a row's two text views in the row view's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView et_tv;
		TextView ip;
	}
	 class ServerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ServerList.size();
		}

		@Override
		public Object getItem(int position) {
			return ServerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null){
				holder=new ViewHolder();
				convertView= LayoutInflater.from(AboutActivity.this).inflate(R.layout.item_server,null);
				holder.ip=(TextView) convertView.findViewById(R.id.ip);
				holder.et_tv=(TextView) convertView.findViewById(R.id.et_tv);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}

			holder.ip.setText(ServerList.get(position).getIp());
			holder.et_tv.setVisibility(position==0?View.INVISIBLE:View.VISIBLE); // 0 不需要编辑
			final ViewHolder finalHolder = holder;
			// The click listener is set again on every bind, so a recycled row always edits its
			// current position; the dialog starts from the text the row shows.
			holder.et_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEditTextDialog("编辑服务器ip",finalHolder.ip.getText().toString().trim(),position);
				}
			});
			// Colours only the row at pos: after tapping row 2, that row gets allcolor and rows 0
			// and 1 stay black.
			holder.ip.setTextColor(getResources().getColor(position==pos?R.color.allcolor:R.color.black));
			return convertView;
		}

	}
}
