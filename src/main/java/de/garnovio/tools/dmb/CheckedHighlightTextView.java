/*
 * A text view that can be marked checked inside a list. When checked it shows a green background
 * with the light-theme primary text colour; when unchecked, a transparent background with the
 * dark-theme one.
 */
package de.garnovio.tools.dmb;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckedHighlightTextView extends TextView implements Checkable {

	private boolean _Checked;
	
	public CheckedHighlightTextView(Context context) {
		super(context);
	}

	public CheckedHighlightTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckedHighlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return _Checked;
	}

	@Override
	public void setChecked(boolean checked) {
		_Checked = checked;
		CheckChange();
	}
	
	/**
	 * Colours are applied only by setChecked and toggle, so a new view keeps its default look
	 * until one of them is called.
	 */
	private void CheckChange() {
		if(_Checked) {
			setBackgroundColor(Color.rgb(21, 220, 35));
			setTextColor(getResources().getColor(android.R.color.primary_text_light));
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			setTextColor(getResources().getColor(android.R.color.primary_text_dark));
		}
	}

	@Override
	public void toggle() {
		_Checked = !_Checked;
		CheckChange();
	}

}
