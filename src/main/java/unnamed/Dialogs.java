/*
 * Draws text and digits inside rectangles on a MIDP Graphics: wrapped multi-line text,
 * right-aligned digits cut from a 16-frame strip image, and a one-line marquee. Each drawing
 * method saves the current clip into shared static fields, narrows the clip to its box, draws,
 * then restores it, so these methods must not be nested or run from several threads at once. A
 * non-negative shadow colour gives text a one-pixel outline by drawing it four times, shifted,
 * before the main colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialogs {


	/** 保存剪辑区 */
	private static void saveClip(final Graphics g) {
		// One shared set of fields holds the clip, so a second save before the matching restore
		// overwrites the first.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	/** 恢复剪辑区 */
	private static void restoreClip(final Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** 剪辑区区域缓存 */
	private static int clipX, clipY, clipWidth, clipHeight;

	/**
	 * 绘制自动换行的文字
	 * 
	 * @return 最后一行绘制后的纵坐标相对 iTop 的偏移（未绘制任何行时为 -iTop）
	 */
	public static int drawWrappedText(final Graphics gImage, final String pszText, final int txtOffset, final int iLeft, final int iTop, final int iWidth, final int iHeight, final int nAnchor, final int iTxtColor, final int iShadowColor) {

		// Glyph widths are summed per character; a line ends at '&' or '|' (the marker is
		// dropped), when the sum passes iWidth, or at the last character. Each line is drawn at y
		// plus txtOffset, then y drops by font height plus 1.
		String pszLineText = null;
		int iCurWidth = 0;
		int x = iLeft;
		int y = iTop;
		int iOffset = 0;

		// 逐字绘制文字
		for (int i = 0, iTxtStart = 0; i < pszText.length(); i++) {
			iCurWidth += gImage.getFont().charWidth(pszText.charAt(i));

			// 本行绘制完成
			if (pszText.charAt(i) == '&' || pszText.charAt(i) == '|') {
				pszLineText = pszText.substring(iTxtStart, i);
				iTxtStart = i + 1;

				iCurWidth = 0;
			}
			// 满足换行条件，当前字符留到下一行重新计算
			else if (iCurWidth > iWidth) {
				// Stepping i back makes the loop revisit the overflowing character as the first of
				// the next line, so the emitted line stops just before it.
				i--;
				pszLineText = pszText.substring(iTxtStart, i + 1);
				iTxtStart = i + 1;
				iCurWidth = 0;
			}
			// 最后一行的绘制
			else if (i == pszText.length() - 1) {
				pszLineText = pszText.substring(iTxtStart, i + 1);
				iCurWidth = 0;
			}
			if (pszLineText != null) {

				saveClip(gImage);
				// 限定绘制区域
				gImage.setClip(iLeft, iTop, iWidth, iHeight);

				// 绘制文本
				switch (nAnchor) {

				case Graphics.TOP | Graphics.HCENTER:
					x = iLeft + (iWidth >> 1);

					if (iShadowColor >= 0) {
						gImage.setColor(iShadowColor);
						gImage.drawString(pszLineText, x + 1, y + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x - 1, y + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x, y + 1 + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x, y - 1 + txtOffset, nAnchor);
					}
					gImage.setColor(iTxtColor);
					gImage.drawString(pszLineText, x, y + txtOffset, nAnchor);
					break;

				case Graphics.TOP | Graphics.LEFT:
					if (iShadowColor >= 0) {
						gImage.setColor(iShadowColor);
						gImage.drawString(pszLineText, x + 1, y + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x - 1, y + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x, y + 1 + txtOffset, nAnchor);
						gImage.drawString(pszLineText, x, y - 1 + txtOffset, nAnchor);
					}

					gImage.setColor(iTxtColor);
					gImage.drawString(pszLineText, x, y + txtOffset, nAnchor);
					break;
				default:
					break;
				}
				// Example: font height 12, three lines from iTop 20 leave iOffset at 59, so 39 is
				// returned; with no lines iOffset stays 0 and the result is -iTop. Anchors other
				// than the two cases draw nothing but still advance y.
				iOffset = (y += (gImage.getFont().getHeight() + 1));
				pszLineText = null;

				// 恢复剪辑区
				restoreClip(gImage);
			}
		}

		return (iOffset - iTop);
	}

	public static final void drawFittedNumber(Graphics g, Image digit, String szNum, Rect rt) {
		saveClip(g);
		// The strip holds 16 equal frames: 0-9 for digits, then ':' (either width), '-', '/', '+',
		// '*' and '#'.
		int charW = digit.getWidth() / 16, charH = digit.getHeight();

		int iFrame = 0;
		int iLeft = rt.x + rt.width - 1;
		int iTop = rt.y;
		iTop += (rt.height - charH) / 2;

		for (int i = szNum.length() - 1; i >= 0; i--) {
			switch (szNum.charAt(i)) {
			case ':':
			case '：':
				iFrame = 10;
				break;
			case '-':
				iFrame = 11;
				break;
			case '/':
				iFrame = 12;
				break;
			case '+':
				iFrame = 13;
				break;
			case '*':
				iFrame = 14;
				break;
			case '#':
				iFrame = 15;
				break;
			case ' ':
				continue;
			default:
				iFrame = szNum.charAt(i) - '0';
				break;
			}

			// Cells are placed right to left by string index, so a skipped space still leaves a
			// gap. Example: rt.x 10, width 50, cell 8, text "12": iLeft is 59, the '2' cell spans
			// 52 to 60, the '1' cell starts at 44.
			int iHorOffset = iLeft - (szNum.length() - i) * charW;
			g.setClip(iHorOffset + 1, iTop, charW, charH);
			// Clipping to one cell and shifting the strip left by iFrame cells leaves only that
			// frame visible.
			g.drawImage(digit, iHorOffset + 1 - iFrame * charW, iTop, Graphics.LEFT | Graphics.TOP);
		}
		restoreClip(g);
	}

	/** 记录滚动的文本 */
	private static String scrollText = "";

	/** 文本滚动x坐标 */
	private static short scrollOffset = 0;

	/**
	 * Only scrollMode 15 reads and stores the shared offset; any other mode starts each call at 0
	 * and keeps nothing.
	 */
	public static final void drawScrollText(Graphics g, String text, Rect rt, int iColor, int iShadowColor, int scrollMode) {
		if (text == null || text.length() == 0) {
			return;
		} else {
			int x = 0;
			if (15 == scrollMode) {
				if (!scrollText.equals(text)) {
					// 重设偏移
					x = 0;

					// 更新文本
					scrollText = text;
				} else {
					// 保持偏移
					x = scrollOffset;

					// 本例中文字宽度小于滚动框宽度，不滚动
					if (g.getFont().stringWidth(text) <= rt.width - 4) {
						x = 0;
					}
				}
			}

			// 设置剪辑区
			saveClip(g);
			int nAnchor = Graphics.TOP | Graphics.LEFT;
			int y = rt.y + ((rt.height - g.getFont().getHeight()) >> 1);
			g.setClip(rt.x, rt.y, rt.width - 1, rt.height);

			// 绘制文字
			if (iShadowColor >= 0) {
				g.setColor(iShadowColor);
				g.drawString(text, rt.x - x + 1, y, nAnchor);
				g.drawString(text, rt.x - x - 1, y, nAnchor);
				g.drawString(text, rt.x - x, y + 1, nAnchor);
				g.drawString(text, rt.x - x, y - 1, nAnchor);
			}
			g.setColor(iColor);
			g.drawString(text, rt.x - x, y, nAnchor);

			// 更新偏移
			if (g.getFont().stringWidth(text) > rt.width - 4) {
				// Example: box 100, text 150 wide: offsets go 0, 2, ... 150, then 152 passes the
				// width and becomes -100, so the text re-enters from the right edge.
				x = (short) (x + 2);
			} else {
				x = 0;
			}

			if (x > g.getFont().stringWidth(text)) {
				x = -rt.width;
			}

			if (15 == scrollMode) {
				scrollOffset = (short) x;
			}

			// 恢复剪辑区
			restoreClip(g);
		}
	}

}
