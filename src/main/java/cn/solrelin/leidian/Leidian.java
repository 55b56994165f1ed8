/*
 * The main Cocos2dx game activity. It links Java services to native game code: the static helpers
 * reach the single live activity through instance and post message codes to handler. On the main
 * thread, handler shows the quit dialog, toasts and web pages. A code equal to a product id starts
 * a payment whose outcome goes back to native code through jnicallback. onCreate must run before
 * any helper, because they all dereference instance.
 */
package cn.solrelin.leidian;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.checkversion.CheckVersion;
import cn.solrelin.util.EMUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Leidian extends Cocos2dxActivity {
	/**
	 * Set in onCreate; every static helper and TransJNI's callers depend on it being non-null.
	 */
	public static Leidian instance;
	/**
	 * Holds the VedioActivity intent only on devices that pass detectOpenGLES20; otherwise it
	 * keeps its earlier value.
	 */
	public static Intent intent;
	private String mPageName = "Leidian";
	// 为true时不走支付,直接模拟支付成功
	private static final Boolean JIFEIDEBUG = false;
	/**
	 * Number of product entries the handler scans; PRO_ID, PAY_RMB and PAY_CODE_MM must each hold
	 * at least this many entries, in the same order.
	 */
	private static final int JIFEICOUNT = 21;
	public Cocos2dxGLSurfaceView mGLView;
	/**
	 * Product ids double as message codes, so none may equal a control code handled by the switch
	 * (101, 100, 999, 998, 997, 988, 9999, 800), or it would never reach the payment branch.
	 */
	public  int[] PRO_ID = {
		133009, 133010,
		133011, 133012, 
		133024, 133025, 
		133026, 133027, 
		133028,	133029,
		133030, 133031, 
		133032,
		133033,
		133034,
		133036, 133037, 
		133038, 133039, 
		133040, 133041
		};
	/**
	 * Amount passed to pay for the product at the same index in PRO_ID, e.g. index 3 (133012)
	 * passes 1000.
	 */
	public  int[] PAY_RMB = {200, 400, 600, 1000, 
			200, 200, 200, 1500,
			1500, 10, 100, 800, 
			900, 2900, 400,
			2000, 1800,2000, 2500, 
			2500, 2900};
	
	public  String[] PAY_CODE_MM = {
			"30000891907001", "30000891907002",
			"30000891907003", "30000891907004", 
			"30000891907005", "30000891907006", 
			"30000891907007", "30000891907008", 
			"30000891907009", "30000891907010",
			"30000891907011","30000891907012",
			"30000891907013","30000891907014",
			"30000891907015",	"30000891907017", "30000891907018",
			"30000891907019", "30000891907020", 
			"30000891907021", "30000891907022"};
	
	public  String[] PAY_CODE_UNICOM = {"009", "010",
			"011", "012", 
			"029", "030", 
			"031", "032", 
			"033", "018", 
			"034", "035",
			"036",
			"037",
			"038",
			"040", "039",
			"041","042","043",
			"044"};
	public  String[] PAY_CODE_SMS = {"5069896", "5069897", "5069898", "5069899", 
			"5086090", "5086091", "5086092", "5086093", 
			"5086094", "0", "5137164", "5137165", 
			"5137166",	"5137167", "5144482", "5144484", "0", "0", "0", "0", "0"};
	
	public String[] PAY_NAME = {"200钻石", "500钻石", "1000钻石", "2000钻石", "绝境复活", "必杀绝技", 
			"量子护盾", "自由战神解锁", "重生大礼包",
			"新手礼包", "特惠礼包", "强化礼包", "豪华礼包", "土豪金礼包", "BOSS模式解锁", "战神礼包", "周卡",
			"雷电魔神解锁","魔神礼包","黄金魔神解锁","黄金礼包"};
	
    static {
        // Loads the native game library when the class loads, before any native method declared
        // here can be called.
        System.loadLibrary("cocos2dcpp");
    }
	
    public void UMStatistics(int iIndex)
    {
    	// Reports the index to Umeng analytics as an event whose id is the index written as text.
    	MobclickAgent.onEvent(this,""+iIndex);
    }
    
    public void resultInfo(String sInfo)
    {
    }
    
    /**
     * Posts the product id as the message code with sInfo under "data", after 50 ms; the default
     * branch of handler then starts the payment on the main thread.
     */
    public static void doJifei(int iIndex, String sInfo)
    {
        Message msg = instance.handler.obtainMessage();
        Bundle dataBundle = new Bundle();
        dataBundle.putString("data", sInfo);
        
        msg.what = iIndex;
        msg.setData(dataBundle);
        instance.handler.sendMessageDelayed(msg, 50);
    }
    
    public static void doReactive(int iIndex)
    {
        // Forwards any control code or product id to handler after 50 ms, e.g. 101 opens the quit
        // dialog.
        instance.handler.sendEmptyMessageDelayed(iIndex, 50);
        
    }
    
    public static void doReactive(String smsg)
    {
    	
    	// Code 9999 makes handler show smsg as a long toast.
    	Message msg = new Message();
        msg.what = 9999;
        Bundle data = new Bundle();
        data.putString("msg", smsg);
        msg.setData(data);
        
        instance.handler.sendMessageDelayed(msg, 50);
    }
    
    public void playVideo(){
    	// Starts the VedioActivity intent saved in onCreate.
    	instance.startActivity(intent);
    }
    
    public void toQuitGame(){
    	// Only opens the quit dialog; the game quits after the user confirms with code 100.
    	handler.sendEmptyMessage(101);
    }
    /**
     * Returns the installed versionCode as text, e.g. 12 becomes "12".
     */
    public static String getAppVersionCode(){
    	 PackageInfo info = null;
         PackageManager manager = instance.getPackageManager();
        
			try {
				 info = manager.getPackageInfo(instance.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        
         return String.valueOf(info.versionCode);
    }
    /**
     * Sends the score with a blocking HTTP GET on the calling thread, using the device id as both
     * id and name; it only logs a 200 reply, and errors are printed and swallowed.
     */
    public void upScore(final int iScore, final int iDifficulty) {
        
        String uuId = getUDID();
        String appKey = getAPPKEY();
        String url = "http://rank.example/service/setusernews.php?id=" + uuId + "&name=" + uuId 
                + "&top=" + iScore + "&difficulty=" + iDifficulty + "&game=" + appKey + "&sort=desc";

        try {
            URL aURL_setScore = new URL(url);
            
            HttpURLConnection conn = (HttpURLConnection) aURL_setScore.openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.v("qq", "updata over !");
            }
            conn.disconnect();
             
        } catch (MalformedURLException e) {
        	
            e.printStackTrace();
        } catch (IOException e) {
           
            e.printStackTrace();
        }
    }
    
    public void doRank(int iDifficulty)
    {
        
        // Builds the ranking query for the first page of 20 entries and hands WebActivity the base
        // address and this query as two separate extras.
        String data = "id=" + getUDID() + "&difficulty=" + iDifficulty + "&sort=desc&game=" + getAPPKEY() + "&page=1&display=20&packages="+ instance.getPackageName();
       
        Intent rankIntent = new Intent(instance, WebActivity.class);
        rankIntent.putExtra("url", "http://rank.example/app/leidian.php?");
        //增加一个传递参数
        rankIntent.putExtra("data", data);
        instance.startActivity(rankIntent);
    }
    
    /**
     * Builds a feedback address and opens it in WebActivity via code 988. With iTop 0 the address
     * packs device data into path segments: device id, app key, package, version, serial, screen
     * size, model, OS release, SIM operator and device id from TelephonyManager. Any other value
     * gives a short query with only app key and device id.
     */
    public static void openUrlFanKui(int iTop)
    {
        String uuId = getUDID();
        String appKey = getAPPKEY();
        String tmSerial, responseBody="" ,versionCode= "" ;
        TelephonyManager tm;
        versionCode = getAppVersionCode();
        tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);

    	// The serial segment is this fixed literal, not read from the device.
    	tmSerial = "121324242";
    	DisplayMetrics dm = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String tmFenbianlv = (dm.widthPixels + "x" + dm.heightPixels);
    	String strSimOperator = tm.getSimOperator();
		// An empty or null SIM operator is replaced with "46003", so the path never gets an empty
		// segment.
		if(strSimOperator ==null||strSimOperator.equals("")){
			strSimOperator = "46003";
		}
		
		if(iTop == 0)
    	{
			responseBody = "http://app.example/feedback/"
    	                + uuId + "/" + appKey + "/" + "cn.solrelin.game.leidian" 
    	                + "/" + versionCode + "/" + 0 + "/" + tmSerial 
    	                + "/" + tmFenbianlv+"/" 
    	                + Build.MODEL + "/"+ Build.VERSION.RELEASE +"/"
    	                + strSimOperator + "/" 
    	                + "1.0" + "/" +tm.getDeviceId();

    	}
    	else
    	{
    	    
    	    responseBody = "http://app.example/feedback/my.php?"
    	            + "app=" +appKey +"&dv=" + uuId ;
    	}
    	
    	String data = "";
    	
    	
    	// Posts code 988 straight away; the data extra is always empty here.
    	Message msg = instance.handler.obtainMessage();
        msg.what = 988;
        Bundle b= new Bundle();// 存放数据
        b.putString("url", responseBody); //组数据
        b.putString("data", data);
        msg.setData(b);
        instance.handler.sendMessage(msg);
        
    }
    
    public static Leidian getInstance()
    {
        return instance;
    }

    private native void jnicallback(int KP_coid);
    private native void finishDuijiang(String mString);
    private native void webout();//网页
    private native void weboutHuodong();//网页
    private native void quitGame(int arg1,int arg2);
    
    
    /**
     * Created with the activity on the main thread, so every posted message is handled there,
     * whatever thread sent it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         
            super.handleMessage(msg);
            int iJifei;
            switch (msg.what) {
            // The dialog's confirm button posts code 100 to quit; its cancel button only dismisses
            // the dialog.
            case 101:
            	AlertDialog.Builder builder = new AlertDialog.Builder(Leidian.this);
            	builder.setMessage(getString(R.string.quitgame_title));
            	builder.setTitle(getString(R.string.quitgame_tishi));
            	builder.setPositiveButton(getString(R.string.queren),
            			new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								handler.sendEmptyMessage(100);
							}
						});
            	builder.setNegativeButton(getString(R.string.quxiao),
            			new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
            	AlertDialog alert = builder.create();
            	alert.show();
               
            	break;
            // Tells native code the game is quitting, then finishes the activity and ends the
            // process.
            case 100:
            	quitGame(1,221);
            	Leidian.this.finish();
            	System.exit(1);
            	android.os.Process.killProcess(android.os.Process.myPid());
            	break;
            case 999:
               
                // 手游基地获取任务
                startActivity(new Intent(Leidian.this,GetTaskActivity.class));

                break;
            case 998:
                //找后台配兑奖URL
                webout(); // 此方法负责调用后台网页
                break;
            case 997:
            	//后台配置活动页面,之后同样调用兑奖网页
            	weboutHuodong();
            	webout();
            	break;
            // Shared by openUrlFanKui: opens WebActivity with the url and data passed in the
            // bundle.
            case 988:
            	Bundle b = msg.getData();
            	Intent intent = new Intent(Leidian.this, WebActivity.class);
            	intent.putExtra("url", b.getString("url"));
            	intent.putExtra("data",b.getString("data"));
            	instance.startActivity(intent);
            	break;
            case 9999:
            	//代码弹出框
            	Bundle msgBundle = msg.getData();
            	String sInfo = msgBundle.getString("msg");
            
            	Toast.makeText(getApplicationContext(), sInfo, Toast.LENGTH_LONG).show();
            	break;
            case 800:
            	Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
            	break;
           
            // Any code not listed above is looked up in PRO_ID; codes not found there are ignored.
            default:

                // 判断收到了什么指令
                iJifei = msg.what;
                Boolean bJifei = false;
                for(int  i = 0; i<JIFEICOUNT; i++) {
                    if(PRO_ID[i] == msg.what ) {
                        bJifei = true;
                        break; 
                    }
                }
                
                if(bJifei) {
                    // With JIFEIDEBUG true the product counts as bought at once and no payment
                    // runs.
                    if(JIFEIDEBUG) {
                        Log.e("qq", "" + iJifei + "<===ijifei");
                        jnicallback(iJifei); //模拟支付成功
                        break;
                    }

                    Bundle payBundle = msg.getData();
                    String tongjiMsg = payBundle.getString("data");

                    int iPayIndex = 0;
                    for(int  i = 0; i<JIFEICOUNT; i++) {
                        if(PRO_ID[i] == msg.what ) {
                            iPayIndex = i;
                            break; 
                        }
                    }

                    // The second scan gives the product's index. E.g. doJifei(133012, "x") finds
                    // index 3 and calls pay with 133012, PAY_RMB[3] = 1000, PAY_CODE_MM[3] and
                    // "101|x". Result 1 reports 133012 to jnicallback, and any other result
                    // reports -1.
                    EMMMBillingManager.getInstance().pay(Leidian.this, PRO_ID[iPayIndex], PAY_RMB[iPayIndex],
							PAY_CODE_MM[iPayIndex],"101|"+tongjiMsg, new OnPayFinishListener() {

								@Override
								public void onPayFinish(int result) {
									if (result == 1){
		                                jnicallback(iJifei);
		                            }else{
		                                jnicallback(-1);
		                            }
								}
							});
                    
                }
                break;
            }

        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both references are set first, so helpers called during the rest of onCreate already
        // find the activity.
        instance = this;
        TransJNI.mactActivity = this;
        MobclickAgent.setDebugMode(true);
		// Automatic activity tracking is switched off, so page timing comes from the onPageStart
		// and onPageEnd calls in onResume and onPause.
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig( this );
		if(detectOpenGLES20())
		{
			intent = new Intent(this,VedioActivity.class);
		}
		else
		{
			Log.d("activity", "don't support gles2.0");
		}
		// The version check and billing setup run each time the activity is created.
		CheckVersion ck = new CheckVersion(this);
		ck.Check();
		EMMMBillingManager.getInstance().init(this);
    }

  

   

    /**
     * Ends the Umeng page started in onResume, so each foreground period is timed once.
     */
    protected void onPause() {
    	
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(instance);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(instance);
        
    }
    
    private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager)
		getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means OpenGL ES
		// 2.0 or newer.
		return (info.reqGlEsVersion >= 0x20000);
	}
    @Override 
	public Cocos2dxGLSurfaceView onCreateView() { 
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this); 
		// Asks for an RGB 5-6-5 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8); 
		return glSurfaceView; 
	}
    
    /**
     * Stable device id; EMUtil.getUDID holds the one body shared with the reward screens.
     */
    public static String getUDID() {
		return EMUtil.getUDID(instance);
	}
    /**
     * Reads the appKey meta-data of the manifest's application entry; it returns null if the
     * package lookup fails.
     */
    public static String getAPPKEY(){  
    	String mAppKEY=null;  
		try {
			mAppKEY = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appKey"); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  

    	
    	return mAppKEY; 
    }
    
    /**
     * Returns 1 when there is an active, available network, and 0 otherwise.
     */
    public static int CheckNetWork()  
    {  
    
        int netType = 1;  
        ConnectivityManager connectivityManager = (ConnectivityManager)instance.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null || !networkInfo.isAvailable()) {  
            netType = 0;  
        }  
        return netType;  
    }  
    /**
     * Maps the trimmed SIM operator to 2 for "46001" or "50501", 1 for "46003", and 0 for anything
     * else, including null.
     */
    public static int CheckYunyingshang(){
    	TelephonyManager tm;
        tm = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        int netType = 0;
        if(operator!=null&&(operator.trim().equals("46001")|| operator.trim().equals("50501"))){
        	netType = 2;
        }else if(operator!=null&&operator.trim().equals("46003")){
        	netType = 1;
        }else{
        	netType = 0;
        }
        return netType;
    }
    /**
     * Reads the EMChannel meta-data the same way getAPPKEY reads appKey, and returns null if the
     * lookup fails.
     */
    public static String getChannelCode() { 
	   String mAppChannelCode=null;  
		try {
			mAppChannelCode = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("EMChannel");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
    	return mAppChannelCode; 
    }
	
}
