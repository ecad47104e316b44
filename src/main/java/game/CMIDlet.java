/*
 * Game entry point that keeps itself and a single MainCanvas in static fields. It builds the
 * canvas on the first startApp and shows it, and clears both references on destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 
 * 游戏的入口，MIDlet类，启动游戏执行该类中的代码，在J2ME标准中必须有命令启动类的存在
 * 
 */
public class CMIDlet extends MIDlet
{
	public  static CMIDlet		midlet ;//本类对象的引用
	public  static MainCanvas 	canvas ;//画布对象的引用
	/*
	 * 本类的构造器中只是将本类的对象的引用初始化，在startApp方法中进行相应的游戏启动
	 */
	public CMIDlet()
	{
		midlet = this ;
	}

	/*
	 * 启动应用程序的方法
	 */
	protected void startApp()
	{
		//启动游戏的画布对象
		if ( canvas == null )
		{
			// A canvas kept from an earlier start is reused, so resuming after a pause keeps the
			// game state.
			canvas = new MainCanvas();
		}

		Display.getDisplay(midlet).setCurrent( canvas );
	}

	/*
	 * 暂停应用程序的方法
	 */
	protected void pauseApp()
	{

	}
	
	/*
	 * 销毁应用程序的方法
	 */
	protected void destroyApp( boolean unconditional )
	{
		midlet.notifyDestroyed();
		midlet = null ;
		canvas = null ;
	}
}
