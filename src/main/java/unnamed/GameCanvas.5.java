/*
 * Draws bevelled boxes, layered frames and a paged dialog whose text appears one character at a
 * time, and plays clip-based screen transitions. All of this runs on static state shared between
 * the paint path and the key path. parseMarkup splits the dialog text into four parallel strings
 * in menuLabels. loadNextPage cuts one page of those strings into charRows and colorKeys, and
 * drawDialog reveals that page by raising fillLevel. handleConfirmKey either completes the page,
 * loads the next one, or finishes once isRainy marks the last page. paintTransition repaints the
 * scene through growing clip rectangles until its counters pass their targets, then sets animMode
 * to -1 so render draws the full screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: draws bevels, frames, dialog text and screen transitions.
public final class GameCanvas extends Canvas implements Runnable, GameConstants
{	
	public static Font textFont;
	public static final int charWidth;
	public static final int lineHeight;
	public boolean running;
	public static int frameTick; 
	public static int cursorX2, cursorY;	
	public int menuTick;
	public static boolean busy;
	public static byte screenState;
	public static boolean boxVisible;
	public static String currentHint;
	public static int hintTimer;
	public static boolean finished;
	/**
	 * Four parallel strings written by parseMarkup: shown text, marked characters, color codes and
	 * color indices.
	 */
	public static String[] menuLabels;
	/**
	 * Row 0 holds the current page's shown characters, where '&' marks a colored one; row 1 holds,
	 * at the same index, the character drawn in its place.
	 */
	public static char[][] charRows;
	/**
	 * One character per page position; at '&' positions it is a digit that indexes colors.
	 */
	public static String colorKeys;
	public static int gridCols;
	/**
	 * Characters per text row; loadNextPage makes a page columnsPerPage * gridCols characters
	 * long.
	 */
	public static final int columnsPerPage;
	/**
	 * diggerX and diggerY are the inclusive start and exclusive end of the current page within the
	 * parsed strings.
	 */
	public static int diggerX;
	public static int diggerY;
	/**
	 * Also the bound of drawDialog's reveal loops; loadNextPage resets it to 0 and the confirm key
	 * jumps it to the page length.
	 */
	public static int fillLevel;//字符个数
	public static int charDelay;//字符间隔
	public static int charTimer;
	/**
	 * Set by loadNextPage when the page it just cut reaches the end of the text.
	 */
	public static boolean isRainy;
	/**
	 * Current width (messageOffset 0) or height (messageOffset 1) of the dialog's opening
	 * animation.
	 */
	public static int messageDelay;
	public static int messageOffset;
	/**
	 * Becomes true once the opening animation reaches full size; the animated dialog draws no text
	 * before then.
	 */
	public static boolean isPipeOpen;
	public static int[] colors;
	public static final int boxHeight;
	public static final int boxY;
	public static int messageBoxWidth;
	public static final int buttonHeight;
	public static int cellSize;
	public static final int sideButtonX;
	public static final int sideButtonY;
	public static final int rightEdgeX;
	public static int dropCount;
	public static Image dropImage;		
	public static int iconAlign;	
	/**
	 * -1 means no transition is running; any other value picks a clip pattern in paintTransition.
	 */
	public static int animMode;//转场动画
	public static int frameIndex;
	public static int frameHeight;
	public static int frameRow;
	public static int cameraX, cameraY;
	public static int transitionStepX;
	public static int animPhase;
	public static int spawnDelay;
	public static int levelTimer;	

	/** 绘制按钮
	 * @param style border style 0...5
	 * @param g target graphics
	 * @param x left of the fill
	 * @param y top of the fill
	 * @param width fill width minus one
	 * @param height fill height minus one
	 * @param color1 top and left edge color
	 * @param color2 bottom and right edge color
	 * @param processColor fill color
	 * @param color5 extra line color, -1 for none
	 * @param color6 second extra line color, -1 for none
	 */
	private static void drawBevel(final int style,final Graphics g,final int x,final int y,int width,int height,
			final int color1,final int color2,final int processColor,final int color5,final int color6)
	{
		// The fill always covers width + 1 by height + 1 pixels; most styles draw their edges one
		// pixel outside that area, so the box is 2 pixels larger overall. A color of -1 in color5
		// or color6 skips that line.
		switch(style)
		{
			// Rounded style: the outer edges stop one pixel short of each corner, and the corners
			// are single pixels on the fill's own corners.
			case 1:
				g.setColor(processColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(color1);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y + 1, x - 1, y + height - 1);
				g.drawLine(x + 1, y - 1, x + width - 1, y - 1);
				
				g.setColor(color2);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
				g.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
				if (color5 != -1)
				{
					g.setColor(color5);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (color6 != -1)
				{
					g.setColor(color6);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			// Same shape as style 1, but color5 shades the right inner column instead of the
			// bottom row.
			case 3:
				g.setColor(processColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(color1);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y + 1, x - 1, y + height - 1);
				g.drawLine(x + 1, y - 1, x + width - 1, y - 1);
				g.setColor(color2);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
				g.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
				if (color5 != -1)
				{
					g.setColor(color5);
					g.drawLine(x + width, y + 1, x + width, y + height - 1);
				}
				if (color6 != -1)
				{
					g.setColor(color6);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}			
			break;

			// Square style: the outer edges run the full length of the fill with no corner gaps.
			case 4:
				g.setColor(processColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(color1);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.drawLine(x, y - 1, x + width, y - 1);
				
				g.setColor(color2);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				if (color5 != -1)
				{
					g.setColor(color5);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (color6 != -1)
				{
					g.setColor(color6);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
				// Style 4 differs from 5 only by this inner outline, inset by one pixel and drawn
				// in BEVEL_COLORS[1].
				g.setColor(BEVEL_COLORS[1]);
				g.drawRect(x + 1, y + 1, width - 2, height - 2);
			break;
				
			case 5:
				g.setColor(processColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(color1);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.drawLine(x, y - 1, x + width, y - 1);
				g.setColor(color2);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				if (color5 != -1)
				{
					g.setColor(color5);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (color6 != -1)
				{
					g.setColor(color6);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			// Top and left edges are drawn before the fill, and the right and bottom edges after
			// it; none of these edges overlap the fill.
			case 0:
				g.setColor(color1);
				g.drawLine(x, y - 1, x + width, y - 1);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.setColor(processColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(color2);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				if (color5 != -1)
				{
					g.setColor(color5);
					g.drawLine(x, y + height, x + width, y + height);
				}
				if (color6 != -1)
				{
					g.setColor(color6);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			case 2:
				// Edges sit on the fill's own border instead of outside it. A zero width or height
				// draws nothing at all, and here color1 and color2 may also be -1 to skip them.
				if (width != 0 && height != 0) {
					g.setColor(processColor);
					g.fillRect(x, y, width + 1, height + 1);
					if (color1 != -1) {
						g.setColor(color1);
						g.drawLine(x, y, x, y + height);
						g.drawLine(x, y, x + width, y);
					}
					if (color2 != -1) {              
						g.setColor(color2);
						g.drawLine(x, y + height, x + width, y + height);
						g.drawLine(x + width, y, x + width, y + height);
					}
					if (color5 != -1) {
						g.setColor(color5);
						g.drawLine(x, y + height, x + width, y + height);
					}
					if (color6 != -1) {
						g.setColor(color6);
						g.drawLine(x, y + height - 1, x + width, y + height - 1);
					}
				}
			break;
			default:break;
		}
	}

	/**
	 * Draws one rectangle outline per color except the last, each inset one more pixel, then fills
	 * the rest with the last color. With three colors, outlines sit at insets 0 and 1, and the
	 * fill starts at inset 2 and spans w - 3 pixels, which ends exactly where a third outline
	 * would.
	 */
	private static void drawFrame(Graphics g, final int posX, final int posY, final int w, final int h) 
	{
		int offset;
		for (offset = 0; offset <FRAME_COLORS.length - 1; offset++) {
			g.setColor(FRAME_COLORS[offset]);
			g.drawRect(posX + offset, posY + offset, w - offset*2, h - offset*2);
		}
		g.setColor(FRAME_COLORS[FRAME_COLORS.length - 1]);
		g.fillRect(posX + FRAME_COLORS.length-1, posY + FRAME_COLORS.length-1, w - (FRAME_COLORS.length-1)*2+1, h - (FRAME_COLORS.length-1)*2+1);
	}
	
	private static void drawDialog(Graphics g,boolean everyChar) {
		int i;
		if(boxVisible)
		{
			if(everyChar)
			{
				if(messageOffset == 0)
				{
					// Opening animation: the box widens by 40 per frame from the left until it
					// reaches 360.
					fillRectOrPattern(g, 0, boxY, messageDelay, boxHeight,0x500c5afa);
					if (messageDelay < 360) messageDelay += 40;
					else if(messageDelay>= 360) isPipeOpen = true;
				}
				else if(messageOffset == 1)
				{
					// This variant grows upward from the bottom edge by 10 per frame until it
					// reaches boxHeight.
					fillRectOrPattern(g, 0, 640-messageDelay, 360, messageDelay,0x500c5afa);
					if (messageDelay < boxHeight) messageDelay += 10;
					else if(messageDelay>= boxHeight) isPipeOpen = true;
				}
				
				if(isPipeOpen)
				{
					if(hintTimer !=0)
						switch(iconAlign)
						{
							case 0: drawRepeatedImage(g, dropImage, 0, boxY-dropImage.getHeight() + 5);
							break;
							case 1: drawRepeatedImage(g, dropImage, 360 - dropImage.getWidth(), boxY-dropImage.getHeight() + 5);
							break;
							case 2: break;
						}
					
					// Characters are laid out in a grid: character i goes to column i %
					// columnsPerPage and row i / columnsPerPage. For example, with 16 columns, i =
					// 18 lands in column 2 of row 1.
					drawOutlinedText(g, currentHint, dropCount, sideButtonY);
					for(i = 0;i < fillLevel;i++)
					{
						char c;
						// A '&' in row 0 means "draw row 1's character in a color from colors";
						// other characters draw in the branch's default color.
						if((c=charRows[0][i]) == '&')
							drawColoredChar(g, charRows[1][i], 10+i % columnsPerPage * charWidth, rightEdgeX + i / columnsPerPage * lineHeight+2, 
								colors[Integer.parseInt(colorKeys.substring(i, i+1))]);
						else drawColoredChar(g, charRows[0][i], 10+i % columnsPerPage * charWidth, rightEdgeX + i / columnsPerPage * lineHeight+2, 0xffffff);
					}
					
					// Post-increment makes a reveal every charDelay + 2 calls. With charDelay 2,
					// the checks see 0, 1, 2 and then 3 > 2, so fillLevel rises on every fourth
					// frame.
					if (charTimer++ > charDelay) if (fillLevel < charRows[0].length) 
					{
						fillLevel++;charTimer=0;
					}
				}
			}
			else
			{
				// Static variant: the full frame appears at once, and text is drawn in black
				// rather than white.
				if(hintTimer !=0)
					switch(iconAlign)
					{
						case 0: drawRepeatedImage(g, dropImage, 0, boxY-dropImage.getHeight() + 5);
						break;
						case 1: drawRepeatedImage(g, dropImage, 360 - dropImage.getWidth(), boxY-dropImage.getHeight() + 5);
						break;
						case 2: break;
					}
				drawFrame(g, 0, boxY, 360, boxHeight);
				// The separate hint box is skipped only when the hint equals this literal.
				if(!currentHint.equals("提示"))
				{
					drawFrame(g, cellSize, sideButtonX, messageBoxWidth, buttonHeight);
					drawOutlinedText(g, currentHint, dropCount, sideButtonY+2);
				}
				
				for(i = 0;i < fillLevel;i++)
				{
					char c;
					if((c=charRows[0][i]) == '&')
						drawColoredChar(g, charRows[1][i], 10+i % columnsPerPage * charWidth, rightEdgeX + i / columnsPerPage * lineHeight+2, 
							colors[Integer.parseInt(colorKeys.substring(i, i+1))]);
					else drawColoredChar(g, charRows[0][i], 10+i % columnsPerPage * charWidth, rightEdgeX + i / columnsPerPage * lineHeight+2, 0x000000);
				}
				if (charTimer++ > charDelay) if (fillLevel < charRows[0].length) 
				{
					fillLevel++;
					charTimer=0;
				}
			}
		}
	}
	
	private static void drawWrappedText(Graphics g,String text, int x, int y) {
		// Clears a 360 by 35 area starting 15 pixels above y before drawing.
		fillBlock(g, x, y-15, 360, 35);
		int offset = 0;
		int shift = 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Each character's width is added before it is drawn, so even the first character sits
			// one width to the right of x + 2.
			shift += textFont.charWidth(chars[i]);
			// Once the running width reaches 345, drawing moves down 20 pixels and the offset
			// restarts at 5.
			if (shift >= 345)
			{	
				offset += 20;
				shift = 5;
			}
			g.setColor(0);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawChar(chars[i], x + 2 + shift, y + offset -5, 20);
		}
	}
	
	private void paintScene(Graphics g)
	{
		render(g);
	}
	
	private void paintTransition(Graphics g)
	{
		// Every branch repaints the scene through one or more clip rectangles and resets the clip
		// to the full screen after each, so a later clip never inherits an earlier one. Each step
		// usually grows by a step counter that itself increments, so the reveal speeds up. The
		// frame that sees the target reached draws nothing and only sets animMode to -1.
		g.setClip(0, 0, 360, 640);
		switch (animMode)
		{
			default:break;
			case -1:
				render(g);
				break;
			case 0: 
				// frameHeight vertical strips, each starting at i * frameIndex and revealed
				// frameRow pixels wide.
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					int i =frameHeight;
					while (--i >= 0)
					{
						g.setClip(i * frameIndex, 0, frameRow, 640);
						paintScene(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;
				
			case 15: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					// Reveals from the bottom-left corner, growing up by cameraY and right by
					// frameRow.
					g.setClip(0, 640 - cameraY, frameRow, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 14: 
				// Opens all four corners at once, each frameRow wide and cameraY tall.
				if (frameRow < frameIndex)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					int l=frameRow,w=cameraY;
					g.setClip(0, 0, l, w);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640 - cameraY, l, w);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-frameRow, 0, l, w);
					paintScene(g);
					g.setClip(0, 0, 360, 360);
					g.setClip(360-frameRow, 640 - cameraY, l, w);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 13: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					// A horizontal band opens outward from row cameraX, while top and bottom
					// pieces widen from column frameIndex.
					g.setClip(0, cameraX - cameraY, 360, cameraY<<1);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(frameIndex-frameRow, 0, frameRow<<1, cameraX - cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(frameIndex-frameRow, cameraX + cameraY, frameRow<<1, cameraX - cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 12: 
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					// A vertical band opens outward from column frameIndex, frameRow on each side.
					g.setClip(frameIndex-frameRow, 0, frameRow<<1, 640);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 11: 
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					g.setClip(0, 0, frameRow, 640);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-frameRow, 0, frameRow, 640);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 10:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					// A horizontal band centred on row cameraX opens cameraY pixels up and down.
					g.setClip(0, cameraX - cameraY, 360, cameraY<<1);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 17:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					g.setClip(0, 0, frameRow, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 16: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					// The rectangle grows from its anchor at (frameIndex, cameraX) toward the
					// upper-left.
					g.setClip(frameIndex-frameRow, cameraX - cameraY, frameRow, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
				
			case 9: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					g.setClip(0, 0, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640- cameraY, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 18:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					g.setClip(360-frameRow, 0, frameRow, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 8: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					g.setClip(0, 640 - cameraY, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
				
			case 7: 
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					g.setClip(0, 0, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 6:
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					g.setClip(360-frameRow, 0, frameRow, 640);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 5:
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					g.setClip(0, 0, frameRow, 640);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
			
			case 4:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					g.setClip(0, 0, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640 - cameraY, 360, cameraY);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					// Top and bottom bands close in while side strips fill the middle height,
					// which is (320 - cameraY) * 2.
					g.setClip(0, cameraY, frameRow, (320-cameraY)<<1);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-frameRow, cameraY, frameRow, (320 - cameraY)<<1);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 3:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					// A rectangle grows outward from the screen centre at (180, 320).
					g.setClip(180 - frameRow, 320 - cameraY, frameRow << 1, cameraY << 1);
					paintScene(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 2: if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					frameRow += transitionStepX++;
					int i=frameHeight;
					while(--i>=0)
					{
						int j=frameHeight;
						while(--j>=0)
						{
							// A frameHeight by frameHeight grid of cells, each growing from its
							// top-left corner.
							g.setClip(j*frameIndex, i*cameraX, frameRow, cameraY);
							paintScene(g);
							g.setClip(0, 0, 360, 640);
						}
					}
				}
				else animMode = -1;
				break;
					
			// While the dialog box is visible this mode paints the scene normally and does not
			// advance its counters.
			case 1: if(boxVisible)paintScene(g); 
				else {if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					int i=frameHeight;
					while(--i>=0)
					{
						g.setClip(0, i*cameraX, 360, cameraY);
						paintScene(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				}
				break;
			
			case 20:
				if (cameraY < cameraX)
				{
					cameraY += animPhase++;
					int i=levelTimer;
					while(--i>=0)
					{
						// Alternating columns: even-indexed ones grow down from the top, odd ones
						// grow up from cameraX.
						if((i&1)==0)g.setClip(i*frameIndex, 0, frameIndex, cameraY);
						else g.setClip(i*frameIndex, cameraX-cameraY, frameIndex, cameraY);
						paintScene(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;	
			
			case 19: 
				if (frameRow < frameIndex)
				{
					frameRow += transitionStepX++;
					int i=spawnDelay;
					while(--i>=0)
					{
						// Alternating rows: even ones grow from the left edge, odd ones from the
						// right.
						if((i&1)==0)g.setClip(0, i*cameraX, frameRow, cameraX);
						else g.setClip(360-frameRow, i*cameraX, frameRow, cameraX);
						paintScene(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;
		}
	}
	
	private static void handleConfirmKey()
	{
		// Any transition is cancelled first, and clearKeys runs after whichever branch is taken.
		if(isKeyPressed(144))
		{
			if(animMode != -1)
			{
				animMode = -1;
			}
			// The first press on a half-revealed page only completes it, and the next press
			// advances.
			if(fillLevel < charRows[0].length)
			{
				fillLevel = charRows[0].length;
			}
			else if(isRainy)
			{
				finished = true;
				if (screenState == 24) {
					hideMessage();
				}
				if(!busy) {
					hideMessage();
				}
			}
			else loadNextPage();
			clearKeys();
		}
	}
	

	// Splits text into shown characters, marked characters, color codes and color indices;
	// text between two '@' is a marked segment.
	private static void parseMarkup(String text)
	{
		// segment counts closed '@' pairs and is the digit stored in colorIndices for that
		// segment's characters.
		int segment = 0;
		boolean inMarkup = false,hasColor = false;
		StringBuffer source = new StringBuffer(text);
		StringBuffer shownChars = new StringBuffer(),markedChars = new StringBuffer();
		StringBuffer colorCodes = new StringBuffer(),colorIndices = new StringBuffer();
		for(int i = 0;i < source.length();i++)
		{
			char c = source.charAt(i);
			if(!inMarkup)
			{
				if(c == '@')
				{
					inMarkup = true;
					continue;
				}
			}
			else if(c == '@')
			{
				inMarkup = false;
				hasColor = false;
				segment++;
				continue;
			}
			
			if(!inMarkup)
			{
				shownChars.append(c);
				colorIndices.append(c);
				// Plain characters put themselves in colorIndices and a filler character in
				// markedChars, so all three strings grow in step.
				markedChars.append((char)0x6211);
			}
			else
			{
				// A segment whose first character is '0' starts with its own 8-character color
				// code instead of taking the default.
				if(c == '0') hasColor = true;
				
				if(hasColor)
				{
					// Each segment owns 8 characters of colorCodes, so while colorCodes.length() /
					// 8 still equals segment, characters go into the code. For example,
					// "ab@0x00ff00cd@e" gives codes "0x00ff00", shown "ab&&e" and indices "ab00e".
					if(colorCodes.length()/8 == segment)
					{
						colorCodes.append(c);
					}
					else 
					{
						colorIndices.append(segment);
						shownChars.append('&');
						markedChars.append(c);
					}
				}
				else
				{
					// A segment without its own code gets the default one, and its first character
					// is stored right away as a marked character.
					colorCodes.append("0xff0000");
					colorIndices.append(segment);
					shownChars.append('&');
					markedChars.append(c);
					hasColor = true;
				}
			}
		}
		
		menuLabels[0] = shownChars.toString();
		menuLabels[1] = markedChars.toString();
		menuLabels[2] = colorCodes.toString();
		menuLabels[3] = colorIndices.toString();
	}
	
	private static void loadNextPage()
	{
		fillLevel = 0;
		// The page length is columnsPerPage * gridCols characters.
		charRows[0] = new char[columnsPerPage*GameCanvas.gridCols];
		// The new page starts where the previous one ended; diggerY must be 0 before the first
		// page.
		diggerX = diggerY;
		diggerY += charRows[0].length;
		// The last page is clipped to the text length. For example, with 50 characters and 32 per
		// page, the pages are 0 to 32 and then 32 to 50, and the second call sets isRainy.
		if (diggerY >= menuLabels[0].length())
		{
			diggerY = menuLabels[0].length();
			isRainy = true;
		}
		// The same range is cut from the three strings that parseMarkup keeps at equal length, so
		// indices line up across charRows[0], charRows[1] and colorKeys.
		charRows[0] = menuLabels[0].substring(diggerX, diggerY).toCharArray();
		charRows[1] = menuLabels[1].substring(diggerX, diggerY).toCharArray();
		colorKeys = menuLabels[3].substring(diggerX, diggerY);	
	}
}
