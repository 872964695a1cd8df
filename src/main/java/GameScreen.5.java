import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener
{

	public static TheMidlet midlet;
	public static Display display;

	public static volatile boolean running2=false;
	public static long lastTickTime;
	
	public static boolean busy;
	public static volatile boolean repaintPending;
	public static boolean drawing;
	public static boolean loaded=false;
	public static int nextState=-1;
	public static int counter=0;
	public static int timerMode = 0;
	public static int currentValue=0;

	public static int screenWidth, screenHeight, screenWidth2, screenHeight2, stage;
	public static int bottomMargin = 6, mapWidth2 = 0, mapHeight = 0;
	public static final int[] tileLimits = {0x38,0x21,0x1c};
	public static int tileShift = 0;
	public static int cameraOffsetX, cameraOffsetY, camX, camY, anchorX, anchorY, cacheMaxX, cacheMaxY;
	public static byte[][] spriteData;
	public static Image  background;
	public static Image tileSheet;
	public static int cacheOffsetX, cacheOffsetY;
	public static int[] effects;
	public static int effectCount;
	public static int layerCount;
	public static Image[] frameImages;
	public static Image bgImage;
	public static Graphics screenGraphics;//SPRITE LAYERS
	public static short[][] layerOffsets = {{95, 75, 0, 10, 20},{75, 50, 0}, {0, 100, 0}};
	public static short[][] parallaxSlope = {{-40, -30, -25, -25, -25},{-40, -30, -25}, {-40, -30, -25}};
	public static int[] blinkCounters = {0, 0, 0, 0, 0};
	public static Random random;
	public static short[][] sprites;
	public static int spriteIndex, cursorRow, lastSpriteIndex;

	public static int[] animFrames={64,16,116,116,116,16,16,0,0,0,24};
	public static int animTick=0;
	public static Image alphaImage;
	public static Image alphaImageAlt;

	public static Image buttonImage;
	public static Image bgImage2;
	public static int flashTimer2;
	public static Image[] spriteFrames;
	public static short[][] frameTable;
    public static short[][][] animationTable;
	public static Image gaugeImage;

	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int alarmTimer;
	public static int dragState;
	public static int heroVelocity;
	public static int budget; 
	
	public static final int[] keyCodes2={106,105,108,104,103,107,109};
	public static char[][] textTable;

	public static Image cloudImage;
	public static Image hudLeftRightImage;
	public static Image healthBarImage;
	public static Image[] animImages;
	public static Image carImage, cursorImage, boxImage;
	public static Image hudPartSevenImage;

	public final static int[] bubbleSizes={7,14,20,27,36};
	public static int jumpTimer, jumpCount;	
	public static int flashTimer=0;
	public static char[] timeText;
	public static int charIndex;
		public static int[] lastValues = {0,0};
		public static int[] accumulated = {0,0};
		public static int[] labelIndex = {-1,-1};
		public static int[] barPosition = {0,0};
		public static int[] barTarget = {0,0};
		public static int dirtyFlag=0;
		public final static int[] digitCounts = {3,5};
		public static char[][] digitBuffers = {new char[digitCounts[0]],new char[digitCounts[1]]};

		public static int[] chanceTable={1,1,1,1};
		public static int[] digitHeights={1,1,1,1};
		public static int[] countTable={0,0,0,0};
		public static int[] hitTable={0,0,0,0};
		public static int[] layerPos;
		public static int[] layerPos2;
		public static int alarmActive;

	public static long elapsedMillis2=0;
	public static int bonusCount2=0;
	public static int currentMenu;
	public static int[] highScores;
	public static int cursorX;
	public static int cursorY;
	
	public static boolean lightsEnabled;
	public static int border;

	public static final void drawMarker(Graphics g, int centerX, boolean full) {
		int bottomY = screenHeight2;
		int topY = bottomY - 10;
		g.setColor(0x9ED0FF);
		// The full marker is a crossed square raised 1 px; otherwise a triangle points down to
		// bottomY.
		if (full) {
			topY--;
			g.fillRect(centerX - 5, topY, 10, 10);
			g.setColor(0x31228B);
			g.drawRect(centerX - 5, topY, 10, 10);
			g.drawLine(centerX - 5, topY, centerX + 5, topY + 10);
			g.drawLine(centerX + 5, topY, centerX - 5, topY + 10);
		} else {
			g.fillTriangle(centerX - 5, topY, centerX + 5, topY, centerX, bottomY);
			g.setColor(0x31228B);
			g.drawLine(centerX, bottomY, centerX - 5, topY);
			g.drawLine(centerX, bottomY, centerX + 5, topY);
			g.drawLine(centerX - 5, topY, centerX + 5, topY);
		}
	}

	public static final void drawScene(Graphics g)
	{
		// Screen offset of the wraparound seam in the cached background; the four draws below fill
		// the pieces on either side of it.
		int topLeftX = anchorX - cacheOffsetX * 16 - cameraOffsetX;
		int topLeftY = anchorY - cacheOffsetY * 16 - cameraOffsetY;
		int innerX = border << tileShift;
		int innerY = border << tileShift;
		// Clamped so that clipW and clipH never go negative.
		if (topLeftX > screenWidth - (innerX << 1)) {
			topLeftX = screenWidth - (innerX << 1);
		}
		if (topLeftY > screenHeight - (innerY << 1)) {
			topLeftY = screenHeight - (innerY << 1);
		}
		int clipW = screenWidth - (innerX << 1) - topLeftX;
		int clipH = screenHeight - (innerY << 1) - topLeftY;
		g.setColor(0);
		// Everything outside the play area stays black.
		g.fillRect(0,0,screenWidth,screenHeight);
		// the cached background wraps around, so it is drawn in up to four pieces
		if (topLeftX > 0 && topLeftY > 0) {
			setClipRect(g, innerX, innerY, topLeftX, topLeftY);
			g.drawImage(background, innerX - cacheOffsetX * 16 - cameraOffsetX, innerY - cacheOffsetY * 16 - cameraOffsetY, 0x14);
		}
		if (topLeftX > 0 && clipH > 0) {
			setClipRect(g, innerX, innerY + topLeftY, topLeftX, clipH);
			g.drawImage(background, innerX - cacheOffsetX * 16 - cameraOffsetX, innerY + topLeftY, 0x14);
		}
		if (clipW > 0 && topLeftY > 0) {
			setClipRect(g, innerX + topLeftX, innerY, clipW, topLeftY);
			g.drawImage(background, innerX + topLeftX, innerY - cacheOffsetY * 16 - cameraOffsetY, 0x14);
		}
		if (clipW > 0 && clipH > 0) {
			setClipRect(g, innerX + topLeftX, innerY + topLeftY, clipW, clipH);
			g.drawImage(background, innerX + topLeftX, innerY + topLeftY, 0x14);
		}
		setClipRect(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		short[] hero = sprites[0];
		int heroPx = (hero[1] - 19) - ((camX << tileShift) + cameraOffsetX);
		int heroPyWrap = ((hero[2] - 19) - ((camY << tileShift) + cameraOffsetY)) % (mapHeight << tileShift);
		int heroPxWrap = heroPx % (mapWidth2 << tileShift);
		if (stage == 0) {
			screenGraphics.setColor(0x83ECFF);
		} else if (stage == 1) {
			screenGraphics.setColor(0x562640);
		} else {
			screenGraphics.setColor(0xC5C4B4);
		}
		screenGraphics.fillRect(0, 0, screenWidth - (innerX << 1), screenHeight - (innerY << 1));
		for (int i = layerCount - 1; i >= 0; i--) {
			// Base offset plus slope scaled by how far down the map the camera is; e.g. stage 0,
			// layer 0, halfway down: 95 + (-40 / 2) = 75. mapHeight must be nonzero here.
			int layerY = layerOffsets[stage][i] + (parallaxSlope[stage][i] * (camY << tileShift)) / (mapHeight << tileShift);
			screenGraphics.drawImage(frameImages[i], -blinkCounters[i], layerY, 0x14);
			// Layer strips are 240 px wide, so once scrolled past 240 minus the visible width a
			// second copy is drawn at 240 - scroll to close the gap.
			if (blinkCounters[i] > 240 - screenWidth + (innerX << 1)) {
				screenGraphics.drawImage(frameImages[i], 240 - blinkCounters[i], layerY, 0x14);
			}
			// Screens wider than one strip need further copies, one per extra 240 px.
			if (screenWidth > 240) {
				int rem = screenWidth - (innerX << 1) - 240;
				int offset = 480;
				while (blinkCounters[i] > 240 - rem) {
					screenGraphics.drawImage(frameImages[i], offset - blinkCounters[i], layerY, 0x14);
					rem -= 240;
					offset += 240;
				}
			}
		}
		int effIndex = 0;
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		while (effIndex < effectCount) {
			// packed tile rectangle: x1, y1, x2, y2 one byte each
			int pack = effects[effIndex];
			// The shift is arithmetic, so an x1 of 128 or more comes out negative.
			int clipX = pack >> 24;
			int clipY = (pack >> 16) & 0xFF;
			int srcX = (pack >> 8) & 0xFF;
			int srcY = pack & 0xFF;
			// Rectangles that start right of or below the visible area are skipped.
			if (((clipX << tileShift) - cameraOffsetX < screenWidth) && ((clipY << tileShift) - cameraOffsetY < screenHeight)) {
				intersectClip(g, (clipX << tileShift) - cameraOffsetX + innerX, (clipY << tileShift) - cameraOffsetY + innerY,
						((srcX - clipX + 1) << tileShift), ((srcY - clipY + 1) << tileShift));
				g.drawImage(bgImage, innerX, innerY, 0x14);
			}
			effIndex++;
		}
		// Any exception ends the tile pass silently; sprites and HUD are still drawn.
		try {
			int cols = tileSheet.getWidth() / 16;
			int screenY = camY;
			int gridX = camX;
			int tilesDrawn = 0;
			saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
			for (int row = 0; row <= cacheMaxY; row++) {
				int idx = (screenY) * mapWidth2 + gridX;
				for (int col = 0; col <= cacheMaxX; col++) {
					int cellX = (col + cacheOffsetX);
					// The cache is a ring of cacheMaxX + 1 columns; e.g. cacheMaxX 11, offset 5,
					// col 8 gives 13, which wraps to 1.
					if (cellX > cacheMaxX) {
						cellX = cellX - cacheMaxX - 1;
					}
					int cellY = (row + cacheOffsetY);
					if (cellY > cacheMaxY) {
						cellY = cellY - cacheMaxY - 1;
					}
					byte id = spriteData[cellX][cellY];
					// Id 0 is empty, and ids above the stage limit are not drawn from the tile
					// sheet.
					if ((id <= tileLimits[stage]) && (id != 0)) {
						intersectClip(g, (col * 16 - cameraOffsetX) + innerX, (row * 16 - cameraOffsetY) + innerY, 16, 16);
						// Shifts the sheet so cell (id % cols, id / cols) lands in the 16x16 clip;
						// with 8 columns, id 10 is column 2, row 1.
						g.drawImage(tileSheet, (col - (id % cols)) * 16 - cameraOffsetX + innerX, (row - (id / cols)) * 16 - cameraOffsetY + innerY, 0x14);
					}
					idx++;
					if ((idx % mapWidth2) == 0) {
						idx -= mapWidth2;
					}
				}
				screenY++;
				if (screenY >= mapHeight) {
					screenY = 0;
				}
			}
			saveClip(g, 0, 0, screenWidth2, screenHeight2);
		} catch (Exception e) {
		}
		saveClip(g, 0, 0, screenWidth, screenHeight);
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		int maxCount = sprites.length;
		spriteIndex = 0;
		while (spriteIndex <= lastSpriteIndex) {
			short[] spr=sprites[spriteIndex];
			if(spr!=null){
			int xBias=0;
			int yBias=0;
			int rotation=0;
			int frame=((int)spr[4]);
			if(spriteIndex==0&&(spr[3] >= 5)){
			frame=spr[3]+5;
			}
			// the hero blinks while spr[22] is 2
			if(spriteIndex!=0||spr[22]!=2||(lastTickTime&128)!=0){
    		if(frame >= 0){
    		int bodyCount=3;
    		Image frameImg=spriteFrames[frame];
			short[][] parts=animationTable[frame];
    		short[] frameInfo=frameTable[frame];
    		// Facing 6 draws the frame with DirectGraphics horizontal flip.
    		int mIndex=(spr[5]==6?1:0);

    		// Determine sub-frame and source coordinates
    		int f2=0;
    		int xm=0,
    		ym=0
    		;
    		int x0, y0, xs, ys;
    				if(spriteIndex==0&&(frame==0)){
						x0=(int)spr[8];
						y0=(int)spr[9];
						ys=0;
						xs=0;
					}else{
			    		// frameInfo holds width and height first; sub-frame indices start at entry
			    		// 3, two entries per spr[6] step, and negative spr[6] uses the first.
			    		if(spr[6]>=0)	f2=(int)frameInfo[bodyCount+(spr[6]<<1)];else f2=(int)frameInfo[bodyCount];
						x0=(int)parts[f2][2];
						y0=(int)parts[f2][3];
						xs=(int)parts[f2][0];
						ys=(int)parts[f2][1];
						xm=(int)parts[f2][4];
						ym=(int)parts[f2][5];
					}
        	// Centres the frame on spr[1], spr[2] in world pixels, then converts to screen space.
        	int x=spr[1] -(frameInfo[0]>>1) -(((int)(camX) << tileShift) + cameraOffsetX)+innerX;
        	int y=spr[2] -(frameInfo[1]>>1) -(((int)(camY) << tileShift) + cameraOffsetY)+innerY;
    		if(spr.length>17&&frame==0){
    		int angle=spr[17];

        	// Tilts 15 degrees when spr[15] has the same sign as heroVelocity.
        	if((spr[15]<0)&&(heroVelocity<0))angle+=15;
    		if((spr[15]>0)&&(heroVelocity>0))angle+=-15;

        	if(!(mIndex==0)){
        	// Mirrored sprites turn the other way; 360 - 0 gives 360, which is folded back to 0.
        	angle=360-angle;
        	if(angle>=360)angle=0;
        	}
        	// The +14 moves each quadrant boundary 14 degrees lower, so 80 becomes 94 and is drawn
        	// with the 90-degree quadrant's rotation; angle/15 then picks a step of 0 to 5 for the
        	// shift.
        	angle+=14;
        	
        	if(angle>=360)angle-=360;
        	if(angle>=270){
        	angle-=270;
        	rotation=90;
        	yBias=0-frameImg.getWidth()+x0;
        	ys=-x0*(angle/15);
        	}else if(angle>=180){
        	angle-=180;
        	rotation=180;
        	int shift=x0*(angle/15);
        	if(!(mIndex==0))xs=shift;else{xBias=0-frameImg.getWidth()+x0;xs=-shift;}
        	}else if(angle>=90){
        	angle-=90;
        	rotation=270;
        	ys=x0*(angle/15);
        	}else{
        	rotation=0;
        	int shift=x0*(angle/15);
        	if(!(mIndex==0)){xBias=0-frameImg.getWidth()+x0;xs=-shift;}else xs=shift;
        	}	
    		}
    		if(!(mIndex==0)){
    		xm=0-(xm);
    		if(x0<frameInfo[0]&&frame==12)xBias-=(frameInfo[0]-x0);
    		if(frame==0x10){
    		if(f2==0)xBias=0-x0;else xBias=x0;
    		}
    		}
    		// Types 13 and 16 take their clip height from spr[9] instead of the sub-frame.
    		if(spr[0]==13||spr[0]==16){
    		y0=spr[9];
    		}
        	// Clips to one sub-frame so only that cell of the strip shows.
        	intersectClip(g, (xm+x), (ym+y), (x0),(y0));
        	DirectUtils.getDirectGraphics(g)
        	.drawImage(frameImg, (xBias-xs+xm+x), (yBias-ys+ym+y), 0x14, (mIndex==0x1?0x2000:0)|rotation);//DirectGraphics.FLIP_HORIZONTAL
			if(spriteIndex==0){
			intersectClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
			}
			// Spark lines are drawn only for type 13 within a screen width horizontally and 160 px
			// vertically of the hero.
			if(spr[0]==13&&(Math.abs(spr[1]-hero[1]) < screenWidth)
						&& (Math.abs(spr[2]-hero[2]) < 160))
			{
				int rx = spr[1]-(((int)( camX) << tileShift) + cameraOffsetX), 
				ry = spr[2]-(((int)( camY) << tileShift) + cameraOffsetY);
					if((spr[3] == 5 || spr[3] == 2))
					{
					drawSparkLine(g, rx-47,ry+2,rx,ry-30);
					drawSparkLine(g, rx+46,ry,rx,ry-30);
					if((spr[3] == 2))
					drawSparkLine(g, rx,ry-30,cursorX-(((int)(camX) << tileShift) + cameraOffsetX), cursorY-(((int)(camY) << tileShift) + cameraOffsetY));
					}
			}
			}
			// Once the hero has been drawn, the loop resumes at cursorRow, so sprites 1 to
			// cursorRow - 1 are not drawn in that pass.
			if(spriteIndex==0)
			{
			spriteIndex=cursorRow-1;
			}
    	}
        }
			spriteIndex++;
		}
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		if(flashTimer2>0){
        int 
        x=(hero[1]-19)-(((int)( camX) << tileShift) + cameraOffsetX),
        y=(hero[2]-21)-(((int)( camY) << tileShift) + cameraOffsetY);
        if(hero[5]==6){
		x-=7;
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+7+innerX, (y+40)+innerY, 0x14);
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+25+innerX, (y+50)+innerY, 0x14);
		}else {
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+7+innerX, (y+50)+innerY, 0x14);
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+25+innerX, (y+40)+innerY, 0x14);
		}
        }
		// Height of the bottom strip: camera bottom in pixels, minus bottomMargin rows of 8 scaled
		// by tileShift, plus a per-menu offset.
		int windowH = ((int)(camY) << tileShift) + cameraOffsetY + screenHeight -
						(bottomMargin * 8 << tileShift)+animFrames[currentMenu]-(innerY);
		
		if(windowH>0&&(currentMenu<=6||(currentMenu==10))) {
			// scrolling strip along the bottom of the screen
			int mod = currentMenu>3&&!(currentMenu==10)?alphaImageAlt.getWidth():alphaImage.getWidth();
			// Reduces animTick into [0, mod); Java division truncates toward zero, so with mod 40,
			// 95 becomes 15 and -5 stays -5 until the next line makes it 35.
			animTick+=-mod*(animTick/mod);
			if(animTick<0)animTick+=mod;
			for(int i=-animTick;i<screenWidth;i+=mod)
			g.drawImage(currentMenu>3&&!(currentMenu==10)?alphaImageAlt:alphaImage, i,screenHeight-windowH,0x14);
			}
		if (dragState == 1) {
			int viewW = cameraTargetX - (((int) (camX) << tileShift) + (cameraOffsetX)) + ((innerX));
			int viewH = cameraTargetY - (((int) (camY) << tileShift) + (cameraOffsetY)) + ((innerY));
			g.drawImage(gaugeImage, viewW, viewH, 0x14);
		}
		saveClip(g, 0, 0, screenWidth2, screenHeight2);
		for (int idx = 0 ; idx < 3; idx++) {
			// Drawn while any part is still right of the left edge.
			if (layerPos[idx] > -chanceTable[idx]) {
				setClipRect(g, layerPos[idx], layerPos2[idx], chanceTable[idx], digitHeights[idx]);
				g.drawImage(animImages[idx], layerPos[idx] - countTable[idx], layerPos2[idx] - hitTable[idx], 0);
				setClipRect(g, 0, 0, screenWidth, screenHeight);
			}
		}
		if (layerPos2[3] > -digitHeights[3]) {
			int clampY = layerPos2[3];
			int maxClamp = screenHeight - digitHeights[3] - 12;
			// mirror the position above the limit so it bounces back
			if (clampY < maxClamp) {
				clampY = (maxClamp << 1) - clampY;
			}
			setClipRect(g, layerPos[3], clampY, chanceTable[3], digitHeights[3]);
			g.drawImage(animImages[3], layerPos[3] - countTable[3], clampY - hitTable[3], 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		
		g.drawImage(cloudImage, jumpTimer, 0,0);
		if(counter>0&&timerMode!=2&&elapsedMillis2<10000L&&(lastTickTime&256)!=0){//Timer
		g.setColor(0xF08080);
		g.fillRect(charIndex-2, 6, 30, 12);
		}
		drawChars(g,2,timeText,0,timeText.length,charIndex,8);
		// Size index is flashTimer / 64 - 1, capped at 4; flashTimer 200 gives index 2, a 40 px
		// wide bar.
		int bubble = flashTimer >> 6;
		if (bubble > 0) {
			if (--bubble > 4) {
				bubble = 4;
			}
			setClipRect(g, ((screenWidth >> 1) - bubbleSizes[bubble]), 1, (bubbleSizes[bubble]<<1),4);
			g.drawImage(healthBarImage, jumpCount, 1, 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		
		short curHp = hero[20];
		short maxHp = hero[21];
		// Shift binds looser than minus, so this is (screenHeight - maxHp * iconHeight) / 2, which
		// centres the icon column; e.g. 208 - 4 * 12 = 160, so it starts at 80.
		int iconY = screenHeight - (maxHp * cursorImage.getHeight()) >> 1;
		for (int idx = 1; idx <= maxHp ; idx++) {
			// Slots below curHp are full; the slot at curHp blinks while alarmActive is set; slots
			// above are empty.
			if (idx < curHp) {
				g.drawImage(cursorImage, 2, iconY, 0);
			} else if (curHp == idx && idx > 0) {
				if (alarmActive > 0) {
					if ((lastTickTime & 128) > 0L) {
						g.drawImage(hudPartSevenImage, 2, iconY, 0);
					} else {
						g.drawImage(cursorImage, 2, iconY, 0);
					}
				} else {
					g.drawImage(cursorImage, 2, iconY, 0);
				}
			} else {
				g.drawImage(boxImage, 2, iconY, 0);
			}
			iconY += cursorImage.getHeight();
		}
		if (stage == 2) {
			if (alarmTimer > 0) {
				// Shown in units of 1024; an alarmTimer of 5120 reads "5".
				String timerStr = String.valueOf(alarmTimer >> 10);
				g.setColor(0x4B58B8);
				int timerWidth = measureString(2, timerStr);
				g.fillRect((screenWidth - 17), 38, timerWidth+4, 16);
				drawChars(g,2, timerStr.toCharArray(), 0, timerStr.length(), (screenWidth - 15), 41);
			}
		}
		
		if (barPosition[1] > barTarget[1]) {
			g.drawImage(hudLeftRightImage, (screenWidth - 61 - (barPosition[1]-1)), 3, 0);
			drawChars(g,2,digitBuffers[1],0,digitCounts[1], (screenWidth - 61 - (barPosition[1]-1)) + 18, 5);			
			if (labelIndex[1] != -1) {
				g.setColor(0x4B58B8);
				// keyCodes2 holds 103 to 109, so subtracting 103 gives a textTable row from 0 to
				// 6.
				char[] label = textTable[keyCodes2[labelIndex[1]]-103];
				int width = measureText(0, label, 0, label.length);
				g.fillRect((screenWidth - width - (4)), 17, (width+4), 12);
				drawChars(g,0, label, 0, label.length, screenWidth - (width + 2), 20);
			}
		}
		if (barPosition[0] > barTarget[0]) {
			g.drawImage(hudLeftRightImage, (barPosition[0] - 18 - 1), 3, 0);
			setClipRect(g, barPosition[0]+1, 3, 19, 16);
				// carImage frames are 19 px apart; dirtyFlag / 64 picks the frame, e.g. 130 shifts
				// by 38.
				g.drawImage(carImage, (barPosition[0]+1 - (20-1)*(dirtyFlag>>6)), 3, 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			drawChars(g,2,digitBuffers[0],0,digitCounts[0], barPosition[0] + 19, 5);// printing digits
		}
	}

	public static final void drawTileRows(Graphics g,int x,int y,Image img,int t,byte[] array,int start,int count,int width){
		int rows = count / width;
		int yy = 0;
		int cols = img.getWidth() / t;
		for ( int j = 0; j < rows; j++){
			int xx = 0;
			for ( int k = 0; k < width; k++){
				g.setClip(x + xx, y + yy, t, t);
				// Bytes are masked to 0 to 255; count / width whole rows are drawn and any
				// leftover entries are ignored.
				int g2 = array[start++]&0x00FF;
				g.drawImage(img, x + xx-(t*(g2%cols)), y + yy-(t*(g2/cols)), 20);
				xx += t;
			}
			yy += t;
		}
		intersectClip(g, 0, 0, screenWidth2, screenHeight2);
	}

	public static final void handleEvent(int par, int eventDuration){
	}

	public static final void idle(){
	}

	public static final void setLightLevel(int level){
		// Does nothing unless lights are enabled; exceptions from DeviceControl are ignored.
		if(!lightsEnabled)return;
		try{
			DeviceControl.setLights(0,level);
		}catch(Exception e){}
	}
	/**
	 * Ignores lightsEnabled, so lights are switched off either way.
	 */
	public static final void turnOffLights(){
		try{
			DeviceControl.setLights(0,0);
		}catch(Exception e){}
	}

	/**
	 * Blocks the caller for about dur ms, jittering by 0 to 7 px every 10 ms; offsets above 8
	 * jitter downward. The original offsets are restored afterwards.
	 */
	public static final void shakeScreen(int dur){
		handleEvent(80,(dur>>1));
		int x=cameraOffsetX;
		int y=cameraOffsetY;
		for(;dur>0;dur-=10){
			int num=random.nextInt()&7;
			cameraOffsetX=x+(x>8?-num:num);
			cameraOffsetY=y+(y>8?-num:num);
			repaintNow();
			try{
				Thread.sleep(10L);
			}catch(Exception e){}
		}
		cameraOffsetX=x;
		cameraOffsetY=y;
	}
	public static final void endRound(){
	setPlayerState(10);
	nextState=14;
	// Only positive accumulated amounts are folded into the totals.
	if(accumulated[0]>0){
		lastValues[0]+=accumulated[0];
		accumulated[0]=0;
	}
	if(accumulated[1]>0){
		lastValues[1]+=accumulated[1];
		accumulated[1]=0;
	}
	// Order is second total, first total, bonus count, then 0.
	highScores=new int[]{lastValues[1],lastValues[0],bonusCount2,0};
	heroVelocity=0;
	budget=0;
	playTrack(5);
	}
}
