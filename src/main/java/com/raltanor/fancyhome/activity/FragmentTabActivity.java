/*
 * Hosts three fragment tabs switched by a radio group, starts FancyHomeService, and at launch
 * decides whether to go straight to MainTabActivity. If the current Wi-Fi SSID, with its quotes
 * removed, starts with "LED", the main screen opens at once. Otherwise the first run shows a
 * prompt that offers Wi-Fi settings, and later runs mark every stored device offline and start a
 * UDP search. Replies to that search arrive on handler as {mac, ip} and update the
 * "online_devices" map kept through SharePersistent. Leaving needs two back presses within two
 * seconds, and destroying the activity kills the whole process.
 */
package com.raltanor.fancyhome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.fragment.SetRouteFragment;
import com.raltanor.fancyhome.fragment.OnlineFragment;
import com.raltanor.fancyhome.fragment.SceneFragment;
import com.raltanor.fancyhome.service.FancyHomeService;
import com.raltanor.fancyhome.service.JKSocketManager;
import com.raltanor.fancyhome.utils.MyDialog;
import com.raltanor.fancyhome.utils.WifiAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FragmentTabActivity extends FancyHomeBaseActivity{

	public static final int REQUEST_CODE_SETTINGS = 2;
	/**
	 * The order fixes the tab indices 0 to 2 that the radio ids are mapped to in initView.
	 */
	private final Class[] fragments = new Class[] { SceneFragment.class, OnlineFragment.class, SetRouteFragment.class};
	private FragmentTabHost mTabHost;
	private RadioGroup mTabRg;
	
	private Animation left_in;
    private Animation left_out;
    
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only end-send messages are handled; any other message is ignored.
			switch (msg.what) {
			// device online: obj is {mac, ip}
			case JKSocketManager.HANDLER_MESSAGE_WHAT_ENDSEND:
				String[] data = (String[])msg.obj;
				refreshLists(data);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_tab);
		initView();
		mServiceIntent = new Intent(this, FancyHomeService.class);
		startService(mServiceIntent);
		// The flag defaults to true and is cleared before any dialog shows, so the settings prompt
		// appears at most once, even if the user quits from it.
		boolean isFirst = SharePersistent.getBoolean(this, "isFirst", true);
		if(isFirst){
			SharePersistent.saveBoolean(this, "isFirst", false);
			if (isLedDeviceConnection()) {
				ControlConfirmDialog();
			} else{
				MyDialog.normalDialog(this, getString(R.string.text_warming), getString(R.string.text_connection_wifi3), new MyDialog.OnDialogClickListener() {

					@Override
					public void onClick() {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						// onActivityResult only calls super, so returning from Wi-Fi settings
						// triggers no new connection check or search.
						startActivityForResult(intent, REQUEST_CODE_SETTINGS);
					}
				});
			}
		} else{
			if (isLedDeviceConnection()) {
				ControlConfirmDialog();
			} else {
				// The reset runs before the search so that replies arriving later mark devices
				// online on top of freshly cleared states rather than stale ones.
				resetOnlineDevicesState();
				searchOnlineDevices();
			}
		}
		
	}
	/**
	 * 如果已连接上模块自动往下走
	 */
	private void ControlConfirmDialog() {
		gotoMain();
	}

	private void gotoMain() {
		Intent intent = new Intent(FragmentTabActivity.this, MainTabActivity.class);
		intent.putExtra("udp", false);
		// 连接成功，跳转到主界面
		FragmentTabActivity.this.startActivityForResult(intent, 100);
	}

	/**
	 * Turns Wi-Fi off first only when isReset is set, then always turns it on and starts a scan,
	 * so every connection check also starts a scan.
	 */
	private WifiAdmin getWifi(boolean isReset) {
		WifiAdmin wifiAdmin = new WifiAdmin(FragmentTabActivity.this);
		if(isReset){
			wifiAdmin.closeWifi();
		}
		wifiAdmin.openWifi();
		wifiAdmin.startScan();
		return wifiAdmin;
	}

	private boolean isLedDeviceConnection() {
		boolean flag = false;
		WifiAdmin wifiAdmin = getWifi(false);
		String currSSID = wifiAdmin.getSSID();
		if (currSSID != null) {
			// SSIDs can come back wrapped in quotes; for example "\"LED_01\"" becomes LED_01,
			// which passes the prefix test.
			currSSID = currSSID.replace("\"", "");
			if (currSSID != null && currSSID.startsWith("LED")) {
				flag = true;
			}
		}
		return flag;
	}
	
	private void searchOnlineDevices(){
		JKSocketManager.shareInstance(this).udpSocketSend(handler);
	}
	
	private HashMap<String, LedDeviceBean> onlineModels;
	/**
	 * Input that is not exactly {mac, ip} is ignored. The map is reloaded from storage on every
	 * reply, so replies merge with the stored devices. A known device keeps its other fields and
	 * only gets the new ip and online flag. An unknown one is added with a null first field.
	 * Because entries are keyed by mac, a repeated reply just overwrites the ip.
	 */
	private void refreshLists(String[] data){
		if(data != null && data.length == 2){
			String mac = data[0];
			String ip = data[1];
			onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(this, "online_devices");
			LedDeviceBean online;
			if(onlineModels != null){
				online = onlineModels.get(mac);
				if(online != null){
					online.setIp(ip);
					online.setOnline(true);
				} else{
					online = new LedDeviceBean(null, mac, ip, true);
				}
			} else{
				onlineModels = new HashMap<String, LedDeviceBean>();
				online = new LedDeviceBean(null, mac, ip, true);
			}
			onlineModels.put(mac, online);
			SharePersistent.setObjectValue(this, "online_devices", onlineModels);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	public void initView() {
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		final int count = fragments.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(i+"").setIndicator(i+"");
			mTabHost.addTab(tabSpec,fragments[i], null);
		}
		mTabRg = (RadioGroup)findViewById(R.id.tab_rg_menu);
		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab_rb_scene:
					setCurrentView(0);
					break;
				case R.id.tab_rb_device:
					setCurrentView(1);
					break;
				case R.id.tab_rb_help:
					setCurrentView(2);
					break;

				default:
					break;
				}
			}
		});
		mTabHost.setCurrentTab(0);
		left_in = AnimationUtils.loadAnimation(this,R.anim.left_in);
        left_out = AnimationUtils.loadAnimation(this,R.anim.left_out);
	}

	private void resetOnlineDevicesState(){
		onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(this, "online_devices");
		if(onlineModels != null && onlineModels.size() > 0){
			// map2List fills two parallel lists from this same map, so count equals their size and
			// index i pairs each key with its device.
			map2List();
			int count = onlineModels.size();
			for (int i = 0; i < count; i++) {
				String key = listKey.get(i);
				LedDeviceBean ledDevice = listValue.get(i);
				ledDevice.setOnline(false);
				onlineModels.put(key, ledDevice);
			}
			SharePersistent.setObjectValue(this, "online_devices", onlineModels);
		}
	}
	
	private ArrayList<String> listKey = new ArrayList<String>();
	private ArrayList<LedDeviceBean> listValue = new ArrayList<LedDeviceBean>();
	private void map2List(){
		// Removing a list from itself empties it, so entries from an earlier call cannot shift the
		// indices read by resetOnlineDevicesState.
		listKey.removeAll(listKey);
		listValue.removeAll(listValue);
		if(onlineModels != null && onlineModels.size() > 0){
			Set<String> set = onlineModels.keySet();
			Iterator<String> it = set.iterator();
			while(it.hasNext()){
				String key = it.next();
				listKey.add(key);
				listValue.add(onlineModels.get(key));
			}
		}
	}
	
	private void setCurrentView(int i){
		// The enter animation goes on the outgoing tab view and the exit animation on the incoming
		// one, since the current tab changes between the two calls.
		mTabHost.getCurrentTabView().setAnimation(left_in);
        mTabHost.setCurrentTab(i);
        mTabHost.getCurrentTabView().setAnimation(left_out);
	}
	
	/**
	 * Starts at 0, so the first back press always shows the toast. A second press 1500 ms later
	 * finishes the activity; one 2500 ms later shows the toast again and restarts the window.
	 */
	long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Tool.ToastShow(this, this.getResources().getString(R.string.text_exit));
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private Intent mServiceIntent;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the app process right after the activity is destroyed, which discards any static
		// state held in it.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
