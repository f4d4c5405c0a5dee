/*
 * A WebView for the app's page that lets page JavaScript call Java objects and get callbacks back.
 * Objects registered with addJsObject are exposed through init, which the page fetches via the
 * "__webview" interface and runs to get one wrapper per js_ method; each wrapper goes through call
 * and then invokeJsMethod. Function arguments become JsFunction objects, which reply through
 * runJavascript. Before KitKat, initReflectBindings (run from onPageStarted) uses ReflectXS to
 * reach WebView internals, and eventHandler runs script evaluation and forwarded touch events on
 * the WebView core's looper.
 */
package im.happening.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebView extends WebView {

	/**
	 * Tries each public method named "js_" + name in turn and returns the first result that
	 * succeeds. Method.invoke throws IllegalArgumentException when the argument count or types
	 * don't fit, so that overload is skipped and the next is tried. A void method and a failed
	 * lookup both give null. A null jsObject throws NullPointerException here, which call catches.
	 */
	public static Object invokeJsMethod(Object jsObject, String name, Object[] args) throws IllegalAccessException, InvocationTargetException {
		Method[] methods = jsObject.getClass().getMethods();
		for(Method method : methods) {
			if (method.getName().equals("js_" + name)) {
				AppLog.debug("invoke trying " + method);

				// If the arg types match, invoke
				try {
					return method.invoke(jsObject, args);
				}
				catch(IllegalArgumentException e) {
					// continue
				}
			}
		}
		AppLog.warn("invoke failed " + name);
		return null;
	}

	/**
	 * Reads the whole file in 1024-byte chunks using the default charset. Any failure, including a
	 * missing file, gives null.
	 */
	private static String readFile(File file) {
		try (FileInputStream fis = new FileInputStream(file)) {
			StringBuilder res = new StringBuilder();
			byte[] buffer = new byte[1024];
			int read;
			while((read = fis.read(buffer)) != -1) {
				res.append(new String(buffer, 0, read));
			}
			return res.toString();
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stays null until initReflectBindings runs on a pre-KitKat device, so runJavascript and the
	 * dump methods treat null as "bindings never attempted".
	 */
	ReflectXS evaluateJsReflect = null;
	ReflectXS nativeClassReflect;
	ReflectXS invActualScaleReflect;
	ReflectXS nativeTouchReflect;
	ReflectXS wantsTouchEventsReflect;
	ReflectXS uiTouchStreamReflect;
	ReflectXS dumpRenderTreeReflect;
	ReflectXS dumpDomTreeReflect;
	/**
	 * On KitKat and later this returns at once and leaves every ReflectXS field and eventHandler
	 * null. Otherwise each ReflectXS tries its paths in order: first directly on this WebView,
	 * then through mProvider. A path that fails to resolve leaves a non-null object whose
	 * isBound() is false.
	 */
	final void initReflectBindings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppLog.info("kitkat detected; not executing hacks");
			return;
		}

		// Bind the reflection hooks only once
		if (evaluateJsReflect==null) {
			evaluateJsReflect = new ReflectXS(this,
				"mWebViewCore/mBrowserFrame/stringByEvaluatingJavaScriptFromString(java.lang.String)",
				"mProvider/mWebViewCore/mBrowserFrame/stringByEvaluatingJavaScriptFromString(java.lang.String)");
			nativeClassReflect = new ReflectXS(this,
				"mWebViewCore/mNativeClass",
				"mProvider/mWebViewCore/mNativeClass");
			invActualScaleReflect = new ReflectXS(this,
				"mInvActualScale",
				"mZoomManager/mInvActualScale",
				"mProvider/mZoomManager/mInvActualScale");
			nativeTouchReflect = new ReflectXS(this,
				"mWebViewCore/nativeHandleTouchEvent(int,int,int,int)",
				"mWebViewCore/nativeHandleTouchEvent(int,int,int[],int[],int[],int,int,int)",
				"mProvider/mWebViewCore/nativeHandleTouchEvent(int,int,int[],int[],int[],int,int,int)");
			wantsTouchEventsReflect = new ReflectXS(this,
				"mProvider/mInputDispatcher/setWebKitWantsTouchEvents(boolean)");
			uiTouchStreamReflect = new ReflectXS(this,
				"mProvider/mInputDispatcher/mUiTouchStream/update(android.view.MotionEvent)");
			dumpRenderTreeReflect = new ReflectXS(this,
				"dumpRenderTree(boolean)",
				"mProvider/dumpRenderTree(boolean)");
			dumpDomTreeReflect = new ReflectXS(this,
				"dumpDomTree(boolean)",
				"mProvider/dumpDomTree(boolean)");
			// The handler is built on the looper of the WebView core's own handler, so its
			// messages run on that core thread, not on the UI thread.
			eventHandler = new Handler(
				((Handler)new ReflectXS(this,
					"mWebViewCore/mEventHub/mHandler",
					"mProvider/mWebViewCore/mEventHub/mHandler"
				).getMemberValue()).getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					// 1: forwarded touch event, 2: javascript to evaluate
					if (msg.what == 1) {
						// This is a copy made with MotionEvent.obtain in onTouchEvent, so the
						// caller's event may be recycled independently; this copy is recycled
						// below.
						MotionEvent ev = (MotionEvent)msg.obj;

						// Get the JNI class value
						int nativeInstance = (int)nativeClassReflect.getMemberValue();

						// Get the scale
						float scale = (float)invActualScaleReflect.getMemberValue();

						// Pointer positions are multiplied by the inverse scale, e.g. getX 300
						// with scale 0.5 gives x 150.
						int count = ev.getPointerCount();
						int ids[] = new int[count];
						int x[] = new int[count];
						int y[] = new int[count];

						for (int i = 0; i < count; i++) {
							ids[i] = ev.getPointerId(i);
							x[i] = (int) (ev.getX(i) * scale);
							y[i] = (int) (ev.getY(i) * scale);
						}

						// Ints are boxed and the int arrays passed as single objects to the bound
						// native method; the result is read as a bit mask.
						int preventDefault = (int)nativeTouchReflect.invokeMember(nativeInstance,
							ev.getActionMasked(),
							ids,
							x,
							y,
							count,
							ev.getActionIndex(),
							ev.getMetaState());

						// If prevent default, cancel the intercepted ui events
						if ((preventDefault & 0x2) > 0) {
							// The cancel runs on the UI thread through the activity, so context
							// must be an AppActivity or this cast fails.
							AppLog.info("WebKit preventDefault; canceling ui touches");
							((AppActivity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The cast makes Java wrap the null as a one-element argument
									// array instead of passing a null array to varargs.
									uiTouchStreamReflect.invokeMember((MotionEvent)null);
								}
							});
						}
						// Must come after every read of ev, since recycling returns it to the
						// event pool.
						ev.recycle();
					}
					else if (msg.what == 2) {
						// Runs the script through the bound frame method on the core thread.
						evaluateJsReflect.invokeMember((String) msg.obj);
					}
				}
			};
			AppLog.info("wkInit; " + evaluateJsReflect + "," + nativeClassReflect + "," + invActualScaleReflect + "," +
				nativeTouchReflect + "," + dumpRenderTreeReflect + "," + dumpDomTreeReflect + "," + eventHandler.getLooper());
		}
	}

	/**
	 * Maps a JavaScript global name to the object whose js_ methods it exposes. init reads it to
	 * generate wrappers and call reads it to dispatch, so objects added after the page ran init
	 * get no wrapper.
	 */
	Map jsObjects;

	Handler eventHandler;

	Context context;
	/**
	 * Configures settings and clients, then registers itself under "__webview" so the page can
	 * reach init and call.
	 */
	public AppWebView(Context context) {
		super(context);
		this.context = context;

		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		setBackgroundColor(Color.TRANSPARENT);

		// Configure the WebView settings
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		// 32 MiB, i.e. 33,554,432 bytes.
		settings.setAppCacheMaxSize(1024*1024*32);
		settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		settings.setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(context.getFilesDir().getAbsolutePath());
		settings.setDomStorageEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		settings.setLoadWithOverviewMode(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// replaceFirst takes a regex, hence the escaped parenthesis; the token goes right after
		// the first "(" of the default user agent.
		settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\(", "(snappshell/391; "));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// A file: page reaches no other origin
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		// webkit->android, need for init
		addJavascriptInterface(this, "__webview");

		jsObjects = new HashMap<String,Object>();
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				AppLog.info("web; loaded url=" + url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				AppLog.debug("web; start url=" + url);
				// This runs for every page start, but the null check inside keeps only the first
				// set of bindings.
				initReflectBindings();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AppLog.error("web; error " + description + " for " + failingUrl);
			}

			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
				AppLog.info("web; ssl error " + error.toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// file: URLs and the app's own URLs load in this view. Anything else goes to an
				// ACTION_VIEW activity, and returning true stops the WebView from loading it. If
				// no app handles it, the URL is dropped after a warning.
				if (url.startsWith("file:") || isAppUrl(url)) {
					return false;
				}
				else {
					// For everything else, send off to another app
					AppLog.info("web; external url=" + url);
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException e) {
						AppLog.warn("web; no app for url=" + url);
					}
					return true;
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(android.webkit.ConsoleMessage msg) {
				AppLog.info("js:" + msg.message());
				return true;
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimate, e.g. an estimated 5 MB gives a 10 MB quota.
				quotaUpdater.updateQuota(2 * estimatedSize);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				AppLog.debug("geo permission");
				// Location is allowed only for the app's own origin. Passing false for retain
				// means the decision is not remembered, so the prompt comes back next time.
				callback.invoke(origin, isAppUrl(origin), false);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				AppLog.debug("web; progress=" + newProgress);
			}
		});

		// Older WebViews can lose focus on touch, so request it explicitly
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP) {
						if (!view.hasFocus()) {
							AppLog.debug("WebView onTouch focus fix");
							view.requestFocus();
						}
					}
					// Only ACTION_DOWN and ACTION_UP trigger the focus request.
					return false; // allow normal flow to continue
				}
			});
		}

		AppLog.info("created webview");
	}

	// the app's own page, https://app.example
	static boolean isAppUrl(String url) {
		// True only for the https scheme with that exact host. For example, an http URL or a
		// subdomain gives false.
		Uri uri = Uri.parse(url);
		return "https".equals(uri.getScheme()) && "app.example".equals(uri.getHost());
	}

	public void loadPage(String fn) {
		AppLog.info("webview load");
		// destroy calls getInstance, which expects createInstance to have run, so loadPage should
		// come first.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		loadUrl(fn);
	}

	public void addJsObject(String key, Object object) {
		jsObjects.put(key, object);
	}

	/**
	 * From KitKat on, evaluateJavascript is posted to the main looper, so callers on any thread,
	 * such as JavascriptInterface or finalizer threads, can use this. Before KitKat there are
	 * three cases: bindings not attempted (script dropped), frame method unbound (javascript:
	 * URL), or bound (message 2 to eventHandler).
	 */
	public void runJavascript(final String javascript) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AppWebView.super.evaluateJavascript(javascript, null);
				}
			});
		}
		else {
			if (evaluateJsReflect==null) {
				AppLog.warn("WebKit not ready, dropping javascript: " + javascript);
			}
			else if (!evaluateJsReflect.isBound()) {
				AppLog.warn("wkEvaluateJs didnt bind; fallback");
				loadUrl("javascript:" + javascript);
			}
			else {
				eventHandler.obtainMessage(2, javascript).sendToTarget();
			}
		}
	}

	@JavascriptInterface
	public String call(String namespace, String name, String argsStr) {
		try {
			JSONArray jsonArgs = new JSONArray(argsStr);
			Object[] args = new Object[jsonArgs.length()];
			for (int i = 0; i < jsonArgs.length(); i++) {
				args[i] = jsonArgs.get(i);
				if (args[i] instanceof String && (((String)args[i]).startsWith("_androidCb_"))) {
					args[i] = new JsFunction(this, ((String)args[i]).substring(11));
				}
				else if (args[i]==JSONObject.NULL) {
					args[i] = null;
				}
				else if (args[i] instanceof JSONObject) {
					JSONObject json = (JSONObject)args[i];
					for(Iterator<String> iter = json.keys(); iter.hasNext();) {
						String key = iter.next();
						if (json.get(key) instanceof String && (((String)json.get(key)).startsWith("_androidCb_"))) {
							json.put(key, new JsFunction(this, ((String)json.get(key)).substring(11)));
						}
					}
				}
			}

			Object res = invokeJsMethod(jsObjects.get(namespace), name, args);
			return res==null ? "null" : (res instanceof String) ? JSONObject.quote((String)res) : (res instanceof Collection) ? new JSONArray((Collection) res).toString() : (res instanceof Map) ? new JSONObject((Map)res).toString() : res.toString();
		}
		catch(Exception e) {
			AppLog.logWarn("call error", e);
		}
		return null;
	}

	@Override
	public void destroy() {
		// Cookie sync stops now, while the real destroy runs 2000 ms later on this view's message
		// queue.
		CookieSyncManager.getInstance().stopSync();

		AppLog.info("scheduling webView destruction");
		postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLog.info("destroying webView");
				AppWebView.super.destroy();
			}
		}, 2000);
	}

	public String getDomTree() {
		// Always null from KitKat on, because the dump bindings are never created there.
		if (dumpDomTreeReflect == null || !dumpDomTreeReflect.isBound()) {
			return null;
		}
		// The old file is deleted first so a stale dump is never returned. The caller then sleeps
		// 5 s and reads whatever file exists, so this blocks its thread.
		File finalFile = new File("/sdcard/domTree.txt");
		finalFile.delete();
		try {
			dumpDomTreeReflect.invokeMember(true);
			AppLog.info("scheduled dumpDomTree; waiting 5s");
			Thread.sleep(5000);
		}
		catch(Exception e) {
		}
		return readFile(finalFile);
	}

	public String getRenderTree() {
		// Same flow as getDomTree, for the render tree file.
		if (dumpRenderTreeReflect == null || !dumpRenderTreeReflect.isBound()) {
			return null;
		}
		File finalFile = new File("/sdcard/renderTree.txt");
		finalFile.delete();
		try {
			dumpRenderTreeReflect.invokeMember(true);
			AppLog.info("scheduled dumpRenderTree; waiting 5s");
			Thread.sleep(5000);
		}
		catch(Exception e) {
		}
		return readFile(finalFile);
	}

	@JavascriptInterface
	public String init() {
		// Generates the javascript bridge: every registered object gets a wrapper for each of its js_ methods,
		// which calls __webview.call(objName, fnName, JSON args) and turns function arguments into callbacks.
		StringBuilder js = new StringBuilder();
		// cbAt starts at a random value below 1<<30, since 31-1 binds first. cbs maps ids to page
		// functions; _androidCall runs one with its arguments, and _androidCleanup deletes one.
		// wrap replaces function arguments, and function-valued properties of object arguments,
		// with "_androidCb_<id>", then JSON.parses the string call returns.
		js.append("(function() { var cbAt=0|Math.random()*(1<<31-1),cbs={}; window._androidCall = function(cb,args) { cbs[cb] && cbs[cb].apply(self,args); }; window._androidCleanup = function(cb) { delete cbs[cb]; }; var wrap=function(name,func) { return function() { return JSON.parse(__webview.call(name,func,JSON.stringify([].map.call(arguments,function(a) { if (typeof a=='function') { cbs[++cbAt]=a; a=\"_androidCb_\"+cbAt; } else if (typeof a=='object') { for(var k in a) { if(typeof a[k]=='function') {cbs[++cbAt]=a[k]; a[k]=\"_androidCb_\"+cbAt;}} }; return a; })))); }; };");
		for(Map.Entry entry : (Set<Map.Entry>)jsObjects.entrySet()) {
			js.append("window[" + JSONObject.quote((String)entry.getKey()) + "]={");
			Set<String> names = new HashSet<String>();
			for(Method method : entry.getValue().getClass().getMethods()) {
				// The names set keeps overloads from making duplicate keys. The prefix is
				// stripped, so js_getUser becomes getUser.
				if (!names.contains(method.getName()) && method.getName().startsWith("js_")) {
					js.append(JSONObject.quote(method.getName().substring(3)) + ":wrap(" + JSONObject.quote((String)entry.getKey()) + "," + JSONObject.quote(method.getName().substring(3)) + "),");
					names.add(method.getName());
				}
			}
			js.append("};");
		}
		js.append("})();");
		AppLog.debug("init js=" + js);
		return js.toString();
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		AppLog.info("onSizeChanged w="+w+", h="+h+", oldw="+ow+", oldh=" + oh);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only from Jelly Bean up to KitKat: a copy of the event goes to the core thread as
		// message 1, and the input dispatcher is told webkit doesn't want touch events. The event
		// still reaches super below either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				if (this.nativeTouchReflect!=null && this.nativeTouchReflect.isBound()) {
					eventHandler.obtainMessage(1, MotionEvent.obtain(event)).sendToTarget();
					this.wantsTouchEventsReflect.invokeMember(false);
				}
				else {
					AppLog.warn("wkTouchEvent failed to bind; fallback");
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Holds a page callback id. Extending JSONObject lets call store it as a value inside a parsed
	 * argument object.
	 */
	public static class JsFunction extends JSONObject
	{
		final AppWebView webView;
		String callbackId;

		JsFunction(AppWebView view, String callbackId)
		{
			this.webView = view;
			this.callbackId = callbackId;
		}

		/**
		 * Converts nested Maps recursively. Keys are cast to String, so any other key type throws,
		 * and call logs it.
		 */
		private JSONObject toJsonObject(Map map) throws JSONException
		{
			JSONObject res = new JSONObject();
			for (Object key : map.keySet())
			{
				Object value = map.get(key);
				if (value != null && value instanceof Map)
				{
					res.put((String)key, toJsonObject((Map)value));
				}
				else
				{
					res.put((String)key, value);
				}
			}
			return res;
		}
	
		/**
		 * U+2028 and U+2029 are legal unescaped in JSON but end a line in older JavaScript source,
		 * so they are escaped before the array is pasted into script. For example, call("ok", 3)
		 * with id "7" runs _androidCall("7",["ok",3]);
		 */
		public void call(final Object... args)
		{
			try
			{
				JSONArray array = new JSONArray();
				for (int i = 0; i < args.length; i++)
				{
					if (args[i] instanceof Map)
					{
						array.put(toJsonObject((Map)args[i]));
					}
					else
					{
						array.put(args[i]);
					}
				}
				String js = array.toString()
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
				String jsCall = "_androidCall(" + JSONObject.quote(callbackId) + "," + js + ");";
				webView.runJavascript(jsCall);
			}
			catch (Exception e)
			{
				AppLog.logError("AppWebView.call exception", e);
			}
		}

		@Override
		public void finalize()
		{
			String jsCleanup = "_androidCleanup(" + JSONObject.quote(callbackId) + ");";
			webView.runJavascript(jsCleanup);
		}
	}

	/**
	 * Resolves slash-separated paths of fields and methods from root, binding to the first path
	 * that resolves fully. For example, "mProvider/mWebViewCore/mNativeClass" reads mProvider from
	 * root, then mWebViewCore from that, and binds field mNativeClass with the core object as
	 * target.
	 */
	public static class ReflectXS
	{
		Object root;
		String[] paths;

		Object target;
		AccessibleObject member;
		String boundPath;

		public ReflectXS(Object root, String... paths)
		{
			this.root = root;
			this.paths = paths;
			bind();
		}

		public Object invokeMember(Object... args)
		{
			// Assumes a Method was bound. A Field or unbound state fails inside the try, and the
			// error is logged and null returned.
			try
			{
				return ((Method)member).invoke(target, args);
			}
			catch (Exception e)
			{
				AppLog.logError("unable to invoke(" + Arrays.toString(args) + ") on " + toString(), e);
				return null;
			}
		}

		public boolean isBound()
		{
			return target != null && member != null;
		}

		public Object getMemberValue()
		{
			try
			{
				// Assumes a Field was bound; failure is logged and gives null.
				return ((Field)member).get(target);
			}
			catch (Exception e)
			{
				AppLog.logError("unable to get() on " + toString(), e);
				return null;
			}
		}

		public void bind()
		{
			// Cleared first, so a failed rebind leaves isBound() false instead of keeping an old
			// binding.
			target = null;
			member = null;
			for (int i = 0; i < paths.length; i++)
			{
				String path = paths[i];
				Object object = root;
				String[] names = path.split("/");
				for (int y = 0; y < names.length && object != null; y++)
				{
					boolean isLast = y == names.length - 1;
					String name = names[y];
					boolean isMethod = false;

					// See if this name has a method signature. It's that bit in () if so, comma separated class names
					Class<?>[] types = new Class[0];
					{
						int openAt = name.indexOf('(');
						int closeAt = name.indexOf(')');
						// openAt > 0 requires a name before "(". "foo()" is a no-argument method,
						// which is invoked to descend when it is not the last segment.
						if (openAt > 0 && closeAt > openAt)
						{
							isMethod = true;
							String typeList = name.substring(openAt + 1, closeAt).trim();
							name = name.substring(0, openAt);
							if (typeList.length() > 0)
							{
								String[] typeNames = typeList.split(",");
								types = new Class[typeNames.length];
								try
								{
									for (int x = 0; x < typeNames.length; x++)
									{
										String typeName = typeNames[x].trim();
										Class<?> type = primitiveTypes.get(typeName);
										if (type != null)
										{
											types[x] = type;
										}
										else
										{
											// A class name that can't be found throws
											// RuntimeException, which escapes the ReflectXS
											// constructor.
											types[x] = Class.forName(typeName);
										}
									}
								}
								catch (Exception e)
								{
									throw new RuntimeException(e);
								}
							}
						}
					}

					// Look up the jvm member, maybe finding it in a parent class.
					Class<?> klass = object.getClass();
					AccessibleObject found = null;
					// Walks up the superclasses because getDeclared* finds only members declared
					// on that exact class, private ones included.
					while (klass != null && found == null)
					{
						try
						{
							found = isMethod ? klass.getDeclaredMethod(name, types) : klass.getDeclaredField(name);
							found.setAccessible(true);
						}
						catch (NoSuchFieldException e)
						{
							// silence
						}
						catch (NoSuchMethodException e)
						{
							// more silence
						}
						klass = klass.getSuperclass();
					}

					// Three options now
					// 1. Didnt find anything; try the next path
					// 2. Found the last method or field; bound
					// 3. Found an intermediate method or field; descend into its value
					if (found == null)
					{
						// Abandons this path and tries the next. A null intermediate value also
						// ends the inner loop, via its object != null test, without binding.
						break;
					}
					if (isLast)
					{
						member = found;
						target = object;
						boundPath = path;
						return;
					}
					try
					{
						// If this is a method then invoke it, else grab the field value.
						object = isMethod ? ((Method)found).invoke(object) : ((Field)found).get(object);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}

		@Override
		public String toString()
		{
			if (!isBound())
			{
				// An unbound instance is described by its first path only.
				return "[ReflectXS/not-found, first-path=" + paths[0] + "]";
			}
			else
			{
				return "[ReflectXS/" + target.getClass().getSimpleName() + "." + (member instanceof Field ? ((Field)member).getName() : ((Method)member).getName()) + "]";
			}
		}

		/**
		 * Class.forName can't resolve primitive spellings such as "int" or "int[]", so these are
		 * looked up here first.
		 */
		private static Map<String,Class<?>> primitiveTypes = new HashMap<String,Class<?>>();

		static
		{
			primitiveTypes.put("boolean", Boolean.TYPE);
			primitiveTypes.put("byte", Byte.TYPE);
			primitiveTypes.put("short", Short.TYPE);
			primitiveTypes.put("char", Character.TYPE);
			primitiveTypes.put("int", Integer.TYPE);
			primitiveTypes.put("long", Long.TYPE);
			primitiveTypes.put("float", Float.TYPE);
			primitiveTypes.put("double", Double.TYPE);
			primitiveTypes.put("boolean[]", (new boolean[0]).getClass());
			primitiveTypes.put("byte[]", (new byte[0]).getClass());
			primitiveTypes.put("short[]", (new short[0]).getClass());
			primitiveTypes.put("char[]", (new char[0]).getClass());
			primitiveTypes.put("int[]", (new int[0]).getClass());
			primitiveTypes.put("long[]", (new long[0]).getClass());
			primitiveTypes.put("float[]", (new float[0]).getClass());
			primitiveTypes.put("double[]", (new double[0]).getClass());
		}
	}
}
