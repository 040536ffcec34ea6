/*
 * Stateless helpers: reading and writing text files, a blocking form-encoded POST, playing a
 * sound, choosing a theme from theme.txt, and hex MD5 hashing. readFile maps a null path, a
 * missing file and read failures to "", so callers such as theme test for empty instead of null.
 * No fields are kept, so any instance gives the same results.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.dingd.vpn.R;

public class Modclass {
	/**
	 * Reads the whole file as UTF-8 with a single read into a buffer sized by available(), which
	 * covers the file because each char takes at least one byte.
	 */
	public String readFile(String fileurl) {
		if (fileurl == null) {
			return "";
		}
		String filecontent = null;//文件内容string
		File file = new File(fileurl);
		if (file != null && file.exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);//获得文件流，准备开始读取
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			CharBuffer cb = null;//字符Buffer，缓存文件内容
			try {
				cb = CharBuffer.allocate(fileInputStream.available());
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("error", "Error: CharBuffer initial failed!");
			}
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						fileInputStream, "utf-8");//获得读取的文件流后，开始读出内容并转换成字串符
				try {
					if (cb != null) {
						inputStreamReader.read(cb);
					}
					// position() after the read is the count of decoded chars, so only that part
					// of the buffer is returned.
					filecontent = new String(cb.array(), 0, cb.position());
					try {
						inputStreamReader.close();
						return filecontent;
					} catch (IOException e) {
						return "";
					}
				} catch (IOException e) {
					return "";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Log.d("INFO", "readFile filecontent = " + filecontent);
		return "";
	}

	/**
	 * Sends parma as the POST body, so it must already be form-encoded, for example "a=1&b=2".
	 * Returns the response body, or "" on any exception. The call blocks the calling thread until
	 * the response is read or a timeout expires.
	 */
	public String getHttp(String urlPath, String parma) {
		String str = null;
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		InputStreamReader in = null;
		try {
			url = new URL(urlPath);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// 设置是否向HttpURLConnection输出，因为这个是post请求，参数要放在
			// http正文内，因此需要设为true, 默认情况下是false;
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			// Timeouts are in milliseconds, about nine seconds each for connecting and for
			// reading.
			httpURLConnection.setConnectTimeout(9096);
			httpURLConnection.setReadTimeout(9096);
			// 设置请求方式为post
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Charset", "utf-8");
			// 写入请求参数
			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
			// writeBytes sends only the low byte of each char, so only ASCII text arrives
			// unchanged.
			dos.writeBytes(parma);
			dos.flush();
			dos.close();
			in = new InputStreamReader(httpURLConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Every line gets a trailing newline, so a body "ok" is returned as "ok\n".
				strBuffer.append(line + "\n");
			}
			str = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			str = "";
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure while closing the reader also discards the response and returns "".
				str = "";
			}
		}
		return str;
	}

	/**
	 * Creates a new pool for up to 10 streams on each call. Playback starts in the load callback
	 * because loading is asynchronous.
	 */
	public static void music_play(Context context) {
	SoundPool sp=new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
	sp.load(context, R.raw.disconnect,1);
	sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Full volume on both channels, priority 0, no loop, normal rate.
			soundPool.play(sampleId,1, 1, 0, 0, 1);
		}
	});
}
/**
 * Only the exact strings "theme_2" and "theme_3" select other styles. Anything else, including a
 * missing file, gets the default style. Must run before the caller inflates its layout.
 */
public void theme(Context context){
	String theme_path = context.getFilesDir().getAbsolutePath()+"/theme.txt";
	String str = readFile(theme_path);
	if(str!=null && str.length()>0){
		if(str.equals("theme_2")){
			context.setTheme(R.style.theme2);
		}else if(str.equals("theme_3")){
			context.setTheme(R.style.theme3);
		}else{
			context.setTheme(R.style.default_theme);
		}
	}else{
		context.setTheme(R.style.default_theme);//app默认主题
	}
}
	/**
	 * Writes content under the files directory, in the subdirectory path unless path is "", using
	 * the platform default charset. IOExceptions from createNewFile propagate to the caller, while
	 * write failures are only printed.
	 */
	public void writeFile(Context context,String filename, String content, String path) throws IOException {
		String path_type;//数据存储目录
		if (!"".equals(path)) {
			path_type = context.getFilesDir().getAbsolutePath();//获取内部存储目录
			File dir = new File(path_type+"/"+path);
			if (!dir.exists()){
				dir.mkdirs();
			}
			path_type = context.getFilesDir().getAbsolutePath() + "/" +path+"/"; //获取自定义存储目录
			File a = new File(path_type + filename);
			a.createNewFile();
		} else {
			path_type = context.getFilesDir().getAbsolutePath()+"/";//获取内部存储目录
			File a = new File(path_type + filename);
			a.createNewFile();
		}
		FileOutputStream fos = null;
		try {
			File fileText = new File(path_type + filename);
			fos = new FileOutputStream(fileText);
			fos.write(content.getBytes());//写入文件
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * 进行MD5加密
     *
     * @param info 要加密的信息
     * @return String 加密后的字符串
     */
    public static String getMD5(String info) {
        String result = "";

        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.update(info.getBytes("UTF-8"));

            byte[] bytes = md5.digest();

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < bytes.length; ++i) {
                // Pads each byte to two hex digits: 0x0A gives "a", which becomes "0a", so a
                // 16-byte digest yields 32 lowercase characters.
                if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
             result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        // Stays "" when MD5 or UTF-8 is unavailable, since both exceptions are swallowed.
        return result;

    }
}
