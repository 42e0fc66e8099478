/*
 * Runs an app self-update that a Lua script starts through callUpdate, which stores the Lua
 * callback handle and force flag in static fields. A background thread asks the server for the
 * package size, picks a network label and shows a confirm dialog on the UI thread. Accepting opens
 * a progress dialog and downloads the file on another thread into the app's files directory. A
 * complete download goes to the system package installer and the activity closes. Declining closes
 * the activity when the update is forced; otherwise it calls the stored Lua function once with an
 * empty string and releases it.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppUpdate {

	/**
	 * Set by goUpdateUrl and read later by downFile, down and update, which run on other threads.
	 */
	static AppActivity sAppActivity;
	/**
	 * Written by downFile before update reads it to build the installer intent.
	 */
	static String sFilePath;
	public static int fileLengthBytes;
	private static HttpURLConnection httpConnection;
	public static ProgressDialog pBar;
	public static String wifitype;
	public static String lastString = "/guaji.apk";
	static Handler handler = new Handler();
	/**
	 * Lua function handle kept until the decline path calls and releases it; 0 means there is
	 * nothing to call.
	 */
	private static int sLuaFuncContinue = 0;
	private static int forceUpdate = 0;
	
	public static void init() {
		// Lifts StrictMode's thread checks, so network and disk access made on the thread that
		// calls init (the UI thread, when called from ActivityBase.onCreate) is not flagged.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy  policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
	}
	
	
	public static void callUpdate(final String url, int isForceUpdate, int luaFuncContinue) {
		sLuaFuncContinue = luaFuncContinue;
		forceUpdate = isForceUpdate;
		final AppActivity appActivity = (AppActivity)(AppActivity.getContext());
		// The size is asked on a thread of its own; goUpdateUrl shows the dialog on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				goUpdateUrl(appActivity, url);
				
			}
		}).start();
		
	}
	
	private static void goUpdateUrl(AppActivity appActivity, final String url) {
		sAppActivity = appActivity;
		try {
			URL downUrl = new URL(url);
			AppUpdate.httpConnection =(HttpURLConnection) downUrl.openConnection(); 
			// getContentLength gives -1 when the server sends no length; if the connection fails,
			// the catch leaves the earlier static value in place.
			fileLengthBytes = AppUpdate.httpConnection.getContentLength();
			AppUpdate.httpConnection.disconnect();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String textLength = null;
		// Example: 5,000,000 bytes fails the first two tests and gives 5000000/1048576 = 4.77MB;
		// -1 prints as -1B, and a length of 1 GiB or more leaves textLength null.
		if (fileLengthBytes < 1024) {
			textLength = fileLengthBytes + "B";
		} else if (fileLengthBytes < 1048576) {
			textLength = String.format("%.2fKB",fileLengthBytes/1024.0D);
		} else if (fileLengthBytes<1073741824){
			textLength = String.format("%.2fMB",fileLengthBytes/1048576.0D);
		}
		// Each of isConn's three results sets its own wifitype suffix, which is appended to the
		// size in the dialog text.
		int netState = AppUpdate.isConn(AppActivity.getContext());
		if(netState == 1){
			AppUpdate.wifitype = ",当前为wifi环境，建议立即更新!";
		}
		if(netState == 2){
			AppUpdate.wifitype = ",当前为2G/3G网络，建议在wifi网络下更新!";
		}
		if(netState == 0){
			AppUpdate.wifitype = ",（警告）无网络";
		}
		final String message = "新版本大小"+textLength+AppUpdate.wifitype;
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		new AlertDialog.Builder(appActivity).
		setTitle("发现新版本").setMessage(message).
		setPositiveButton("取消",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Decline path: a forced update closes the activity; otherwise the continue
					// callback runs once, and its handle is zeroed so a later decline skips it.
					AppUpdate.httpConnection.disconnect();
					if (forceUpdate > 0) {
						appActivity.finish();
					}
					else if (sLuaFuncContinue > 0) {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLuaFuncContinue, "");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(sLuaFuncContinue);
						sLuaFuncContinue = 0;
					}
				}
			}).setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The progress dialog is built before downFile, because downFile shows
							// it and the download thread then sets its maximum and progress.
							AppUpdate.pBar = new ProgressDialog(appActivity);
							AppUpdate.pBar.setTitle("正在下载");
							AppUpdate.pBar.setMessage("请稍候，正在努力下载中...");
							AppUpdate.pBar.setIndeterminate(false);
							AppUpdate.pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							AppUpdate.downFile(url);
						}
					}).create().show();
			}
		});
	}
	
	/**
	 * Classifies the active network: 1 for Wi-Fi, 0 when no network is active, 2 for any other
	 * type such as mobile data.
	 */
	public static int isConn(Context context){
		int i = 0;
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if ((network != null) && (network.getType() == ConnectivityManager.TYPE_WIFI)) {
			i = 1;
		} else if (network == null) {
			i = 0;
		} else {
			i = 2;
		}
		return i;
	}
	
	private static void downFile(final String url){
		AppUpdate.pBar.show();
		new Thread(){
			public void run(){
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				int count = 0; 
				try{
					response = client.execute(get); 
					HttpEntity entity = response.getEntity(); 
					// This may be -1 when the server omits the length; it also becomes the
					// progress bar's maximum through an int cast.
					long length = entity.getContentLength(); 
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null){ 
						// Writes over any earlier package at the same path in the app's private
						// files directory.
						sFilePath = AppUpdate.sAppActivity.getFilesDir().getAbsolutePath() + lastString;
						File file = new File(sFilePath);
						fileOutputStream = new FileOutputStream(file); 
						AppUpdate.pBar.setMax((int)length);
						byte[] buf = new byte[2048]; 
						int ch = -1; 
						AppUpdate.pBar.setCancelable(false);
						// Before each 2048-byte read, the loop checks that a network is still
						// active; losing it stops the copy with count below the full size.
						while(AppUpdate.isConn(AppUpdate.sAppActivity) !=0) {
							ch = is.read(buf); 
							if (ch == -1) {
								break; 
							} 
							fileOutputStream.write(buf, 0, ch); 
							AppUpdate.pBar.incrementProgressBy(ch);
							count += ch;
						} 
					} 
					fileOutputStream.flush();
		            if(fileOutputStream != null){ 
		            	fileOutputStream.close(); 
		            } 
		            // Example: a length of 3,000,000 with a drop after 1,200,000 bytes gives count
		            // < length and the failure toast; an unknown length of -1 always passes this
		            // test.
		            if(count >= length){
		            	AppUpdate.down(); 
		            }
		            else {
						AppUpdate.pBar.cancel();
						Runnable mUpdateResults = new Runnable() { 
						    public void run() {
								Toast.makeText(AppActivity.getContext(), "下载失败，请检查网络重新下载",
					                    Toast.LENGTH_SHORT).show(); 
						    } 
						};
						// The toast is posted through the static handler, so it runs on that
						// handler's looper rather than on the download thread.
						new Thread() {  
				            public void run() {
				            	handler.post(mUpdateResults);
				            }  
				        }.start();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					AppUpdate.pBar.cancel();
				} catch (IOException e) {
					e.printStackTrace();
					AppUpdate.pBar.cancel();
				}
			}
		}.start();
	}
	
	/**
	 * Called from the download thread; it moves to the UI thread to launch the installer and
	 * dismiss the progress dialog.
	 */
	static void down() {
		AppUpdate.sAppActivity.runOnUiThread(new Runnable() { 
            public void run() {
            	AppUpdate.update(); 
                AppUpdate.pBar.cancel();
            } 
        });
	}
	
	private static void update() { 
		try { 
			// Readable by the package installer, writable by this app alone.
			String[] command = {"chmod", "644", sFilePath};
			Runtime.getRuntime().exec(command);
			// The file URI goes to the installer with the package-archive MIME type, and the
			// activity then finishes; any exception is only printed.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(sFilePath)), "application/vnd.android.package-archive");
			AppActivity.getContext().startActivity(intent);
			AppUpdate.pBar.cancel();
			AppUpdate.sAppActivity.finish();
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}
}
