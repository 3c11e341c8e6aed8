package com.sellara.see51.ui;

import android.support.v4.app.Fragment;

/**
 * Device list screen; GVAPService resets its refresh-reply counter before each list request.
 */
public class FavoriteFragment extends Fragment {
	public static int refreshCallBackNum = 0;
}
