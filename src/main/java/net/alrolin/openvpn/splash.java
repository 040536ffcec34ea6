package net.alrolin.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.dingd.vpn.R;

public class splash extends Activity {

    private ImageView imageView;
    private ImageView imageView2;
    /**
     * Absolute path of userinfo.txt in the app's private files directory; it is set in onCreate
     * before check_version can reach isLogin.
     */
    public String userinfopath = "";
    /**
     * Reply lines from the latest login_check; the worker thread fills it before sending the
     * message, so the handler can read the extra lines.
     */
    String[] uinfo;
    Modclass mod = new Modclass();


    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String data = msg.obj.toString().trim();
            // load_error is never sent by the server; ImageDownloadTask posts it when the remote
            // image fails, and it switches back to the bundled splash picture.
            if (data.equals("load_error")) {
                 imageView.setVisibility(View.GONE);
                 imageView2.setVisibility(View.VISIBLE);
            } else if(data.equals("error_need_login")){
				
				if(uinfo[6]!=null && "yes".equals(uinfo[6] )){
					ImageDownloadTask task = new ImageDownloadTask(imageView);	
					task.execute(uinfo[7]);    
					imageView.setVisibility(View.VISIBLE);
					imageView2.setVisibility(View.GONE);	
				}
				
				// The two-second delay keeps the splash visible before the login screen opens.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						Intent intent = new Intent(splash.this, Main2Activity.class);
						startActivity(intent);
						finish();
					}
				},2000);
								
				
			} else if(data.equals("success_need_login")){
				if("yes".equals(uinfo[6])){
					ImageDownloadTask task = new ImageDownloadTask(imageView);	
					task.execute(uinfo[7]);                    
					
					imageView.setVisibility(View.VISIBLE);
					imageView2.setVisibility(View.GONE);							
				}
			
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
							try {
								mod.writeFile(splash.this, "userinfo.txt", uinfo[1]+"\n"+uinfo[2]+"\n"+uinfo[3]+"\n"+uinfo[4]+"\n"+uinfo[5], "");
									
								Intent intent = new Intent(splash.this, OpenVPNClient.class);
								startActivity(intent);
								
									
							} catch (IOException e) {
								e.printStackTrace();
							}
								  				
							// finish runs even when writing the file fails, in which case no next
							// screen is opened.
							finish();
						
					}
				},2000);
				

			}else{
				Log.d("error_status", data);
				// Any other first line, including an empty reply, ends in a dialog whose only
				// button exits the app.
				error(splash.this,"服务器响应失败","软件无法得到服务器正确的回应！也许是您的网络问题！或者是服务器正在维护当中！请稍后重试！");
			}
            super.handleMessage(msg);
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		userinfopath = this.getFilesDir().getAbsolutePath() + "/userinfo.txt";
		// Any message the worker thread sends is handled on the main thread only after onCreate
		// returns, so the image views below are already assigned when the handler uses them.
		check_version();

        imageView = findViewById(R.id.netpics);
        imageView2 = findViewById(R.id.splashpic);
	}
    public void getData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // isLogin may show a Toast from this thread, and a Toast needs a Looper on the
                // thread that creates it.
                Looper.prepare();
                if(isLogin()){
					//有记录文件 自动加载
					String userinfo = mod.readFile(userinfopath);
					String[] uinfo_t=userinfo.split("\n");
					String p = "username=" + Uri.encode(uinfo_t[0]) + "&pass=" + Uri.encode(uinfo_t[1]);
					String myHttp;
					myHttp = mod.getHttp(base.app_path+"api.php?act=login_check", p);
					Message msg = new Message();
					Log.e("接收到的数据",myHttp.trim().split("\n")[0]);

					uinfo=myHttp.trim().split("\n");	
					msg.obj = uinfo[0];
					mHandler.sendMessage(msg);

				}else{
					//没有记录文件 手动登陆
					String p ="username=null&pass=null";
					// The literal text null is sent for both fields, and routing then follows the
					// server's first reply line just as in the saved-file case.
					String myHttp;
					myHttp = mod.getHttp(base.app_path+"api.php?act=login_check", p);
					Log.e("MEG",myHttp);
					uinfo=myHttp.trim().split("\n");
					Message msg = new Message();
					msg.obj = uinfo[0];
					mHandler.sendMessage(msg);
				}
            }
        });
        thread.start();
    }
	public void check_version() {
        try {
            // The expected key is the MD5 of (MD5 of the host of base.web followed by MD5 of a
            // fixed string), so changing base.web requires a matching base.app_key.
            URL app_url = new URL(base.web);
            String rel_key;
            String urlstring = Modclass.getMD5(app_url.getHost());
            String ifstat_key = "X3d3d19kaW5nZF9jbl9xcV8yMjA3MTM0MTA5";
            String ifstat = Modclass.getMD5(ifstat_key);
            rel_key = urlstring + ifstat;
            rel_key = Modclass.getMD5(rel_key);
            // split("_")[0] compares against the whole app_key when it contains no underscore.
            if (rel_key.equals(base.app_key.split("_")[0])) {
                getData();        	
            } else {                
                String title = "授权失败";
                String content = "您的授权口令错误！您疑似为盗版用户！请访问www.vendor.example购买正版";
                error(splash.this,title,content);
            }
        } catch (MalformedURLException e) {
            // Reached when base.web cannot be parsed as a URL, so getData is never called.
            error(splash.this,"对接错误","您的对接域名/IP无法识别");
            e.printStackTrace();
        }
    }
	/**
	 * Static so any screen can use it; the dialog's only button closes it and then terminates the
	 * whole process with System.exit.
	 */
	public static void error(Context context,String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(content);
		builder.setTitle(title);			
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);

			}
		});
		builder.create().show();
	}
	//判断是否注册 是否有记录保存
	public boolean isLogin (){
		// Only checks that the file exists, not what it contains; a missing file also shows a
		// toast from the worker thread.
		try {
				File f = new File(userinfopath);
				if (!f.exists()){
					Toast.makeText(splash.this, "文件不存在",Toast.LENGTH_SHORT).show();
					return false;
					}
					return true;
		} catch (Exception e) {
			Toast.makeText(splash.this, e.toString(),Toast.LENGTH_SHORT).show();
			}
			return false;	
	}
	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }
        @Override
        protected Bitmap doInBackground(String... str) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                URL url = new URL(str[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Two-second connect timeout; an I/O failure posts load_error below so the handler
				// falls back to the local picture.
				con.setConnectTimeout(2000);
                con.connect();
                    in = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
				// Sending load_error to the handler is the only way a download failure reaches the
				// screen; onPostExecute just returns on null.
				Message msg = new Message();
				msg.obj = "load_error";
				mHandler.sendMessage(msg);
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
			}
			return bitmap;
		}
        @Override
        protected void onPostExecute(Bitmap result) {
            // nothing to show when the download failed
            if (result == null) {
                return;
            }
            Bitmap zoomBitmap = zoomBitmap(result, imageView.getWidth(), imageView.getHeight());
            imageView.setImageBitmap(zoomBitmap);
        }
        public Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) w / width);
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleWidht, scaleHeight);
            Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return newBmp;
        }
    }
	
	
}
