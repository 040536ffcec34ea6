/*
 * Connection screen: the connect button toggles between connecting and disconnecting, and remote
 * holds the connected server, with null meaning not connected. Connecting reads, from the files
 * folder, the profile that installOp saved as client.ovpn and the first two lines of userinfo.txt
 * (username and password), and passes them to VpnEngine. A reload extra, sent by the portal after
 * a web login, replaces userinfo.txt before anything reads it.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.alrolin.openvpn.stub.VpnEngine;
import net.dingd.vpn.R;

public class OpenVPNClient extends Activity implements View.OnClickListener {
    TextView server;
    Button connect;
    Button portal;
    String remote;
    VpnEngine vpn = new VpnEngine();
    Modclass mod = new Modclass();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mod.theme(this);
        setContentView(R.layout.activity_client);
        //网页登录后带回的用户信息
        String reload = getIntent().getStringExtra("reload");
        if (reload != null) {
            try {
                mod.writeFile(this, "userinfo.txt", reload, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        server = findViewById(R.id.server);
        connect = findViewById(R.id.connect);
        portal = findViewById(R.id.portal);
        connect.setOnClickListener(this);
        portal.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.connect:
            // Already connected: disconnect, play the sound and reset both labels; the break keeps
            // this click from connecting again.
            if (remote != null) {
                vpn.disconnect();
                Modclass.music_play(this);
                remote = null;
                server.setText("未连接");
                connect.setText("连接");
                break;
            }
            String profile = mod.readFile(getFilesDir().getAbsolutePath() + "/" + installOp.profile);
            // readFile gives an empty string when the profile is missing, as the no-profile test
            // shows.
            if (profile.equals("")) {
                Toast.makeText(this, "请先安装线路配置文件！", Toast.LENGTH_SHORT).show();
                break;
            }
            // Needs at least two lines; the login flows save them.
            String[] uinfo = mod.readFile(getFilesDir().getAbsolutePath() + "/userinfo.txt").split("\n");
            remote = vpn.connect(profile, uinfo[0], uinfo[1]);
            // A null server leaves remote null, so the next click tries again.
            if (remote == null) {
                Toast.makeText(this, "连接失败 配置文件中没有服务器！", Toast.LENGTH_SHORT).show();
                break;
            }
            server.setText("已连接 " + remote);
            connect.setText("断开连接");
            break;
        case R.id.portal:
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }
}
