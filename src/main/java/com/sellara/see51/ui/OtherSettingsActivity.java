/*
 * Lets the user edit a device's switch, tilt, temperature, humidity, palette and merge-strength
 * settings on a cloned DeviceLocalInfo, then send them to the device. The path is: setViewClick
 * fills the views from the clone. The save click copies the parsed fields back into the clone,
 * creates a TimeOutAsyncTask and calls showSettingDialog. That registers a result listener, shows
 * a progress dialog and runs the task. The task's onPreExecute sends the settings, and its
 * background sleep acts as a timeout. The success and failure listeners and the task all report to
 * the shared handler through message codes, and the handler toasts, refreshes and closes the
 * screen.
 */
package com.sellara.see51.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fgcms.cmsqr.R;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.listener.OnSet3GInfoListener;
import com.sellara.see51.listener.OnSetDevInfoListener;
import com.sellara.see51.service.AppData;
import com.sellara.see51.service.LocalService;
import com.sellara.see51.widget.NewSwitch;

public class OtherSettingsActivity extends Activity {
	/**
	 * Working copy cloned from the device's current info. Every switch and save writes here, and
	 * onKeyDown compares it with the device's info to detect unsaved changes.
	 */
	DeviceLocalInfo localDeviceInfo;
	/**
	 * Read from the "whichItem" intent extra, with a default of 1. It indexes
	 * LocalSettingActivity's message arrays, and the value 2 also mutes the timeout toast.
	 */
	private int whichItem;
	LocalService localService;
	NewSwitch switchTriggerFCC,switchShowCrossTarget,switchShowGlobalTemp;
	EditText et_TiltXThresh,et_TiltYThresh,et_LowTemThresh,
			et_HigTemThresh,et_LowHumThresh,et_HigHumThresh,et_PalletteType,et_MergeStrength;
	/**
	 * Shared by both tilt fields. Each filter bounds the whole text the field would hold after an
	 * edit, not the single keystroke.
	 */
	final InputFilter filtersTiltThresh[] = {new EditInputFilter(-90,90)};
	final InputFilter filtersTemThresh[] = {new EditInputFilter(-50,500)};
	// The low temperature is sent as a byte, so it stops at 127.
	final InputFilter filtersLowTemThresh[] = {new EditInputFilter(-50,127)};
	final InputFilter filtersHumThresh[] = {new EditInputFilter(0,99)};
	final InputFilter filtersMergeStrength[] = {new EditInputFilter(0,255)};
	final InputFilter filtersPalletteType[] = {new EditInputFilter(0,100)};
	
	ProgressDialog pd;

	/**
	 * Recreated on every save because an AsyncTask instance can be executed only once. The handler
	 * cancels whichever task is current.
	 */
	private TimeOutAsyncTask asyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_settings);
		setViewClick();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   
	 {   
	      // With nothing changed the back key leaves at once. Otherwise a dialog asks first: its
	      // positive button keeps the user here and only Cancel finishes.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	  if(localDeviceInfo.equals(LocalSettingActivity.mDevice.getLocalInfo())){
	    		  finish(); 
	    	  }else{
	    		  new AlertDialog.Builder(OtherSettingsActivity.this)
				.setMessage(R.string.settingDevPara)
				.setPositiveButton(R.string.continue_setting, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish(); 
					}
				}).create().show();
	    	  }
	    	  // Returning true consumes the back key, so the default handling does not finish the
	    	  // activity behind the dialog.
	    	  return true;
	      } 
	      return super.onKeyDown(keyCode, event); 
	 }  

	private void setViewClick() {
		whichItem = getIntent().getIntExtra("whichItem", 1);
		localService = ((AppData)getApplication()).getLocalService();
		// Cloning keeps unsaved edits off the shared device object, so the back-key comparison can
		// spot differences.
		localDeviceInfo = (DeviceLocalInfo) LocalSettingActivity.mDevice.getLocalInfo().clone();
		
		switchTriggerFCC = (NewSwitch) findViewById(R.id.switch_otherTriggerFCC);
		// Only a stored 1 shows as on, and any other value shows as off. Toggling writes back
		// exactly 0 or 1.
		switchTriggerFCC.setChecked(localDeviceInfo.getDeviceTriggerFCC() == 1);
		switchTriggerFCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				byte value = 0;
				if(isChecked){
					value = 1;
				}
				localDeviceInfo.setDeviceTriggerFCC(value);
			}
		});
		switchShowCrossTarget = (NewSwitch) findViewById(R.id.switch_otherShowCrossTarget);
		switchShowCrossTarget.setChecked(localDeviceInfo.getDeviceShowCrossTarget() == 1);
		switchShowCrossTarget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				byte value = 0;
				if(isChecked){
					value = 1;
				}
				localDeviceInfo.setDeviceShowCrossTarget(value);
			}
		});
		switchShowGlobalTemp = (NewSwitch) findViewById(R.id.switch_otherShowGlobalTemp);
		switchShowGlobalTemp.setChecked(localDeviceInfo.getDeviceShowGlobalTemp() == 1);
		switchShowGlobalTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				byte value = 0;
				if(isChecked){
					value = 1;
				}
				localDeviceInfo.setDeviceShowGlobalTemp(value);
			}
		});
		
		et_PalletteType = (EditText) findViewById(R.id.et_PalletteType);
		et_PalletteType.setFilters(filtersPalletteType);
		et_PalletteType.setText(String.valueOf(localDeviceInfo.getDevicePalletteType()));
		
		et_MergeStrength = (EditText) findViewById(R.id.et_MergeStrength);
		et_MergeStrength.setFilters(filtersMergeStrength);
		et_MergeStrength.setText(String.valueOf(localDeviceInfo.GetCompensition()));
		
		et_TiltXThresh = (EditText) findViewById(R.id.et_TiltXThresh);
		et_TiltXThresh.setFilters(filtersTiltThresh);
		et_TiltXThresh.setText(String.valueOf(localDeviceInfo.getDeviceTiltXThresh()));
		et_TiltYThresh = (EditText) findViewById(R.id.et_TiltYThresh);
		et_TiltYThresh.setFilters(filtersTiltThresh);
		et_TiltYThresh.setText(String.valueOf(localDeviceInfo.getDeviceTiltYThresh()));
		
		et_LowTemThresh = (EditText) findViewById(R.id.et_LowTemThresh);
		et_LowTemThresh.setFilters(filtersLowTemThresh);
		et_LowTemThresh.setText(String.valueOf(localDeviceInfo.getDeviceLowTemThresh()));
		et_HigTemThresh = (EditText) findViewById(R.id.et_HigTemThresh);
		et_HigTemThresh.setFilters(filtersTemThresh);
		et_HigTemThresh.setText(String.valueOf(localDeviceInfo.getDeviceHighTemThresh()));
		
		et_LowHumThresh = (EditText) findViewById(R.id.et_LowHumThresh);
		et_LowHumThresh.setFilters(filtersHumThresh);
		et_LowHumThresh.setText(String.valueOf(localDeviceInfo.getDeviceLowHumThresh()));
		et_HigHumThresh = (EditText) findViewById(R.id.et_HigHumThresh);
		et_HigHumThresh.setFilters(filtersHumThresh);
		et_HigHumThresh.setText(String.valueOf(localDeviceInfo.getDeviceHighHumThresh()));
		
		TextView yesButton = (TextView)findViewById(R.id.saveTx);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String et_string = et_TiltXThresh.getText().toString();
				// An empty field, or a lone minus sign, is skipped, so the cloned value is kept.
				if(!et_string.isEmpty() && !et_string.equals("-")){
					// The filter keeps the text inside the field's range, so the parse succeeds.
					// The cast keeps the low eight bits, which hold every tilt value from -90 to
					// 90.
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceTiltXThresh(value);
				}
				et_string = et_TiltYThresh.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceTiltYThresh(value);
				}
				
				et_string = et_LowTemThresh.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceLowTemThresh(value);
				}
				et_string = et_HigTemThresh.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					// High temperature uses a short because its range reaches 500, past a byte's
					// limit of 127.
					short value = (short) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceHighTemThresh(value);
				}
				
				et_string = et_LowHumThresh.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceLowHumThresh(value);
				}
				et_string = et_HigHumThresh.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDeviceHighHumThresh(value);
				}
				
				et_string = et_PalletteType.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.setDevicePalletteType(value);
				}
				
				et_string = et_MergeStrength.getText().toString();
				if(!et_string.isEmpty() && !et_string.equals("-")){
					// The 0..255 range exceeds a signed byte, so 200 is stored as the byte -56,
					// the same eight bits.
					byte value = (byte) Integer.valueOf(et_string).intValue();
					localDeviceInfo.SetCompensition(value);
				}
				
				// Must come before showSettingDialog, which ends by executing this task.
				asyncTask = new TimeOutAsyncTask();
				showSettingDialog(localDeviceInfo,localService);
			}
		});
		

		 LinearLayout  noButton = (LinearLayout  ) findViewById(R.id.backLayout);  
		 noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves without sending anything, whatever was edited.
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}
	
	/**
	 * Wires the result callbacks for the current mode, shows a cancellable progress dialog and
	 * starts the timeout task. Any of the paths can then end the wait through the handler.
	 */
	public void showSettingDialog(final DeviceLocalInfo info, final LocalService localService) {
		OnSetDevInfoListener mOnSetDevInfoListener = new OnSetDevInfoListener() {

			@Override
			public void onSetDevInfoSuccess() {
				handler.sendEmptyMessage(0);				
			}

			@Override
			public void onSetDevInfoFailed() {
				handler.sendEmptyMessage(1);
			}
			
		};
		OnSet3GInfoListener mOnSet3GInfoListener = new OnSet3GInfoListener() {
			
			@Override
			public void onSet3GInfoFailed() {
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onSet3GInfoSuccess() {
				System.out.println("-----------mOnSet3GInfoListener:onSet3GInfoSuccess");
				handler.sendEmptyMessage(0);
			}
		};
		
		LocalService.OnSetDeviceListener onSetlistener = new LocalService.OnSetDeviceListener() {
				
				@Override
				public void onSetDeviceSucess(DeviceLocalInfo devInfo) {
					// Serials are compared so that results for other devices are ignored. A new
					// search is started on success regardless of which device answered.
					if(devInfo.getCamSerial().equals(info.getCamSerial())){
						handler.sendEmptyMessage(0);	
					}
					// 3G devices are searched again with the returned info, and others with a
					// plain search.
					if(LocalSettingActivity.mb3gdevice){
            		localService.search3g(devInfo);
            	}else{
            		localService.search();
            	}
				}

				@Override
				public void onSetDeviceFailed(DeviceLocalInfo devInfo) {
					if(devInfo.getCamSerial().equals(info.getCamSerial())){
						handler.sendEmptyMessage(1);				
					}
				}
			};
		
		// Local mode gets its result through the LocalService listener and remote mode through
		// mediastream. Both end in handler message 0 for success or 1 for failure.
		if (LocalSettingActivity.isLocal) {		
			localService.setListener(onSetlistener);
		} else {
			LocalSettingActivity.mediastream.setOnSetDevInfoListener(mOnSetDevInfoListener);
		}

		pd = new ProgressDialog(OtherSettingsActivity.this);
		pd.setTitle(R.string.sure);
		pd.setMessage(getString(LocalSettingActivity.settingParaMsg[whichItem]));
		pd.setCancelable(true);
		// Cancelling the dialog detaches the local listener, so a late local result no longer
		// toasts or finishes. The remote listener stays registered.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
			@Override
			public void onCancel(DialogInterface dialog) {
				if (LocalSettingActivity.isLocal) {
					localService.setListener(null);
				}
			}
		});
		pd.show();
		// onPreExecute sends the settings on the main thread before the background wait starts.
		asyncTask.execute(0);
	}

	/**
	 * Runs on the main thread. Code 0 means success, 1 failure, 2 timeout and 3 shows the progress
	 * dialog again.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				GeneralInfoAcy.showToast(
						LocalSettingActivity.setParaSuccessMsg[whichItem],
						getApplicationContext());
				// Pushes the saved working copy back before this screen finishes.
				GeneralInfoAcy.refreshDeviceInfo(localDeviceInfo);			
				// Cancelling interrupts the background sleep, and a cancelled AsyncTask skips
				// onPostExecute, so no timeout message follows.
				asyncTask.cancel(true);
				pd.cancel();
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			} else if (msg.what == 1) {
				GeneralInfoAcy.showToast(
						LocalSettingActivity.setParaFailedMsg[whichItem],
						getApplicationContext());
				asyncTask.cancel(true);
				pd.cancel();
			} else if (msg.what == 2) {
				// On a timeout the dialog closes but the screen stays open, so the user can retry.
				if (whichItem != 2) {
					GeneralInfoAcy.showToast(R.string.setFail,
							getApplicationContext());
				}
				pd.cancel();
			} else if (msg.what == 3 ){
				pd.show();
				
			}
		}

	};

	/**
	 * Sends the settings before starting, then waits as a timeout. It posts message 2 only if no
	 * result cancelled it first.
	 */
	public class TimeOutAsyncTask extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();

			if (LocalSettingActivity.isLocal) {
				localService.setDeviceParam(localDeviceInfo);
			} else {
				LocalSettingActivity.mediastream.setDevInfo(localDeviceInfo);
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				if (LocalSettingActivity.isLocal) {
					// The local wait is 5 seconds and the remote wait is 10 seconds.
					Thread.sleep(5 *1000);
				} else {
					Thread.sleep(10 *1000);
				}
			} catch (InterruptedException e) {
				// An interrupt from cancel lands here; the method returns early and the cancelled
				// task gets no onPostExecute.
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reached only when no success or failure arrived in time.
			handler.sendEmptyMessage(2);
		}

	}
	
	// Rejects edits that would put the field's value outside [minValue, maxValue]
	public class EditInputFilter implements InputFilter {  
        /**
         * Inclusive bounds, checked against the value the whole field would hold.
         */
        int minValue;  
        int maxValue;  
        
        public EditInputFilter(int _minValue, int _maxValue) {  
              minValue = _minValue;  
              maxValue = _maxValue;  
        }  
  
        @Override  
        public CharSequence filter(CharSequence source, int start, int end,  
                      Spanned dest, int dstart, int dend) {  
              // The filter rebuilds the candidate text. For example, with dest "9", dstart = dend
              // = 1 and source "5", sum is "95", which a tilt field (max 90) rejects.
              String sourceText = source.toString();  
              String destText = dest.toString();  
              String first = destText.substring(0, dstart);  
              String second = destText.substring(dend, destText.length());  
              String sum = first + sourceText + second;  
              // An empty field, or a lone minus sign so a negative number can be started, is
              // accepted. Integer.parseInt would reject both.
              if (sum.isEmpty() || (sum.length() == 1 && sum.charAt(0) == '-')) {
                   // Returning null accepts the edit unchanged.
                   return null;
              }
              int sumText;
              try {
                   sumText = Integer.parseInt(sum);
              } catch (NumberFormatException e) {
                   // A minus sign anywhere but first makes no number.
                   return dest.subSequence(dstart, dend);
              }
              // Returning the replaced slice of dest undoes the edit, so the field keeps its old
              // text. For example, "-5" then "8" gives -58, below -50, so it is dropped.
              if(sumText > maxValue) {  
                   return dest.subSequence(dstart, dend);  
              }else if (sumText < minValue) {
                   return dest.subSequence(dstart, dend);  
            }   
              return null;  
        }  
  
  }  
}
