/*
 * A DrawerLayout variant whose only change is how a child is taken as content: it needs layout
 * params that exist and have no gravity.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FixedDrawerLayout extends DrawerLayout {
	public FixedDrawerLayout(Context context) {
		super(context);
	}

	public FixedDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Una vista sin layoutParams o sin gravedad se considera contenido, no cajón
	@Override
	boolean isContentView(View v) {
		if (v == null) {
			return false;
		}
		final LayoutParams lp = (LayoutParams) v.getLayoutParams();
		// A null view or a child with null params returns false here, as does any child with a
		// gravity set, such as START.
		return (lp != null && lp.gravity == Gravity.NO_GRAVITY);
	}

}
