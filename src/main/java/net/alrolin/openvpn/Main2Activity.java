/*
 * Login screen: the login button checks that both fields are filled, then a worker thread posts
 * the URL-encoded username and pass to api.php?act=login_check and splits the reply into lines.
 * The worker keeps all the lines in uinfo and passes only the first one, the status, to mHandler.
 * mHandler runs on the main thread; on success it saves the rest of the reply to userinfo.txt and
 * opens OpenVPNClient. The register button replaces this screen with reg.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import net.dingd.vpn.R;

public class Main2Activity extends Activity implements View.OnClickListener {
    EditText login_username;
    EditText login_password;
    Button login_btn;
    Button reg_btn;
    String[] uinfo;
    Modclass mod = new Modclass();
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String data = msg.obj.toString().trim();
            if (data.equals("success_need_login")) {
                try {
                    // Lines two to six of the reply go to userinfo.txt, username and password
                    // first, and OpenVPNClient reads those two back as its credentials; bob's
                    // saved file, for example, starts bob, pw&1, 1. A reply of fewer than six
                    // lines throws here.
                    mod.writeFile(Main2Activity.this, "userinfo.txt", uinfo[1]+"\n"+uinfo[2]+"\n"+uinfo[3]+"\n"+uinfo[4]+"\n"+uinfo[5], "");
                    Intent intent = new Intent(Main2Activity.this, OpenVPNClient.class);
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs whether or not the save failed, so any success status closes the login
                // screen.
                finish();
            } else {
                Log.d("error_status", data);
                Toast.makeText(Main2Activity.this, "登录失败 请检查用户名和密码！", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mod.theme(this);
        setContentView(R.layout.activity_main2);
        login_username = findViewById(R.id.login_username);
        login_password = findViewById(R.id.login_password);
        login_btn = findViewById(R.id.login_btn);
        reg_btn = findViewById(R.id.reg_btn);
        login_btn.setOnClickListener(this);
        reg_btn.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_btn:
            final String user = login_username.getText().toString();
            final String pass = login_password.getText().toString();
            // Only fields that are exactly empty are refused; no request goes out and no thread
            // starts.
            if (user.equals("") || pass.equals("")) {
                Toast.makeText(Main2Activity.this, "用户名和密码不能为空！", Toast.LENGTH_SHORT).show();
                break;
            }
            // The request blocks and Android forbids network calls on the main thread, so it runs
            // here and reports back through mHandler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Uri.encode stops & and = inside the values from splitting the form: pw&1
                    // goes out as pw%261.
                    String p = "username=" + Uri.encode(user) + "&pass=" + Uri.encode(pass);
                    String myHttp = mod.getHttp(base.app_path+"api.php?act=login_check", p);
                    uinfo = myHttp.trim().split("\n");
                    Message msg = new Message();
                    msg.obj = uinfo[0];
                    mHandler.sendMessage(msg);
                }
            });
            thread.start();
            break;
        case R.id.reg_btn:
            Intent intent = new Intent(this, reg.class);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
