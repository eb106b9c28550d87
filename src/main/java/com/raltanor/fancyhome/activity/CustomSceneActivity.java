/*
 * Lets the user build a custom scene from a name and a picture, collects them in a SceneBean and
 * returns it to the caller with RESULT_OK. A name is entered in a slide-up dialog that hands the
 * text to fillName. A picture is picked from a bottom dialog that starts the gallery or camera
 * through ImageUtils; onActivityResult then sends camera or gallery results to a crop and reads
 * the cropped bytes. headBean is shared by these paths and stays null until a name or a cropped
 * image arrives. Backing out asks for confirmation through WarmingDialog only when something was
 * entered, and onConfirmClick finishes the screen.
 */
package com.raltanor.fancyhome.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.FancyHomeBaseActivity;
import com.raltanor.fancyhome.utils.BitmapTool;
import com.raltanor.fancyhome.utils.ImageUtils;
import com.raltanor.fancyhome.utils.WarmingDialog;
import com.raltanor.fancyhome.view.custom.RoundImageView;
import com.raltanor.fancyhome.widget.effects.Effectstype;
import com.raltanor.fancyhome.widget.effects.NiftyDialogBuilder;

import java.io.FileNotFoundException;

public class CustomSceneActivity extends FancyHomeBaseActivity implements View.OnClickListener,WarmingDialog.OnDialogButtonClickListener{

	private TextView textViewNavLeft;
	private TextView textViewNavCenter;
	private Button textViewNavRight;
	
	private TextView tvName;
	private RoundImageView ivHeader;
	/**
	 * Created on the first confirmed name or the first cropped image; the back and done branches
	 * of onClick both allow for it still being null.
	 */
	private SceneBean headBean;
	/**
	 * Extra key under which the finished SceneBean is put on the result intent.
	 */
	public static final String KEY_CUSTOM_SCENE = "custom_scene";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_newscene);
		textViewNavLeft = (TextView)findViewById(R.id.textViewNavLeft);
		textViewNavLeft.setText(getResources().getText(R.string.text_addscene));
		textViewNavLeft.setOnClickListener(this);
		textViewNavCenter = (TextView)findViewById(R.id.textViewNavCenter);
		textViewNavCenter.setVisibility(View.GONE);
		textViewNavRight = (Button)findViewById(R.id.textViewNavRight);
		textViewNavRight.setText(getResources().getText(R.string.text_over));
		textViewNavRight.setOnClickListener(this);
		findViewById(R.id.layoutName).setOnClickListener(this);
		findViewById(R.id.layoutPic).setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tvName);
		ivHeader = (RoundImageView) findViewById(R.id.ivHead);
	}
	
	private void initData() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The launching intent is reused as the result intent, so any extras the caller passed
		// come back with the result.
		Intent intent = getIntent();
		switch (id) {
		case R.id.layoutPic:
			showPickHeaderDialog();
			break;
		case R.id.layoutName:
			showAddNameDialog();
			break;
		case R.id.textViewNavLeft:
			if(headBean != null){
				// A name confirmed from an empty edit box is "" rather than null, so it still
				// counts as entered here and triggers the discard prompt, although the done button
				// would reject it.
				if(headBean.getName() != null || headBean.getImg() != null){
					WarmingDialog dialogUtil = new WarmingDialog(this);
					dialogUtil.setOnDialogButtonClickListener(this);
					dialogUtil.warmingDialog(
							getResources().getString(R.string.msg_not_empty),
							null, null); 
				} else{
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			} else{
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			break;
		case R.id.textViewNavRight:
			if(headBean != null){
				// Done needs a non-empty name; the picture is optional, so a bean holding only an
				// image is rejected with the empty-name toast.
				if(headBean.getName() == null || headBean.getName().length() <= 0){
					Tool.ToastShow(this, getResources().getString(R.string.text_empty_name));
				} else{
					intent.putExtra(KEY_CUSTOM_SCENE, headBean);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else{
				Tool.ToastShow(this, getResources().getString(R.string.text_empty_name));
			}
			break;

		default:
			break;
		}
	}
	
	private String getStringById(int id){
		return getResources().getString(id);
	}

    /**
     * The label is updated before the null check; text from the edit box is never null, so
     * confirming the name dialog always creates the bean if it is missing.
     */
    private void fillName(String name){
    	tvName.setText(name);
    	if(name != null){
    		if(headBean == null){
    			headBean = new SceneBean();
    		}
			headBean.setName(name);
			// custom scene type
			headBean.setSceneType(1);
		}
    }
    
	private Effectstype effect;
	private void showAddNameDialog() {
		final NiftyDialogBuilder dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_untran);
		effect = Effectstype.SlideBottom;
		dialogBuilder
				.withTitle(getStringById(R.string.text_addname)).withTitleColor("#FFFFFF")
				.withDividerColor("#11000000").withMessage(getStringById(R.string.text_warm_content1))
				.withMessageColor("#FFFFFF").withIcon(getResources().getDrawable(R.drawable.icon))
				.isCancelableOnTouchOutside(false).withDuration(200)
				.withEffect(effect).withButton1Text(getStringById(R.string.text_ok))
				.withButton2Text(getStringById(R.string.text_cancel));
		// The custom layout must contain etName, or the lookup below returns null and the button
		// handlers fail.
		dialogBuilder.setCustomView(R.layout.custom_view, this);
		final EditText etName = (EditText) dialogBuilder.getContentView()
				.findViewById(R.id.etName);
		
		dialogBuilder.setButton1Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillName(etName.getText().toString());
				if(dialogBuilder.isShowing()){
					dialogBuilder.dismiss();
				}
			}
		}).setButton2Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogBuilder.isShowing()){
					dialogBuilder.dismiss();
				}
			}
		}).show();
		// Runs after show() and copies the current label into the edit box, so reopening the
		// dialog edits the existing name instead of starting empty.
		if(tvName.getText().toString().length() > 0){
			etName.setText(tvName.getText());
		}
	}
	
	private void showPickHeaderDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.photo_choose_dialog, null);
		final Dialog dialog = new Dialog(this,R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		view.findViewById(R.id.btnLocalImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each option launches its picker and then cancels this dialog; the picked image
				// comes back later through onActivityResult.
				ImageUtils.openLocalImage(CustomSceneActivity.this);
				dialog.cancel();
			}
		});
		view.findViewById(R.id.btnCameraImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageUtils.openCameraImage(CustomSceneActivity.this);
				dialog.cancel();
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// A y offset of the full display height places the window as low as the display allows, so
		// the full-width dialog sits at the bottom edge.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled step, including a cancelled crop, returns here and leaves headBean and the
		// preview untouched.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {

		// camera capture
		case 5001:
			// The camera result carries no data; the capture URI is read from the static field
			// that ImageUtils keeps, and the crop result comes back as request 5003.
			if (ImageUtils.imageUriFromCamera != null) {
				ImageUtils.cropImage(this, ImageUtils.imageUriFromCamera);
			}

			break;

		// gallery pick
		case 5002:
			if (data != null) {
				if (data.getData() != null) {
					ImageUtils.cropImage(this, data.getData());
				}
			}
			break;

		// cropped image
		case 5003:
			// If reading the cropped file fails, b stays null and setImg(null) drops any earlier
			// image bytes; the view shows the bytes kept.
			if (ImageUtils.cropImageUri != null) {
				if(headBean == null){
					headBean = new SceneBean();
				}
				ContentResolver resolver = getContentResolver();
				byte[] b = null;
				try {
					b = BitmapTool.readStream(resolver.openInputStream(Uri.parse(ImageUtils.cropImageUri.toString())));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				headBean.setImg(b);
				ivHeader.setImageBitmap(BitmapTool.getPicFromBytes(b, null));
			}
			break;
		}
	}

	@Override
	public void onConfirmClick() {
		// The user agreed to discard, so the activity returns RESULT_CANCELED with no scene extra
		// added.
		setResult(RESULT_CANCELED, getIntent());
		finish();		
	}

	/**
	 * Declining the discard prompt does nothing, so the activity stays open with its entries kept.
	 */
	@Override
	public void onCancelClick() {
		
	}
}
