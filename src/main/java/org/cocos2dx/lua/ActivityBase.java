/*
 * Base activity that keeps the screen on while it is shown and sets up analytics and the update
 * helper when created. Its pending local reminder is cancelled on creation and on every resume,
 * and scheduled again on every pause, so it only fires while the game is in the background. The GL
 * view uses 16-bit colour with no alpha.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ActivityBase extends Cocos2dxActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TalkingData.init(this, AppActivity.getAnrdoidPlatform());
		// 初始化升级模块
		AppUpdate.init();
		PushNotification.cancelLocalNotification();

	}
    
	@Override
	public void onResume() {
		PushNotification.cancelLocalNotification();
		super.onResume();
		TalkingData.onResume(this);
	}
 
	@Override
	public void onPause() {
		PushNotification.showLocalNotification();
		super.onPause();
		TalkingData.onPause(this);
	}

	// 使用 565 RGB, 16 深度, 8 stencil, 没有alpha
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
}
