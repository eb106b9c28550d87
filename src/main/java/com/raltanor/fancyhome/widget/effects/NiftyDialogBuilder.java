/*
 * Builds a dialog through chained calls. The constructor inflates the layout and caches its child
 * views. Each text, colour and click setter writes straight into a cached view and returns this.
 * show() displays the dialog, then plays the chosen Effectstype on the root view for mDuration
 * milliseconds. Effect and duration are read only in show(), so they can be set in any order
 * before it.
 */
package com.raltanor.fancyhome.widget.effects;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavia.ledhome.R;

/**
 * Dialog over R.layout.nifty_dialog: icon, title, divider, message, an optional custom view and
 * two buttons (niftyButton1, niftyButton2). show() plays the chosen entrance effect.
 */
public class NiftyDialogBuilder extends Dialog {
    /**
     * Root of the inflated layout; the entrance effect plays on it, so the whole dialog moves
     * rather than one child.
     */
    private View mDialogView;
    private TextView mTitle;
    private View mDivider;
    private TextView mMessage;
    private ImageView mIcon;
    private FrameLayout mCustomPanel;
    private Button mButton1;
    private Button mButton2;
    private Effectstype mEffect;
    /**
     * Effect length in milliseconds, 700 unless withDuration changes it; it is read only in
     * show().
     */
    private int mDuration = 700;

    public NiftyDialogBuilder(Context context, int theme) {
        super(context, theme);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.nifty_dialog, null);
        setContentView(mDialogView);
        // Each lookup needs its id in R.layout.nifty_dialog; a missing id leaves the field null,
        // and the matching setter then throws NullPointerException.
        mTitle = (TextView) mDialogView.findViewById(R.id.niftyTitle);
        mDivider = mDialogView.findViewById(R.id.niftyDivider);
        mMessage = (TextView) mDialogView.findViewById(R.id.niftyMessage);
        mIcon = (ImageView) mDialogView.findViewById(R.id.niftyIcon);
        mCustomPanel = (FrameLayout) mDialogView.findViewById(R.id.niftyCustomPanel);
        mButton1 = (Button) mDialogView.findViewById(R.id.niftyButton1);
        mButton2 = (Button) mDialogView.findViewById(R.id.niftyButton2);
    }

    public NiftyDialogBuilder withTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        // Color.parseColor takes forms such as "#FF0000" or "#80FF0000" and throws
        // IllegalArgumentException on a string it cannot read.
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    public NiftyDialogBuilder withMessageColor(String color) {
        mMessage.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        // Tapping outside cancels the dialog only when this is true.
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public NiftyDialogBuilder withDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype effect) {
        mEffect = effect;
        return this;
    }

    public NiftyDialogBuilder withButton1Text(CharSequence text) {
        mButton1.setText(text);
        return this;
    }

    public NiftyDialogBuilder withButton2Text(CharSequence text) {
        mButton2.setText(text);
        return this;
    }

    /**
     * The listener replaces any earlier one; nothing shown here dismisses the dialog on click, so
     * the listener must do that itself.
     */
    public NiftyDialogBuilder setButton1Click(View.OnClickListener click) {
        mButton1.setOnClickListener(click);
        return this;
    }

    public NiftyDialogBuilder setButton2Click(View.OnClickListener click) {
        mButton2.setOnClickListener(click);
        return this;
    }

    /**
     * Inflates the layout into the custom panel; getContentView() then holds it.
     */
    public NiftyDialogBuilder setCustomView(int layoutRes, Context context) {
        // Clearing first makes a second call replace the earlier custom view instead of stacking
        // both.
        mCustomPanel.removeAllViews();
        // Passing true for attachToRoot adds the inflated views to the panel and applies the
        // panel's layout params to them.
        LayoutInflater.from(context).inflate(layoutRes, mCustomPanel, true);
        // The panel is made visible only once it holds content.
        mCustomPanel.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Returns the panel, not the inflated layout's root, so callers search it with findViewById.
     */
    public View getContentView() {
        return mCustomPanel;
    }

    @Override
    public void show() {
        // Showing first attaches the view, so the animation starts on a visible view; with no
        // effect set, the dialog simply appears.
        super.show();
        if (mEffect != null) {
            mEffect.start(mDialogView, mDuration);
        }
    }
}
