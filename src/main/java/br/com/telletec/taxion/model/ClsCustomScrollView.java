/*
 * ScrollView that calls one listener method, onSize, after each size change, and keeps a
 * last-modification time that is set from outside.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView que avisa quando muda de tamanho (teclado aberto ou fechado).
 *
 * @class ClsCustomScrollView
 */
public class ClsCustomScrollView extends ScrollView {

	/****************/
	/**   Public   **/
	/****************/

	public interface EventScrollChangeListener {
		void onSize();
	}

	/*****************/
	/**   Private   **/
	/*****************/

	private EventScrollChangeListener eventScrollChangeListener;
	// Written from a Timer thread (ActSolicitation.AniMenu).
	private volatile long timeLastModification;

	public ClsCustomScrollView(Context context) {
		super(context);
	}

	public ClsCustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClsCustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEventChangedListener(EventScrollChangeListener listener) {
		this.eventScrollChangeListener = listener;
	}

	/**
	 * The time is stored as given, with no unit check, in a volatile field, so a read on another
	 * thread sees the newest write.
	 */
	public void setTimeLastModification(long timeLastModification) {
		this.timeLastModification = timeLastModification;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// super runs first, so the view already holds its new size when the listener is told.
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, size changes are not reported at all.
		if (eventScrollChangeListener != null) {
			eventScrollChangeListener.onSize();
		}
	}

}
