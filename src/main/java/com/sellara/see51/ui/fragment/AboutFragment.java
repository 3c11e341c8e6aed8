/*
 * Builds the about screen: onCreateView shows the installed version and fills an in-memory server
 * list with a label row and one preset entry, and tapping the device row opens a picker dialog
 * over that list. Picking a row sets the shared pos and isselect fields, which the adapter uses to
 * highlight the row and the OK button uses to save the choice and relaunch the app. Each row after
 * the first has an edit control that opens a second dialog, which rewrites that row in place and
 * saves it through a different preference setter. The list, adapter and selection are fields, so
 * both dialogs and the adapter work on the same state.
 */
package com.sellara.see51.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.fgcms.cmsqr.R;
import com.sellara.see51.data.database.bean.ServerBean;
import com.sellara.see51.service.AppData;

import java.util.ArrayList;

/**
 * Shows the app version and lets the user choose a server address. Every view, resource and
 * preference call uses the context given to the constructor, or else the fragment's activity.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mview = inflater.inflate(R.layout.about_content, null);
        if (context == null)
            context = getActivity();
        // A fresh list on each onCreateView, so a re-created view starts again from the two preset
        // rows and loses earlier edits.
        ServerList = new ArrayList<ServerBean>();
        rel_about = (RelativeLayout) mview.findViewById(R.id.rel_about);
        rel_about.setVisibility(View.GONE);
        appData = (AppData) getActivity().getApplication();
        Log.e("AboutFragment", "onCreateView");
        deivice_rl = (LinearLayout) mview.findViewById(R.id.deivice_rl);
        version_tv = (TextView)mview.findViewById(R.id.stringversion);
        try {
            // The version is looked up by a fixed package name; if that lookup fails the label
            // keeps its layout text and only a stack trace is printed.
            String version = context.getPackageManager().getPackageInfo("com.fgcms.cmsqr", 0).versionName;
            version_tv.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        serverAdapter = new ServerAdapter();
        serverBean = new ServerBean();
        // Row 0 is a display label rather than an address: choosing it saves an empty string, and
        // the adapter hides its edit control.
        serverBean.setIp("默认地址");
        ServerList.add(serverBean);
        serverBean = new ServerBean();
        serverBean.setIp("203.0.113.1");
        ServerList.add(serverBean);

        deivice_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(context, "请选择服务器地址连接", "连接", true);
            }
        });
        return mview;
    }
    
    /**
     * Builds and shows a modal picker over ServerList through the shared adapter, and returns it
     * already showing. Back and outside touches cannot close it, so only its buttons dismiss it.
     */
    public Dialog showDialog(final Context context, String msg, String okmsg, final boolean isdevice) {
		final Dialog dialog = new Dialog(context,R.style.NobackDialog);
		View customView = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
		TextView message = (TextView) customView.findViewById(R.id.message);
		Button ok = (Button) customView.findViewById(R.id.dialogOk);
		ok.setText(okmsg);
		final Button Cancel = (Button) customView.findViewById(R.id.dialogCancel);
		message.setText(msg);
		Button input_bt = (Button)customView.findViewById(R.id.input_bt);
        ListView serverlist = (ListView)customView.findViewById(R.id.server_list);
        serverlist.setAdapter(serverAdapter);
        serverlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Stored in the fragment field so the adapter's next getView pass highlights this
                // row and the OK handler knows which entry to save.
                pos = position;
                serverAdapter.notifyDataSetChanged();
                // Stays true after the first pick, even in later dialogs, since nothing here
                // resets it.
                isselect = true;

            }
        });
		// One handler serves OK, Cancel and the input button; every path except an OK with no
		// selection falls through to dismiss.
		View.OnClickListener _onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialogOk:
						// 确定重新连接设备
						if(!isselect){
							Toast.makeText(context,"请选择服务器地址",Toast.LENGTH_LONG).show();
							return;
						}else{
							String ip = ServerList.get(pos).getIp();
							// Row 0 saves an empty string in place of its label; for example,
							// tapping row 1 then OK saves that row's text.
							if(pos==0){
								SharedPreferencesUtil.setRegisterip(context, "");
							}else{
								SharedPreferencesUtil.setRegisterip(context, ip);
							}

							Log.e("ServerList","getIp:"+ip+"pos:"+pos);
							Toast.makeText(context,"修改成功,请重新登录",Toast.LENGTH_LONG).show();
							// Relaunches the app from its own launch intent; CLEAR_TOP closes
							// activities above an existing instance of the launch activity.
							Intent i = context.getPackageManager()
									.getLaunchIntentForPackage(context.getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}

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
        // input_bt has no case of its own, so it falls to default and only dismisses.
        input_bt.setOnClickListener(_onClickListener);
		dialog.setContentView(customView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}




    /**
     * Edits row pos in place and persists it at once. Row 0 always persists an empty string,
     * whatever was typed. The text is trimmed first: a blank field is rejected, and the list and
     * preferences get the trimmed text.
     */
    public Dialog showEditTextDialog(String msg, String ettext, final int pos) {


        // Uses the fragment's context field, so this needs onCreateView to have run first when the
        // no-argument constructor was used.
        final Dialog  EditTextdialog = new Dialog(context,R.style.NobackDialog);
        View cview = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
        final EditText editText=(EditText)cview.findViewById(R.id.edittext);
        TextView message = (TextView) cview.findViewById(R.id.message);
        message.setText(msg);
        // Prefilled with the row's current text as passed in by getView.
        editText.setText(ettext);
        Button ok = (Button) cview.findViewById(R.id.dialogOk);
        Button Cancel = (Button) cview.findViewById(R.id.dialogCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strEidt = editText.getText().toString().trim();
                if(strEidt.equals("")){
                    Toast.makeText(context,"地址不能为空",Toast.LENGTH_LONG).show();
                }else{
                    // Changes the shared list in place; notifyDataSetChanged repaints the picker
                    // still open behind this dialog.
                    ServerList.get(pos).setIp(strEidt);
                    serverAdapter.notifyDataSetChanged();
                    if(pos==0){
                        // Saves through SetDeviceip, while the picker's OK saves through
                        // setRegisterip.
                        SharedPreferencesUtil.SetDeviceip(context, "");
                    }else{
                        SharedPreferencesUtil.SetDeviceip(context, strEidt);
                    }
                    // Dismissed only on success, so a blank entry leaves the dialog open for
                    // another try.
                    EditTextdialog.dismiss();
                    Log.e("ServerList","getIp:"+ strEidt +"pos:"+pos);
                }

            }
        });
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextdialog.dismiss();
            }
        });
        EditTextdialog.setContentView(cview);
        // Unlike the picker, this dialog can be closed by an outside touch, dropping the edit.
        EditTextdialog.setCanceledOnTouchOutside(true);
        EditTextdialog.show();
        return EditTextdialog;
    }


    /**
     * Adapter over ServerList; getItemId is just the position, and getView reads pos directly, so
     * notifyDataSetChanged after a pick repaints the highlight.
     */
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
            // Recycles row views through a ViewHolder tag, so findViewById runs only when a new
            // row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_server, null);
                holder.ip = (TextView) convertView.findViewById(R.id.ip);
                holder.et_tv = (TextView) convertView.findViewById(R.id.et_tv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.ip.setText(ServerList.get(position).getIp());
            // INVISIBLE rather than GONE hides row 0's edit control while keeping the same layout
            // as the other rows.
            holder.et_tv.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);
            final ViewHolder finalHolder = holder;
            // A new listener is set on every bind, so a recycled row edits the position it now
            // shows, not the one it was first built for.
            holder.et_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditTextDialog("编辑服务器ip",finalHolder.ip.getText().toString().trim(),position);
                }
            });
            // The highlight follows pos, which starts at 0, so row 0 is coloured before anything
            // is picked.
            holder.ip.setTextColor(context.getResources().getColor(position == pos ? R.color.allcolor : R.color.black));

            return convertView;
        }
    }
    /**
     * Holds the two row views found once in getView.
     */
    class ViewHolder {
        TextView ip;
        TextView et_tv;
    }

    private AppData appData;
    private LinearLayout back;
    private LinearLayout deivice_rl;
    private LinearLayout user_rl;
    private RelativeLayout rel_about;
    private ServerAdapter serverAdapter;
    private ArrayList<ServerBean> ServerList;
    private ServerBean serverBean;
    /**
     * Index into ServerList of the last tapped row; starts at 0.
     */
    private int pos = 0;
    /**
     * Set by the first row tap; the picker's OK refuses to save until then.
     */
    private boolean isselect  =false;
    private TextView version_tv;

    // The system re-creates the fragment through this one; onCreateView then takes its activity.
    public AboutFragment(){
    }
    /**
     * Keeps the given context for dialogs, adapter rows and preferences.
     */
    public AboutFragment(Context mcontext){
        context = mcontext;
    }
    private Context context;



}
