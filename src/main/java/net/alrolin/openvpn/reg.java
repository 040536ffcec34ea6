/*
 * Registration screen that fetches a captcha image tied to a random 32-character token, collects
 * the username, password, confirmation and code, and posts them to the server's app_reg endpoint.
 * The same rand value goes into both the image request and the registration request, so
 * reloadCheck always replaces the token and the image together. The network call runs on a worker
 * thread and passes the raw reply to mHandler. The handler runs on the main thread. It returns to
 * the login screen on "success"; otherwise it shows the reply and restores the button label saved
 * in old.
 */
package net.alrolin.openvpn;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import net.dingd.vpn.R;

public class reg extends Activity implements View.OnClickListener {
    private ImageView imageView;
    EditText reg_username;
    EditText reg_password;
    EditText reg_pass_check;
    EditText check_code;
    Button reg_right;
    Button back_login;
    /**
     * Token sent as the captcha image's rand parameter and again with the registration; it is
     * regenerated whenever a new image is requested.
     */
    String rand;
    /**
     * Button label captured just before it is replaced with the progress text, so the handler can
     * put it back after a failed attempt.
     */
    String old;
    String theme_path;
    Modclass mod = new Modclass();
    Modclass md;
    /**
     * Created on the main thread, so messages sent from the worker thread are handled there and
     * may update views.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Trimming means a reply of "success" with surrounding whitespace or newlines still
            // counts as success; any other text is shown to the user as the error.
            String data = msg.obj.toString().trim();
            if(data.equals("success")){
				Toast.makeText(reg.this, "注册成功 请登录！", Toast.LENGTH_SHORT).show();			
				Intent intent = new Intent(reg.this,Main2Activity.class);				
				startActivity(intent);
				finish();									
            }else{
				Log.d("error_status", data);
                Toast.makeText(reg.this, data, Toast.LENGTH_SHORT).show();
                 reg_right.setText(old);
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        md = new Modclass();
        md.theme(this);
        setContentView(R.layout.activity_reg);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        imageView = findViewById(R.id.check_code_img);
        rand = getRandomString(32);
        // For example, token "k3…" requests base.app_path + "check_code.php?rand=k3…", and the
        // same "k3…" is later sent as rand with the code typed from this image.
        String check_img_url =base.app_path + "check_code.php?rand=" + rand;
        ImageDownloadTask task = new ImageDownloadTask(imageView);
        task.execute(check_img_url);   
		
	    reg_username = findViewById(R.id.reg_username); 
		reg_password = findViewById(R.id.reg_password); 
		reg_pass_check = findViewById(R.id.reg_pass_check); 
		check_code = findViewById(R.id.check_code); 	
        reg_right = findViewById(R.id.reg_right);
        back_login = findViewById(R.id.back_login);
		
        reg_right.setOnClickListener(this);
        back_login.setOnClickListener(this);
    }
    /**
     * Takes a View so it can serve as a click handler; a fresh token is made before the download
     * so the image on screen always matches the rand that will be submitted.
     */
    public void reloadCheck(View view) {
        rand = getRandomString(32);
        String check_img_url = base.app_path + "check_code.php?rand=" + rand;
        ImageDownloadTask task = new ImageDownloadTask(imageView);
        task.execute(check_img_url);
    }
    /**
     * Each of the length positions draws uniformly from 36 lowercase letters and digits, so 32
     * characters give 36^32 possible tokens; a length of 0 returns an empty string.
     */
    public static String getRandomString(int length) { //length表示生成字符串的长度  
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(chars.length());
            sb.append(chars.charAt(number));
        }
        return sb.toString();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {           
		
         case R.id.reg_right:
            final String user = reg_username.getText().toString();
            final String pass = reg_password.getText().toString();
            final String check_code_str = check_code.getText().toString();
            final String pass2 = reg_pass_check.getText().toString();
            // Only the username and both password fields must be non-empty; the captcha code is
            // sent as typed, even if empty.
            if (user.equals("") || pass.equals("")|| pass2.equals("")) {
                Toast.makeText(reg.this, "用户名和密码不能为空！", Toast.LENGTH_SHORT).show();
                break;
            } else {
				// A mismatch stops here with a toast, so no request is made and the button label
				// is left unchanged.
				if (pass.equals(pass2)){
					//显示提示
					old=reg_right.getText().toString();
					reg_right.setText("正在注册中...");
					
					Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // User-typed fields are URL-encoded; rand is appended as is because it only
                // contains a–z and 0–9.
                String p = "username=" + Uri.encode(user) + "&pass=" + Uri.encode(pass)+"&rand=" + rand+"&code=" + Uri.encode(check_code_str);  
                String myHttp;
                myHttp = mod.getHttp(base.app_path+"api.php?act=app_reg", p);
                Message msg = new Message();
                // The raw reply is passed unchanged; trimming and interpretation happen in the
                // handler.
                msg.obj = myHttp;
                mHandler.sendMessage(msg);
            }
				});
				thread.start(); 
				
				}else{
					Toast.makeText(reg.this, "两次密码不一致请重新输入！", Toast.LENGTH_SHORT).show();
				}
                
            }
            break;		
        case R.id.back_login:
            Intent intent = new Intent(this, Main2Activity.class);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
    /**
     * Downloads one image off the main thread and scales it to the target view's size at the
     * moment it arrives.
     */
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
                con.connect();
                in = con.getInputStream();
                // decodeStream returns null for data that is not an image, which onPostExecute
                // treats the same as a failed download.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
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

        /**
         * Scales each axis independently, so the aspect ratio is not kept: a 200×80 image placed
         * in a 300×60 view uses scales 1.5 and 0.75.
         */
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
