/*
 * Tracks the soft keyboard height and offers keyboard and clipboard calls to the web view as
 * "keyboard". When the context is an AppActivity, it listens for global layouts of the window's
 * decor view and recomputes the height on each one. Changes are pushed to the listener set by
 * js_on, and release must be called to detach the layout listener.
 */
package im.happening.android;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardAPI implements ViewTreeObserver.OnGlobalLayoutListener {
	AppBridge bridge;
	int keyboardHeight = 0;
	AppWebView.JsFunction listener;
	
	public KeyboardAPI(AppBridge bridge) {
		this.bridge = bridge;
		if (this.bridge.context instanceof AppActivity) {
			((AppActivity)this.bridge.context).getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
			this.bridge.expose("keyboard", this);
		}
	}
	
	public void release() {
		if (this.bridge.context instanceof AppActivity) {
			((AppActivity)this.bridge.context).getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	
	
	public String js_getClipboard() {
		ClipboardManager clip = (ClipboardManager)bridge.context.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clip.getText();
		return text == null ? null : text.toString();
	}
	
	
	public void js_hide() {
		if (bridge.context instanceof AppActivity) {
			InputMethodManager imm = (InputMethodManager)bridge.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard using the web view's window token, and does nothing when the
			// context is not an AppActivity.
			imm.hideSoftInputFromWindow(bridge.webView.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Only one listener is kept, so a later call replaces the earlier one. A positive height that
	 * is already known is reported to the new listener at once.
	 */
	public void js_on(AppWebView.JsFunction listener) {
		this.listener = listener;
		if (keyboardHeight > 0)
			listener.call(keyboardHeight);
	}
	
	
	public void js_show() {
		if (bridge.context instanceof AppActivity) {
			InputMethodManager imm = (InputMethodManager)bridge.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(bridge.webView, 0);
		}
	}
	
	
	public void js_toClipboard(String str) {
		ClipboardManager clip = (ClipboardManager)bridge.context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(str);
	}

	
	@Override
	public void onGlobalLayout() {
		if (bridge.context instanceof AppActivity) {
			Rect r = new Rect();
			Rect activityRootViewDrawingRect = new Rect();
			View activityRootView = ((AppActivity)bridge.context).getWindow().getDecorView();
			int heightDiff;

			activityRootView.getWindowVisibleDisplayFrame(r);
			activityRootView.getDrawingRect(activityRootViewDrawingRect);
			// The height is the distance between the decor view's bottom and the bottom of the
			// visible frame; for example, 1920 minus 1100 gives 820.
			heightDiff = activityRootViewDrawingRect.bottom-r.bottom;
			if (keyboardHeight != heightDiff) {
				AppLog.info("keyboard new height="+heightDiff);
				keyboardHeight = heightDiff;
				// Only a change in height is pushed. A height of zero or less is sent as false
				// instead of a number.
				if (listener != null)
					listener.call(keyboardHeight > 0 ? (Integer)keyboardHeight : (Boolean)false);
			}
		}
	}
}
