/*
 * Shows and edits a scene's on and off timers, and sends a home router's SSID and password to an
 * LED device over Wi-Fi. Toggles and results from TimerSettingActivity go through saveState2Tag,
 * which updates the scene's TimerModelBean and broadcasts the scene, and then call the activity's
 * timer commands. Router setup runs from joinRouter to the dialog's onConfirmClick, then
 * sendCommand on a background task, then reConnectRoute. The handler then polls resetRoute until
 * the phone is back on the saved router. The ssid field and the "is_set_device" value carry the
 * router details between these steps.
 */
package com.ixtavia.wifi.view.tab;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.common.net.NetResult;
import com.common.task.BaseTask;
import com.common.task.NetCallBack;
import com.common.uitl.LogUtil;
import com.common.uitl.NumberHelper;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.SubApp;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.activity.TimerSettingActivity;
import com.ixtavia.wifi.bean.SceneBean;
import com.ixtavia.wifi.bean.TimerModelBean;
import com.ixtavia.wifi.net.WifiConenction;
import com.ixtavia.wifi.view.frame.SubTabView;
import com.raltanor.fancyhome.adapter.AutoCompleteAdapter;
import com.raltanor.fancyhome.utils.MyDialog;
import com.raltanor.fancyhome.utils.WarmingDialog;
import com.raltanor.fancyhome.utils.WifiAdmin;
import com.raltanor.fancyhome.view.custom.AdvancedAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the confirm and cancel listener of the router dialog built in joinRouter, so
 * onConfirmClick receives the entered SSID and password.
 */
public class SubTabTimer extends SubTabView implements WarmingDialog.OnDialogButtonClickListener{
    
	/**
	 * Message codes handled by the handler below; only the reset code is posted by the code in
	 * this class.
	 */
	private static final int MESSAGE_WHAT_VALUE_SSID_START=1;
	private static final int MESSAGE_WHAT_VALUE_SSID=2;
	private static final int MESSAGE_WHAT_VALUE_PWD_START=3;
	private static final int MESSAGE_WHAT_VALUE_PWD=4;
	private static final int MESSAGE_WHAT_VALUE_RESET=5;
	/**
	 * Request codes for TimerSettingActivity; onActivityResult tells on-timer results from
	 * off-timer results by these.
	 */
	private static final int REQUEST_ON=1;
	private static final int REQUEST_OFF=2;
	public static final int REQUEST_CODE_SETTINGS=2;
	
	private TextView textViewOnTime;
	private TextView textViewOffTime;
	private TextView textViewModelText;
	private ToggleButton toggleButtonOn;
	private ToggleButton toggleButtonOff;
	private SceneBean sceneBean;
	private TimerModelBean timerModelBean; 
	private LinearLayout llJoinRouter;
	private Button btnJoinRouter;//设备配网按钮
	private WifiConenction wifiConenction;
	private AdvancedAutoCompleteTextView etSSID;
	private EditText etPwd;
	private AutoCompleteAdapter adapter;
	/**
	 * Two elements, SSID then password, stored under "is_set_device" and used to prefill the
	 * dialog and to rejoin the router.
	 */
	private String[] route;
	/**
	 * At most one send task is kept; sendCommand cancels a still-running one before starting
	 * another.
	 */
	private BaseTask baseTask;
	private MainTabActivity mainActivity;
	public SubTabTimer(MainTabActivity activity,SceneBean sceneBean) {
		super(activity);
		System.out.println("SubTabTimer........");
		this.mainActivity=activity;
		this.sceneBean=sceneBean;
		// UDP mode hides the router-join row, since device setup is offered only otherwise.
		if(mainActivity.isUDP()){
			llJoinRouter.setVisibility(View.GONE);	
		}
	}

	@Override
	public void initView() {
		System.out.println("initView........");
		// mContentView must be set before the findViewById calls below, which look views up inside
		// it.
		mContentView=View.inflate(getActivity(), R.layout.sub_tab_ble_timer, null);
		textViewOnTime=(TextView) findViewById(R.id.textViewOnTime);
		textViewOffTime=(TextView) findViewById(R.id.textViewOffTime);
		textViewModelText=(TextView) findViewById(R.id.textViewModelText);
		llJoinRouter=(LinearLayout) findViewById(R.id.llJoinRouter);
		btnJoinRouter=(Button) findViewById(R.id.btnJoinRouter);
		// One listener serves both timer rows; gotoTimerSetting picks the request code from the
		// clicked view's id.
		View.OnClickListener clickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				gotoTimerSetting(v);
			}
		};
		findViewById(R.id.linearLayoutTimerOn).setOnClickListener(clickListener);
		findViewById(R.id.linearLayoutTimerOff).setOnClickListener(clickListener);
		
		toggleButtonOn=(ToggleButton) findViewById(R.id.toggleOn);
		toggleButtonOff=(ToggleButton) findViewById(R.id.toggleOff);
		toggleButtonOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Passing -1 for both hours keeps the stored times and model and updates only the
				// two on/off flags before the scene is broadcast.
				saveState2Tag(toggleButtonOn.isChecked(), toggleButtonOff.isChecked(),-1,-1, -1,-1, null,-1);
				timerModelBean=sceneBean.getTimer();
				// Turning on resends the stored on-time and model; turning off, or having no timer
				// yet, sends turnOnOffTimerOn(0) instead.
				if(toggleButtonOn.isChecked()&&timerModelBean!=null){
					getActivity().timerOn(timerModelBean.getTimerOnHour(), timerModelBean.getTimerOnMinute(), timerModelBean.getModel());
				}else{
					getActivity().turnOnOffTimerOn(0);
				}
			}
		});
		toggleButtonOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveState2Tag(toggleButtonOn.isChecked(), toggleButtonOff.isChecked(),-1, -1,-1,-1, null,-1);
				timerModelBean=sceneBean.getTimer();
				if(toggleButtonOff.isChecked()&&timerModelBean!=null){
					getActivity().timerOff(timerModelBean.getTimerOffHour(), timerModelBean.getTimerOffMinute());
				}else{
					getActivity().turnOnOffTimerOff(0);
				}
			}
		});
		
		//设备配网
		btnJoinRouter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判定手机当前是否连接到LED设备热点
				if(isLedDeviceConnection()){
					joinRouter();
				}else{
					// The settings prompt appears only when adding an LED network failed. A
					// successful add does not open the dialog; the user must tap again.
					if(!addLedNetwork()){
						MyDialog.normalDialog(getActivity(), mainActivity.getString(R.string.text_warming), mainActivity.getString(R.string.text_connection_wifi), new MyDialog.OnDialogClickListener() {
							@Override
							public void onClick() {
								Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
								mainActivity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
							}
						});
					}
				}
			}
		});
	}
	

	/**
	 * Runs on the thread that created it, so the WifiConenction sends and resetRoute polling stay
	 * off the send task's background thread. Send failures are only printed.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object obj=msg.obj;
			switch (msg.what) {
			//获取设置的路由
			case MESSAGE_WHAT_VALUE_SSID_START:
				try{
					wifiConenction.sendRouteSSID();
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MESSAGE_WHAT_VALUE_SSID:
				if(obj!=null){
					try{
						wifiConenction.sendSSID((String)obj);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MESSAGE_WHAT_VALUE_PWD_START:
				try{
					wifiConenction.sendRoutePassword();
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MESSAGE_WHAT_VALUE_PWD:
				if(obj!=null){
					try{
						wifiConenction.sendPassword((String)obj);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				break;
			case MESSAGE_WHAT_VALUE_RESET:
				resetRoute();
				break;
			}
		}
	};
	
	private void getRoute(){
		WifiAdmin wifiAdmin=getWifi(false);
		 wifiAdmin.getSSID();
	}
	
	/**
	 * Polls once a second until the phone's current SSID, with quotes stripped, equals the ssid
	 * field saved in onConfirmClick. Only then is the progress dialog hidden. It re-posts itself
	 * until then, or until the screen is destroyed.
	 */
	private void resetRoute(){
		WifiAdmin wifiAdmin=getWifi(false);
		String currSSID=wifiAdmin.getSSID();
		if(currSSID!=null){
			// Stripping quotes lets a reported value such as "Home" in quotes compare equal to the
			// plain Home typed by the user.
			currSSID=currSSID.replace("\"", "");
		}
		if(currSSID!=null&&currSSID.equals(ssid)){
			mainActivity.hideProgressDialogWithTask();
		}else{
			handler.sendEmptyMessageDelayed(MESSAGE_WHAT_VALUE_RESET, 1000);
		}
	}
	
	/**
	 * Each call builds a new WifiAdmin, turns Wi-Fi on and starts a scan. isReset first turns
	 * Wi-Fi off; every caller here passes false.
	 */
	private WifiAdmin getWifi(boolean isReset){
		WifiAdmin wifiAdmin=new WifiAdmin(getActivity());
		if(isReset){
			wifiAdmin.closeWifi();
		}
		wifiAdmin.openWifi();
		wifiAdmin.startScan();
		return wifiAdmin;
	}
	
	@Override
	public void onDestroy() {
		// The screen is finished right after a send, so the router polling ends with it.
		handler.removeMessages(MESSAGE_WHAT_VALUE_RESET);
	}
	
	/**
	 * Matching is by case-sensitive prefix. A current SSID of LED_01 in quotes gives true, led_01
	 * gives false, and a null SSID gives false.
	 */
	private boolean isLedDeviceConnection(){
		boolean isConnected=false;
		WifiAdmin wifiAdmin=getWifi(false);
		String currSSID=wifiAdmin.getSSID();
		if(currSSID!=null){
			currSSID=currSSID.replace("\"", "");	
			if(currSSID!=null&&currSSID.startsWith("LED")){
				isConnected=true;
			}
		}
		return isConnected;
	}
	/**
	 * 添加扫描到的第一个LED设备网络
	 * @return 是否添加成功
	 */
	private boolean addLedNetwork(){
		boolean isConnected=false;
		WifiAdmin wifiAdmin=getWifi(false);
		// Uses results from the scan list as WifiAdmin returns them, which may predate the scan
		// just started by getWifi.
		List<ScanResult> mWifiList=wifiAdmin.getWifiList();
		for (ScanResult scanResult : mWifiList) {
			String ssid = scanResult.SSID.replace("\"", "");
			if(ssid != null && ssid.startsWith("LED")){
				// Built with a null password, then added; the loop stops at the first match, so at
				// most one LED network is added.
				WifiConfiguration config = wifiAdmin.CreateWifiInfo(ssid, null, 1);
				isConnected = wifiAdmin.addNetwork(config);
				break;
			} 
		}
		return isConnected;
	}
	
	/**
	 * 获取扫描到的wifi名称列表
	 * @return 没有结果时为null
	 */
	private ArrayList<String> getWifiList(){
		ArrayList<String> wifiList=null;
		WifiAdmin wifiAdmin=getWifi(false);
		List<ScanResult> mWifiList=wifiAdmin.getWifiList();
		for (int i = 0; i < mWifiList.size(); i++) {
			if(wifiList==null){
				wifiList=new ArrayList<String>();
			}
			wifiList.add(mWifiList.get(i).SSID.replace("\"", ""));
		}
		return wifiList;
	}
	/**
	 * 设备配网
	 */
	private void joinRouter(){
		WarmingDialog dialog=new WarmingDialog(getActivity());
		dialog.setOnDialogButtonClickListener(this);
		View contentView=dialog.fillDialog(R.layout.layout_addroute,getActivity().getResources().getString(R.string.text_dialog_title));
		etSSID=(AdvancedAutoCompleteTextView)contentView.findViewById(R.id.etSSID);
		etPwd=(EditText)contentView.findViewById(R.id.etPassword);
		// Prefills the fields with the last saved router so a retry keeps earlier input.
		route=(String[])SharePersistent.getObjectValue(getActivity(), "is_set_device");
		if(route!=null){
			etSSID.setText(route[0]);
			etPwd.setText(route[1]);
		}
		
		ArrayList<String> wifiList=getWifiList();
		if(wifiList!=null){
			// A threshold of 0 lets the scanned names be offered before the user types anything.
			etSSID.setThreshold(0);
			adapter = new AutoCompleteAdapter(getActivity(), wifiList, 10);
			etSSID.setAdapter(adapter);
		}
	}
	
	/**
	 * Only the SSID must be non-empty; an empty password is accepted, as for an open router.
	 */
	private boolean checked(){
		return etSSID!=null&&etSSID.length()>0;
	}
	
	
	//发送指令
	String ssid;
	String pwd;
	private void sendCommand(final String ssid,final String pwd){
		if(baseTask!=null&&!baseTask.isCancelled()){
			baseTask.cancel(true);
		}
		// onPreCall shows a progress dialog tied to this task, onDoInBack connects and sends, and
		// onFinish closes the socket and picks success or failure.
		baseTask=new BaseTask(new NetCallBack() {
			@Override
			public void onPreCall() {
				mainActivity.showProgressDialogWithTask(baseTask,mainActivity.getString(R.string.msg_sending));
			}
			
			@Override
			public void onFinish(NetResult result) {
				// The socket is closed before either branch, so no later handler message can reuse
				// this connection.
				closeSocket();
				if(result!=null){
					mainActivity.setMsg(mainActivity.getString(R.string.msg_route_connecting));
					// Success starts the rejoin and the polling; the progress dialog is then
					// hidden by resetRoute, not here.
					reConnectRoute();
					Tool.ToastShow(getActivity(),R.string.send_success);
					// The host activity finishes right after the reconnect starts; its destroy
					// drops the queued reset messages.
					getActivity().finish();
				}else{
					mainActivity.hideProgressDialogWithTask();
					Tool.ToastShow(getActivity(),R.string.send_fail);
				}
			}
			
			@Override
			public NetResult onDoInBack(HashMap<String, String> paramMap) {
				try{
					// A new connection is opened for every send. A null return, from a failed
					// connect, a failed send or an exception, leads to the failure branch of
					// onFinish.
					wifiConenction=new WifiConenction(getActivity(), false,null);
					if(wifiConenction.connect()){
						if(sendRouteInfo(ssid,pwd)){
							return new NetResult();
						}
						LogUtil.i(SubApp.tag, "连接成功！");
					}else{
						LogUtil.e(SubApp.tag, "连接失败！");
					}
				}catch (Exception e) {
					LogUtil.e(SubApp.tag, "连接失败！");
					e.printStackTrace();
				}
				return null;
			}
		});
		baseTask.execute(new HashMap<String, String>());
	}
	
	/**
	 * True only when a connection exists, reports online, and sendRouteCommand completes without
	 * throwing.
	 */
	public boolean sendRouteInfo(String ssid,String pwd){
		boolean flag=false;
		try{
			if (wifiConenction!=null&&wifiConenction.isOnLine()) {
				wifiConenction.sendRouteCommand(ssid, pwd);
				flag=true;
			}
		}catch (Exception e) {
			flag=false;
		}
		return flag;
	}
	
	/**
	 * Adds the router network, then starts polling after 3000 ms; resetRoute re-posts itself every
	 * 1000 ms until the SSIDs match.
	 */
	private void reConnectRoute(){
		connectRoute();
		handler.sendEmptyMessageDelayed(MESSAGE_WHAT_VALUE_RESET, 3000);
	}
	
	/**
	 * Nulls the field after closing so sendRouteInfo and the handler cases see no connection.
	 */
	private void closeSocket(){
		if(wifiConenction!=null){
			wifiConenction.closeSocket();
			wifiConenction=null;
		}
	}
	
	private void connectRoute(){
		// Reads the router back from storage, which onConfirmClick writes before any send, so
		// route[0] and route[1] are the entered SSID and password.
		route = (String[])SharePersistent.getObjectValue(getActivity(), "is_set_device");
		WifiAdmin wifiAdmin = getWifi(false);
		wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(route[0], route[1], 3));
	}
	
	
	@Override
	public void onConfirmClick() {
		if(checked()){
			ssid=etSSID.getText().toString();
			pwd=etPwd.getText().toString();
			// The router is saved before the hotspot check, so it is kept for the dialog prefill
			// even when the send does not start.
			route=new String[]{ssid,pwd};
			SharePersistent.setObjectValue(getActivity(), "is_set_device", route);
			// Sends only while still on an LED hotspot; otherwise the user is sent to Wi-Fi
			// settings.
			if(isLedDeviceConnection()){
				sendCommand(ssid,pwd);
			}else{
				MyDialog.normalDialog(getActivity(), mainActivity.getString(R.string.text_warming), mainActivity.getString(R.string.text_connection_wifi), new MyDialog.OnDialogClickListener() {
					@Override
					public void onClick() {
						Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
						mainActivity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
					}
				});
			}
		}else{
			MyDialog.normalDialog(getActivity(), mainActivity.getString(R.string.text_warming), mainActivity.getString(R.string.text_connection_wifi2), null);
		}
	}

	@Override
	public void onCancelClick() {
		
	}
	
	private void gotoTimerSetting(final View v) {
		LogUtil.i(SubApp.tag, "click:"+v.getTag());
		Intent intent=new Intent(getActivity(), TimerSettingActivity.class);
		// The row's tag is passed as the "tag" extra, so each row's tag must be a String or this
		// cast fails.
		intent.putExtra("tag", (String)v.getTag());
		if(v.getId()==R.id.linearLayoutTimerOff){
			getActivity().startActivityForResult(intent, REQUEST_OFF);
		}else if(v.getId()==R.id.linearLayoutTimerOn){
			getActivity().startActivityForResult(intent, REQUEST_ON);
		}
	}
	
	/**
     * 计时返回后存储状态
     * @param timerOnTurnOn
     * @param timerOffTurnOn
     * @param timerOnHour
     * @param timerOnMinute
     * @param timerOffHour
     * @param timerOffMinute
     * @param modelText
     * @param model
     */
    private void saveState2Tag(boolean timerOnTurnOn,boolean timerOffTurnOn,int timerOnHour,int timerOnMinute,int timerOffHour,int timerOffMinute,String modelText,int model){
    	// A missing timer is created here and then stored on the scene. The -1 hour values work as
    	// "leave unchanged": for example, on-hour 7, minute 30 with off-hour -1 updates only the
    	// on-time, model text and model.
    	timerModelBean=sceneBean.getTimer();
    	if(timerModelBean==null){
    		timerModelBean=new TimerModelBean();
    	}
    	timerModelBean.setOpenTurnOn(timerOnTurnOn);
    	timerModelBean.setCloseTurnOn(timerOffTurnOn);
    	if(-1!=timerOnHour){
    		timerModelBean.setTimerOnHour(timerOnHour);
    		timerModelBean.setTimerOnMinute(timerOnMinute);
    		timerModelBean.setModelText(modelText);
    		timerModelBean.setModel(model);
    	}
    	if(-1!=timerOffHour){
    		timerModelBean.setTimerOffHour(timerOffHour);
    		timerModelBean.setTimerOffMinute(timerOffMinute);
    	}
    	LogUtil.i(SubApp.tag,timerModelBean.toString());
		sceneBean.setTimer(timerModelBean);
		Intent intent=new Intent();
		intent.putExtra("scenebean", sceneBean);
		// Every save broadcasts the whole scene with this action, including saves made from the
		// toggle listeners.
		intent.setAction("android.led.fancyhome.action.timer");
		getActivity().sendBroadcast(intent);
    }

	@Override
	public void onShow() {
		mActivity.isMusic(false);
		// A missing scene is replaced by a new SceneBean, so later toggles and saves never see a
		// null scene.
		if(sceneBean==null){
			sceneBean=new SceneBean();
		}
		timerModelBean=sceneBean.getTimer();
		// With no timer yet, the labels and toggles keep their layout defaults.
		if(timerModelBean!=null){
			textViewOnTime.setText(NumberHelper.LeftPad_Two_Zero(timerModelBean.getTimerOnHour())+":"+NumberHelper.LeftPad_Two_Zero(timerModelBean.getTimerOnMinute()));
			// setChecked fires the listeners above only when the state actually changes, and then
			// each change re-sends its timer command and broadcasts the scene. The on listener
			// rewrites both flags, so the off flag is read before it runs.
			boolean closeTurnOn=timerModelBean.isCloseTurnOn();
			toggleButtonOn.setChecked(timerModelBean.isOpenTurnOn());
			textViewOffTime.setText(NumberHelper.LeftPad_Two_Zero(timerModelBean.getTimerOffHour())+":"+NumberHelper.LeftPad_Two_Zero(timerModelBean.getTimerOffMinute()));
			toggleButtonOff.setChecked(closeTurnOn);
			textViewModelText.setText(getActivity().getResources().getString(R.string.timer_on)+
					(StringUtils.isEmpty(timerModelBean.getModelText())?"":":"+timerModelBean.getModelText()));
			// The model is kept as the label's tag.
			textViewModelText.setTag(timerModelBean.getModel());
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUEST_ON&&resultCode==Activity.RESULT_OK){
			// The minute is read under the key "minite"; a missing extra yields -1 for hour,
			// minute or model.
			int hour=data.getIntExtra("hour", -1);
			int minute=data.getIntExtra("minite", -1);
			int  model=data.getIntExtra("model", -1);
			String modelText=data.getStringExtra("modelText");
			textViewOnTime.setText(NumberHelper.LeftPad_Two_Zero(hour)+":"+NumberHelper.LeftPad_Two_Zero(minute));
			textViewOnTime.setTag(modelText);
			textViewModelText.setText(getActivity().getResources().getString(R.string.timer_on)+":"+modelText);
			textViewModelText.setTag(model);
			// Saves the new on-time and model with off-values of -1, so the stored off-time stays
			// as it was; the command is sent only if the on toggle is checked.
			saveState2Tag(toggleButtonOn.isChecked(), toggleButtonOff.isChecked(),hour, minute, -1, -1, modelText,model);
			if(toggleButtonOn.isChecked()){
				getActivity().timerOn(hour, minute,model);
			}
		}else if(requestCode==REQUEST_OFF&&resultCode==Activity.RESULT_OK){
			int hour=data.getIntExtra("hour", -1);
			int minute=data.getIntExtra("minite", -1);
			textViewOffTime.setText(NumberHelper.LeftPad_Two_Zero(hour)+":"+NumberHelper.LeftPad_Two_Zero(minute));
			// Saves only the off-time; the on-time, model and model text stay untouched because
			// timerOnHour is -1.
			saveState2Tag(toggleButtonOn.isChecked(), toggleButtonOff.isChecked(),-1,-1, hour, minute, null,-1);
			if(toggleButtonOff.isChecked()){
				getActivity().timerOff(hour, minute);
			}
		}
	}
	
}
