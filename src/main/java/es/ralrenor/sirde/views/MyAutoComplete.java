package es.ralrenor.sirde.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView que muestra su lista sin necesidad de escribir: cualquier texto, también
 * el vacío, basta para filtrar, y al recibir el foco se despliega la lista.
 */
public class MyAutoComplete extends AutoCompleteTextView {

	public MyAutoComplete(Context context) {
		super(context);
	}

	public MyAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
		}
	}
}
