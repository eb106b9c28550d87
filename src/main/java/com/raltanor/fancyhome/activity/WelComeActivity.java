/*
 * Shows the welcome layout, then after one second opens the tab home screen and closes itself.
 * onCreate calls initView, which posts message 1 to mHandler with a one-second delay. The handler
 * answers by calling gotoMain, which starts FragmentTabActivity and finishes this activity.
 * onDestroy drops a still-pending message 1.
 */
package com.raltanor.fancyhome.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.common.task.BaseTask;
import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.FancyHomeBaseActivity;

public class WelComeActivity extends FancyHomeBaseActivity {

	public final static String ENTER_GUID_KEY = "entere_guid_key";

	private BaseTask mBaseTask;

	private ProgressBar pbar;
	private Dialog dialog;
	private volatile float file_length = 933888.0F;
	private String apk_path = "/sdcard/travelsky_reference";
	private String save_path = "/sdcard/travelsky_reference/";

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		initView();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_welcome);

		// 延时一秒后进入首页
		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	/**
	 * @Description 跳转应用程序首页面
	 */
	public void gotoMain() {
		Intent intent = new Intent(WelComeActivity.this,
				FragmentTabActivity.class);
		startActivity(intent);
		// Finishing the splash keeps it off the back stack, so Back from the home screen does not
		// return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		// A splash left before its second is up opens no home screen.
		mHandler.removeMessages(1);
		super.onDestroy();
	}

	private final int INT_WHAT_APP_DOWN_END = 100;// 客户端下载完成
	private final int INT_WHAT_CITY_PARSE_END = 112;// 版本信息解析完毕
	private final int INT_WHAT_CHECK_VERSION_END = 113;// 校验版本更新完毕
	private final int INT_WHAT_APP_DOWN_FAIL = -1;// 客户端下载失败
	private final int INT_WHAT_PROGRES = 0;// 获取下载进度

	private String nowVersion;

	/**
	 * dispatchMessage is overridden instead of handleMessage, so every message reaching this
	 * handler, whatever its what value, goes straight to gotoMain.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			gotoMain();
		}
	};

}
