/*
 * Adapts a list of SceneBean to grid cells that show each scene's picture and name. setEdited
 * switches every cell's delete badge on or off, and refreshLists swaps the list; both redraw
 * through notifyDataSetChanged. A tap on a visible badge passes that cell's bean to the listener
 * set by setDeleteButtonClickListener.
 */
package com.raltanor.fancyhome.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.utils.BitmapTool;

import java.util.ArrayList;

/**
 * Grid cells of scenes: picture, name and, while edited, a delete badge (ivSceneDelete).
 */
public class SceneAdpter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SceneBean> mSceneBeans;
    /**
     * Read by getView for every cell, so one setEdited call shows or hides all badges together.
     */
    private boolean isEdited = false;
    private OnDeleteButtonClickListener mDeleteListener;

    public interface OnDeleteButtonClickListener {
        void onclick(SceneBean sceneBean);
    }

    public SceneAdpter(Context context, ArrayList<SceneBean> sceneBeans) {
        mContext = context;
        mSceneBeans = sceneBeans;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
        notifyDataSetChanged();
    }

    public void refreshLists(ArrayList<SceneBean> sceneBeans) {
        mSceneBeans = sceneBeans;
        notifyDataSetChanged();
    }

    public void setDeleteButtonClickListener(OnDeleteButtonClickListener listener) {
        mDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return mSceneBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mSceneBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_scene, parent, false);
        }
        final SceneBean bean = mSceneBeans.get(position);
        // The picture is decoded from the bean's bytes on each bind. Null bytes, or bytes
        // BitmapFactory cannot decode, give null, and the default header image is shown instead.
        Bitmap bitmap = BitmapTool.getPicFromBytes(bean.getImg(), null);
        if (bitmap == null) {
            bitmap = BitmapTool.Drawable2Bitmap(mContext, R.drawable.bg_default_header);
        }
        ((ImageView) convertView.findViewById(R.id.ivScene)).setImageBitmap(bitmap);
        ((TextView) convertView.findViewById(R.id.tvSceneName)).setText(bean.getName());
        ImageView ivDelete = (ImageView) convertView.findViewById(R.id.ivSceneDelete);
        ivDelete.setVisibility(isEdited ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled cell reports the bean now at its
        // position, not the one it showed first.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the grid is drawn still gets
                // the taps.
                if (mDeleteListener != null) {
                    mDeleteListener.onclick(bean);
                }
            }
        });
        return convertView;
    }
}
