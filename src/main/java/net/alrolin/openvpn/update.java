/*
 * Update screen that shows the installed version, asks the server's app_check endpoint for the
 * latest one, and downloads and installs a newer APK. A click on start_check fetches JSON on a
 * worker thread. mHandler parses it, and when the server's versionCode is larger than the
 * installed one it stores the download url in downloadpath and reveals newbox. The download button
 * passes downloadpath to DownloadManager. The receiver registered in onCreate and removed in
 * onDestroy catches completion and checks that the file has this app's package name and
 * signatures. Only then does it start the system installer through AutoInstall.
 */
package net.alrolin.openvpn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.dingd.vpn.R;

public class update extends Activity {
    /**
     * Installed version code, or 0 when the lookup fails, in which case any positive server
     * version counts as newer.
     */
    int versionCode = 0;
    Modclass mod;
    TextView version,new_version;
    Button start_check,download;
    DownloadManager downloadManager;
    BroadcastReceiver receiver;
	LinearLayout newbox;
	/**
	 * Assigned only by the handler when the server reports a newer version; downloadnew reads it.
	 */
	String downloadpath;
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
				try {
				// Only replies whose first character is { are parsed; anything else gets the
				// format-error toast.
				if (msg.obj.toString().indexOf("{")==0){     
					JSONObject response = (JSONObject) new JSONTokener(msg.obj.toString()).nextValue();
				String status = response.getString("status");
				// A status other than success shows nothing at all.
				if(status !=null && status.length() >0 && status.equals("success")){
					String Code = response.getString("versionCode");
					int Codei= Integer.valueOf(Code);
					// With the installed version at 12, a server versionCode of 13 reveals the
					// update box, while 12 or lower shows the up-to-date toast.
					if(Codei>versionCode){
						downloadpath=response.getString("url");
						String Content= response.getString("content");
						new_version.setText(Content);
						newbox.setVisibility( View.VISIBLE);
						Toast.makeText(update.this,"检测到有新的版本了哦~~",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(update.this,"您当前已经是最新版本啦!", Toast.LENGTH_SHORT).show();
					}
				}
				}else{				
					Toast.makeText(update.this,"数据格式错误请重新再试", Toast.LENGTH_SHORT).show();	
				}
				} catch (JSONException ex) {
					Toast.makeText(update.this,"错误:"+ex.toString(), Toast.LENGTH_SHORT).show();	       
				}
									
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        mod = new Modclass();
		version = findViewById(R.id.version);
		start_check = findViewById(R.id.start_check);
		download = findViewById(R.id.download);
		newbox = findViewById(R.id.newbox);
		new_version = findViewById(R.id.new_version);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		versionCode = getVersionCode(this);
		String vCode=String.valueOf(versionCode);
		String vName=getVersionName(this);
		version.setText(vName+"("+vCode+")");
		//注册按钮事件  
        start_check.setOnClickListener(new myClick());
		download.setOnClickListener(new myClick());
		
        // Catches both a finished download and a tap on the download notification.
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // With no extra the id is -1, the query matches no row, and only the cursor is
                    // closed.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                    myDownloadQuery.setFilterById(downloadId);
                    Cursor myDownload = downloadManager.query(myDownloadQuery);
                    if (myDownload.moveToFirst()) {
                        int fileNameIdx =
                                myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        int fileUriIdx =
                                myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        // The local file path is what the signature check and the installer use;
                        // the URI is only logged.
                        String fileName = myDownload.getString(fileNameIdx);
                        String fileUri = myDownload.getString(fileUriIdx);
                        Log.d("d", fileName + " : " + fileUri);                        
						Toast.makeText(update.this, "流量卫士已经下载完成"+fileName,Toast.LENGTH_SHORT).show();
						// The installer starts only when the downloaded file's package name and
						// signatures match the installed app.
						if (isSignedLikeThisApp(fileName)) {
							AutoInstall.setUrl(fileName);
							AutoInstall.install(update.this);
						} else {
							Toast.makeText(update.this, "安装包签名校验失败", Toast.LENGTH_SHORT).show();
						}
                    }
                    myDownload.close();
                } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    long[] references = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                    // Tapping the notification removes the listed downloads, matching the
                    // notification description set in downloadnew.
                    downloadManager.remove(references);
					Toast.makeText(update.this, "已经取消下载",Toast.LENGTH_SHORT).show();
                }
            }
        };
        registerReceiver(receiver, filter);
    }
    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate; once this screen is destroyed, downloads that
        // finish later are no longer handled here.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    /**
     * True only when the archive parses, has at least one signature and this app's package name,
     * and its signature array equals the installed one element by element in the same order.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
	private String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
	

	public class myClick implements View.OnClickListener {         
        @Override
        public void onClick(View view) { 
			switch (view.getId()) {
				case R.id.start_check:
				// 用一个独立的线程来获得网络数据
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						// The version check sends an empty body, since it needs no parameters.
						String p ="";  
						String myHttp;
						myHttp = mod.getHttp(base.app_path+"api.php?act=app_check", p);
						Message msg = new Message();
						msg.obj = myHttp;
						mHandler.sendMessage(msg);
					}
				});
				thread.start();
				break;
			case R.id.download:
				download.setText("已开始下载 点击重新开始");				
				// Uses whatever downloadpath currently holds; each click enqueues another request.
				downloadnew(downloadpath);
				break;
				
				default:
			break;
			} 
        }
    }
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public void downloadnew(String url){
		Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle( "流量卫士");
            request.setDescription("轻触终止下载");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            // Saved as dd.apk in the app's external Downloads directory; the receiver reads the
            // real path back from DownloadManager instead of assuming this name.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "dd.apk");
            downloadManager.enqueue(request);	
	} 
	/**
	 * Keeps the APK path in a static field between setUrl and install, so setUrl must be called
	 * first; install drops the context reference after launching the installer but keeps the path.
	 */
	public static class AutoInstall{
    private static Context mContext;		
	private static String mUrl;
	
	public static void setUrl(String url) {
        mUrl = url;
    }

    public static void install(Context context) {
		mContext = context;
        //安装应用
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the package-archive MIME type asks the system package installer to open
        // the file.
        intent.setDataAndType(Uri.fromFile(new File(mUrl)), "application/vnd.android.package-archive");
        //启动安装ACTIVITY
        mContext.startActivity(intent);
        mContext = null;
    }
	}


}
