/*
 * Screen fragment that sends a password or email change and reports the server's answer. commit
 * checks the input, remembers it in newValue, and asks GVAPService to send the change.
 * onGvapEvent, called off the main thread, keeps only CMD_UPDATE_USERINFO outcomes while a change
 * is pending, then posts them to the main thread. On success the new value is copied into
 * AccountInfo; after any outcome newValue is cleared.
 */
package com.sellara.see51.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fgcms.cmsqr.R;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.service.AppData;
import com.sellara.see51.service.GvapEvent;

/**
 * Changes the account's password (argument "cpwd" true, new one typed twice) or email (false) on
 * the registration server, and keeps the new value in the AccountInfo once the server agrees.
 */
public class ChangeUserPasswdActivity extends Fragment implements GvapEvent.GvapEventListener {

	private AppData appData;
	private boolean cpwd;
	private EditText et_new, et_again;
	private TextView tv_result;
	private String newValue;
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_changepwd, container, false);
		appData = (AppData) getActivity().getApplication();
		// With no arguments the fragment runs in password mode.
		cpwd = getArguments() == null || getArguments().getBoolean("cpwd", true);

		TextView title = (TextView) v.findViewById(R.id.tv_title);
		et_new = (EditText) v.findViewById(R.id.et_new);
		et_again = (EditText) v.findViewById(R.id.et_again);
		tv_result = (TextView) v.findViewById(R.id.tv_result);
		title.setText(cpwd ? R.string.change_password : R.string.change_email);
		et_new.setHint(cpwd ? R.string.new_password : R.string.new_email);
		et_new.setInputType(InputType.TYPE_CLASS_TEXT | (cpwd ? InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		et_again.setVisibility(cpwd ? View.VISIBLE : View.GONE);

		v.findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing the fragment leads to onDestroyView, which unregisters the listener.
				getFragmentManager().beginTransaction().remove(ChangeUserPasswdActivity.this).commit();
			}
		});
		((Button) v.findViewById(R.id.btn_commit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commit();
			}
		});
		// Registered for each created view and removed in onDestroyView, so events stop once the
		// view is gone.
		appData.getGVAPService().addGvapEventListener(this);
		return v;
	}

	@Override
	public void onDestroyView() {
		appData.getGVAPService().removeGvapEventListener(this);
		super.onDestroyView();
	}

	private void commit() {
		String value = et_new.getText().toString().trim();
		// Input is trimmed first, so an entry of only spaces counts as empty.
		if (value.equals("") || (cpwd && et_again.getText().toString().trim().equals(""))) {
			show("输入不能为空");
			return;
		}
		if (cpwd && !value.equals(et_again.getText().toString().trim())) {
			show("两次输入的密码不一致");
			return;
		}
		// A non-null newValue marks a change as pending; onGvapEvent ignores every event while it
		// is null.
		newValue = value;
		AccountInfo account = appData.getAccountInfo();
		if (cpwd) {
			appData.getGVAPService().changePassword(account, value);
		} else {
			appData.getGVAPService().changeEmail(account, value);
		}
		tv_result.setText("");
	}

	/** Called on the service's thread; the command id is read before the shared event changes. */
	@Override
	public void onGvapEvent(final GvapEvent event) {
		if (event == GvapEvent.CONNECTION_RESET || event == GvapEvent.HTTP_DEVLIST
				|| event.getCommandID() != GvapCommand.CMD_UPDATE_USERINFO || newValue == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (event == GvapEvent.REQUEST_OK) {
					if (cpwd) {
						appData.getAccountInfo().setPassword(newValue);
					} else {
						appData.getAccountInfo().setEmail(newValue);
					}
					show("修改成功");
				} else if (event == GvapEvent.REQUEST_FAILED) {
					show("修改失败");
				} else {
					show("请求超时");
				}
				// Cleared after every outcome, so any later reply is ignored until the next
				// commit.
				newValue = null;
			}
		});
	}

	private void show(String msg) {
		tv_result.setText(msg);
		Toast.makeText(appData, msg, Toast.LENGTH_SHORT).show();
	}
}
