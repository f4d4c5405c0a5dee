package im.happening.android;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
class AppWebView$JsFunction extends JSONObject
{
	final AppWebView webView;
	String callbackId;

	AppWebView$JsFunction(AppWebView view, String callbackId)
	{
		this.webView = view;
		this.callbackId = callbackId;
	}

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
