/*
 * Shows the saved scenes, stored as a list under "scene", in a grid, with a placeholder text when
 * there are none. Tapping a scene opens its detail screen. The left nav button or a long press
 * switches the adapter into edit mode, where the adapter's delete callback leads through a confirm
 * dialog to removal. The right nav button starts AddSceneActivity for a result, and a returned
 * scene is added unless an equal one is already listed. Every change to the list is written back
 * to storage and passed to the adapter.
 */
package com.raltanor.fancyhome.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.activity.AddSceneActivity;
import com.raltanor.fancyhome.activity.SceneDetailActivity;
import com.raltanor.fancyhome.adapter.SceneAdpter;
import com.raltanor.fancyhome.widget.effects.Effectstype;
import com.raltanor.fancyhome.widget.effects.NiftyDialogBuilder;

import java.util.ArrayList;

public class SceneFragment extends Fragment implements View.OnClickListener, SceneAdpter.OnDeleteButtonClickListener {
    /**
     * Request code matched in onActivityResult to recognise the add-scene result.
     */
    public static final int ADD_SCENE_REQUEST_CODE = 1;
    private Button btnLeftBar;
    private ImageButton imageViewRightBar;
    private TextView textViewTitle;
    private FragmentActivity mActivity;
    private GridView mGridView;
    private TextView tvNoScene;
    private SceneAdpter sceneAdpter = null;
    private Effectstype effect;
    private ArrayList<SceneBean> sceneBeans;
    /**
     * Tracks whether the adapter is in edit mode; the left button label follows it.
     */
    private boolean isEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene, container, false);
    }

    /**
     * The nav bar views belong to the host activity, so this fragment resets their labels, icons
     * and click listeners each time its view is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        initView();
        initData();
    }

    private void initView() {
        btnLeftBar = (Button) mActivity.findViewById(R.id.btnNavLeft);
        btnLeftBar.setVisibility(View.VISIBLE);
        btnLeftBar.setText(getResources().getText(R.string.text_edit));
        btnLeftBar.setOnClickListener(this);
        textViewTitle = (TextView) mActivity.findViewById(R.id.textViewNavCenter);
        textViewTitle.setText(getResources().getText(R.string.main_tab_text_scene));
        imageViewRightBar = (ImageButton) mActivity.findViewById(R.id.imageViewNavRight);
        imageViewRightBar.setVisibility(View.VISIBLE);
        imageViewRightBar.setBackgroundResource(R.drawable.btn_add_selector);
        imageViewRightBar.setOnClickListener(this);
        mGridView = (GridView) mActivity.findViewById(R.id.gvScenes);
        tvNoScene = (TextView) mActivity.findViewById(R.id.tvNoScene);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // A missing or empty stored list is replaced by a new empty list, so later add and remove
        // calls always have a list, and the placeholder is shown instead of the grid.
        sceneBeans = (ArrayList<SceneBean>) SharePersistent.getObjectValue(mActivity, "scene");
        if (sceneBeans != null && sceneBeans.size() > 0) {
            mGridView.setVisibility(View.VISIBLE);
            tvNoScene.setVisibility(View.GONE);
        } else {
            sceneBeans = new ArrayList<SceneBean>();
            mGridView.setVisibility(View.GONE);
            tvNoScene.setVisibility(View.VISIBLE);
        }
        // A new view (first show, or the tab shown again) starts out of edit mode.
        isEdit = false;
        sceneAdpter = new SceneAdpter(mActivity, sceneBeans);
        sceneAdpter.setDeleteButtonClickListener(this);
        mGridView.setAdapter(sceneAdpter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, SceneDetailActivity.class);
                // The position indexes sceneBeans, the list the adapter was built on.
                intent.putExtra("scene_detail", sceneBeans.get(position));
                startActivity(intent);
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only turns edit mode on, never off; returning true consumes the
                // press, so the item click does not also open the detail screen.
                if (!isEdit) {
                    edit();
                }
                return true;
            }
        });
    }

    /**
     * Called by the adapter's delete button; nothing is removed until the dialog is confirmed.
     */
    @Override
    public void onclick(SceneBean sceneBean) {
        warmingDialog(sceneBean);
    }

    /**
     * Removes the scene if present, but refreshes and saves even when it was absent. Deleting the
     * last scene shows the placeholder and, if editing, leaves edit mode and restores the Edit
     * label, so the next added scene does not appear in edit mode.
     */
    private void deleteItem(SceneBean sceneBean) {
        if (sceneBeans.contains(sceneBean)) {
            sceneBeans.remove(sceneBean);
        }
        sceneAdpter.refreshLists(sceneBeans);
        SharePersistent.setObjectValue(mActivity, "scene", sceneBeans);
        if (sceneBeans.size() <= 0) {
            mGridView.setVisibility(View.GONE);
            tvNoScene.setVisibility(View.VISIBLE);
            if (isEdit) {
                isEdit = false;
                btnLeftBar.setText(getResources().getText(R.string.text_edit));
                sceneAdpter.setEdited(isEdit);
            }
        }
    }

    private String getStringById(int stringId) {
        return getResources().getString(stringId);
    }

    private void warmingDialog(final SceneBean sceneBean) {
        final NiftyDialogBuilder dialogBuilder = new NiftyDialogBuilder(mActivity, R.style.dialog_untran);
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
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnNavLeft:
                // Edit mode is offered only when there is at least one scene; otherwise a toast
                // says there is nothing to edit.
                if (sceneBeans != null && sceneBeans.size() > 0) {
                    edit();
                } else {
                    Tool.ToastShow(mActivity, R.string.msg_no_edit_centent);
                }
                break;
            case R.id.imageViewNavRight:
                Intent intent = new Intent(mActivity, AddSceneActivity.class);
                startActivityForResult(intent, ADD_SCENE_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles edit mode and tells the adapter; the left button reads text_over while editing and
     * text_edit otherwise.
     */
    private void edit() {
        isEdit = !isEdit;
        sceneAdpter.setEdited(isEdit);
        if (isEdit) {
            btnLeftBar.setText(getResources().getText(R.string.text_over));
        } else {
            btnLeftBar.setText(getResources().getText(R.string.text_edit));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries data and RESULT_OK is handled; a cancelled add changes
        // nothing.
        if (data != null && resultCode == AddSceneActivity.RESULT_OK) {
            switch (requestCode) {
                case ADD_SCENE_REQUEST_CODE:
                    SceneBean sceneBean = (SceneBean) data.getSerializableExtra("scene");
                    if (sceneBean != null) {
                        // Going from no scenes to one swaps the placeholder for the grid; a new
                        // list is made so a null field is never used.
                        if (sceneBeans == null || sceneBeans.size() <= 0) {
                            sceneBeans = new ArrayList<SceneBean>();
                            mGridView.setVisibility(View.VISIBLE);
                            tvNoScene.setVisibility(View.GONE);
                        }
                        // Duplicates are found with contains, so SceneBean's equals decides; an
                        // equal scene already listed gives a toast instead of a second entry.
                        if (!sceneBeans.contains(sceneBean)) {
                            sceneBeans.add(sceneBean);
                            sceneAdpter.refreshLists(sceneBeans);
                            SharePersistent.setObjectValue(mActivity, "scene", sceneBeans);
                        } else {
                            Toast.makeText(mActivity, getResources().getText(R.string.toast_scene_exist), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Tool.ToastShow(mActivity, R.string.msg_no_add_scene);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a scene added there has already been saved
        // when the list is read back here.
        sceneBeans = (ArrayList<SceneBean>) SharePersistent.getObjectValue(mActivity, "scene");
    }

}
