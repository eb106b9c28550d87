/*
 * Lets the user pick one LAN device to add to a scene, then returns it to the caller. Devices
 * cached under "online_devices" are copied from the map into the parallel lists listKey and
 * listValue, and the adapter displays listValue. A refresh marks every cached device offline,
 * starts a UDP search through JKSocketManager and shows a progress dialog. Each answer carries
 * {mac, ip}; it updates or adds a device, is saved to storage and rebuilds the list. A second
 * handler hides the dialog after 5 seconds if no answer has come. Tapping a row selects it, and
 * the OK button returns the selection as the "online" extra.
 */
package com.raltanor.fancyhome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.adapter.OnlineDeviceAdapter;
import com.raltanor.fancyhome.service.JKSocketManager;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenu;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuCreator;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuItem;
import com.raltanor.fancyhome.view.customlistview.LoadMoreListView;
import com.raltanor.fancyhome.view.customlistview.TotiPotentListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OnlineDeviceActivity extends FancyHomeBaseActivity implements
		View.OnClickListener, TotiPotentListView.ICommViewListener {

	private TextView textViewNavLeft;
	private TextView textViewNavCenter;
	private Button textViewNavRight;
	private LoadMoreListView mLoadMoreListView;
	private TotiPotentListView mTotiPotentListView;
	private OnlineDeviceAdapter onlineDeviceAdapter;
	/**
	 * Cached devices keyed by MAC, loaded from and saved back to the "online_devices" store.
	 */
	private HashMap<String, LedDeviceBean> onlineModels;
	/**
	 * Devices already in the caller's scene, keyed by MAC as isExists looks them up; null when the
	 * caller sent no such extra.
	 */
	private HashMap<String, LedDeviceBean> existDevices;
	/**
	 * Kept parallel to listValue by map2List, so listKey.get(i) is the key of listValue.get(i);
	 * resetOnlineDevicesState depends on that alignment.
	 */
	private ArrayList<String> listKey = new ArrayList<String>();
	private ArrayList<LedDeviceBean> listValue = new ArrayList<LedDeviceBean>();
	/**
	 * Last row accepted by the item click; stays null until one is picked, and the OK button then
	 * returns no device.
	 */
	private LedDeviceBean selOnlineModel;
	public static final String KEY_ONLINE_DEVICES = "online_device";
	public static final String KEY_EXISTS = "exist";

	/**
	 * Set when an answer arrives so the 5 second timeout on mHandler leaves the dialog alone.
	 */
	private boolean isReceived = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_online);
		textViewNavLeft = (TextView) findViewById(R.id.textViewNavLeft);
		textViewNavLeft.setOnClickListener(this);
		textViewNavCenter = (TextView) findViewById(R.id.textViewNavCenter);
		textViewNavCenter.setText(getResources()
				.getString(R.string.main_tab_text_device));
		textViewNavRight = (Button) findViewById(R.id.textViewNavRight);
		textViewNavRight.setText(getResources().getText(R.string.text_ok));
		textViewNavRight.setOnClickListener(this);
	}

	private void initData() {
		 // The caller sends its own title here, and it is shown as the back label.
		 String titleString = getIntent().getStringExtra(
		 KEY_ONLINE_DEVICES);
		 if (titleString!=null) {
		 textViewNavLeft.setText(titleString);
		 }
		existDevices = (HashMap<String, LedDeviceBean>) getIntent()
				.getSerializableExtra(KEY_EXISTS);

		mTotiPotentListView = (TotiPotentListView) findViewById(R.id.listView);
		mTotiPotentListView.setCommViewListener(this);
		mTotiPotentListView.setListViewDriver(0);
		mLoadMoreListView = mTotiPotentListView.getLoadMoreListView();

		// There is no cached map on first use, so an empty one keeps the later size and iteration
		// checks simple.
		onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent
				.getObjectValue(this, "online_devices");
		if (onlineModels == null) {
			onlineModels = new HashMap<String, LedDeviceBean>();
		}
		map2List();
		onlineDeviceAdapter = new OnlineDeviceAdapter(this, listValue,existDevices,OnlineDeviceAdapter.SceneType.Choose);
		mLoadMoreListView.setAdapter(onlineDeviceAdapter);
		mTotiPotentListView.initData();

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						OnlineDeviceActivity.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				int width = getResources().getDimensionPixelSize(
						R.dimen.deletebtn_width);
				deleteItem.setWidth(width);
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		mLoadMoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rows are the adapter's list of online devices, not listValue.
				LedDeviceBean selectedBean = (LedDeviceBean) onlineDeviceAdapter.getItem(position);

				// Only a device that is both in the scene and marked online is refused; an offline
				// scene device with the same MAC can be selected again.
				if (isExists(selectedBean)) {
					Tool.ToastShow(OnlineDeviceActivity.this,
							R.string.device_exist);
				}else{
					onlineDeviceAdapter.onSelection(position);
					selOnlineModel = selectedBean;
				}
			}
		});
	}

	/**
	 * Looks the row's MAC up in existDevices and is true only when that entry exists and is
	 * online; a null or empty map always gives false.
	 */
	private boolean isExists(LedDeviceBean onlineModel) {
		boolean result = false;
		if (existDevices != null && existDevices.size() > 0) {
			LedDeviceBean om = existDevices.get(onlineModel.getMac());
			if (om != null && om.isOnline()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Converts dp to pixels with the screen density and truncates, e.g. 10 dp at density 2.0 gives
	 * 20.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The result travels on the intent that started this screen, so the extras the caller put
		// on it go back with it.
		Intent intent = getIntent();
		
		switch (id) {
		case R.id.textViewNavLeft:
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.textViewNavRight:

			// OK without a selection still gives RESULT_OK, but with no "online" extra;
			// SceneDetailActivity shows a toast in that case.
			if (selOnlineModel != null) {
				intent.putExtra("online", selOnlineModel);
			}
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Clears both lists, then refills them in HashMap iteration order, so row order can change
	 * between rebuilds.
	 */
	private void map2List() {
		listKey.removeAll(listKey);
		listValue.removeAll(listValue);

		if (onlineModels != null && onlineModels.size() > 0) {
			Iterator<String> it = onlineModels.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				listKey.add(key);
				listValue.add(onlineModels.get(key));
			}
		}
	}

	protected void delete(int position) {
		String key = listKey.get(position);
		onlineModels.remove(key);
		listValue.remove(position);
		onlineDeviceAdapter.refreshLists(listValue,existDevices);
		// Saving the shrunken map makes the removal last past this screen.
		SharePersistent.setObjectValue(this, "online_devices", onlineModels);
	}

	@Override
	public List<Object> doInBackGround(int CurrentPage) {
		return null;
	}

	/**
	 * Ignores the list argument. Every cached device is set offline first, so only devices that
	 * answer this search show as online afterwards.
	 */
	@Override
	public void callBackListData(List<Object> list) {

		resetOnlineDevicesState();
		
		JKSocketManager.shareInstance(this).udpSocketSend(handler);
	}
	
	// what 1: search sent, what 2: a device answered with {mac, ip}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JKSocketManager.HANDLER_MESSAGE_WHAT_BEGINSEND:
				isReceived = false;
				showProgressDialogWithTask(null, getString(R.string.msg_sending_online));
				// The timeout message goes to mHandler, which ignores the what value and only
				// checks isReceived.
				mHandler.sendEmptyMessageDelayed(1,5000);
				break;

			case JKSocketManager.HANDLER_MESSAGE_WHAT_ENDSEND:
				
				isReceived = true;
				hideProgressDialogWithTask();
				// refreshLists drops the answer unless it has exactly two entries.
				String[] revStrings = (String[]) msg.obj;
				refreshLists(revStrings);
				
				break;
			default:
				break;
			}
		}
	};
	// hides the progress dialog when no answer arrived in time
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If an answer already arrived, the ENDSEND branch has hidden the dialog.
			if (!isReceived) {
				hideProgressDialogWithTask();
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onHeadRefresh() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void resetOnlineDevicesState() {
		if (onlineModels != null && onlineModels.size() > 0) {
			
			// The loop bound comes from the map but the indexes go into listKey and listValue, so
			// this is correct only while map2List has left them mirroring the map.
			for (int i = 0; i < onlineModels.size(); i++) {
				String mac = listKey.get(i);
				LedDeviceBean online = listValue.get(i);
				
				// The bean is changed in place and put back under its own key, so the map size
				// stays the same.
				online.setOnline(false);
				onlineModels.put(mac, online);
			}
			SharePersistent.setObjectValue(this, "online_devices",
					onlineModels);
		}
	}
	
	/**
	 * Does the same merge as refreshLists(String[]), but on a map it reads from storage into its
	 * own field. The refreshLists() call then rebuilds the rows from the activity's onlineModels.
	 */
	final class OnlineReceiver extends BroadcastReceiver {

		private HashMap<String, LedDeviceBean> onlineModels;

		public OnlineReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			LedDeviceBean onlineModel;

			if (intent != null
					&& intent.getAction().equals(
							"android.led.fancyhome.action.online_devices")) {
				String[] data = intent
						.getStringArrayExtra("data");
				if (data != null && data.length == 2) {
					String mac = data[0];
					String ip = data[1];
					onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent
							.getObjectValue(context, "online_devices");
					if (onlineModels != null) {
						onlineModel = onlineModels.get(mac);
						if (onlineModel != null) {
							onlineModel.setIp(ip);
							onlineModel.setOnline(true);
						} else {
							onlineModel = new LedDeviceBean(
									null, mac, ip, true);
						}
					} else {
						onlineModels = new HashMap<String, LedDeviceBean>();
						onlineModel = new LedDeviceBean(
								null, mac, ip, true);
					}
					onlineModels.put(mac, onlineModel);
					SharePersistent.setObjectValue(context, "online_devices",
							onlineModels);
					// refresh
					refreshLists();
				}
			}
		}
	}

	/**
	 * Merges one {mac, ip} answer. A known MAC gets the new IP and is marked online; an unknown
	 * MAC gets a new bean that is online. The map is saved and the rows are rebuilt.
	 */
	private void refreshLists(String[] data) {
		LedDeviceBean onlineModel;
		if (data != null && data.length == 2) {
			String mac = data[0];
			String ip = data[1];
			
			if (onlineModels != null) {
				onlineModel = onlineModels.get(mac);
				if (onlineModel != null) {
					onlineModel.setIp(ip);
					onlineModel.setOnline(true);
				} else {
					onlineModel = new LedDeviceBean(
							null, mac, ip, true);
				}
			} else {
				onlineModels = new HashMap<String, LedDeviceBean>();
				onlineModel = new LedDeviceBean(
						null, mac, ip, true);
			}
			onlineModels.put(mac, onlineModel);
			SharePersistent.setObjectValue(this, "online_devices",
					onlineModels);
			// refresh
			refreshLists();
		}
	}

	/**
	 * initData always creates the adapter (in Choose mode) before any search can answer, so the
	 * usual path is the else branch, which hands over the rebuilt listValue.
	 */
	private void refreshLists() {
		map2List();
		
		if (onlineDeviceAdapter==null) {
			onlineDeviceAdapter = new OnlineDeviceAdapter(OnlineDeviceActivity.this, listValue, existDevices,OnlineDeviceAdapter.SceneType.Nomal);
			mLoadMoreListView.setAdapter(onlineDeviceAdapter);
		}else{
			onlineDeviceAdapter.refreshLists(listValue,existDevices);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
