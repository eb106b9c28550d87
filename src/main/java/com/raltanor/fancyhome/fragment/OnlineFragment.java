/*
 * Keeps a map of LED devices, keyed by MAC address and saved under "online_devices", and shows it
 * as a list. The left nav button sends an offline command to the listed devices, and the right nav
 * button searches again. A search first marks every stored device offline (or, after an offline
 * command, forgets them all). It then asks JKSocketManager for a UDP send, whose handler messages
 * drive a progress dialog and bring each reply back as a mac and ip pair. Each reply updates or
 * adds one device, saves the map and rebuilds the parallel key and value lists that back the
 * adapter, and a rename through a dialog does the same.
 */
package com.raltanor.fancyhome.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.common.net.NetResult;
import com.common.task.BaseTask;
import com.common.task.NetCallBack;
import com.common.uitl.ListUtiles;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.ixtavia.wifi.net.WifiConenction;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.adapter.OnlineDeviceAdapter;
import com.raltanor.fancyhome.service.JKSocketManager;
import com.raltanor.fancyhome.utils.WarmingDialog;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenu;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuCreator;
import com.raltanor.fancyhome.view.custom.swipeMenulistview.SwipeMenuListView;
import com.raltanor.fancyhome.widget.effects.Effectstype;
import com.raltanor.fancyhome.widget.effects.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class OnlineFragment extends Fragment implements View.OnClickListener {

    private BaseTask baseTask;
    private OnlineDeviceAdapter onlineDeviceAdapter = null;
    private SwipeMenuListView mListView;
    private ImageButton imageViewRightBar;
    private Button textViewLeftBar;
    private TextView textViewTitle;
    private FancyHomeBaseActivity baseActivity;
    /**
     * IP list taken from the adapter when the offline button is pressed; the background step of
     * searchOffline reads it later, so it must be set before that task runs.
     */
    private ArrayList<String> ipsArrayList;
    private WifiConenction wifiConenction;
    private Effectstype effect;
    /**
     * Device map keyed by MAC, saved to storage after every change; map2List rebuilds listKey and
     * listValue from it so that index i in both lists refers to the same entry.
     */
    private HashMap<String, LedDeviceBean> onlineModels;
    private ArrayList<String> listKey = new ArrayList<String>();
    private ArrayList<LedDeviceBean> listValue = new ArrayList<LedDeviceBean>();
    private Context mContext;
    /**
     * Cleared when a UDP send begins and set when a reply arrives; the delayed timeout on mHandler
     * checks it to decide whether to close the progress dialog.
     */
    private boolean isReceived = false;
    private CustomReceiver mReceiver;
    private Intent mServiceIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online, container, false);
    }

    /**
     * The nav bar views are looked up in the host activity, not in this fragment's layout, so this
     * fragment relabels them and takes over their click listeners each time it is created.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        textViewLeftBar = (Button) getActivity().findViewById(R.id.btnNavLeft);
        textViewLeftBar.setVisibility(View.VISIBLE);
        textViewLeftBar.setText(getString(R.string.text_offline));
        textViewLeftBar.setOnClickListener(this);

        textViewTitle = (TextView) getActivity().findViewById(R.id.textViewNavCenter);
        textViewTitle.setText(getResources().getText(R.string.main_tab_text_device));

        imageViewRightBar = (ImageButton) getActivity().findViewById(R.id.imageViewNavRight);
        imageViewRightBar.setVisibility(View.VISIBLE);
        imageViewRightBar.setOnClickListener(this);
        imageViewRightBar.setBackgroundResource(R.drawable.btn_refresh_selector);

        mListView = (SwipeMenuListView) getActivity().findViewById(R.id.listView);

        initView();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        baseActivity = (FancyHomeBaseActivity) getActivity();
        // The stored map is read back untyped and cast; when nothing is stored an empty map is
        // used so that later put calls have a map to write into.
        onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(mContext, "online_devices");
        if (onlineModels == null) {
            onlineModels = new HashMap<String, LedDeviceBean>();
        }

        // The lists must be filled before the adapter is built, because the adapter is created on
        // listValue.
        map2List();

        onlineDeviceAdapter = new OnlineDeviceAdapter(mContext, listValue, OnlineDeviceAdapter.SceneType.Nomal);
        mListView.setAdapter(onlineDeviceAdapter);

        // menu creator with no items; it is not attached to the list
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
            }
        };

        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // set item click listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onlineDeviceAdapter.onSelection(position);
                // The rows are the adapter's own list of online devices, not listValue.
                showRenameDialog((LedDeviceBean) onlineDeviceAdapter.getItem(position));
            }
        });
    }

    private String getStringById(int stringId) {
        return getResources().getString(stringId);
    }

    /**
     * Builds a slide-in dialog with a name field; OK passes the typed text to fillName and closes
     * the dialog, while Cancel only closes it.
     */
    private void showRenameDialog(final LedDeviceBean onlineModel) {
        final NiftyDialogBuilder dialogBuilder = new NiftyDialogBuilder(mContext, R.style.dialog_untran);
        effect = Effectstype.SlideBottom;
        dialogBuilder
                .withTitle(getStringById(R.string.text_addname))
                .withTitleColor("#FFFFFF")
                .withDividerColor("#11000000")
                .withMessage(getStringById(R.string.text_warm_content1))
                .withMessageColor("#FFFFFF")
                .withIcon(getResources().getDrawable(R.drawable.icon))
                .isCancelableOnTouchOutside(false)
                .withDuration(200)
                .withEffect(effect)
                .withButton1Text(getStringById(R.string.text_ok))
                .withButton2Text(getStringById(R.string.text_cancel));
        dialogBuilder.setCustomView(R.layout.custom_view, mContext);
        final EditText etName = (EditText) dialogBuilder.getContentView().findViewById(R.id.etName);
        dialogBuilder.setButton1Click(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fillName(etName.getText().toString(), onlineModel);
                if (dialogBuilder.isShowing()) {
                    dialogBuilder.dismiss();
                }
            }
        }).setButton2Click(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogBuilder.isShowing()) {
                    dialogBuilder.dismiss();
                }
            }
        }).show();
        // The field is filled with the current name after the dialog is shown; a device that has
        // never been named, such as one added from a search reply with a null name, leaves it
        // empty.
        if (onlineModel != null && onlineModel.getName() != null) {
            etName.setText(onlineModel.getName());
        }
    }

    private void fillName(String name, LedDeviceBean onlineModel) {
        String beforeName = onlineModel.getName();
        // A rename happens only for non-empty text that differs from the old name: old name null
        // and text "Hall" saves, while empty text or text equal to the current name does nothing.
        if (!StringUtils.isEmpty(name) && (beforeName == null || !beforeName.equals(name))) {
            onlineModel.setName(name);
            // Putting under the MAC replaces the existing entry rather than adding a second one.
            onlineModels.put(onlineModel.getMac(), onlineModel);
            SharePersistent.setObjectValue(mContext, "online_devices", onlineModels);
            refreshLists();
        }
    }

    protected void delete(int position) {
        String key = listKey.get(position);
        onlineModels.remove(key);
        listValue.remove(position);
        onlineDeviceAdapter.refreshLists(listValue);
        SharePersistent.setObjectValue(mContext, "online_devices", onlineModels);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this fragment starts a fresh search, so the list first shows all stored
        // devices as offline until replies arrive.
        sendSearchBroadcast(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With isOffline true the stored map is emptied, so only devices that answer the next search
     * reappear; with false each device keeps its name but is flagged offline. The map is saved
     * only when it had entries, while the list is rebuilt in both cases.
     */
    private void resetOnlineDevicesState(boolean isOffline) {
        if (onlineModels != null && onlineModels.size() > 0) {
            if (isOffline) {
                onlineModels.clear();
            } else {
                // Walks the indices of the parallel lists, which map2List built from this same
                // map, and writes each flagged bean back under its key.
                for (int i = 0; i < onlineModels.size(); i++) {
                    String mac = listKey.get(i);
                    LedDeviceBean online = listValue.get(i);
                    online.setOnline(false);
                    onlineModels.put(mac, online);
                }
            }
            SharePersistent.setObjectValue(mContext, "online_devices", onlineModels);
        }
        refreshLists();
    }

    /**
     * Rebuilds the parallel lists from the map, then hands listValue to the adapter, creating the
     * adapter only if it does not exist yet.
     */
    private void refreshLists() {
        map2List();
        if (onlineDeviceAdapter == null) {
            onlineDeviceAdapter = new OnlineDeviceAdapter(mContext, listValue, OnlineDeviceAdapter.SceneType.Nomal);
            mListView.setAdapter(onlineDeviceAdapter);
        } else {
            onlineDeviceAdapter.refreshLists(listValue);
        }
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnNavLeft:
                // The IP list is captured now and read later by the offline task's background
                // step.
                ipsArrayList = onlineDeviceIps();
                // With no listed devices there is nowhere to send, so only a toast is shown and no
                // dialog opens.
                if (ListUtiles.isEmpty(ipsArrayList)) {
                    Tool.ToastShow(baseActivity, R.string.text_noonline);
                } else {
                    confirmOffline();
                }
                break;
            case R.id.imageViewNavRight:
                // Searches without clearing, so known devices keep their names while they are
                // flagged offline.
                sendSearchBroadcast(false);
                break;
        }
    }

    /**
     * The offline command is sent only after the user confirms; cancel does nothing.
     */
    private void confirmOffline() {
        WarmingDialog warmingDialog = new WarmingDialog(mContext);
        warmingDialog.warmingDialog(getResources().getString(R.string.text_is_offline), null, null)
                .setOnDialogButtonClickListener(new WarmingDialog.OnDialogButtonClickListener() {

                    @Override
                    public void onConfirmClick() {
                        searchOffline();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
    }

    /**
     * The reset must come before the UDP send so that replies, which set devices online again,
     * land on top of the offline state and are not overwritten by it.
     */
    private void sendSearchBroadcast(boolean isOffline) {
        resetOnlineDevicesState(isOffline);
        baseActivity = (FancyHomeBaseActivity) getActivity();
        JKSocketManager.shareInstance(mContext).udpSocketSend(handler);
    }

    /**
     * Reads the adapter's rows, not listValue, and skips null rows; a missing or empty adapter
     * yields an empty list, never null.
     */
    private ArrayList<String> onlineDeviceIps() {
        ArrayList<String> ipsArrayList = new ArrayList<String>();
        if (onlineDeviceAdapter != null && onlineDeviceAdapter.getCount() > 0) {
            for (int i = 0; i < onlineDeviceAdapter.getCount(); i++) {
                LedDeviceBean onlineModel = (LedDeviceBean) onlineDeviceAdapter.getItem(i);
                if (onlineModel != null) {
                    ipsArrayList.add(onlineModel.getIp());
                }
            }
            return ipsArrayList;
        } else {
            return ipsArrayList;
        }
    }

    private void searchOffline() {
        // Any earlier offline task that is not cancelled is cancelled before a new one starts, and
        // the new task is handed to the progress dialog.
        if (baseTask != null && !baseTask.isCancelled()) {
            baseTask.cancel(true);
        }
        baseTask = new BaseTask(new NetCallBack() {

            @Override
            public void onPreCall() {
                baseActivity.showProgressDialogWithTask(baseTask, getString(R.string.msg_sending));
            }

            @Override
            public void onFinish(NetResult result) {
                baseActivity.hideProgressDialogWithTask();
                // A failed send keeps the stored devices.
                if (result == null) {
                    Tool.ToastShow(mContext, R.string.send_fail);
                    return;
                }
                // On success the stored devices are forgotten and a new search runs, so the list
                // ends up holding only the devices that still answer.
                sendSearchBroadcast(true);
            }

            @Override
            public NetResult onDoInBack(HashMap<String, String> paramMap) {
                try {
                    // Connects to the captured IPs and sends the offline command, then sleeps one
                    // second before reporting success; a failed connect or any exception returns
                    // null, which onFinish reports as a failed send.
                    wifiConenction = new WifiConenction(mContext, true, ipsArrayList);
                    if (wifiConenction.connect()) {
                        wifiConenction.sendOffline();
                        Thread.sleep(1000);
                        return new NetResult();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        baseTask.execute(new HashMap<String, String>());
    }

    /**
     * removeAll on a list with itself empties it. Both lists are refilled in one walk over the key
     * set, so index i in each refers to the same device, and the order is the map's iteration
     * order rather than the order in which devices were found.
     */
    private void map2List() {
        listKey.removeAll(listKey);
        listValue.removeAll(listValue);
        if (onlineModels != null && onlineModels.size() > 0) {
            Set<String> keys = onlineModels.keySet();
            for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                String key = it.next();
                listKey.add(key);
                listValue.add(onlineModels.get(key));
            }
        }
    }

    /**
     * Handles the two progress messages of JKSocketManager's UDP send.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JKSocketManager.HANDLER_MESSAGE_WHAT_ENDSEND:
                    // A reply has arrived: the flag stops the timeout from acting, the progress
                    // dialog closes, and the message object is read as a mac and ip pair.
                    isReceived = true;
                    baseActivity.hideProgressDialogWithTask();
                    String[] data = (String[]) msg.obj;
                    refreshLists(data);
                    break;
                case JKSocketManager.HANDLER_MESSAGE_WHAT_BEGINSEND:
                    // A send has begun: the flag is cleared and a timeout is posted 5 * 1000 =
                    // 5000 ms later on mHandler, which closes the dialog if no reply has come by
                    // then.
                    isReceived = false;
                    baseActivity.showProgressDialogWithTask(null, getString(R.string.msg_sending_online));
                    mHandler.sendEmptyMessageDelayed(1, 5 * 1000);
                    break;
            }
        };
    };

    /**
     * Timeout handler; it acts on any message it gets, whatever its what value, and closes the
     * progress dialog only when no reply has arrived since the send began.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isReceived) {
                baseActivity.hideProgressDialogWithTask();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Ignores anything but an array of exactly two entries, [mac, ip]. A known MAC keeps its bean
     * and name and gets the new ip and the online flag, while an unknown MAC gets a new bean with
     * no name. For example, a reply from a device stored as offline turns it online with its
     * current ip; the map is saved and the list rebuilt after every accepted reply.
     */
    private void refreshLists(String[] data) {
        if (data != null && data.length == 2) {
            String mac = data[0];
            String ip = data[1];
            LedDeviceBean online = null;
            if (onlineModels != null) {
                online = onlineModels.get(mac);
                if (online != null) {
                    online.setIp(ip);
                    online.setOnline(true);
                } else {
                    online = new LedDeviceBean(null, mac, ip, true);
                }
            } else {
                // With no map yet, one is created here so the device can be stored.
                onlineModels = new HashMap<String, LedDeviceBean>();
                online = new LedDeviceBean(null, mac, ip, true);
            }
            onlineModels.put(mac, online);
            SharePersistent.setObjectValue(mContext, "online_devices", onlineModels);
            refreshLists();
        }
    }

    final class CustomReceiver extends BroadcastReceiver {

        private HashMap<String, LedDeviceBean> onlineModels;

        public CustomReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String filterName = intent.getAction();
                if (filterName.equals("android.led.fancyhome.action.online_devices")) {
                    String[] data = intent.getStringArrayExtra("data");
                    if (data != null && data.length == 2) {
                        String mac = data[0];
                        String ip = data[1];
                        LedDeviceBean online = null;
                        onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(context, "online_devices");
                        if (onlineModels != null) {
                            online = onlineModels.get(mac);
                            if (online != null) {
                                online.setIp(ip);
                                online.setOnline(true);
                            } else {
                                online = new LedDeviceBean(null, mac, ip, true);
                            }
                        } else {
                            onlineModels = new HashMap<String, LedDeviceBean>();
                            online = new LedDeviceBean(null, mac, ip, true);
                        }
                        onlineModels.put(mac, online);
                        SharePersistent.setObjectValue(context, "online_devices", onlineModels);
                        refreshLists();
                    }
                }
            }
        }
    }
}
