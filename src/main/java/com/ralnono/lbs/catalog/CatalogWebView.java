package com.ralnono.lbs.catalog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Subclass of WebView that restores the vertical scrolling only after a first onDraw call, then scrolls again on the
 * following scroll change.
 */
public class CatalogWebView extends WebView {

	private int pendingVScroll = 0;
	private int savedScrollY = 0;
	private volatile boolean restoringScroll = false;

	/**
	 * Instantiates a new catalog web view.
	 * 
	 * @param context
	 *            the context
	 */
	public CatalogWebView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new catalog web view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public CatalogWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new catalog web view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public CatalogWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the vertical scrolling.
	 * 
	 * @param aVScroll
	 *            the new vertical scrolling
	 */
	public void setVScroll(int aVScroll) {
		pendingVScroll = aVScroll;
		savedScrollY = 0;
		restoringScroll = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pendingVScroll != 0) {
			int vScroll = pendingVScroll;
			pendingVScroll = 0;
			savedScrollY = vScroll;
			scrollTo(0, savedScrollY);
			restoringScroll = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onScrollChanged(int, int, int, int)
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (restoringScroll) {
			// first scroll change after the restore: scroll again to the saved position
			restoringScroll = false;
			int saveScroll = savedScrollY;
			savedScrollY = 0;
			scrollTo(0, saveScroll);
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

}
