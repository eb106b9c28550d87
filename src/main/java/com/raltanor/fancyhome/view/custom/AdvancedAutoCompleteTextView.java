package com.raltanor.fancyhome.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that honours a threshold of 0: suggestions are filtered even for an
 * empty field (the platform raises 0 to 1).
 */
public class AdvancedAutoCompleteTextView extends AutoCompleteTextView {
    private int mThreshold = 1;

    public AdvancedAutoCompleteTextView(Context context) {
        super(context);
    }

    public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThreshold(int threshold) {
        super.setThreshold(threshold);
        mThreshold = threshold;
    }

    @Override
    public boolean enoughToFilter() {
        return mThreshold <= 0 || super.enoughToFilter();
    }
}
