/*
 * Shows the pager's current page and page count as one padded, centred, white text label. Every
 * constructor builds the label through init, populateWithAdapter formats it and stores the count,
 * and toggleSelected reformats it for the new position with that stored count.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallelix.util.UiUtils;

import nl.vallelix.suitsupply.R;

/*
 Extend the PagerIndicator to give text based feedback on what
 page the user is on compared to the total number of pages.
 */
public class NumberIndicator extends PagerIndicator {
    private TextView textView;
    /**
     * Kept because toggleSelected receives only positions and needs the count to rebuild the
     * label.
     */
    private int totalItemCount;

    public NumberIndicator(Context context) {
        super(context);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Six dp converted to pixels, so the padding scales with screen density.
        int padding = UiUtils.convertDpsToPixels(getContext(), 6.0F);

        textView = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(textView);
    }

    // PagerIndicator
    @Override
    void populateWithAdapter(int position, int count) {
        this.totalItemCount = count;

        // Position is zero-based, so it is shifted by one: position 0 of 5 formats the resource
        // string with 1 and 5.
        String currentPageText = getContext().getString(R.string.PROGRESS_INDICATOR_LABEL, position + 1, count);

        textView.setText(currentPageText);
    }

    @Override
    void toggleSelected(int former, int newSelected) {
        // The former position is ignored; only the new selection and the stored count matter.
        populateWithAdapter(newSelected, totalItemCount);
    }
}
