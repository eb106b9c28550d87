/*
 * Shows the devices that belong to one scene and keeps them in step with the "scene" list in
 * storage. The scene's device map is copied into the parallel lists listKey and listValue.
 * refreshData then swaps each device for its current copy from the "online_devices" search cache,
 * or marks it offline if it is not cached. Devices are added by starting OnlineDeviceActivity and
 * reading its "online" result, and removed by a swipe delete menu. Every change is written back
 * into the matching SceneBean in sceneBeans and saved. A broadcast receiver, registered in
 * initData and unregistered in onDestroy, replaces the scene bean when a timer broadcast arrives.
 */
package com.raltanor.fancyhome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.adapter.OnlineDeviceAdapter;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenu;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuCreator;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuItem;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SceneDetailActivity extends FancyHomeBaseActivity implements
		View.OnClickListener {

	private TextView textViewNavLeft;
	private TextView textViewNavCenter;
	private Button textViewNavRight;
	private SwipeMenuListView mListView;
	private OnlineDeviceAdapter onlineDeviceAdapter;
	/**
	 * This scene's devices keyed by MAC; after every change it is set back on mCustomBean before
	 * saving.
	 */
	private HashMap<String, LedDeviceBean> onlineModels;
	private ArrayList<String> listKey = new ArrayList<String>();
	private ArrayList<LedDeviceBean> listValue = new ArrayList<LedDeviceBean>();
	private LedDeviceBean selOnlineModel;
	/**
	 * Snapshot of the search cache, read again on each refreshData.
	 */
	private HashMap<String, LedDeviceBean> allOnlineModels;
	public static final String KEY_SCENE_DETAIL = "scene_detail";
	private SceneBean mCustomBean;
	private Button btnControl;
	private static final int REQUEST_ADD_DEVICE = 1;
	private TextView tvNoDevices;
	/**
	 * All saved scenes. The current one is found with indexOf, which goes by SceneBean equality,
	 * to replace it before saving.
	 */
	private ArrayList<SceneBean> sceneBeans;
	private CustomReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_scene_detail);
		textViewNavLeft = (TextView) findViewById(R.id.textViewNavLeft);
		textViewNavLeft.setText(getResources().getText(
				R.string.main_tab_text_scene));
		textViewNavLeft.setOnClickListener(this);
		textViewNavCenter = (TextView) findViewById(R.id.textViewNavCenter);

		textViewNavRight = (Button) findViewById(R.id.textViewNavRight);
		// The right button becomes a square icon of nav_img_size, pinned right and centred
		// vertically, with its text cleared so only the add background shows.
		int textViewNavRightWidth = (int) getResources().getDimension(
				R.dimen.nav_img_size);
		int paddingRight = (int) getResources().getDimension(
				R.dimen.navbar_marginRight);
		ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(
				textViewNavRightWidth, textViewNavRightWidth);
		mp.setMargins(0, 0, paddingRight, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mp);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		textViewNavRight.setLayoutParams(lp);
		textViewNavRight.setText(null);

		textViewNavRight.setBackgroundResource(R.drawable.btn_add_selector);
		textViewNavRight.setOnClickListener(this);
		tvNoDevices = (TextView) findViewById(R.id.tvNoDevice);
		btnControl = (Button) findViewById(R.id.btnControl);
		btnControl.setOnClickListener(this);
	}

	private void initData() {
		 mCustomBean = (SceneBean) getIntent().getSerializableExtra(
		 KEY_SCENE_DETAIL);
		
		 if (mCustomBean!=null) {
		 textViewNavCenter.setText(mCustomBean.getName());
		 }

		mListView = (SwipeMenuListView) findViewById(R.id.listView);
		// This uses the scene passed in the intent; the null check above guards only the title.
		onlineModels = mCustomBean.getOnlineDevices();
		if (onlineModels == null) {
			onlineModels = new HashMap<String, LedDeviceBean>();
		}
		sceneBeans = (ArrayList<SceneBean>) SharePersistent.getObjectValue(this, "scene");
		if (sceneBeans == null) {
			sceneBeans = new ArrayList<SceneBean>();
		}

		// The list must be filled before the listeners below are attached, because loadData
		// already creates the adapter.
		loadData();

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						SceneDetailActivity.this);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				int width = getResources().getDimensionPixelSize(
						R.dimen.deletebtn_width);
				deleteItem.setWidth(width);
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					// The creator adds a single item, so index 0 is the delete button.
					delete(position);
					break;
				}
				return false;
			}
		});
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						return false;
					}
				});

		mReceiver = new CustomReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.led.fancyhome.action.timer");
		// From Android 13 a context-registered receiver needs an export flag; not exported means
		// other apps cannot deliver this action to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	/**
	 * Shows either the list or the "no devices" text. Only a non-empty map rebuilds the rows and
	 * refreshes them against the cache.
	 */
	private void loadData() {
		if (onlineModels != null && onlineModels.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
			tvNoDevices.setVisibility(View.GONE);
			map2List();
			refreshData();
		} else {
			mListView.setVisibility(View.GONE);
			tvNoDevices.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For each key, a cached bean replaces the scene's copy and brings in its current IP and
	 * online flag. A device missing from the cache keeps its old data but is marked offline. The
	 * scene and scene list are updated for each device, and storage is written once after the
	 * loop.
	 */
	private void refreshData() {
		 if(listKey != null && listKey.size() > 0)
		 {
			 allOnlineModels = (HashMap<String, LedDeviceBean>)
			 SharePersistent.getObjectValue(this, "online_devices");
			 LedDeviceBean onlineModel;
			 for (int i = 0; i < listKey.size(); i++) {
				 onlineModel = null;
				 if (allOnlineModels != null) {
				 onlineModel = allOnlineModels.get(listKey.get(i));
				 }
				 if (onlineModel!=null) {
					listValue.set(i,onlineModel);
				 }else{
					onlineModel = listValue.get(i);
					onlineModel.setOnline(false);
					listValue.set(i,onlineModel);
				 }
				 onlineModels.put(onlineModel.getMac(), onlineModel);
				 mCustomBean.setOnlineDevices(onlineModels);
				 int pos = sceneBeans.indexOf(mCustomBean);
				 if (pos>=0) {
					 sceneBeans.set(pos, mCustomBean);
				 }
			 }
			 SharePersistent.setObjectValue(this, "scene", sceneBeans);
		 }
		 
		 if (onlineDeviceAdapter==null) {
			 // The first call builds the adapter in Exist mode; later calls pass only the
			 // refreshed listValue to it.
			 onlineDeviceAdapter = new OnlineDeviceAdapter(this, listValue,OnlineDeviceAdapter.SceneType.Exist);
			 mListView.setAdapter(onlineDeviceAdapter);
		}else{
			onlineDeviceAdapter.refreshLists(listValue);
		}
	}
	/**
	 * The key is read before the lists shrink. The map entry and both list entries are then
	 * removed together so rows, keys and values keep the same indexes.
	 */
	protected void delete(int position) {
		String key = listKey.get(position);
		onlineModels.remove(key);
		listKey.remove(position);
		listValue.remove(position);
		onlineDeviceAdapter.refreshLists(listValue);
		
		// Removing the last device switches to the "no devices" text.
		if (listValue.size() <= 0) {
			mListView.setVisibility(View.GONE);
			tvNoDevices.setVisibility(View.VISIBLE);
		}
		
		mCustomBean.setOnlineDevices(onlineModels);
		int pos = sceneBeans.indexOf(mCustomBean);
		if (pos>=0) {
			sceneBeans.set(pos, mCustomBean);
		}
		SharePersistent.setObjectValue(this, "scene", sceneBeans);
	}
	/**
	 * Converts dp to pixels with the screen density and truncates, e.g. 10 dp at density 3.0 gives
	 * 30.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = getIntent();
		switch (id) {
		case R.id.textViewNavLeft:
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.textViewNavRight:
			// Reuses the intent this screen was started with and points it at the picker, so the
			// scene extra goes along too. The title becomes the picker's back label, and the
			// scene's device map lets the picker refuse devices that are already here and online.
			intent.setClass(SceneDetailActivity.this,
					OnlineDeviceActivity.class);
			String titleString = textViewNavCenter.getText().toString();
			intent.putExtra(OnlineDeviceActivity.KEY_ONLINE_DEVICES,
					titleString);
			intent.putExtra(OnlineDeviceActivity.KEY_EXISTS,
					mCustomBean.getOnlineDevices());
			startActivityForResult(intent, REQUEST_ADD_DEVICE);
			break;
		case R.id.btnControl:
			// Opening control needs at least one device in the scene.
			if (listValue.size()>0) {
				gotoMain();
			}else{
				Tool.ToastShow(this, R.string.msg_adddevice_online);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Gathers the IP of every non-null device in list order, whether or not it is marked online.
	 */
	private ArrayList<String> getOnlineIps() {
		ArrayList<String> netIps = new ArrayList<String>();
		for (LedDeviceBean model : listValue) {
			if (model != null) {
				netIps.add(model.getIp());
			}
		}
		return netIps;
	}

	/**
	 * Request code 100 has no case of its own. A RESULT_OK reply with data does nothing, and any
	 * other reply leads to refreshData.
	 */
	private void gotoMain() {
		Intent intent = new Intent(this, MainTabActivity.class);

		intent.putExtra("udp",
				true);
		intent.putExtra("scene", mCustomBean);
		intent.putStringArrayListExtra("ips",
				getOnlineIps());
		startActivityForResult(intent, 100);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with data for REQUEST_ADD_DEVICE adds a device. RESULT_OK with data for any
		// other code does nothing. Every other return refreshes online states from the cache.
		if (data!=null&&resultCode==RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD_DEVICE:
				// Null when the picker's OK was pressed without choosing a row.
				LedDeviceBean added = (LedDeviceBean) data.getSerializableExtra("online");
				if (added!=null) {
					// Keyed by MAC, so adding a device that is already present replaces its entry.
					onlineModels.put(added.getMac(), added);
					
					mCustomBean.setOnlineDevices(onlineModels);
					// The scene list is saved only when this scene is found in it.
					int pos = sceneBeans.indexOf(mCustomBean);
					if (pos>=0) {
						sceneBeans.set(pos, mCustomBean);
						SharePersistent.setObjectValue(this, "scene", sceneBeans);
					}
					
					// Rebuilds the rows from the updated map and shows the list if it was hidden.
					loadData();
				}else{
					Tool.ToastShow(this, R.string.msg_no_add_scene);
				}
				break;

			default:
				break;
			}
		}else {
			refreshData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the timer action only. It stores the broadcast's scene bean as the current scene and
	 * saves it over its matching entry, but does not reload the device rows.
	 */
	final class CustomReceiver extends BroadcastReceiver {

		public CustomReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& intent.getAction().equals(
							"android.led.fancyhome.action.timer")) {
				mCustomBean = (SceneBean) intent.getSerializableExtra("scenebean");

				// With no saved scenes nothing is written, though mCustomBean has already been
				// replaced.
				if (sceneBeans != null && sceneBeans.size() > 0) {
					int index = sceneBeans.indexOf(mCustomBean);
					if (index >= 0) {
						sceneBeans.set(index, mCustomBean);
					}
					SharePersistent.setObjectValue(SceneDetailActivity.this, "scene",
							sceneBeans);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initData, so this unregisters the receiver that initData
		// registered.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
