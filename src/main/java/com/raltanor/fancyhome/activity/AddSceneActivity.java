/*
 * Screen where the user picks one scene, either one of eleven presets or a saved custom scene, and
 * hands it back to the caller. A preset click builds a SceneBean from a string resource and the
 * bytes of its drawable. Custom scenes come from a list stored under "scene_custom". New ones
 * arrive through CustomSceneActivity's result, and a long press deletes one after a confirmation
 * dialog; every change saves the whole list again. Three fields share the selection state:
 * lastSelectedItemResId for the preset check mark, selectedCustomMark for the custom-row check
 * mark, and mCustomBean for the chosen bean, which the right nav button returns.
 */
package com.raltanor.fancyhome.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.utils.BitmapTool;
import com.raltanor.fancyhome.utils.ImageDispose;
import com.raltanor.fancyhome.view.custom.RoundImageView;
import com.raltanor.fancyhome.widget.effects.Effectstype;
import com.raltanor.fancyhome.widget.effects.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 新增场景
 */
public class AddSceneActivity extends FancyHomeBaseActivity implements View.OnClickListener {
    /**
     * Request code for CustomSceneActivity, used by onClick and onActivityResult.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Result extra key. It is absent from the result when nothing was chosen.
     */
    public static final String KEY_SCENE = "scene";
    /**
     * Scene chosen right now, either a preset or a custom one. Null means no choice.
     */
    private SceneBean mCustomBean;
    /**
     * Check-mark image of the selected custom row, or null.
     */
    private ImageView selectedCustomMark;
    /**
     * Separator of the most recently added custom row. It is hidden so the last row shows no
     * trailing line, and shown again when another row is added below it.
     */
    private View lastView;
    /**
     * -1 means no preset is checked. The checks test for > 0.
     */
    private int lastSelectedItemResId = -1;
    /**
     * Assigned only inside insertCustomScene, so it stays null until a row has been inserted;
     * deleteItem checks for that.
     */
    private LinearLayout containerLayout;
    private ArrayList<SceneBean> customBeans;
    private HashMap<Integer, Drawable> map;
    private Effectstype effect;
    private TextView textViewNavLeft;
    private Button textViewNavRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Each preset layout, the custom entry and both nav buttons send their clicks to this
        // activity's onClick.
        setContentView(R.layout.activity_addscene);
        textViewNavLeft = (TextView) findViewById(R.id.textViewNavLeft);
        textViewNavRight = (Button) findViewById(R.id.textViewNavRight);

        textViewNavLeft.setOnClickListener(this);
        textViewNavRight.setOnClickListener(this);
        findViewById(R.id.bedRoomLayout).setOnClickListener(this);
        findViewById(R.id.livingRoomLayout).setOnClickListener(this);
        findViewById(R.id.looLayout).setOnClickListener(this);
        findViewById(R.id.kitchenLayout).setOnClickListener(this);
        findViewById(R.id.diningLayout).setOnClickListener(this);
        findViewById(R.id.workLayout).setOnClickListener(this);
        findViewById(R.id.studyLayout).setOnClickListener(this);
        findViewById(R.id.recreationLayout).setOnClickListener(this);
        findViewById(R.id.sportLayout).setOnClickListener(this);
        findViewById(R.id.relaxationLayout).setOnClickListener(this);
        findViewById(R.id.romanceLayout).setOnClickListener(this);
        findViewById(R.id.layoutCustom).setOnClickListener(this);

    }

    private void initData() {
        // The stored list is read back without a type check. When nothing is stored, the list
        // starts empty.
        customBeans = (ArrayList<SceneBean>) SharePersistent.getObjectValue(this, "scene_custom");
        if (customBeans == null) {
            customBeans = new ArrayList<>();
        }
        if (customBeans.size() > 0) {
            Iterator<SceneBean> iter = customBeans.iterator();
            while (iter.hasNext()) {
                SceneBean bean = iter.next();
                insertCustomScene(bean);
            }
        }

    }

    private String getNameByResId(int resId) {
        return getResources().getString(resId);
    }

    /**
     * 插并显示自定义场景
     */
    private void insertCustomScene(final SceneBean customBean) {
        containerLayout = (LinearLayout) findViewById(R.id.customLayout);
        // The row that was last until now gets its separator back, because a new row will follow
        // it.
        if (lastView != null) {
            lastView.setVisibility(View.VISIBLE);
        }
        if (customBean != null) {
            findViewById(R.id.spView).setVisibility(View.VISIBLE);

            View customScene = View.inflate(this, R.layout.item_custom_scene, null);
            final ImageView imageView = (ImageView) customScene.findViewById(R.id.ivRomance);
            // The inflated check image starts with id R.id.ivRomance, which is also the id that
            // onClick and clearSelection look up for the preset romance check. A time-based id
            // takes that id away from the custom row.
            imageView.setId((int) System.currentTimeMillis());
            RelativeLayout customLayout = (RelativeLayout) customScene.findViewById(R.id.customRelLayout);

            // Clicking a row clears the preset check and any earlier custom check. It then shows
            // this row's mark and selects this row's bean.
            customLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastSelectedItemResId > 0) {
                        findViewById(lastSelectedItemResId).setVisibility(View.INVISIBLE);
                        lastSelectedItemResId = -1;
                    }
                    if (selectedCustomMark != null) {
                        selectedCustomMark.setVisibility(View.INVISIBLE);
                        selectedCustomMark = null;
                    }
                    mCustomBean = null;
                    imageView.setVisibility(View.VISIBLE);
                    selectedCustomMark = imageView;
                    mCustomBean = customBean;
                }
            });
            // A long press opens the delete confirmation. Returning true consumes the event, so
            // the click listener does not also select the row.
            customLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteDialog(customBean);
                    return true;
                }
            });

            RoundImageView ivHead = (RoundImageView) customScene.findViewById(R.id.ivHead);
            Bitmap bitmap = null;
            // Stored image bytes are decoded when present. Otherwise the default header drawable
            // is used.
            if (customBean.getImg() != null) {
                bitmap = BitmapTool.getPicFromBytes(customBean.getImg(), null);
            } else {
                bitmap = BitmapTool.Drawable2Bitmap(this, R.drawable.bg_default_header);
            }
            ivHead.setImageBitmap(bitmap);
            TextView customTextView = (TextView) customScene.findViewById(R.id.customTextView);
            if (customBean.getName() != null)
                customTextView.setText(customBean.getName());
            lastView = customScene.findViewById(R.id.separator);
            lastView.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayout.addView(customScene, lp);
        }
    }

    /**
     * Called before each preset is selected. lastSelectedItemResId is not reset here because every
     * preset case overwrites it right after.
     */
    private void clearSelection() {
        if (selectedCustomMark != null) {
            selectedCustomMark.setVisibility(View.INVISIBLE);
            selectedCustomMark = null;
        }
        mCustomBean = null;

        if (lastSelectedItemResId > 0)
            findViewById(lastSelectedItemResId).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        byte[] b;
        // The launching intent is reused. It becomes the result sent back, and, after setClass,
        // the intent that starts CustomSceneActivity.
        Intent intent = getIntent();
        switch (id) {
            // Every preset case works the same way. For bedroom: clear the old selection, show
            // ivBedroom, record its id, convert the bed_room drawable to bytes, and build
            // SceneBean(bedroom text, bytes, 0).
            case R.id.bedRoomLayout:
                clearSelection();
                findViewById(R.id.ivBedroom).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivBedroom;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.bed_room));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_bedroom), b, 0);
                break;
            case R.id.livingRoomLayout:
                clearSelection();
                findViewById(R.id.ivLivingroom).setVisibility(View.VISIBLE);
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.living_room));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_livingroom), b, 0);
                lastSelectedItemResId = R.id.ivLivingroom;
                break;
            case R.id.looLayout:
                clearSelection();
                findViewById(R.id.ivloo).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivloo;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.wash_room));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_loo), b, 0);
                break;
            case R.id.kitchenLayout:
                clearSelection();
                findViewById(R.id.ivKtchen).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivKtchen;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.kitchen));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_kitchen), b, 0);
                break;
            case R.id.diningLayout:
                clearSelection();
                findViewById(R.id.ivDining).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivDining;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.restaurant));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_dining), b, 0);
                break;
            case R.id.workLayout:
                clearSelection();
                findViewById(R.id.ivWork).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivWork;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.work_place));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_work), b, 0);
                break;
            case R.id.studyLayout:
                clearSelection();
                findViewById(R.id.ivStudy).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivStudy;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.study));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_study), b, 0);
                break;
            case R.id.recreationLayout:
                clearSelection();
                findViewById(R.id.ivRecreation).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivRecreation;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.enter));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_recreation), b, 0);
                break;
            case R.id.sportLayout:
                clearSelection();
                findViewById(R.id.ivSport).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivSport;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.sport));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_sport), b, 0);
                break;
            case R.id.relaxationLayout:
                clearSelection();
                findViewById(R.id.ivRelaxation).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivRelaxation;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.retting));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_relaxation), b, 0);
                break;
            case R.id.romanceLayout:
                clearSelection();
                findViewById(R.id.ivRomance).setVisibility(View.VISIBLE);
                lastSelectedItemResId = R.id.ivRomance;
                b = ImageDispose.Bitmap2Bytes(BitmapTool.Drawable2Bitmap(this, R.drawable.romantic));
                mCustomBean = new SceneBean(getNameByResId(R.string.text_romance), b, 0);
                break;
            case R.id.layoutCustom:
                // The custom scene is only added to the list later, in onActivityResult. Nothing
                // is selected here.
                intent.setClass(this, CustomSceneActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.textViewNavLeft:
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.textViewNavRight:
                // RESULT_OK is sent even with no selection. In that case the caller gets no
                // "scene" extra.
                if (mCustomBean != null)
                    intent.putExtra(KEY_SCENE, mCustomBean);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data is handled. The new scene is read from the
        // "custom_scene" extra.
        if (data != null && resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    SceneBean headBean = (SceneBean) data.getSerializableExtra("custom_scene");
                    if (headBean != null) {
                        // The row is shown, the bean is appended, and the whole list is saved
                        // again. A null headBean changes nothing.
                        insertCustomScene(headBean);
                        if (customBeans == null) customBeans = new ArrayList<>();
                        customBeans.add(headBean);
                        SharePersistent.setObjectValue(this, "scene_custom", customBeans);
                    }
                    break;

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getStringById(int id) {
        return getResources().getString(id);
    }

    /**
     * 删除对话框
     */
    private void deleteDialog(final SceneBean sceneBean) {
        // Confirmation dialog: the first button deletes the scene and closes the dialog, and the
        // second only closes it. A touch outside the dialog does not close it.
        final NiftyDialogBuilder dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
        effect = Effectstype.Shake;

        dialogBuilder
                .withTitle(getStringById(R.string.text_warming))
                .withTitleColor("#FFFFFF")
                .withDividerColor("#11000000")
                .withMessage(getStringById(R.string.text_warm_content))
                .withMessageColor("#FFFFFF")
                .withIcon(getResources().getDrawable(R.drawable.icon))
                .isCancelableOnTouchOutside(false)
                .withDuration(700)
                .withEffect(effect)
                .withButton1Text(getStringById(R.string.text_ok))
                .withButton2Text(getStringById(R.string.text_cancel))
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(sceneBean);
                        if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    private void deleteItem(final SceneBean sceneBean) {
        // The bean passed in is the very object held in customBeans, because both insert paths
        // pass list elements. So it is found even if SceneBean compares by identity.
        if (customBeans.contains(sceneBean)) {
            customBeans.remove(sceneBean);
        }
        // The list is saved even when nothing was removed.
        SharePersistent.setObjectValue(this, "scene_custom", customBeans);
        // All rows are rebuilt from the list, because rows hold no link back to list positions. An
        // empty list leaves the container empty. The rebuilt rows show no check mark, so a custom
        // selection ends with them.
        if (containerLayout != null) containerLayout.removeAllViews();
        // Any custom selection is dropped, even when the deleted row was a different one, because
        // every rebuilt row starts unchecked.
        if (selectedCustomMark != null) {
            selectedCustomMark = null;
            mCustomBean = null;
        }
        // Re-inserting each remaining bean in list order rebuilds the rows and their separators.
        // The new last row again has its separator hidden.
        if (customBeans.size() > 0) {
            Iterator<SceneBean> iter = customBeans.iterator();
            while (iter.hasNext()) {
                SceneBean bean = iter.next();
                insertCustomScene(bean);
            }
        }
    }

}
