/*
 * Shared drawing, random-number and serialization helpers for a 240 by 320 screen, used as static
 * methods with no instances. Several drawing methods set the clip back to the full 240 by 320 area
 * when they finish, so callers can rely on a full clip afterwards. drawScrollingText keeps one
 * scrolling string's position in static fields across frames, and drawOutlinedString is the text
 * primitive that both it and drawTextLines call. wrapText splits text into arrays of lines of the
 * kind drawTextLines takes, breaking on '|' and '&' as well as on width.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dialogs;
import unnamed.Fonts;
import unnamed.Tables;

/**
 * 
 * 游戏工具类, 定义游戏中使用的一些常用方法如绘制文字，随机数等
 */
public final class GameUtils
{
	//滚动文字模式: -1 时沿用上次记录的滚动位置
	private static final int TEXT_SCROLL_SLOT	=	-1;
	
	
	//游戏中使用的特殊字符
	private static final String SPECIAL_PUNCTUATION = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	//0: 数字0的下标
	private static final int SPECIAL_PUNCTUATION_0 = SPECIAL_PUNCTUATION.indexOf('0');
	//A: 'A'的下标
	private static final int SPECIAL_PUNCTUATION_A = SPECIAL_PUNCTUATION.indexOf('A');
	//a: 'a'的下标
	private static final int SPECIAL_PUNCTUATION_a = SPECIAL_PUNCTUATION.indexOf('a');
	//总长
	private static final int SPECIAL_PUNCTUATION_LEN = SPECIAL_PUNCTUATION.length();

	//随机数
	private static Random random = new Random();
	//上次记录的滚动文字的起始坐标
	private static int savedScrollOffset = 0;
	/**
	 * Current horizontal shift of the scrolling text in pixels; a negative value places the text
	 * to the right of the area's left edge while it scrolls back in.
	 */
	private static int scrollOffset = 0;
	//当前需要滚动显示的字符串
	private static String scrollText = "";

	private static Vector imageList = new Vector(1);

	/**
	 * 根据文件名读取并返回图片
	 * 图片必须是.png格式
	 * @param name 图片名
	 * @return Image对象
	 */
	public static final Image loadImage( final String name )
	{
		// On any failure the stack trace is printed and null is returned, so callers must handle a
		// null image; the name is given without folder or extension.
		Image image = null;
		try
		{
			//生成文件的绝对路径
			String path = "/bin/" + name + ".png";
			//根据路径读取图片
			image = Image.createImage( path );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return image;
	}


	/**
	 * 随机函数，返回0到range之间的一个数字
	 * @param start 未使用
	 * @param range 最大值（包含）
	 * @return 0到range之间的一个随机数字
	 */
	public static int randomInt( int start, int range )
	{
		// range must not be -1, since that makes the divisor zero and throws ArithmeticException;
		// for range 5 the result is one of 0 to 5.
		return Math.abs( random.nextInt() ) % (range + 1);
	}

	/**
	 * 
	 * 根据隐得率计算一个事件是否执行
	 * @param threshold 阀值0~100
	 */
	public final static boolean rollPercent( final int threshold )
	{
		// Zero or negative thresholds always fail and 100 or more always pass without drawing a
		// number; for 30, the roll passes when the remainder 0 to 99 is below 30, about 30 percent
		// of the time.
		if ( threshold > 0 )
		{
				if(threshold >= 100) return true;
				if (Math.abs(random.nextInt()) % 100 < threshold) return true;
		}
		return false;
	}

	/**
	 * 清空画布并设置剪切范围
	 * @param g 画布对象
	 */
	public static void clearScreen( final Graphics g, int width, int height, int align )
	{
		// Only the top 240 by 240 pixels are filled black whatever the arguments, and the clip is
		// then widened to the full 240 by 320 screen.
		g.setClip(0, 0, 240, 240);
		g.setColor(0x00);
		g.fillRect(0, 0, 240, 240);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 用指定颜色填充整个屏幕区域
	 * @param g 画布对象
	 * @param x 未使用
	 * @param y 未使用
	 * @param width 未使用
	 * @param height 未使用
	 * @param color 填充颜色
	 */
	public final static void fillAlphaRect( final Graphics g, int x, int y, int width, int height, int color)
	{
		x = 0;
		y = 0;
		width = 241;
		height = 320;

		int[] x_points = new int[] { x, x + width, x + width, x };
		int[] y_points = new int[] { y, y, y + height, y + height };

		// Nokia's DirectGraphics reads the colour as ARGB, so its top byte sets opacity; drawing
		// the screen as a four-point polygon is what lets that blending apply.
		DirectUtils.getDirectGraphics(g).fillPolygon(x_points, 0, y_points, 0,
				x_points.length, color);
	}

	/**
	 * 在指定区域画滚动文字
	 * @param graphics 画布对象
	 * @param text 显示的文字
	 * @param left 区域矩形的左边线
	 * @param top 区域矩形的上边线
	 * @param width 区域矩形宽度	
	 * @param height 区域矩形高度
	 * @param color 文字颜色
	 * @param backcolor 文字描边色
	 * @param drawstyle -1 时沿用上次记录的滚动位置，其他值每次从头开始
	 */
	public final static void drawScrollingText( final Graphics graphics,
			final String text, final int left, final int top,
			final int width, final int height, final int color, final int backcolor, final int drawstyle )
	{
		// Null or empty text draws nothing and leaves the stored scroll state unchanged.
		if (text == null || text.length() == 0)
		{
			return;
		}
		//由传入的滚动文字处理类型进行不同的处理
		if (drawstyle == TEXT_SCROLL_SLOT)
		{ // 如果对比的字符串和当前滚动的字符串相同，则延续上次的滚动值
			if (!scrollText.equals(text))
			{
				scrollOffset = 0;
				scrollText = text;
			} else
			{
				scrollOffset = savedScrollOffset;
			}
		} else
		{
			scrollOffset = 0;
		}
		//设置剪切域
		graphics.setClip(left, top, width - 3, height);
		//画滚动文字
		drawOutlinedString( graphics, text, left - scrollOffset, top, Graphics.TOP | Graphics.LEFT, color, backcolor);
		//步进
		scrollOffset += 6;
		// 当滚动文字完全消失后
		if (scrollOffset > Fonts.normal.stringWidth(text))
		{
			// Example: text 100 pixels wide in a 60-pixel area; the offset climbs by 6 per call,
			// and once it passes 100 at 102 it becomes -60, so the text reenters from the right
			// edge.
			scrollOffset = -width; // 值设置为-width，文字从区域右侧重新进入
		}
		// 如果区域宽度大于字符串宽度，禁止字符串滚动
		if (Fonts.normal.stringWidth(text) < width)
		{
			// This runs after the wrap check, so text narrower than the area is pinned at offset 0
			// on every call in any mode.
			scrollOffset = 0;
		}

		// 如果滚动模式为调用使用记录，则记录当前的滚动字符串值
		if (drawstyle == TEXT_SCROLL_SLOT)
		{
			// Only slot mode saves the offset, so other modes never move a slot-mode string's
			// position; a different string in slot mode restarts at 0 and takes over the saved
			// position.
			savedScrollOffset = scrollOffset;
		}
		
		//恢复剪切域
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 
	 * 绘制数字图片
	 * @param graphics 画布对象
	 * @param numberFont 数字字库
	 * @param text 显示的数字字符串
	 * @param point short型点坐标
	 * 
	 */
	public final static void drawNumber(final Graphics graphics,
			final Image numberFont, final String text, short[] point)
	{
		//得到数字图片的宽度和高度
		int width = numberFont.getWidth() / 11;
		// The font image is a strip of 11 equal cells: digits 0 to 9 followed by '/' in cell 10.
		int height = numberFont.getHeight();
		int buf;
		short cur_x = point[0];
		short cur_y = point[1];
		//遍历字符串中的每个字符
		for (int i = 0; i < text.length(); i++) 
		{
			switch (text.charAt(i))
			{
			default:
				buf = text.charAt(i) - '0';
				break;
			case '/':
				buf = 10;
				break;
			}
			//设置剪切域
			graphics.setClip(cur_x + i * width, cur_y, width, height);
			// Each character is clipped to its own cell and the strip is shifted left by cell
			// index times width, so only that glyph shows; with width 8, '3' at position 2 clips
			// from cur_x+16 and draws the strip at cur_x-8.
			graphics.drawImage(numberFont, (cur_x + i * width) - (width * buf), cur_y, Graphics.TOP | Graphics.LEFT );
		}
		//恢复剪切域
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * 
	 * 将short型数组写入数据流
	 * @param  data 被写数组引用
	 * @param  out  按字节写入数据流的类的引用 
	 * 
	 */
	public final static void writeShortArray(short[] data, DataOutputStream out)
	        throws IOException 
	{
		// 将数组的长度最为short类型写入流中，用于取出时确认数组长度
		int length = data.length;
		// The format is the length as a short followed by each element as a two-byte big-endian
		// value, which readShortArray reverses; only lengths up to 32767 read back correctly,
		// since the length is read as a signed short.
		out.writeShort(length);
		// 将数组中的每个元素转换成short类型，存入流中
		for (int i = 0; i < length; i++)
		{
			out.writeShort(data[i]);
		}
	}

	/**
	 * 
	 * 从流中读取short型数组
	 * @param  is 读取short型数据的流的引用
	 * @return 从流中取出的short型数组
	 * 
	 */
	public final static short[] readShortArray(DataInputStream is)
	        throws IOException
	{
		// 从流中读出数组的长度
		int len = is.readShort();
		// A negative length read from the stream makes this allocation throw
		// NegativeArraySizeException, and a stream that ends early makes readShort throw
		// EOFException.
		short data[] = new short[len];

		for (int i = 0; i < len; i++)
			data[i] = is.readShort();

		return data;
	}

	/**
	 * Draws an outline by stamping the string one pixel left, right, up and down in backcolor
	 * before drawing it in color; a negative backcolor skips the outline. An x of -1 centres the
	 * string on the 240-pixel width measured with Fonts.normal, whatever font the Graphics has.
	 */
	public static void drawOutlinedString( final Graphics graphics,
			final String s, int x, int y, final int mode, final int color, final int backcolor )
	{
		if (x == -1)
		{
			//讲字符串居中显示
			x = (240 - Fonts.normal.stringWidth(s)) / 2;
		}

		if (backcolor >= 0)
		{
			graphics.setColor(backcolor);
			graphics.drawString(s, x+1, y, mode);
			graphics.drawString(s, x-1, y, mode);
			graphics.drawString(s, x, y+1, mode);
			graphics.drawString(s, x, y-1, mode);
		} 
		graphics.setColor(color);
		graphics.drawString(s, x, y, mode);
	}
	
	
	/**
	 * Breaks s into lines no wider than wrapWidth in font f, with '|' or '&' forcing a break, and
	 * returns null when no line results, as for an empty string. With a wide limit "ab|cd" gives
	 * {"ab", "cd"}; consecutive separators give empty lines, and a trailing separator adds none.
	 */
	static String[] wrapText(final String s, final Font f, int wrapWidth)
    {
    	Vector v = new Vector(10, 5);
    	char c;
    	//整行文字的缓冲变量，用于文字的拼接
        StringBuffer line = new StringBuffer();
        int strlen = s.length();
        int i = 0;
        for (; i < strlen;)
        {
            c = s.charAt(i++);
            //遇到|或&切行
            if (c == '|' || c == '&')
            {
                v.addElement(line.toString());
                line.delete(0, line.length());
            }
            else
            {
            	//如果整行文字的长度已经大于最大的容纳宽度
                if (f.stringWidth(line.toString()) + f.charWidth(c) > wrapWidth)
                {
                	//存入数组
                    v.addElement(line.toString());
                    //清理文字缓冲区
                    line.delete(0, line.length());
                }
                // The character that would overflow starts the new line, so a character wider than
                // wrapWidth on an empty line first emits an empty line.
                line.append(c);
            }
        }
        if (i == strlen && line.length() > 0)
        {
        	//存入数组
            v.addElement(line.toString());
        }

        String[] str = null;
        int v_size = v.size();
        if (v_size > 0)
        {
        	//生成字符串数组
        	str = new String[v_size];
            for (i = 0; i < v_size; i++)
            {
            	str[i] = ((String) v.elementAt(i));
            }
        }
        return str;
    }

	/**
	 * Draws each line horizontally centred at x 120 with its bottom at starty plus i line heights,
	 * in 0x660000 with no outline, on MainCanvas.currentGraphics.
	 */
	public final static void drawTextLines( final String[] text, int x, int starty, int color, int outlineColor, int anchor)
	{
		for (int i = 0; i < text.length; i++)
        {
			drawOutlinedString( MainCanvas.currentGraphics, text[i], 120,
			                    starty + i * Fonts.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 0x660000, -1 );
        }
	}
	
	/**
	 * 
	 * 画对话框 
	 * @param right_operation 右下角功能名称 
	 * 
	 */
	public final static void drawMessageBox(final Graphics g, final String content,
			final String right_operation, final String center_operation,
			int startx, int starty)
	{
		// 画对话框装饰用图片
		Tables.drawEntry(g, 24, 1, -1);
		//画对话框区域
		final short[] rect = Tables.getRect(24, 4);
		// The rectangle from Tables.getRect holds the left, top, width and height of the text
		// area, in that order.
		short content_left = rect[0];
		short content_top = rect[1];
		short content_width = rect[2];
		short content_height = rect[3];

		g.setClip(0, 0, 240, 320);
		// 区域填充
		{
			Dialogs.drawWrappedText( g, content, 0, content_left, content_top, content_width,
			                      content_height, Graphics.TOP
			                              | Graphics.HCENTER, 0xFFCF00, 0x8D560F );
		}
		// The operation strings are only tested for null; the footer entries drawn come from the
		// table.
		if (right_operation != null)
			// 画右下角功能文字
			Tables.drawEntry(g, 24, 2, -1);
		if (center_operation != null)
			// 画中间功能文字
			Tables.drawEntry(g, 24, 3, -1);
	}
}
