/*
 * Fragment with two rows that each open ChangeUserPasswdActivity inside content_frame. The rows
 * differ only in the cpwd argument: true for ll_changpwd and false for ll_changemail.
 */
package com.sellara.see51.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fgcms.cmsqr.R;

public class ChangeAccAcy extends Fragment {

	private LinearLayout ll_changemail, ll_changpwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_changeacc, container, false);

		ll_changpwd = (LinearLayout) v.findViewById(R.id.ll_changpwd);
		ll_changemail = (LinearLayout) v.findViewById(R.id.ll_changemail);

		// Hides the activity's shared static search button while this screen is built; nothing
		// here makes it visible again.
		MainActivity.searchBtn.setVisibility(View.GONE);
		ll_changpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// add, not replace, stacks the new fragment on top of this one inside
				// content_frame, and no back-stack entry is recorded.
				FragmentTransaction ft = ChangeAccAcy.this.getActivity().getSupportFragmentManager().beginTransaction();
				ChangeUserPasswdActivity fragment = new ChangeUserPasswdActivity();
				Bundle bundle = new Bundle();
				bundle.putBoolean("cpwd", true);
				fragment.setArguments(bundle);
				ft.add(R.id.content_frame, fragment);
				ft.commit();
			}
		});

		ll_changemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentTransaction ft = ChangeAccAcy.this.getActivity().getSupportFragmentManager().beginTransaction();
				ChangeUserPasswdActivity fragment = new ChangeUserPasswdActivity();

				Bundle bundle = new Bundle();
				bundle.putBoolean("cpwd", false);
				fragment.setArguments(bundle);

				ft.add(R.id.content_frame, fragment);
				ft.commit();

			}
		});

		return v;
	}

}
