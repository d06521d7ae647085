package es.ralrenor.sirde.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView que muestra su lista sin necesidad de escribir: cualquier texto, también
 * el vacío, basta para filtrar.
 */
public class MyAutoComplete extends AutoCompleteTextView {

	public MyAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
