/*
 * Shows a web page in a full-screen WebView and connects it to native screens and to the app's
 * private storage. onCreate reads saved credentials through Modclass and appends them, with the
 * app key, as query parameters to the intent's "url" or to the default API URL, then loads the
 * result. Links to Baseurl's host stay in the WebView and update localurl, and any other link goes
 * to an external ACTION_VIEW handler. Page scripts call JavaScriptObject as myObj to open screens,
 * install a config, or read and write files, and results come back through cli_sendData calls
 * posted to the WebView.
 */
package net.alrolin.openvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

import org.json.JSONObject;

import net.dingd.vpn.R;

public class MainActivity extends Activity {
	Button btn1,btn2;
	Modclass md = new Modclass();
	String theme_path;
	public WebView webview;
	public String _url,_name,Baseurl,localurl;
	String parmas_add = "";
	/**
	 * Second Modclass instance, used only to apply the theme; md does the credentials read.
	 */
	Modclass mod;
	/**
	 * Has the View-argument form of an XML onClick handler and just closes this screen.
	 */
	public void colsePage(View v) {
		MainActivity.this.finish();
	}
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The separator suffix stops a sibling such as "files2" from matching the prefix "files". Any
	 * resolution failure counts as outside.
	 */
	private boolean isInFilesDir(File f) {
		try {
			String base = getFilesDir().getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.equals(base) || p.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	@SuppressWarnings({ "unused", "SetJavaScriptEnabled", "JavascriptInterface" })
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 mod = new Modclass();
		// The theme must be set before setContentView so the layout inflates with it.
		mod.theme(this);
		setContentView(R.layout.activity_main);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//创建透明的状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//创建透明的导航栏
		}
		String user_data_file = getFilesDir().getAbsolutePath() + "/userinfo.txt";//用户信息文件位置
		webview = findViewById(R.id.webView);
		webview.getSettings().setJavaScriptEnabled(true);//开启JS支持
		String str = md.readFile(user_data_file);//读取用户信息文件
		if (!str.equals("")) {
			// Expects the username on the first line and the password on the second. Both are
			// URI-encoded so an "&" or "=" in them cannot split the query.
			String[] params = str.split("\n");
			parmas_add = "username=" + Uri.encode(params[0]) + "&password=" + Uri.encode(params[1]) + "&app_key=" + base.app_key;//如果用户信息存在，则在URL中加入用户信息
		} else {
			parmas_add = "app_key=" + base.app_key;
		}
		Intent intent = getIntent();
		_url = intent.getStringExtra("url");
		_name = intent.getStringExtra("name");
		webview.addJavascriptInterface(new JavaScriptObject(this), "myObj");//添加一个本地对象JavaScriptObject 供JS调用
		if (_url == null || _url.length() <= 0) {
			Baseurl = "http://app.service.example/app_api/api.php?" + parmas_add;
		} else {
			// A URL that already ends in a separator, such as "a.php?" or "a.php?x=1&", gets the
			// parameters appended directly, while "a.php" first gets a "?".
			if (_url.length() == (_url.lastIndexOf("?") + 1) || _url.length() == (_url.lastIndexOf("&") + 1)) {
				Baseurl = _url + parmas_add;
			} else {
				Baseurl = _url + "?" + parmas_add;//检查URL中是否携带参数，并加入用户信息
			}
		}
		// localurl tracks the page currently shown and is updated by HelloWebViewClient on
		// same-site navigation.
		localurl = Baseurl;//记录法案前URL
		webview.loadUrl(Baseurl);//加载客户端更新页面 更多 等功能页面
		webview.setWebViewClient(new HelloWebViewClient());
		webview.setWebChromeClient(new myWebChromeClient());
	}
	/**
	 * Back walks the WebView history and closes the screen only when there is none left. Other
	 * keys return false so the system handles them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Turns page popups into a WebView nested inside the current one and replaces JavaScript alert
	 * and confirm with native dialogs.
	 */
	private class myWebChromeClient extends WebChromeClient {
		public WebView newWebView = null;
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			newWebView = new WebView(view.getContext());
			view.addView(newWebView);
			WebSettings settings = newWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			newWebView.setWebViewClient(new WebViewClient());
			newWebView.setWebChromeClient(this);
			// The new WebView is handed back through the WebViewTransport carried by resultMsg,
			// and sending the message lets WebView route the popup's content into it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			//构建一个Builder来显示网页中的对话框
			Builder builder = new Builder(view.getContext());
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", null);
			builder.setCancelable(false);
			builder.create().show();
			// The script is released at once, so it continues without waiting for the dialog to be
			// dismissed.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			Builder builder = new Builder(view.getContext());
			builder.setTitle("询问");
			builder.setMessage(message);
			// Exactly one of confirm or cancel runs, from a button or the cancel listener, so the
			// script stays blocked until the user decides.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();//返回键或点击外部关闭时视为取消
				}
			});

			builder.create().show();
			return true;
		}
	}

	//为JS提供的Java方法
	public class JavaScriptObject {
		/**
		 * Used only by installPro to locate the files directory.
		 */
		Context mContxt;
		public JavaScriptObject(Context context) {
			mContxt = context;
		}
		@JavascriptInterface
		public void goClient() {
			//JS调用此方法时执行的内容
			Intent i = new Intent(MainActivity.this, OpenVPNClient.class);
			// Unlike goUpdate and goLogin, this closes the web screen instead of leaving it on the
			// back stack.
			MainActivity.this.startActivity(i);
			MainActivity.this.finish();
		}

		@JavascriptInterface
		public void goUpdate() {
			//JS调用此方法时执行的内容
			Intent i = new Intent(MainActivity.this, update.class);
			MainActivity.this.startActivity(i);
		}

		@JavascriptInterface
		public void goLogin() {
			//JS调用此方法时执行的内容
			Intent i = new Intent(MainActivity.this, Main2Activity.class);
			MainActivity.this.startActivity(i);
		}
		@JavascriptInterface
		public void login2Client(String username, String password,String save) {
			//JS调用此方法时执行的内容
			Intent i = new Intent(MainActivity.this, OpenVPNClient.class);
			// Sends the credentials as one newline-joined string, the same two-line layout
			// onCreate reads from userinfo.txt.
			i.putExtra("reload",username+"\n"+password);
			MainActivity.this.startActivity(i);
			MainActivity.this.finish();
		}
		@JavascriptInterface
		public void colsePage() {
			//JS调用此方法时执行的内容
			MainActivity.this.finish();
		}

		@JavascriptInterface
		public void installPro(String configPath) {
			String base_dir = mContxt.getFilesDir().getAbsolutePath();//获取内部存储目录
			// configPath is relative to the files directory. A path that resolves outside it is
			// ignored without any reply to the page.
			File private_file = new File( base_dir+"/"+configPath);
			if (!isInFilesDir(private_file)) {
				return;
			}
			new installOp(mContxt,private_file);
		}

		@JavascriptInterface
		public void readFile(String fileurl) {
			String filecontent = null;//文件内容string
			// fileurl is an absolute path. Every outcome is reported as cli_sendData(status,
			// 'file', content) and posted, because interface methods run off the UI thread and the
			// WebView must be touched on it.
			if(fileurl==null){webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}}); return;}
			File file = new File(fileurl);
			if (!isInFilesDir(file)) {webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}}); return;}
			if (file != null && file.exists()) {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(file);//获得文件流，准备开始读取
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.d("ERROR", "Error: Input File not find!");
					webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}});
				}
				CharBuffer cb = null;//字符Buffer，缓存文件内容
				try {
					// For a local file, available() is the remaining byte count. UTF-8 uses at
					// least one byte per char, so the char count fits. For example, a 10-byte file
					// with four ASCII and two three-byte chars decodes to 6 chars in a 10-char
					// buffer.
					cb = CharBuffer.allocate(fileInputStream.available());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("error", "Error: CharBuffer initial failed!");
					webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}});	}
				try {
					InputStreamReader inputStreamReader = new InputStreamReader(
							fileInputStream, "utf-8");//获得读取的文件流后，开始读出内容并转换成字串符
					try {
						if (cb != null) {
							inputStreamReader.read(cb);
						}
						// After read, position() is the number of chars decoded, so only that
						// prefix becomes the string.
						filecontent = new String(cb.array(), 0, cb.position());
						try {
							inputStreamReader.close();
						} catch (IOException e) {
							webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}});
						}
					} catch (IOException e) {
						webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}});
					}
				} catch (UnsupportedEncodingException e) {
					webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file','')");}});
					e.printStackTrace();
				}
			}
			Log.d("INFO", "readFile filecontent = " + filecontent);
			final String finalFilecontent = filecontent;
			// JSONObject.quote escapes quotes, backslashes and newlines into a valid JavaScript
			// string literal. A null result, from a missing file or a failed read, sends the error
			// form instead.
			webview.post(new Runnable() {
				public void run() { webview.loadUrl(finalFilecontent == null ? "javascript:cli_sendData('error','file','')" : "javascript:cli_sendData('success','file'," + JSONObject.quote(finalFilecontent) + ")");}});
		}

		@JavascriptInterface
		public void writeFile(String filename, String base64, String path) throws IOException {
			String path_type;//数据存储目录
			String base_dir = MainActivity.this.getFilesDir().getAbsolutePath();
			File target = "".equals(path) ? new File(base_dir + "/" + filename) : new File(base_dir + "/" + path + "/" + filename);
			// Both the target and its subdirectory must resolve inside the files directory before
			// anything is created.
			if (!isInFilesDir(target) || (!"".equals(path) && !isInFilesDir(new File(base_dir + "/" + path)))) {
				webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file_w','写入失败')");}});
				return;
			}
			if (!"".equals(path)) {
				path_type = MainActivity.this.getFilesDir().getAbsolutePath();//获取内部存储目录
				File dir = new File(path_type+"/"+path);
				if (!dir.exists()){
					// mkdirs also creates missing intermediate directories. createNewFile leaves
					// an existing file alone, and the stream below overwrites it from the start.
					dir.mkdirs();
				}
				path_type = MainActivity.this.getFilesDir().getAbsolutePath() + "/" +path+"/"; //获取自定义存储目录
				File a = new File(path_type + filename);
				a.createNewFile();
			} else {
				path_type = MainActivity.this.getFilesDir().getAbsolutePath()+"/";//获取内部存储目录
				File a = new File(path_type + filename);
				a.createNewFile();
			}
			FileOutputStream fos = null;
			try {
				//将要写入文件的内容，通过Base64解码
				byte[] bytes = base64.getBytes();
				// Malformed base64 throws IllegalArgumentException, which is caught below and
				// reported as an error.
				byte[] bt = android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
				File fileText = new File(path_type + filename);
				fos = new FileOutputStream(fileText);
				fos.write(bt);//写入文件
				fos.close();
				webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('success','file_w','写入成功')");}});
			} catch (Exception e) {
				e.printStackTrace();
				webview.post(new Runnable() {public void run() { webview.loadUrl("javascript:cli_sendData('error','file_w','写入失败')");}});
			}
		}
	}
	private class HelloWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Because && binds tighter than ||, a URL stays in the WebView when it is null or when
			// it starts with "http" and has Baseurl's host. A "tel:" link or a page on another
			// host falls to the else branch.
			if (url == null || url.toLowerCase().startsWith("http") && Uri.parse(Baseurl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {//如果跳转的URL存在，查看是否为本站的http/https
				localurl = url;//记录跳转后的URL
				view.loadUrl(url);//加载跳转后的URL
			} else {
				Uri uri = Uri.parse(url);//使用系统方法，启动另一个app（外站网页用浏览器打开）
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();//没有能打开此链接的app
				}
			}
			// Returning true tells WebView not to load the URL itself, since both branches already
			// handled it.
			return true;
		}
	}
	/**
	 * Reloads the current page from a view click.
	 */
	public void reload(View v) {
		webview.reload();//刷新页面
	}
}
