/*
 * Backs a list of LED devices, one row each showing the name or MAC, the IP and a status marker in
 * ivWifi chosen by SceneType. Constructors and refreshLists store the list either as given (the
 * one-list forms in Exist mode) or passed through filterList to keep only online devices, so
 * Choose and Nomal rows always hold online devices. In Choose mode, devices that are also present
 * and online in existDevices show an exist label, and onSelection checks one row. Each state
 * change calls notifyDataSetChanged so the list redraws.
 */
package com.raltanor.fancyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.common.uitl.StringUtils;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.LedDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description:已发现设备适配器
 */
public class OnlineDeviceAdapter extends BaseAdapter {

	private ArrayList<LedDeviceBean> onlineModelList;

	private Context mContext;
	/**
	 * -1 means no row is checked; otherwise it is a position in the stored list and is compared
	 * against position in getView.
	 */
	private int selIndex = -1;
	private SceneType type;
	
	/**
	 * Keyed by MAC, as isExists looks devices up by getMac().
	 */
	private HashMap<String, LedDeviceBean> existDevices;

	public enum SceneType {
		Choose, Nomal,Exist;
	}
	
	public OnlineDeviceAdapter(Context mContext,
			ArrayList<LedDeviceBean> onlineModelList, SceneType type) {
		this.mContext = mContext;
		// Exist mode keeps offline devices too, because getView's Exist branch draws a row for
		// them with a transparent marker.
		if(type == SceneType.Exist)
			this.onlineModelList = onlineModelList;
		else 
			this.onlineModelList = filterList(onlineModelList);
		this.type = type;
	}
	
	public OnlineDeviceAdapter(Context mContext,
			ArrayList<LedDeviceBean> onlineModelList,HashMap<String, LedDeviceBean>existDevices, SceneType type) {
		this.mContext = mContext;
		// This constructor filters to online devices whatever the type.
		this.onlineModelList = filterList(onlineModelList);
		this.existDevices = existDevices;
		this.type = type;
	}
	
	public void refreshLists(ArrayList<LedDeviceBean> onlineModelList) {
		if(type ==SceneType.Exist)
			this.onlineModelList = onlineModelList;
		else 
			this.onlineModelList = filterList(onlineModelList);
		notifyDataSetChanged();
	}
	
	public void refreshLists(ArrayList<LedDeviceBean> onlineModelList,HashMap<String, LedDeviceBean>existDevices) {
		this.onlineModelList = filterList(onlineModelList);
		this.existDevices = existDevices;
		notifyDataSetChanged();
	}

	public void onSelection(int index){
		this.selIndex = index;
		notifyDataSetChanged();
	}
	

	/**
	 * Returns true only when the map holds an entry for this device's MAC and that entry is
	 * online; a null or empty map gives false.
	 */
	private boolean isExists(LedDeviceBean onlineModel) {
		if(existDevices==null || existDevices.size() <=0)
			return false;
		LedDeviceBean om = existDevices.get(onlineModel.getMac());
		if(om!=null && om.isOnline())
			return true;
		return false;
	}
	
	private ArrayList<LedDeviceBean> filterList(
			ArrayList<LedDeviceBean> onlineModelList) {
		// Builds a new list, so the caller's list is left unchanged; the argument must not be
		// null, since size() is called on it.
		ArrayList<LedDeviceBean> onlineList = new ArrayList<LedDeviceBean>();
		for(int i=0;i< onlineModelList.size();i++){
			LedDeviceBean onlineModel = onlineModelList.get(i);
			if(onlineModel.isOnline())
				onlineList.add(onlineModel);
		}
		return onlineList;
	}
	
	@Override
	public int getCount() {
		return onlineModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return onlineModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is refreshed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		// Inflates and caches the three views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_online, parent, false);
			vh.tvName = (TextView) convertView.findViewById(R.id.tvName);
			vh.tvIp = (TextView) convertView.findViewById(R.id.tvIp);
			vh.ivWifi = (TextView) convertView.findViewById(R.id.ivWifi);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		LedDeviceBean model = onlineModelList.get(position);
		if (model != null) {
			String name = model.getName();
			// With no name set, the row falls back to showing the MAC.
			if (StringUtils.isEmpty(name)) {
				vh.tvName.setText("Mac:" + model.getMac());
			} else {
				vh.tvName.setText(model.getName());
			}
			vh.tvIp.setText("IP:" + model.getIp());

			switch (type) {
			case Choose:
				// The exist check runs before the selection check, so a device already present
				// keeps its label even when its row is selected.
				if(isExists(model)){
					vh.ivWifi.setText(mContext.getResources().getString(R.string.text_exist));
					vh.ivWifi.setBackgroundResource(android.R.color.transparent);
					vh.ivWifi.setVisibility(View.VISIBLE);
				}else if (selIndex == position) {
					// Clearing the text removes an exist label left over from a recycled row.
					vh.ivWifi.setText(null);
					vh.ivWifi.setBackgroundResource(R.drawable.check_alt);
					vh.ivWifi.setVisibility(View.VISIBLE);
				}else{
					vh.ivWifi.setVisibility(View.GONE);
				}
				break;
			case Nomal:
				vh.ivWifi.setBackgroundResource(R.drawable.access_point);
				break;
			case Exist:
				// Both branches make the marker visible; only online devices get the access-point
				// background, offline ones a transparent one.
				if(model.isOnline()){
					vh.ivWifi.setText(null);
					vh.ivWifi.setBackgroundResource(R.drawable.access_point);
					vh.ivWifi.setVisibility(View.VISIBLE);
				}else{
					vh.ivWifi.setText(null);
					vh.ivWifi.setBackgroundResource(android.R.color.transparent);
					vh.ivWifi.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvIp;
		TextView ivWifi;
	}

}
