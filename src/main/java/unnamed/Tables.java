/*
 * Loads form layouts and texts from a packed resource and draws widgets from them: fill, border,
 * text and sprites centred in the widget rectangle. All tables are static, so constructing one
 * instance fills them for every caller, and loadImages must run before any sprite drawing so
 * players and state exist. Drawing methods share the animId, animSequence and fixedFrame scratch
 * fields, which each call overwrites. A widget is 18 shorts: 2-4 pick animation, sequence and
 * fixed frame, 5 and 6 are palette indexes, 9-12 the rectangle, 14 the text mode, 15-17 a second
 * animation slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Tables { 
	
	public Tables() {
		String file = "/bin/uiform.bin";
		InputStream ins = null;
		DataInputStream in = null;
				
		try {
			// Any exception is printed, and tables not yet read stay null.
			ins = "".getClass().getResourceAsStream(file);
			in = new DataInputStream(ins);
			
			readTexts(in);
			readWidgets(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		formX = 0;
		formY = 0;
	}
	
	private static int formX, formY;

	private static String texts[];
	private static short textParams[][];
	private static void readTexts(DataInputStream in) throws IOException {
		short num;
		// Layout: a short count, then per entry a short parameter count, that many shorts, and a
		// readUTF string.
		texts = new String[num = in.readShort()];
		textParams = new short[num][];
		for(int i = 0; i < num; i++) {
			int paramSize = in.readShort();
			textParams[i] = new short[paramSize];
			for(int j = 0; j < paramSize; j++) {
				textParams[i][j] = in.readShort();
			}
			
			texts[i] = in.readUTF();
		}
	}
	
	private static short widgetData[][][];
	private static void readWidgets(DataInputStream in) throws IOException {
		short size;
		// Layout: a short form count, then per form a short widget count and exactly 18 shorts per
		// widget.
		widgetData = new short[size = in.readShort()][][];
		for(int i = 0; i < size; i++) {
			short wigCount = in.readShort();
			widgetData[i] = new short[wigCount][];
			for(int j = 0; j < wigCount; j++) {
				widgetData[i][j] = new short[18]; 
				for(int k = 0; k < 18; k++) {
					widgetData[i][j][k] = in.readShort();
				}
			}
		}
	}
	
	// file bitmap
	
	private static TileMap animDefs[] = new TileMap[20];
	
	public static ImageSet images[] = new ImageSet[100]; 
	public static void loadImages(int ids[]) {
		final String file = "/bin/uires.bin";
		TileMap.load(file, ids, animDefs, images);
		
		// Each definition TileMap.load filled gets a player and a zeroed two-short state per
		// state, indexed by animation id.
		for(int i = 0; i < animDefs.length; i++) {
			if(animDefs[i] != null) {
				animPlayers[i] = new PositionedSprite(animDefs[i]);
				animStates[i] = new short[animDefs[i].stateCount][2];
				for(int j = 0; j < animStates[i].length; j++) {
					animStates[i][j][0] = 0;
					animStates[i][j][1] = 0;
				}
			}
		}
		TileMap.imageSets = images;
	}
	
	// data
	private static short animId, animSequence, fixedFrame;
	public static short[] getRect(int formId, int widId) {
		short bounds[] = new short[4];
		// A fresh copy each call, so callers may change it without touching the table.
		System.arraycopy(widgetData[formId][widId], 9, bounds, 0, 4);
		return bounds;
	}
	private static short getAnimId(int formId, int widId) {
		return widgetData[formId][widId][2];
	}
	private static short getAnimSequence(int formId, int widId) {
		return widgetData[formId][widId][3];
	}
	private static short getFixedFrame(int formId, int widId) {
		return widgetData[formId][widId][4];
	}
	public static int getFillColor(int formId, int widId) {
		// A negative palette index means no fill and yields -1, which drawEntry tests before
		// filling.
		if (widgetData[formId][widId][5] < 0) {
			return -1;
		}
		return Fonts.palette[widgetData[formId][widId][5]];
	}
	private static int getBorderColor(int formId, int widId) {
		if (widgetData[formId][widId][6] < 0) {
			return -1;
		}
		return Fonts.palette[widgetData[formId][widId][6]];
	}
	
	// utility
	public static void fillWidget(Graphics g, int formId, int widId) {
		short rt[] = getRect(formId, widId);
		g.setColor(getFillColor(formId, widId));
		g.fillRect(rt[0], rt[1], rt[2], rt[3]);
	}

	public static void drawText(Graphics g, String text, int formId, int widId, int anchor, int color, int shadowColor) {
		short rt[] = getRect(formId, widId);
		int x, y;
		// Example: rect (10, 20, 100, 30), 12-pixel font: centred text anchors at (60, 29), left
		// text at (10, 29); other anchors sit 2 pixels inside the top-left corner.
		if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
			x = rt[0] + rt[2] / 2;
			y = rt[1] + (rt[3] - g.getFont().getHeight()) / 2;
		} else if (anchor == (Graphics.TOP | Graphics.LEFT)) {
			x = rt[0];
			y = rt[1] + (rt[3] - g.getFont().getHeight()) / 2;
		} else {
			x = rt[0] + 2;
			y = rt[1] + 2;
		}

		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	
	private static int scrollPositions[] = new int[20];
	private static int lastScrollIndex = 0;
	
	private static int scrollWaitMs = 1500;
	
	public final static void drawText(Graphics g, String text, int formId, int widId, int anchor, int color, int shadowColor, int index) {
		short rt[] = getRect(formId, widId);
		
		switch (widgetData[formId][widId][14]) {
		case 0:
			// index doubles as the marquee's scrollMode, so only index 15 keeps its offset between
			// calls.
			Dialogs.drawScrollText(g, text, new Rect(rt[0], rt[1], rt[2],
					rt[3]), color, shadowColor, index);
			break;

		case 1:
			if(lastScrollIndex != index) {
				lastScrollIndex = index;
			}
			// A negative offset shifts the wrapped lines up; the result is the total height of
			// those lines.
			int wrappedW = Dialogs.drawWrappedText(g, text, scrollPositions[index], rt[0], rt[1], rt[2], rt[3],
					Graphics.TOP | Graphics.LEFT, color,
					shadowColor);
			if (System.currentTimeMillis() >= scrollWaitMs) {
				// Text taller than the box minus 2 rises one pixel per call; text shorter than the
				// box snaps back to 0.
				if (wrappedW > rt[3] - 2) {
					scrollPositions[index] --;
				} else if (wrappedW < rt[3]) {
					scrollPositions[index] = 0;
				}
			} else if (wrappedW < rt[3]) {
				scrollPositions[index] = 0;
			}
			// 文字完全滚出后从底部重新开始
			if(-scrollPositions[index] > wrappedW) {
				scrollPositions[index] = rt[3] ;
			}
			break;
		default:
			drawText(g, text, formId, widId, Graphics.TOP | Graphics.LEFT, color,
					shadowColor);
		}
	}
	
	public static void drawEntry(Graphics g, int formId, int widId, int clock) {
		if (widId == -1) {
			System.out.println("ui数据已经被逻辑删除");
			return;
		}

		// Fill, then border, then animation, so later layers paint over the fill.
		if (getFillColor(formId, widId) != -1) {
			fillWidget(g, formId, widId);
		}
		
		if (getBorderColor(formId, widId) != -1) {
			short rt[] = getRect(formId, widId);
			g.setColor(getBorderColor(formId, widId));
			g.drawRect(rt[0], rt[1], rt[2], rt[3]);
		}
		
		if (getAnimId(formId, widId) >= 0) {
			drawEntry(g, formId, widId, getRect(formId, widId), clock);
		}
	}
	
	/**
	 * @param clock 用于动画计时控制(采用时间来变化姿态的情况时)
	 */
	public static void drawEntry(Graphics g, int fid, int wid, short rt[], int clock) {
		
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		fixedFrame = getFixedFrame(fid, wid);
		if(animId < 0) {
			System.out.println("动画ID不存在");
			return ;
		}
		// 设置动画播放位置
		int x = rt[0] + rt[2] / 2;
		int y = rt[1] + rt[3] / 2;
		animPlayers[animId].setPosition(x, y);
		// -1 plays the sequence from its stored state; a clock other than -1 first writes the
		// clock into the first state short and clears the second. Any other value paints that
		// single frame.
		if(fixedFrame == -1) {
			if (clock != -1) {
				animStates[animId][animSequence][0] = (short) clock;
				animStates[animId][animSequence][1] = 0;
			}
			animPlayers[animId].paintSequence(g, animSequence, animStates[animId][animSequence]);
		} else {
			animPlayers[animId].paintIndexed(g, fixedFrame);
		}
	}
	
	/**
	 * 按组件数据中配置的关联动画参数（第15~17项）绘制动画
	 */
	public static void drawSprite(Graphics g, int fid, int wid) {
		// Reads the second animation slot and never rewrites the sequence state.
		animId = widgetData[fid][wid][15];
		animSequence = widgetData[fid][wid][16];
		fixedFrame = widgetData[fid][wid][17];
		
		if(animId < 0) {
			System.out.println("动画ID不存在");
			return ;
		}
		
		// 设置动画播放位置
		short rt[] = getRect(fid, wid);
		int x = rt[0] + rt[2] / 2;
		int y = rt[1] + rt[3] / 2;
		animPlayers[animId].setPosition(x, y);
		
		if(fixedFrame == -1) {
			animPlayers[animId].paintSequence(g, animSequence, animStates[animId][animSequence]);
		} else {
			animPlayers[animId].paintIndexed(g, fixedFrame);
		}
	}
	
	/**
	 * 按比例 position / (count - 1) 在组件区域内纵向定位后绘制动画
	 */
	public static void drawScrollBar(Graphics g, short fid, short wid, int position, int count) {
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		fixedFrame = getFixedFrame(fid, wid);
		
		if(animId < 0) {
			System.out.println("动画ID不存在");
			return ;
		}
		
		// 设置动画播放位置
		short rt[] = getRect(fid, wid);
		int x = rt[0] + rt[2] / 2;
		// Position 0 maps to the rect top and count - 1 to its bottom, so count must be at least
		// 2. Example: height 100, position 2, count 5 gives top + 50.
		int y = rt[1] + (rt[3] * position * 10 / (count - 1) / 10);
		
		animPlayers[animId].setPosition(x, y);
		if(fixedFrame == -1) {
			animPlayers[animId].paintSequence(g, animSequence, animStates[animId][animSequence]);
		} else {
			animPlayers[animId].paintIndexed(g, fixedFrame);
		}
	}
	
	/**
	 * 在配置的动画id和动画帧上加上偏移后绘制动画
	 */
	public static void drawSpriteAt(Graphics g, short fid, short wid, int animOffset, int sequenceOffset) {
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		
		// The negative check runs after the offset is added, and the sequence is played whatever
		// fixedFrame holds.
		animId +=animOffset; //根据偏移来算出图素的id值
		animSequence +=sequenceOffset; //根据偏移来算出动画姿态图的播放帧
		fixedFrame = getFixedFrame(fid, wid);
		
		short rt[] = getRect(fid, wid);
		
		if(animId < 0) {
			return ;
		}
		
		// 设置动画播放位置
		int x = rt[0] + rt[2] / 2;
		int y = rt[1] + rt[3] / 2;
		
		animPlayers[animId].setPosition(x, y);
		animPlayers[animId].paintSequence(g, animSequence, animStates[animId][animSequence]);
	}
	
	/**
	 * 在给定区域内绘制动画，动画帧加上偏移
	 */
	public static void drawEntryFrame(Graphics g, short fid, short wid, short rt[], int animOffset, int sequenceOffset) {
		int x, y;
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		animSequence +=sequenceOffset;
		fixedFrame = getFixedFrame(fid, wid);
		
		if(animId < 0) {
			return ;
		}
				
		// 设置动画播放位置
		x = rt[0] + rt[2] / 2;
		y = rt[1] + rt[3] / 2;
		
		animPlayers[animId].setPosition(x, y);
		animPlayers[animId].paintSequence(g, animSequence, animStates[animId][animSequence]);
	}
	
	/**
	 * 判断动画是否处于空闲状态（动画状态已清零）
	 */
	public static boolean isAnimDone(int fid, int wid, int animOffset, int sequenceOffset) {
		// False until animDrawn is true; startAnim clears it.
		if(!animDrawn) return false;
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		animSequence += sequenceOffset;
		
		short[] idleAttr = animStates[animId][animSequence];
		// Both state shorts at zero, the values startAnim writes, count as done.
		if(idleAttr[0] == 0 && idleAttr[1] == 0) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean animDrawn = false;
	public static void startAnim(int fid, int wid, int animOffset, int sequenceOffset) {
		animDrawn = false;
		animId = getAnimId(fid, wid);
		animSequence = getAnimSequence(fid, wid);
		if(animId < 0 || animSequence < 0) return;
		
		animSequence += sequenceOffset;
		
		// The negative check ran before sequenceOffset was added.
		animStates[animId][animSequence][0] = 0;
		animStates[animId][animSequence][1] = 0;
		animPlayers[animId].clearFlag(15);
		
	}
	
	/**
	 * Indexed by animation id, sized 20 like animDefs.
	 */
	private static PositionedSprite animPlayers[] = new PositionedSprite[20];
	private static short animStates[][][] = new short[20][][];
}
