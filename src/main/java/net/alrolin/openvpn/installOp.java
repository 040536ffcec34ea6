/*
 * Copies a chosen profile file into the app's files as client.ovpn, which OpenVPNClient reads when
 * connecting; a failed write is only printed.
 */
package net.alrolin.openvpn;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class installOp {
	//客户端连接使用的配置文件
	public static final String profile = "client.ovpn";

	public installOp(Context context, File file) {
		Modclass mod = new Modclass();
		try {
			mod.writeFile(context, profile, mod.readFile(file.getAbsolutePath()), "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
