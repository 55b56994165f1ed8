/*
 * Hosts a full-screen WebView that loads a reward list page from a URL built from manifest
 * meta-data, a device ID, the package version code and the locale language, and exposes this
 * activity to page JavaScript under the name "reward". The page's fetch, fetchOut and
 * sendLoginReward calls run a request on a new thread and parse the XML reply with MsnRssParser.
 * Reward lists go to an optional OnGetRewardListener, and the server's title is posted to
 * mHandler, which shows it in an alert on the main thread. A ProgressDialog stays up while a page
 * or request is loading. fetch and fetchOut are throttled per key through the "reward"
 * SharedPreferences file.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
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

import cn.solrelin.util.EMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RewardActivity extends Activity {

	/**
	 * SharedPreferences file that maps each recive key to the time, in milliseconds, when
	 * checkTime last let it through.
	 */
	private static final String 		PRE_FILE = "reward";
	
	public static final String 			LOG_REWARD = "em_reward";
	
	private static final String			INTERFACE_NAME = "reward";
	
	/**
	 * The what code for mHandler messages; handleMessage shows msg.obj as an alert title.
	 */
	private static final int			MSG_SHOW_ALERT = 1000;
	
	/**
	 * Values that checkPackage puts into the final %d of the outstatus URLs.
	 */
	private static final int			INSTALL_NO = 0;
	private static final int			INSTALL_YES = 1;
	
	/**
	 * Templates filled by String.format, whose argument order must match the placeholders:
	 * URL_LOAD takes device ID, app key, package name, int version code, a fixed string and
	 * language. The two outstatus URLs differ only in their fixed 1 or 2 segment.
	 */
	public static final String	URL_LOAD = "http://reward.solrelin.cn/list/%s/%s/%s/%d/%s/%s/1";
	public static final String	URL_FETCH = "http://reward.solrelin.cn/reward/%s/%s/%s/%s/%d/%s/%s";
	public static final String	URL_DOWNLOAD_OUT = "http://reward.solrelin.cn/outstatus/%s/%s/%s/1/%d";
	public static final String	URL_FETCH_OUT = "http://reward.solrelin.cn/outstatus/%s/%s/%s/2/%d";
	public static final String	URL_SHENGDANCHOUJIANG = "http://help.solrelin.cn/activity/loginaward/getLoginAward.php?game=%s&id=%s";
	/**
	 * Stays null until setOnGetRewardListener is called; in that case rewards are only reflected
	 * in the alert text.
	 */
	private OnGetRewardListener 		mListener;
	/**
	 * Read from the manifest "debug" meta-data; it only gates logging of the built URLs.
	 */
	private boolean									bDebug;

	private String	sAppKey;
	private String	sDeviceId;
	private String	sLanguage;
	/**
	 * Keeps 0 if the package lookup fails, and that 0 is then sent in the URLs.
	 */
	private int			iVersion;
	
	private WebView 		web;
	private ProgressDialog 		dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("qq", ""+System.currentTimeMillis());
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		// sAppKey and bDebug come from manifest meta-data; a NameNotFoundException is only
		// printed, which leaves sAppKey null and bDebug false.
		ApplicationInfo info = null;
		try
		{
			info = this.getPackageManager().getApplicationInfo
					(this.getPackageName(), 
							PackageManager.GET_META_DATA);
			
			Bundle metaData = info.metaData;
			
			sAppKey = metaData.getString("appKey");
			bDebug = metaData.getBoolean("debug");
		}
		catch(NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());
		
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
		
		// Two-letter code such as "zh" or "ja"; it picks the message language in checkTime and
		// onReceivedError and is sent to the server.
		sLanguage = java.util.Locale.getDefault().getLanguage();
		
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(false);
		
		// Page JavaScript can call the annotated methods only because JavaScript was enabled
		// above.
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(mClient);

		// Must run before load() and before any dialog access, because dialog is null until
		// initLoadingDlg sets it.
		initLoadingDlg();
		
		load();
		
		// The isFinishing check keeps the dialog from being shown on an activity that is being
		// torn down.
		if(!dialog.isShowing() && !RewardActivity.this.isFinishing())
		{
			dialog.show();
		}
	}
	
	/**
	 * After checkTime lets recive through, one background thread first reports whether packageName
	 * is installed (segment 2 of the outstatus URL) and then requests the reward, so the report
	 * always comes before the fetch.
	 */
	@JavascriptInterface
	public void fetchOut(final String recive, final String packageName)
	{
		if(!checkTime(recive))
		{
			if(!dialog.isShowing() && !RewardActivity.this.isFinishing())
			{
				dialog.show();
			}
			
			new Thread()
			{
				public void run() 
				{
					super.run();
					
					String sURL = String.format(URL_FETCH_OUT, sDeviceId, recive, packageName, checkPackage(packageName));
					// The connect result is only logged; the reward fetch goes ahead whether or
					// not the report succeeded.
					boolean b = EMUtil.connect(sURL);
					
					if(bDebug)
					{
						Log.v(LOG_REWARD, "url_download_out = " + sURL + "---conenct--" + b);
					}

					getFetchInfo(recive);
				};
				
			}.start();
		}
	
	}
	
	/**
	 * Uses the same throttle and dialog as fetchOut, but requests the reward without any outstatus
	 * report.
	 */
	@JavascriptInterface
	public void fetch(final String recive)
	{
		if(!checkTime(recive))
		{
			if(!dialog.isShowing() && !RewardActivity.this.isFinishing())
			{
				dialog.show();
			}
			
			new Thread()
			{
				public void run() 
				{
					super.run();
					
					getFetchInfo(recive);
				};
				
			}.start();
		}
	
	}
	//声导抽奖接口
	@JavascriptInterface
	public void sendLoginReward(final String game ,final String id)
	{
		// Unlike fetch, this path does not call checkTime, so repeated calls are not throttled;
		// game and id go straight into URL_SHENGDANCHOUJIANG.
		Log.v("qq", "=====sendLoginReward=====");
		if(!dialog.isShowing() && !RewardActivity.this.isFinishing())
		{
			dialog.show();
		}
	new Thread()
		{
			public void run() 
			{
				super.run();
								
				getFetchCJInfo(game,id);
			};
			
		}.start();
	}

	/**
	 * The stored listener is read later from the worker threads in getFetchInfo and
	 * getFetchCJInfo.
	 */
	public void setOnGetRewardListener(OnGetRewardListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * The outstatus report (segment 1) runs on a new thread while downLoad(url) runs at once on
	 * the calling thread, so the two are not ordered.
	 */
	@JavascriptInterface
	public void downLoadOut(final String url, final String code, final String packageName)
	{
		if(!dialog.isShowing() && !RewardActivity.this.isFinishing())
		{
			dialog.show();
		}
		
		new Thread()
		{
			public void run() 
			{
				String sURL = String.format(URL_DOWNLOAD_OUT, sDeviceId, code, packageName, checkPackage(packageName));
				boolean b = EMUtil.connect(sURL);
				
				if(bDebug)
				{
					Log.v(LOG_REWARD, "url_download_out = " + sURL + "---conenct--" + b);
				}

				if(dialog != null && dialog.isShowing() && !RewardActivity.this.isFinishing())
				{
					dialog.cancel();
				}
			};
		
		}.start();
		
		downLoad(url);
	}
	
	/**
	 * Returns INSTALL_YES only when sPackage matches an installed package without FLAG_SYSTEM, so
	 * a preinstalled system app with that name yields INSTALL_NO (0).
	 */
	private int checkPackage(String sPackage)
	{
		List<PackageInfo> pInfos = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);  
		
		for (PackageInfo pInfo : pInfos) 
		{
			if((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{  
				if(pInfo.packageName.equals(sPackage))
				{
					return INSTALL_YES;
				}
			}
		}
		
		return INSTALL_NO;
	}
	
	/**
	 * Returns true to block and false to allow. The time since the stored value for recive decides
	 * the case: under 2000 ms it blocks silently, under 30 minutes it blocks with a localized
	 * alert, and otherwise it allows the request and stores now. The stored default is 0, so a key
	 * never seen before is allowed. Example: stored 10:00:00, a call at 10:00:01 is silent, 10:10
	 * alerts, 10:31 is allowed. Blocked calls do not update the time.
	 */
	private boolean checkTime(final String recive)
	{
		boolean b = true;
		
		final SharedPreferences pref = getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);

		long lLastTime = pref.getLong(recive, 0);
		
		long lCurTime = System.currentTimeMillis();
		
		if(lCurTime - lLastTime < 2 * 1000)
		{
		}
		else if(lCurTime - lLastTime < 30 * 60 * 1000)
		{
			String sTitle = null;
			if(sLanguage.equals("zh"))  
			{  
			    sTitle = "您请求奖励的频率过快, 30分钟内只允许请求一次, 请稍后再尝试!";
			} 
			else if(sLanguage.equals("ja"))
			{
				sTitle = "30分間でワンアプリのボーナスコインしかゲットできません。 しばらく待ってください。";
			}
			else  
			{    
			    sTitle = "You can only claim one reward every 30 minutes, please try again later.";          
			} 
			
			showDialog(sTitle);
		}
		else
		{
			b = false;
			
			SharedPreferences.Editor editor = pref.edit();
			
			editor.putLong(recive, lCurTime);
			
			// commit writes synchronously, so a call that follows at once already sees the new
			// time.
			editor.commit();
		}
		
		return b;
	}
	
	/**
	 * Runs on a worker thread and parses like getFetchInfo, but its IOException branch removes no
	 * preference, because this path never stores one.
	 */
	private void getFetchCJInfo(String game ,String id)
	{
		String sURL = String.format(URL_SHENGDANCHOUJIANG, game, id);

		if(bDebug)
		{
			Log.v(LOG_REWARD, "url_fetch = " + sURL);
		}
		
		URL url;
		try
		{
			url = new URL(sURL);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			MsnRssParser rssParser = new MsnRssParser();
						
			xr.setContentHandler(rssParser);
			
			// The stream is closed in the finally block even if parsing throws; if openStream
			// itself fails, the IOException catch handles it.
			InputStream in = url.openStream();
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			try
			{
				xr.parse(is);
			}
			finally
			{
				in.close();
			}
			RewardIfonItem rewardInfo = rssParser.getRewardInfo();
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			
			// A null item means the parser found no reward info in the reply, so a generic error
			// text is shown.
			if(rewardInfo == null)
			{
				msg.obj = "Connec error!";
			}
			else
			{
				// Only status 1 reaches the listener; the server title is shown whatever the
				// status.
				if(rewardInfo.getStatus() == 1 && mListener != null)
				{
					mListener.onGetReward(rssParser.getRewardList());
				}
				
				msg.obj = rewardInfo.getsTitle();
			}

			mHandler.sendMessage(msg);
		}
		catch(MalformedURLException e)
		{
			// Malformed URL, parser configuration and SAX errors are only printed, with no alert;
			// only IOException tells the user.
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		}
		finally
		{

		    // This runs on every outcome, so the loading dialog never outlives the request.
		    if(dialog != null && dialog.isShowing() && !RewardActivity.this.isFinishing())
			{
				dialog.cancel();
			}
		}
	
	}
	private void getFetchInfo(String recive)
	{
		// Arguments in URL_FETCH order: device ID, app key, recive, own package name, version
		// code, fixed string, language.
		String sURL = String.format(URL_FETCH, sDeviceId, sAppKey, recive, getPackageName(), iVersion, "2.0.6", sLanguage);
		
		if(bDebug)
		{
			Log.v(LOG_REWARD, "url_fetch = " + sURL);
		}
		
		URL url;
		try
		{
			url = new URL(sURL);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			MsnRssParser rssParser = new MsnRssParser();
						
			xr.setContentHandler(rssParser);
			
			InputStream in = url.openStream();
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			try
			{
				xr.parse(is);
			}
			finally
			{
				in.close();
			}
			RewardIfonItem rewardInfo = rssParser.getRewardInfo();
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			
			if(rewardInfo == null)
			{
				msg.obj = "Connec error!";
			}
			else
			{
				if(rewardInfo.getStatus() == 1 && mListener != null)
				{
					mListener.onGetReward(rssParser.getRewardList());
				}
				
				msg.obj = rewardInfo.getsTitle();
			}

			mHandler.sendMessage(msg);
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Drops the time that checkTime stored for recive, so after a network failure the user
			// can retry at once instead of waiting 30 minutes.
			getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE).edit().remove(recive).commit();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		}
		finally
		{

		    if(dialog != null && dialog.isShowing() && !RewardActivity.this.isFinishing())
			{
				dialog.cancel();
			}
		}
	}
	/**
	 * Back while the dialog shows cancels it and finishes the activity, returning true to consume
	 * the key; other keys go on to the dialog.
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
				
				RewardActivity.this.finish();
				
				b = true;
			}
			
			return b;
		}
	};
	
	/**
	 * Created during construction on the main thread, so worker threads post here to show alerts
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler()
	{ 
	     public void handleMessage(Message msg) 
	     { 	           
	    	 if(msg.what == MSG_SHOW_ALERT)
		     {
	    		showDialog((String) msg.obj);
		     }
		}
	};

	/**
	 * The message becomes the alert title; the OK button has no listener and only dismisses.
	 */
	private void showDialog(String sTitle)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(RewardActivity.this);
		
		alert.setTitle(sTitle);
		
		alert.setPositiveButton("OK", null);
		
		alert.show();
	}
	
	/**
	 * Hands url to whichever app handles ACTION_VIEW, typically a browser or store.
	 */
	@JavascriptInterface
	public void downLoad(String url)
	{
		if(bDebug)
		{
			Log.v(LOG_REWARD, "url_download = " + url);
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	private WebViewClient mClient = new WebViewClient() {
		
		@Override 
	  public void onPageFinished(WebView view, String url) 
	  {
	    super.onPageFinished(view, url);
	    
	    try {

			// Hides the loading dialog once the page is done; any exception while doing so
			// finishes the activity.
			if(RewardActivity.this.dialog != null && RewardActivity.this.dialog.isShowing() && !RewardActivity.this.isFinishing())
			  	  dialog.cancel();
			  
		} catch (Exception e) {
			e.printStackTrace();
			RewardActivity.this.finish();
		}
	  }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Replaces the failed page with a centered, localized offline message that a script
			// writes in.
			String sAdData = null;
			if(sLanguage.equals("zh"))  
			{
				sAdData = "无法连接到互联网";
			} 
			else if(sLanguage.equals("ja"))
			{
				sAdData = "ネットワークに接続していません";
			}
			else  
			{    
				  sAdData = "Unable to connect to the Internet";          
			} 
			
			// The text sits inside a double-quoted JavaScript literal, so the messages chosen
			// above must not contain double quotes.
			sAdData = "<script>document.write(\"<div style='text-align:center'>" + sAdData + "</div>\");</script>";

			web.loadDataWithBaseURL("", sAdData, "text/html", "utf-8", "");
		}
	};
	
	private void initLoadingDlg()
	{
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);  
		// Back reaches mKey first, so it finishes the activity instead of only dismissing the
		// dialog.
		dialog.setCancelable(true);  
		dialog.setOnKeyListener(mKey);
	}
	
	private void load()
	{
		// The page URL uses the same device, app, version and language values as the fetch URL.
		String sURL = String.format(URL_LOAD, sDeviceId, sAppKey, getPackageName(), iVersion, "2.0.6", sLanguage);
		
		if(bDebug)
		{
			Log.v(LOG_REWARD, "url_load = " + sURL);
		}
	
		web.loadUrl(sURL);
	}
}
