/*
 * Lets the user send a router SSID and password to a device whose Wi-Fi network name starts with
 * "LED", then moves the phone onto that router. The join button opens an input dialog, but only
 * while the phone is on an LED network; the dialog is prefilled from the pair saved under
 * "is_set_device" and offers scanned SSIDs as suggestions. On confirm, onConfirmClick saves the
 * pair and sendCommand runs a BaseTask that opens a WifiConenction and sends the route command.
 * onFinish adds the router network and, 3 seconds later, starts resetRoute polling. The ssid
 * field, route, wifiConenction and baseActivity are shared across these steps.
 */
package com.raltanor.fancyhome.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.common.net.NetResult;
import com.common.task.BaseTask;
import com.common.task.NetCallBack;
import com.common.uitl.LogUtil;
import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.SubApp;
import com.ixtavia.wifi.net.WifiConenction;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.adapter.AutoCompleteAdapter;
import com.raltanor.fancyhome.utils.MyDialog;
import com.raltanor.fancyhome.utils.WarmingDialog;
import com.raltanor.fancyhome.utils.WifiAdmin;
import com.raltanor.fancyhome.view.custom.AdvancedAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetRouteFragment extends Fragment implements WarmingDialog.OnDialogButtonClickListener {
	private Button btnJoinRouter;
	private AdvancedAutoCompleteTextView etSSID;
	private EditText etPwd;
	/**
	 * Set in onConfirmClick; resetRoute compares the connected SSID against ssid to decide when
	 * the reconnect has finished.
	 */
	String ssid, pwd;
	private FancyHomeBaseActivity baseActivity;
	
	private WifiConenction wifiConenction;
	/**
	 * Pair of {SSID, password}, index 0 then 1, in the same shape that is stored under
	 * "is_set_device".
	 */
	private String[] route;
	/**
	 * The send in flight; sendCommand cancels an unfinished one before starting another.
	 */
	private BaseTask baseTask;
	/**
	 * Runs on the thread that created the fragment; each send case prints and swallows any
	 * exception, and the SSID and password cases do nothing when obj is null.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Object obj = msg.obj;
			switch (msg.what) {
			case MESSAGE_WHAT_VALUE_SSID_START:
				try {
					wifiConenction.sendRouteSSID();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MESSAGE_WHAT_VALUE_PWD_START:
				try {
					wifiConenction.sendRoutePassword();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MESSAGE_WHAT_VALUE_SSID:
				if (obj != null)
					try {
						wifiConenction.sendSSID((String) obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
			case MESSAGE_WHAT_VALUE_PWD:
				if (obj != null) {
					try {
						wifiConenction.sendPassword((String) obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			// Each RESET message runs one resetRoute check, which may post the next check itself.
			case MESSAGE_WHAT_VALUE_RESET:
				resetRoute();
				break;
		}

	}

	};
	private ImageButton imageViewRightBar;
	private TextView textViewTitle;
	private Button textViewLeftBar;
	private AutoCompleteAdapter adapter;
	private TextView tvDevice;
	private AnimationDrawable animationDrawable;
	private final static int MESSAGE_WHAT_VALUE_SSID_START = 1;
	private final static int MESSAGE_WHAT_VALUE_SSID = 2;
	private final static int MESSAGE_WHAT_VALUE_PWD_START=3;
	private final static int MESSAGE_WHAT_VALUE_PWD = 4;
	/**
	 * onDestroy removes only this code's pending messages.
	 */
	private final static int MESSAGE_WHAT_VALUE_RESET = 5;
	public static final int REQUEST_CODE_SETTINGS = 0x000002;

	public SetRouteFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The navigation bar belongs to the hosting activity's layout, so these views are found
		// through getActivity().
		textViewLeftBar = (Button) getActivity().findViewById(R.id.btnNavLeft);
		textViewLeftBar.setVisibility(View.INVISIBLE);
		textViewTitle = (TextView) getActivity().findViewById(R.id.textViewNavCenter);
		textViewTitle.setText(getResources().getText(R.string.main_tab_text_route));
		imageViewRightBar = (ImageButton) getActivity().findViewById(R.id.imageViewNavRight);
		imageViewRightBar.setVisibility(View.VISIBLE);
		imageViewRightBar.setBackgroundResource(R.drawable.btn_refresh_selector);
		imageViewRightBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRoute();
				Tool.ToastShow(getActivity(), getString(R.string.text_current_route));
			}
		});
		btnJoinRouter = (Button) getActivity().findViewById(R.id.btnJoinRouter);
		btnJoinRouter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no LED network is added, the user is sent to settings; a successful add shows
				// nothing, and the dialog opens on a later click once the phone is on the LED
				// network.
				if (isLedDeviceConnection()) {
					joinRouter();
				} else if (!addLedNetwork()) {
					// no LED device network could be added, ask the user to connect manually
					MyDialog.normalDialog(getActivity(), getString(R.string.text_warming), getString(R.string.text_connection_wifi), new MyDialog.OnDialogClickListener() {
						@Override
						public void onClick() {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivityForResult(intent, REQUEST_CODE_SETTINGS);
						}
					});
				}

			}
		});
		tvDevice = (TextView) getActivity().findViewById(R.id.tvDevice);
		getRoute();
	}

	@Override
	public void onResume() {
		super.onResume();
		getRoute();
	}

	/**
	 * Stripping quotes turns a quoted SSID such as "\"LED_01\"" into LED_01; a null SSID leaves
	 * the label unchanged.
	 */
	private void fillDeviceName(String txt) {
		if (null == txt) {
			return;
		} else {
			txt = txt.replace("\"", "");
			tvDevice.setText(txt);
		}

	}

	/**
	 * Each call builds a fresh WifiAdmin, so it also turns Wi-Fi on and requests a scan before
	 * reading the SSID.
	 */
	private void getRoute() {
		WifiAdmin wifiAdmin = getWifi(false);
		String currSSID = wifiAdmin.getSSID();
		fillDeviceName(currSSID);
	}

	/**
	 * Polls once a second until the connected SSID, with quotes removed, equals the SSID saved in
	 * onConfirmClick; only then is the progress dialog from sendCommand hidden. It relies on
	 * baseActivity having been set by sendCommand.
	 */
	private void resetRoute() {
		// The first check runs 3 seconds after reConnectRoute; each mismatch or null SSID adds
		// another second, with no upper limit.
		WifiAdmin wifiAdmin = getWifi(false);
		String currSSID = wifiAdmin.getSSID();
		if (currSSID != null)
			currSSID = currSSID.replace("\"", "");
		if (currSSID == null || !currSSID.equals(ssid)) {
			// not yet on the router, check again later
			handler.sendEmptyMessageDelayed(MESSAGE_WHAT_VALUE_RESET, 1000);
		} else {
			baseActivity.hideProgressDialogWithTask();
			fillDeviceName(currSSID);
		}
	}

	/**
	 * Every caller in this class passes false, so Wi-Fi is never closed first here.
	 */
	private WifiAdmin getWifi(boolean isReset) {
		WifiAdmin wifiAdmin = new WifiAdmin(getActivity());
		if (isReset) {
			wifiAdmin.closeWifi();
		}
		wifiAdmin.openWifi();
		wifiAdmin.startScan();
		return wifiAdmin;
	}

	/**
	 * The "LED" prefix is how the device's own network is recognised; quotes are stripped first,
	 * so "\"LED_01\"" counts.
	 */
	private boolean isLedDeviceConnection() {
		boolean isConnection = false;
		WifiAdmin wifiAdmin = getWifi(false);
		String currSSID = wifiAdmin.getSSID();
		if (currSSID != null) {
			currSSID = currSSID.replace("\"", "");
			if (currSSID != null) {
				isConnection = currSSID.startsWith("LED");
			}
		}
		return isConnection;
	}

	/**
	 * Adds only the first scanned network whose name starts with LED, with no password. It returns
	 * false on an empty scan, when nothing matches, or when the add fails.
	 */
	private boolean addLedNetwork() {
		boolean isConn = false;
		WifiAdmin wifiAdmin = getWifi(false);
		List<ScanResult> mWifiList = wifiAdmin.getWifiList();
		for (ScanResult scanResult : mWifiList) {
			String ssid = scanResult.SSID.replace("\"", "");
			if (ssid != null) {
				if (ssid.startsWith("LED")) {
					isConn = wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid, null, 1));
					break;
				}
			}
		}
		return isConn;
	}

	/**
	 * Returns null rather than an empty list when the scan has no results; joinRouter then skips
	 * the suggestion adapter. Duplicate names are kept.
	 */
	private ArrayList<String> getWifiList() {
		ArrayList<String> wifiList = null;
		WifiAdmin wifiAdmin = getWifi(false);
		List<ScanResult> mWifiList = wifiAdmin.getWifiList();
		for (int i = 0; i < mWifiList.size(); i++) {
			if (wifiList == null) {
				wifiList = new ArrayList<String>();
			}
			wifiList.add(mWifiList.get(i).SSID.replace("\"", ""));
		}
		return wifiList;
	}

	private void joinRouter() {
		WarmingDialog dialog = new WarmingDialog(getActivity());
		dialog.setOnDialogButtonClickListener(this);
		View contentView = dialog.fillDialog(R.layout.layout_addroute, getActivity().getResources().getString(R.string.text_dialog_title));
		etSSID = (AdvancedAutoCompleteTextView) contentView.findViewById(R.id.etSSID);
		etPwd = (EditText) contentView.findViewById(R.id.etPassword);

		// Prefills with the last pair saved by onConfirmClick, if any.
		route = (String[]) SharePersistent.getObjectValue(getActivity(), "is_set_device");
		if (route != null) {
			etSSID.setText(route[0]);
			etPwd.setText(route[1]);
		}
		ArrayList<String> wifiList = getWifiList();
		if (wifiList != null) {
			etSSID.setThreshold(0);
			adapter = new AutoCompleteAdapter(getActivity(), wifiList, 10);
			etSSID.setAdapter(adapter);
		}
	}

	/**
	 * Only the SSID must be non-empty; an empty password is accepted.
	 */
	private boolean checked() {
		return etSSID != null && etSSID.length() > 0;
	}

	@SuppressWarnings("unchecked")
	private void sendCommand(final String ssid, final String pwd) {
		if (baseTask != null && !baseTask.isCancelled()) {
			baseTask.cancel(true);
		}
		// Captured here because the callbacks and resetRoute use baseActivity after this method
		// returns.
		baseActivity = (FancyHomeBaseActivity) getActivity();
		baseTask = new BaseTask(new NetCallBack() {

			@Override
			public void onPreCall() {
				// The dialog stays up through the reconnect; it is hidden on failure or once
				// resetRoute sees the target SSID.
				baseActivity.showProgressDialogWithTask(baseTask, getString(R.string.msg_sending));
			}

			@Override
			public void onFinish(NetResult result) {
				// The socket is closed before branching, so it is released whether the send
				// succeeded or not.
				closeSocket();
				if (result == null) {
					baseActivity.hideProgressDialogWithTask();
					Tool.ToastShow(getActivity(), R.string.send_fail);
					return;
				}
				// Success path: the progress text changes, the router network is added and the
				// delayed SSID polling begins.
				baseActivity.setMsg(getString(R.string.msg_route_connecting));
				reConnectRoute();
				Tool.ToastShow(getActivity(), R.string.send_success);
			}

			@Override
			public NetResult onDoInBack(HashMap<String, String> paramMap) {
				try {
					wifiConenction = new WifiConenction(getActivity(), false, null);
					if (wifiConenction.connect()) {
						if (sendRouteInfo(ssid, pwd)) {
							return new NetResult();
						} else {
							LogUtil.i(SubApp.tag, "连接成功！");
						}
					} else {
						LogUtil.e(SubApp.tag, "连接失败！");
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					LogUtil.e(SubApp.tag, "连接失败！");
				}
				return null;
			}
		});
		baseTask.execute(new HashMap<String, String>());
	}

	/**
	 * True only when the connection is online and sendRouteCommand returns without throwing; any
	 * exception yields false.
	 */
	public boolean sendRouteInfo(String ssidStr, String pwdStr) {
		boolean flag = false;
		try {
			if (wifiConenction != null && wifiConenction.isOnLine()) {
				wifiConenction.sendRouteCommand(ssidStr, pwdStr);
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * The 3-second delay gives the phone time to leave the device network before resetRoute starts
	 * comparing SSIDs.
	 */
	private void reConnectRoute() {
		connectRoute();
		handler.sendEmptyMessageDelayed(MESSAGE_WHAT_VALUE_RESET, 3000);
	}

	/**
	 * Nulling the field makes repeat calls do nothing and makes sendRouteInfo return false.
	 */
	private void closeSocket() {
		if (wifiConenction != null) {
			wifiConenction.closeSocket();
			wifiConenction = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the resetRoute polling loop once the fragment is destroyed.
		handler.removeMessages(MESSAGE_WHAT_VALUE_RESET);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Relies on the pair saved in onConfirmClick; on the send path it is always saved before
	 * sendCommand runs.
	 */
	private void connectRoute() {
		route = (String[]) SharePersistent.getObjectValue(getActivity(), "is_set_device");
		WifiAdmin wifiAdmin = getWifi(false);
		wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(route[0], route[1], 3));
	}

	@Override
	public void onConfirmClick() {
		// The pair is saved before the connection check, so it is kept for the next prefill even
		// when no send happens.
		if (checked()) {
			ssid = etSSID.getText().toString();
			pwd = etPwd.getText().toString();

			route = new String[] { ssid, pwd };
			SharePersistent.setObjectValue(getActivity(), "is_set_device", route);

			// Checked again because the phone may have left the LED network while the dialog was
			// open.
			if (isLedDeviceConnection()) {
				sendCommand(ssid, pwd);
			} else {
				MyDialog.normalDialog(getActivity(), getString(R.string.text_warming), getString(R.string.text_connection_wifi), new MyDialog.OnDialogClickListener() {
					@Override
					public void onClick() {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(intent, REQUEST_CODE_SETTINGS);
					}
				});
			}
		} else {
			// An empty SSID only shows a warning, with no settings shortcut.
			MyDialog.normalDialog(getActivity(), getString(R.string.text_warming), getString(R.string.text_connection_wifi2), null);
		}
	}

	/**
	 * Cancel only closes the dialog; nothing is saved or sent.
	 */
	@Override
	public void onCancelClick() {

	}

}
