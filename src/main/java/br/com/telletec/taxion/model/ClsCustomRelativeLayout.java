package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout que avisa mudancas de tamanho e toques. Touches are only reported: they still
 * reach the children (the map inside keeps its gestures).
 *
 * @class ClsCustomRelativeLayout
 */
public class ClsCustomRelativeLayout extends RelativeLayout {

	/****************/
	/**   Public   **/
	/****************/

	public interface EventChangeListener {
		void onSizeChanged();
		void onActionUp();
		void onActionMove();
		void onActionDown();
	}

	/*****************/
	/**   Private   **/
	/*****************/

	private EventChangeListener eventChangeListener;

	public ClsCustomRelativeLayout(Context context) {
		super(context);
	}

	public ClsCustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClsCustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEventChangedListener(EventChangeListener listener) {
		this.eventChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (eventChangeListener != null) {
			eventChangeListener.onSizeChanged();
		}
	}

	/**
	 * Every touch passes here before the children get it, so it is reported and then
	 * dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (eventChangeListener != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				eventChangeListener.onActionDown();
				break;
			case MotionEvent.ACTION_MOVE:
				eventChangeListener.onActionMove();
				break;
			case MotionEvent.ACTION_UP:
				eventChangeListener.onActionUp();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

}
