/*
 * Holds application-wide static state: the launching activity, the root view, the status bar
 * height, and the logical and screen rectangles with the scale between them. Calls must follow a
 * fixed order. vInit stores the activity and the design size and sets window flags. vAppStart
 * builds the image registry and root view and sets the root view as the content. vOnAppStart takes
 * the real screen size, widens the logical rectangle to the screen's ratio, sets GLogicScale, and
 * fires the start handler once. The other methods read gActivity, so they need vInit first.
 */
package cn.velravia.app.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.velravia.app.inc.CDLog;
import cn.velravia.app.inc.IDEventHandler;

/** 
* { 功能说明：记录整体程序启动 }
*/
public class CRAppInfo
{
	//逻辑区域
	public static RectF GRectLogic = new RectF();
	//屏幕区域
	public static RectF GRectScreen = new RectF();
	//逻辑缩放
	public static float GLogicScale = 1.0f;
	//系统状态栏
	public static int gStatusHeight = 0;
	//系统Activity
	public static Activity gActivity = null;
	//系统启动事件
	private static IDEventHandler m_StartHandler = null;
	//系统根视图
	public static FrameLayout gRootFrame = null;
	//系统启动记录
	private static boolean v_IsAppStart =false;
	//全屏记录
	private static boolean v_IsFullscreen =false;
	
	//vCheckStart:检测程序启动 
	public static boolean vCheckStart()
	{
		// Always reports false, whatever the start state.
		return false;
	}

	public static String vGetString(int resId)
	{
		// Relies on the activity stored by vInit; before vInit runs, gActivity is still null.
		return gActivity.getString(resId);
	}
	
	//vInit:初始化 
	public static void vInit(Activity sActivity, boolean vFullscreen, float fWidth, float fHeight)
	{
		gActivity = sActivity;
		GRectLogic.set(0, 0, fWidth, fHeight);

		// Window features must be requested before any content is set, which is why this runs here
		// and not after vAppStart calls setContentView.
		if(vFullscreen == true)
		{
			sActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			sActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		v_IsFullscreen = vFullscreen;
	}
	
	//vAppStart:项目启动区 
	public static void vAppStart(int nStartType, IDEventHandler vStartHandler)
	{
		m_StartHandler = vStartHandler;
		v_IsAppStart = false;
		
		loadRectView(gActivity);
    	logFileList(gActivity);
    	
		// Constructing CRImageAssets registers it as the instance that CRImageAssets.GHandle
		// returns.
		new CRImageAssets(gActivity);
   		gRootFrame = new CVRootView(gActivity, nStartType);
   		gRootFrame.setBackgroundColor(Color.TRANSPARENT);
   		
		gActivity.setContentView(gRootFrame);
	}
	
	//vSetSystemUiVisibility:全屏时隐藏状态栏和导航栏
	public static void vSetSystemUiVisibility()
	{
		// Does nothing unless vInit asked for fullscreen.
		if(v_IsFullscreen == false)
		{
			return;
		}
		int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		gActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	//vOnAppStart:项目启动事件 
	public static void vOnAppStart(int nScreenWidth, int nScreenHeight)
	{
		// Guards against repeated size callbacks rescaling GRectLogic a second time from an
		// already widened rectangle.
		if(v_IsAppStart == true)
		{
			return;
		}
		v_IsAppStart = true;
		
		float fWidth = nScreenWidth;
		float fHeigth = nScreenHeight;
		GRectScreen.set(0, 0, fWidth, fHeigth);
		float fScaleScreen = fWidth / fHeigth;
		fWidth = GRectLogic.width();
		fHeigth = GRectLogic.height();
		// Keeps one logical dimension and stretches the other to the screen ratio. Example: a
		// 720x1280 logic rect on a 1080x2400 screen compares 0.45 against 0.5625, so the width
		// stays 720 and the height becomes 720/0.45 = 1600. GLogicScale is then 1080/720 = 1.5.
		if(fScaleScreen > fWidth / fHeigth)
		{
			fWidth = fScaleScreen * fHeigth;
		}
		else
		{
			fHeigth = fWidth / fScaleScreen;
		}
		
		GRectLogic.set(0, 0, fWidth, fHeigth);
		GLogicScale = nScreenWidth / fWidth;
		
		if(m_StartHandler != null)
		{
			// The root view is handed over as the first argument; every other argument is null or
			// zero.
			m_StartHandler.onCallback(gRootFrame, null, null, 0, null, null);
		}
	}
	

	public static void loadRectView(Activity sActivity) {
		Rect outSize = new Rect();
		WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		display.getRectSize(outSize);
	
    	// Looks up the platform's status_bar_height dimension by name; the display and
    	// visible-frame rectangles are only logged.
    	int resourceId = sActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	
    	gStatusHeight = sActivity.getResources().getDimensionPixelSize(resourceId);
    	
    	Rect StateRect = new Rect();
    	sActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(StateRect);
		CDLog._td("WINDOW: %s", outSize.toString());
		CDLog._td("VIEW: %s", StateRect.toString());
    	
	}
	
	//logFileList:输出应用文件列表 
	public static void logFileList(Activity sActivity)
	{
		// Lists the names of files in the app's private files directory, one log line each.
		String[] vList = sActivity.fileList();
		int nCount = vList.length;
		for(int i = 0; i < nCount; i++)
		{
			CDLog._td("%s", vList[i]);
			
		}
	}
	
}
