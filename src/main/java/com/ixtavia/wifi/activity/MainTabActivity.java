/*
 * Hosts the five control tabs of a Wi-Fi LED controller and relays their commands to one
 * WifiConenction. onCreate reads the UDP flag, scene and IP list from the intent, and initView
 * builds the tabs and selects the first. Each onResume checks the link. When it is offline,
 * connectDevice runs the connect in a BaseTask, and a failed attempt slides up a Wi-Fi panel with
 * retry and settings buttons. The tabs call the public setters, which send only while isLightOpen
 * is true and pass any exception to onException, which just logs it.
 */
package com.ixtavia.wifi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.common.adapter.AnimationListenerAdapter;
import com.common.net.NetResult;
import com.common.task.BaseTask;
import com.common.task.NetCallBack;
import com.common.uitl.LogUtil;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.SubApp;
import com.ixtavia.wifi.adapter.WifiAdapter;
import com.ixtavia.wifi.bean.SceneBean;
import com.ixtavia.wifi.callback.ConnectDeviceListener;
import com.ixtavia.wifi.net.WifiConenction;
import com.raltanor.fancyhome.utils.MyDialog;
import com.ixtavia.wifi.view.frame.SingleTabInidcatorView;
import com.ixtavia.wifi.view.frame.SubTabView;
import com.ixtavia.wifi.view.frame.Tab;
import com.ixtavia.wifi.view.tab.SubTabCT;
import com.ixtavia.wifi.view.tab.SubTabDM;
import com.ixtavia.wifi.view.tab.SubTabMusic;
import com.ixtavia.wifi.view.tab.SubTabRGB;
import com.ixtavia.wifi.view.tab.SubTabTimer;
import com.raltanor.fancyhome.FancyHomeBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainTabActivity extends FancyHomeBaseActivity {

	private LinearLayout mLinearLayoutTab;

	private RelativeLayout mRelativeLayoutContainer;
	private Tab mTab;

	private WifiConenction wifiConenction;
	private View dialogView;
	private List<ScanResult> wifiPointList;
	private Animation slideBottomIn;
	private Animation slideBottomOut;

	private boolean needScan = false;
	private WifiManager wifiManager;
	private Animation scaleAnimation;

	private BaseTask baseTask;

	/**
	 * Public switch read by setRgb, setDim, setDimModel, setRgbMode, setSpeed, setBrightness,
	 * setCT and setCTModel; while false they send nothing. The timer, music, open and close calls
	 * ignore it.
	 */
	public boolean isLightOpen = true;

	/**
	 * Set by the tab click listener. Used later by connectDevice's onFinish and onActivityResult,
	 * so it stays null until a tab has been clicked.
	 */
	private SubTabView currentSubTab;
	public int brightness = 1;
	private String brightnessKey = "brightnesskey";
	public int speed = 1;
	private String speedKey = "speedkey";

	/**
	 * Passed to every WifiConenction this class builds. It also stops onFinish from showing toasts
	 * and calling open().
	 */
	private boolean isUDP = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		// Defaults to false when the intent has no "udp" extra.
		isUDP = intent.getBooleanExtra("udp", false);
		
		sceneBean = (SceneBean) intent.getSerializableExtra("scene");
		
		// May be null. onResume treats null and empty the same way.
		ips = intent.getStringArrayListExtra("ips");

		initView();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_main_tab);

		// Values saved by setBrightness and setSpeed replace the field defaults of 1.
		brightness = SharePersistent.getInt(this, brightnessKey);
		speed = SharePersistent.getInt(this, speedKey);

		dialogView = findViewById(R.id.wifisChoseDialog);

		slideBottomIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		slideBottomOut = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.layout_scale);

		mLinearLayoutTab = findLinearLayout(R.id.linearLayoutTab);
		mRelativeLayoutContainer = findRelativeLayout(R.id.relativeLayoutContent);
		// The connection takes the UDP flag and IP list from the intent. connectDevice builds a
		// new one only if this one is null.
		wifiConenction = new WifiConenction(this, isUDP, ips);
		mTab = new Tab(this);

				// Tabs go in order RGB, dimming, colour temperature, music and timer/settings, so
				// index 0 passed to check below is the RGB tab. Only the timer tab receives the
				// scene.
				mTab.addTab(new SingleTabInidcatorView(this, R.drawable.tab_reg, R.drawable.btn_tab_reg_check_flash, R.string.tab_reg, new SubTabRGB(this)));
				mTab.addTab(new SingleTabInidcatorView(this, R.drawable.tab_dim, R.drawable.btn_tab_dm_check_flash, R.string.tab_dm, new SubTabDM(this)));
		mTab.addTab(new SingleTabInidcatorView(this, R.drawable.tab_ct, R.drawable.btn_tab_ct_check_flash, R.string.tab_ct, new SubTabCT(this)));
				mTab.addTab(new SingleTabInidcatorView(this, R.drawable.tab_music, R.drawable.btn_tab_music_check_flash,
						R.string.tab_music, new SubTabMusic(this)));
				mTab.addTab(new SingleTabInidcatorView(this, R.drawable.set_item, R.drawable.set_item, com.common.R.string.action_settings, new SubTabTimer(this, sceneBean)));

		mTab.setOnTabClickListener(new Tab.OnTabClickListener() {

			@Override
			public void onClick(SingleTabInidcatorView indicator) {
				indicator.getView().startAnimation(scaleAnimation);
				currentSubTab = indicator.getSubTab();
				// Only one tab's content is shown at a time, so the container is cleared before
				// the new view is added.
				mRelativeLayoutContainer.removeAllViews();
				View tabView = indicator.getTabContentView();
				ViewParent vg = tabView.getParent();
				// A view can have only one parent, and addView throws if tabView is still attached
				// elsewhere. The cast assumes that parent is always a RelativeLayout.
				if (vg != null) {
					RelativeLayout rp = (RelativeLayout) vg;
					rp.removeAllViews();
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				mRelativeLayoutContainer.addView(tabView, lp);
				// onShow runs after the view is attached, so the tab sees itself in the layout.
				indicator.getSubTab().onShow();
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		mLinearLayoutTab.addView(mTab.getView(), lp);
		mTab.check(0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the system Wi-Fi settings starts a fresh
		// connect attempt when the link is down.
		checkConnect();
		// The Wi-Fi state receiver and the per-tab onResume calls happen only when the intent gave
		// no device IPs.
		if (ips == null || ips.isEmpty()) {
			registerWifiChangeBroadcast();
			ArrayList<SingleTabInidcatorView> tabs = mTab.getTabs();
			for (SingleTabInidcatorView tabInidcatorView : tabs) {
				tabInidcatorView.getSubTab().onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// receiver stays null until registerWifiChangeBroadcast has run, so the null check covers
		// resumes that skipped registration.
		unregisterWifiChangeReceiver();
	}

	private void checkConnect() {
		if (wifiConenction != null && wifiConenction.isOnLine()) {
			needScan = false;
		} else {
			needScan = true;
			// A failed attempt opens the Wi-Fi panel. A successful one needs nothing here because
			// onFinish already reports it.
			connectDevice(new ConnectDeviceListener() {

				@Override
				public void onConnect(boolean isSuccess) {
					if (!isSuccess) {
						showWifiListDialogAnimation();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the panel first. Only with the panel hidden does it close the socket and
		// finish.
		if (dialogView.getVisibility() == View.VISIBLE) {
			hideWifiList();
		} else {
			closeSocket();
			finish();
		}
	}

	private void closeSocket() {
		if (wifiConenction != null) {
			wifiConenction.closeSocket();
		}
	}

	/**
	 * Turns Wi-Fi on, starts a scan and shows progress. WifiScanEndReceiver hides the progress
	 * when SCAN_RESULTS_AVAILABLE_ACTION arrives.
	 */
	public void scanWifi() {
		OpenWifi();
		wifiManager.startScan();
		showProgressDialog();
	}

	/**
	 * Looks for a saved network with the scan's SSID and enables the first match with
	 * disableOthers=true. Saved SSIDs are stored in quotes, so a scan SSID LED_1 is compared as
	 * "\"LED_1\"", ignoring case. An empty list, no match or any exception gives false.
	 */
	private boolean connectWifiResult(ScanResult scanRet) {
		try {
			List<WifiConfiguration> netWorks = wifiManager.getConfiguredNetworks();
			int isize = netWorks.size();
			for (int i = 0; i < isize; i++) {
				WifiConfiguration configuration = netWorks.get(i);
				String ssid = configuration.SSID;
				int networkId = configuration.networkId;

				if (("\"" + scanRet.SSID + "\"").equalsIgnoreCase(ssid)) {
					wifiManager.enableNetwork(networkId, true);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(SubApp.tag, "error msg:" + e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Only logs msg.what. The Wi-Fi state receiver sends 0 whenever the state is enabled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(SubApp.tag, "receive  wifi state:" + msg.what);
		};
	};

	private BroadcastReceiver receiver;

	/** 注册wifi状态广播 */
	private void registerWifiChangeBroadcast() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Disabled, enabling and disabling states are ignored.
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					handler.sendEmptyMessage(0);
				}
			}
		};
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(receiver, filter);
	}

	private void unregisterWifiChangeReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	class WifiScanEndReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				wifiPointList = wifiManager.getScanResults();
				hideProgressDialog();
				// The scan list is kept in wifiPointList either way. The panel appears only when
				// the device is still offline.
				if (wifiConenction == null || !wifiConenction.isOnLine()) {
					showWifiListDialogAnimation();
				}

			}
		}

	}

	/**
	 * Wi-Fi is switched on first so the settings screen and a retry have a live radio. Button
	 * listeners are set again on each show and replace earlier ones.
	 */
	public void showWifiListDialogAnimation() {

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		if (dialogView.getVisibility() != View.VISIBLE) {
			Button buttonselectWifiButton = (Button) dialogView.findViewById(R.id.buttonSelectWifi);
			buttonselectWifiButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideWifiList();
					Tool.startWifi(MainTabActivity.this);
				}
			});

			Button buttonRetry = (Button) dialogView.findViewById(R.id.buttonRetry);
			buttonRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry hides the panel only when the connect succeeds. On failure it shows a
					// toast and the panel stays open.
					connectDevice(new ConnectDeviceListener() {

						@Override
						public void onConnect(boolean isSuccess) {
							if (isSuccess) {
								hideWifiList();
							} else {
								Tool.ToastShow(MainTabActivity.this, R.string.connect_fail);
							}
						}
					});

				}
			});
			// The view is made visible when the slide-in starts, so the animation is seen instead
			// of the panel just appearing.
			slideBottomIn.setAnimationListener(new AnimationListenerAdapter() {

				@Override
				public void onAnimationStart(Animation animation) {
					dialogView.setVisibility(View.VISIBLE);
				}
			});
			dialogView.startAnimation(slideBottomIn);
		}

	}

	@Deprecated
	public void showWifiListDialogAnimation(List<ScanResult> results) {

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		if (dialogView.getVisibility() != View.VISIBLE) {
			Button buttonselectWifiButton = (Button) dialogView.findViewById(R.id.buttonSelectWifi);
			buttonselectWifiButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideWifiList();
					Tool.startWifi(MainTabActivity.this);
				}
			});
			ListView listView = (ListView) dialogView.findViewById(R.id.listViewWifis);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ScanResult scanRet = (ScanResult) parent.getAdapter().getItem(position);
					if (connectWifiResult(scanRet)) {
						LogUtil.i(SubApp.tag, "启用wifi热点正确...");
						connectDevice(null);
						hideWifiList();
					} else {
						Tool.ToastShow(MainTabActivity.this, R.string.error_retry);
					}
				}
			});
			listView.setAdapter(new WifiAdapter(this, results));
			slideBottomIn.setAnimationListener(new AnimationListenerAdapter() {

				@Override
				public void onAnimationStart(Animation animation) {
					dialogView.setVisibility(View.VISIBLE);
				}
			});
			dialogView.startAnimation(slideBottomIn);
		}

	}

	/**
	 * GONE is set only when the slide-out ends, so the panel stays visible while it animates.
	 * Calling this while the panel is hidden does nothing.
	 */
	private void hideWifiList() {
		if (dialogView.getVisibility() == View.VISIBLE) {
			slideBottomOut.setAnimationListener(new AnimationListenerAdapter() {

				@Override
				public void onAnimationEnd(Animation animation) {
					dialogView.setVisibility(View.GONE);
				}
			});
			dialogView.startAnimation(slideBottomOut);
		}

	}

	/**
	 * Keeps scan order and drops SSIDs that StringUtils.isEmpty rejects. For example, A, an empty
	 * SSID and B give {"A", "B"}.
	 */
	public String[] getSSIDs(List<ScanResult> wifiList) {
		ArrayList<String> listStr = new ArrayList<String>();
		for (int i = 0; i < wifiList.size(); i++) {
			String SSID = wifiList.get(i).SSID;
			if (!StringUtils.isEmpty(SSID)) {
				listStr.add(SSID);
			}
		}

		return listStr.toArray(new String[] {});
	}

	private ArrayList<String> ips;
	public SceneBean sceneBean;//场景

	public void connectDevice(final ConnectDeviceListener connectDeviceListener) {
		// Only the latest attempt should report back, so a task still in flight is cancelled
		// before a new one replaces it.
		if (baseTask != null && !baseTask.isCancelled()) {
			baseTask.cancel(true);
		}
		baseTask = new BaseTask(new NetCallBack() {

			@Override
			public NetResult onDoInBack(HashMap<String, String> paramMap) {
				// A non-null NetResult signals success. A failed connect() or any exception falls
				// through to null, which onFinish treats as failure.
				try {
					if (wifiConenction == null) {
						wifiConenction = new WifiConenction(MainTabActivity.this, isUDP, ips);
					}
					if (wifiConenction.connect()) {
						LogUtil.i(SubApp.tag, "连接成功！");
						return new NetResult();
					} else {
						LogUtil.e(SubApp.tag, "连接失败！");
					}
				} catch (Exception e) {
					LogUtil.e(SubApp.tag, "连接失败！");
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onPreCall() {
				// The progress dialog is tied to this task and hidden again in onFinish.
				showProgressDialogWithTask(baseTask);
			}

			@Override
			public void onFinish(NetResult result) {
				hideProgressDialogWithTask();
				// In UDP mode no toast is shown and open() is not sent.
				if (!isUDP) {
					if (result != null) {
						Tool.ToastShow(MainTabActivity.this, R.string.connect_success);
						open();
					} else {
						Tool.ToastShow(MainTabActivity.this, R.string.can_not_connect);
					}
				}
				// The tab shown before the link was up sends its music state now.
				if (result != null && currentSubTab != null) {
					currentSubTab.onShow();
				}
				// The listener is optional. The deprecated list overload passes null.
				if (connectDeviceListener != null) {

					connectDeviceListener.onConnect(result != null);
				}
			}
		});
		baseTask.execute(new HashMap<String, String>());
	}

	public void OpenWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void CloseWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Sends only over a live link. When the link is down or missing, onException gets an exception
	 * with no message and the call returns false. close() below follows the same pattern.
	 */
	public boolean open() {
		try {
			if (wifiConenction != null && wifiConenction.isOnLine()) {
				wifiConenction.open();
				return true;
			} else {
				onException(new Exception());
			}

		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	public boolean close() {
		try {
			if (wifiConenction != null && wifiConenction.isOnLine()) {
				wifiConenction.close();
				return true;
			} else {
				onException(new Exception());
			}
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	/**
	 * The four timer forwarders and isMusic only skip a null connection. They do not check
	 * isOnLine or isLightOpen.
	 */
	public void turnOnOffTimerOn(int onOrOff) {
		if (wifiConenction != null) {
			wifiConenction.turnOnOffTimerOn(onOrOff);
		}
	}

	public void timerOn(int hour, int minute, int model) {
		if (wifiConenction != null) {
			wifiConenction.timerOn(hour, minute, model);
		}
	}

	public void turnOnOffTimerOff(int onOrOff) {
		if (wifiConenction != null) {
			wifiConenction.turnOnOrOffTimerOff(onOrOff);
		}
	}

	public void timerOff(int hour, int minute) {
		if (wifiConenction != null) {
			wifiConenction.timerOff(hour, minute);
		}
	}

	public void isMusic(boolean isMusic) {
		if (wifiConenction != null) {
			wifiConenction.isMusic(isMusic);
		}
	}

	/**
	 * 设置全色循环led显示颜色
	 */
	public void setRgb(int r, int g, int b) {
		if (isLightOpen) {
			try {
				// wifiConenction is not checked for null here. A null or a send failure lands in
				// the catch and is only logged, as in the setters below.
				wifiConenction.setRgb(r, g, b);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 调节调光亮度
	 */
	public void setDim(int dim) {
		if (isLightOpen) {
			try {
				wifiConenction.setDim(dim);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 设置调光情景
	 */
	public void setDimModel(int dimModel) {
		if (isLightOpen) {
			try {
				wifiConenction.setDimModel(dimModel);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 设置全彩灯模式
	 */
	public void setRgbMode(int model) {
		if (isLightOpen) {
			try {
				wifiConenction.setRgbMode(model);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 设置速度
	 */
	public void setSpeed(int speed) {
		// The speed is stored and persisted before it is sent, so the saved value stays even if
		// sending throws. setBrightness follows the same order.
		if (isLightOpen) {
			this.speed = speed;
			try {
				SharePersistent.savePerference(this, speedKey, this.speed);
				wifiConenction.setSpeed(speed);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 设置亮度
	 */
	public void setBrightness(int brightness) {
		if (isLightOpen) {
			this.brightness = brightness;
			try {
				SharePersistent.savePerference(this, brightnessKey, this.brightness);
				wifiConenction.setBrightness(brightness);
			} catch (Exception e) {
				onException(e);
			}
		}

	}

	/**
	 * 设置色温
	 */
	public void setCT(int warm, int cool) {
		if (isLightOpen) {
			try {
				wifiConenction.setColorWarm(warm, cool);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * 设置色温灯模式
	 */
	public void setCTModel(int model) {
		if (isLightOpen) {
			try {
				wifiConenction.setColorWarmModel(model);
			} catch (Exception e) {
				onException(e);
			}
		}
	}

	/**
	 * Logs only the message, so the exceptions made by open and close log a null message.
	 */
	public void onException(Exception e) {
		LogUtil.e(SubApp.tag, "esg:" + e.getMessage());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the stored "mp3" entry before each tab's onDestroy runs.
		SharePersistent.setObjectValue(this, "mp3", null);
		ArrayList<SingleTabInidcatorView> tabs = mTab.getTabs();
		for (SingleTabInidcatorView tabInidcatorView : tabs) {
			tabInidcatorView.getSubTab().onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first hides a visible Wi-Fi panel; with the panel hidden it asks before closing.
		// Other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && dialogView.getVisibility() == View.VISIBLE) {
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the panel hidden, Back asks for confirmation. Confirming calls onBackPressed,
			// which closes the socket and finishes.
			MyDialog.normalDialog(this, getString(R.string.text_warming), getString(R.string.text_close), new MyDialog.OnDialogClickListener() {

				@Override
				public void onClick() {
					onBackPressed();
				}
			});
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentSubTab != null) {
			// Results reach only the tab shown last. Before any tab click they are dropped.
			currentSubTab.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean isUDP() {
		return isUDP;
	}
}
