/*
 * Static server address, API folder and key that every request is built from.
 */
package net.alrolin.openvpn;

public class base {
	//对接域名/IP 指向本机
	public static String web = "http://127.0.0.1/";
	//接口目录 api.php check_code.php
	public static String app_path = web + "app_api/";
	//授权口令 不随源码发布
	public static String app_key = "";
}
