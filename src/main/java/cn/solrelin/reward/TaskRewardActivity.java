/*
 * Shows a WebView page whose URL is built from the manifest app key, a UDID and a channel, with
 * the MD5 hex of the app key as the user agent. getLeidianReward is exposed to page script as
 * "reward". That call fetches JSON on a worker thread, splits its rewards string into RewardItems
 * for an optional listener, and posts the "info" text to mHandler, which shows it as a toast.
 * Loading the marker URL used by the offline page's back link closes the activity.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.solrelin.util.EMUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

public class TaskRewardActivity extends Activity {

	public static final String 			LOG_CHOUJIANG = "em_task";
	
	private static final String			INTERFACE_NAME = "reward";
	
	/**
	 * Message codes for mHandler: show a toast, stop loading and finish, and show the loading
	 * dialog.
	 */
	private static final int			MSG_SHOW_ALERT = 1000;
	private static final int			MSG_DIALOG_DIS = 1002;
	private static final int			MSG_DIALOG_SHOW = 1003;
	
	/**
	 * Placeholders in order: app key, device ID, channel.
	 */
	public static final String	URL_LOAD = "http://gameact.solrelin.cn/index.php?action=Activity.newindex&game=%s&id=%s&channel=%s";
	private OnGetRewardListener 		mListener;
	private boolean									bDebug;

	private String	sAppKey;
	private String	sDeviceId;
	private String	sLanguage;
	private String  sChannel;
	private int			iVersion;
	
	private WebView 		web;
	private ProgressDialog 		dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("qq", ""+System.currentTimeMillis());
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		ApplicationInfo info = null;
		try
		{
			info = this.getPackageManager().getApplicationInfo
					(this.getPackageName(), 
							PackageManager.GET_META_DATA);
			
			Bundle metaData = info.metaData;
			
			sAppKey = metaData.getString("appKey");
			bDebug = metaData.getBoolean("debug");
			// Channel comes from the "EMChannel" meta-data and stays null if the lookup fails.
			sChannel = metaData.getString("EMChannel");
		}
		catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		// Uses EMUtil.getUDID, where RewardActivity uses getDeviceID.
		sDeviceId = EMUtil.getUDID(getApplicationContext());
		
		iVersion = 0;
		try
		{
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			iVersion = packageInfo.versionCode;
		}
		catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		sLanguage = java.util.Locale.getDefault().getLanguage();
		
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(false);

		// If sAppKey is null, getBytes throws inside Md5's try block, so Md5 returns null.
		ws.setUserAgentString(Md5(sAppKey));
		
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(mClient);

		initLoadingDlg();
		
		load();
		
		if(!dialog.isShowing())
		{
			dialog.show();
		}
	}

	/**
	 * Back while the dialog shows cancels it and closes the activity; other keys are not consumed.
	 */
	private DialogInterface.OnKeyListener 	mKey = new DialogInterface.OnKeyListener()
	{
		
		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) 
		{
			boolean b = false;
			
			if(keyCode == KeyEvent.KEYCODE_BACK && dialog != null && dialog.isShowing())
			{
				dialog.cancel();
				
				TaskRewardActivity.this.finish();
				
				b = true;
			}
			
			return b;
		}
	};
	
	private WebViewClient mClient = new WebViewClient() {
		
		// Any URL that contains the marker posts MSG_DIALOG_DIS, which stops loading and finishes
		// the activity; other URLs get the default handling.
		@Override 
	  public boolean shouldOverrideUrlLoading(WebView view, String url)
	  {
		  boolean bReturn;
		  //判断是否是特殊的URL
		  if(url.contains("http://solrelin_xiaosan/")) 
		  {
			  mHandler.sendEmptyMessage(MSG_DIALOG_DIS);
			  
			  bReturn = false;
		  }
		  else 
		  {
			  bReturn = super.shouldOverrideUrlLoading(view, url);
		  }
		  return bReturn;
	  }
		
		@Override 
	  public void onPageFinished(WebView view, String url) 
	  {
	    super.onPageFinished(view, url);
	    
		    	if(dialog != null && dialog.isShowing())
			  	  dialog.cancel();
	  }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Sets the encoding so the Chinese offline text renders; its link points at the marker
			// URL that closes the activity.
			view.getSettings().setDefaultTextEncodingName("UTF-8");  
			view.loadDataWithBaseURL(null, "断网提示:\n请链接网络或更换更好的网络环境~~<a href='http://solrelin_xiaosan/'>返回</a>", "text/html", "UTF-8",null); 

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};
	
	private void initLoadingDlg()
	{
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);  
		dialog.setCancelable(true);  
		dialog.setOnKeyListener(mKey);
	}
	
	private void load()
	{
		String sURL = String.format(URL_LOAD, sAppKey, sDeviceId, sChannel);
		
		if(bDebug)
		{
			Log.v(LOG_CHOUJIANG, "url_load = " + sURL);
		}
	
		web.loadUrl(sURL);
	}
	
	/**
	 * JavaScript bridge calls arrive off the UI thread, so the dialog is shown through mHandler
	 * and the fetch runs on a new thread.
	 */
	@JavascriptInterface
	public void getLeidianReward(final String url)
	{ 
		mHandler.sendEmptyMessage(MSG_DIALOG_SHOW);
		
		new Thread()
		{
			public void run() 
			{
				super.run();

				getFetchInfo(url);
				
			};
			
		}.start();//启动线程
	}
	
	/**
	 * Expects JSON like {"status":200,"info":"...","data":{"rewards":"1_100|2_5"}}, which yields
	 * items (type 1, count 100) and (type 2, count 5). A non-200 HTTP reply posts nothing. A
	 * missing key, a non-numeric part or an entry without "_" throws, and the catch shows the
	 * error toast.
	 */
	private void getFetchInfo(String surl)
	{
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(surl);
			conn = (HttpURLConnection)url.openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int len;
				while((len = is.read(data)) != -1)
				{
					bos.write(data, 0, len);
				}
				// Decodes with the platform default charset.
				String result = bos.toString();
				is.close();
				
				JSONObject dataJson = new JSONObject(result);
				int status = dataJson.getInt("status");	
				
				JSONObject dataObject = dataJson.getJSONObject("data");
				String rewards = dataObject.getString("rewards");
				String info = dataJson.getString("info");	
				
				ArrayList<RewardItem> arrReward = new ArrayList<RewardItem>();
				
				String[] sourceStrArray = rewards.split("\\|"); 
				for (int i = 0; i < sourceStrArray.length; i++) 
				{
					String[] itemArray = sourceStrArray[i].split("_"); 
					RewardItem item = new RewardItem();
					item.setType(Integer.valueOf(itemArray[0]));
					item.setCount(Integer.valueOf(itemArray[1]));
					arrReward.add(item);
				}
				
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_SHOW_ALERT;
				
				if(result.equals(""))
				{
					msg.obj = "Connec error!";
				}
				else
				{
					// Only status 200 reaches the listener; info is shown as a toast whatever the
					// status.
					if(status == 200 && mListener != null)
					{
						mListener.onGetReward(arrReward);
					}
					
					msg.obj = info;
				}

				mHandler.sendMessage(msg);
				
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		}
		finally
		{
			// Disconnects and cancels the dialog on every path, including a non-200 reply.
			if(conn != null)
				conn.disconnect();
			if(dialog != null && dialog.isShowing())
			  	  dialog.cancel();
		}
		
		if(bDebug)
		{
			Log.v(LOG_CHOUJIANG,"url_fetch = " + surl);
		}
	
	}
	
	/**
	 * Created on the main thread, so its toasts and finish() calls run there.
	 */
	private Handler mHandler = new Handler()
	{ 
	     public void handleMessage(Message msg) 
	     { 	           
	    	 if(msg.what == MSG_SHOW_ALERT)
		     {
	    		showDialog((String) msg.obj);
		     }
	    	 else if(msg.what == MSG_DIALOG_DIS)
	    	 {
	    		 TaskRewardActivity.this.web.stopLoading();
	    		 TaskRewardActivity.this.finish();
	    	 }
	    	 else if(msg.what == MSG_DIALOG_SHOW)
	    	 {
	    		 if(!dialog.isShowing())
	 			{
	 				dialog.show();
	 			}
	    	 }
		}
	};
	
	private void showDialog(String sTitle)
	{
		// Long toast, unlike RewardActivity's alert.
		Toast.makeText(this, sTitle, Toast.LENGTH_LONG).show(); 

	}
	
	public void setOnGetRewardListener(OnGetRewardListener listener)
	{
		mListener = listener;
	}

	/**
	 * Returns the 32-character uppercase hex of the MD5 digest of the default-charset bytes, or
	 * null on any exception.
	 */
	private static String Md5(String plainText) {
		 char[] str = {'0','1', '2', '3', '4', '5','6', '7', '8', '9',  
		                'A', 'B', 'C', 'D', 'E', 'F' };
		 try {  
			 byte[] btInput = plainText.getBytes();
	       
	         // 获得MD5摘要算法的 MessageDigest 对象
	         MessageDigest mdInst = MessageDigest.getInstance("MD5");
	         
	         //使用指定的字节更新摘要
	         mdInst.update(btInput);
	         
	         // 获得摘要
	         byte[] md = mdInst.digest();
	         
	         // 把摘要转换成十六进制的字符串形式
	         int j = md.length;
	         char tmp[] = new char[j * 2];
	         int k = 0;
	         for (int i = 0; i < j; i++) {
	             byte byte0 = md[i];
	             // Example byte -1: byte0>>>4 gives 0x0FFFFFFF after int promotion, and & 0xf
	             // makes 15, so 'F'; the low nibble also gives 'F'.
	             tmp[k++] = str[byte0>>>4 & 0xf]; 
	             tmp[k++] = str[byte0 & 0xf]; 
	         }             
	         return new String(tmp); 
		 } catch (Exception e) {  
		         e.printStackTrace(); 
		         
		 }
		 return null;
	}
}
