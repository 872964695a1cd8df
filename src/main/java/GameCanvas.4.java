import com.siemens.mp.game.Light;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  public static TheMidlet midlet;
  public static Display display;
  public static volatile boolean running = false;
  public static long lastTime;
  public static boolean render;
  public static volatile boolean busy;
  public static boolean paused;
  public static boolean debugMode = false;
  public static volatile int state;
  public static int nextState = -1;
  public static int introTimer = 0;
  public static int introState = 0;
  public static int introPhase = 0;
  public static int displayMode;
  public static int screenWidth;
  public static int screenHeight;
  public static int screenWidth2;
  public static int screenHeight2;
  public static int gameMode;
  public static int tileShift;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int viewX;
  public static int viewY;
  public static int bufferWidth;
  public static int bufferHeight;
  public static Image backBuffer;
  public static int colVisible;
  public static int rowVisible;
  public static Random random;
  public static short[][] sprites;
  public static int spriteIndex;
  public static int entityFrom;
  public static int entityTo;
  public static Image flagImageA;
  public static Image cursorImage;
  public static int animStep;
  public static Image arrowImageA;
  public static Image arrowImageB;
  public static Image[] frameImages;
  public static short[][] animInfo;
  public static short[][][] animHitboxes;
  public static Image cursorImage2;
  public static int cursorX;
  public static int cursorY;
  public static int eventTimer;
  public static int cursorVisible;
  public static int velocityX;
  public static int cameraY;
  public static final int[] charIndexMap;
  public static char[][] itemNames;
  public static Image arrowImage2;
  public static Image checkImage;
  public static Image coinImage;
  public static Image heartEmpty;
  public static Image bombImage;
  public static final int[] barOffsets;
  public static final int[] barColors;
  public static int clockX;
  public static int deathTimer2;
  public static char[] clockText;
  public static int clockY;
  public static int[] heroTimersA;
  public static int[] bestScores;
  public static int[] lastActions;
  public static int[] digitOffsets;
  public static int[] comboCounts;
  public static final int[] digitCounts;
  public static char[][] clockChars;
  public static final int[] baseOffsets;
  public static final int[] baseHeights;
  public static final int[] panelOffsetX;
  public static final int[] panelOffsetY;
  public static int[] hudX;
  public static int[] hudY;
  public static int bonus;
  public static long elapsedTime2;
  public static int lastScore;
  public static int[] frameTimes;
  public static int animTimer;
  public static int animLoops;
  public static Image backgroundImage;
  public static Image altBackgroundImage;
  public static int animFrame;
  public static int cursorY2;
  public static int cursorDX;
  public static int bgX;
  public static int bgY;
  public static boolean flashEnabled;
  public static boolean hintsOn;
  public static int language;

  private static void drawAimMarker(Graphics graphics, int x, boolean g3) {
   int bottom = screenHeight2, top = bottom - 10;
   graphics.setColor(0x9ED0FF);
   // g3 draws a crossed box one pixel higher; otherwise a triangle pointing down to screenHeight2.
   if(g3) {
    top--;
    graphics.fillRect(x -5, top, 10, 10);
    graphics.setColor(0x31228B);
    graphics.drawRect(x - 5,  top,  10, 10); 
    graphics.drawLine(x - 5, top, x + 5, top + 10);
    graphics.drawLine(x + 5, top, x - 5, top + 10);
    return;
   }
   graphics.fillTriangle(x - 5, top,  x + 5,  top,  x,  bottom);
   graphics.setColor(0x31228B); 
   graphics.drawLine(x, bottom, x - 5, top);
   graphics.drawLine(x, bottom, x + 5, top);
   graphics.drawLine(x - 5, top, x + 5, top);
  }

  private static void drawWorld(Graphics graphics) {
   // the back buffer wraps around, so it is drawn in up to four pieces
   int rowBase = bufferWidth - colVisible * 8 - cameraOffsetX;
   int colBase = bufferHeight - rowVisible * 8 - cameraOffsetY;
   int borderSize = language << tileShift;
   if(rowBase > (screenWidth - (borderSize << 1))) rowBase = (screenWidth - (borderSize << 1));
   if(colBase > (screenHeight - (borderSize << 1))) colBase = (screenHeight - (borderSize << 1));
   int rowVisible2 = (screenWidth - (borderSize << 1)) - rowBase;
   int colVisible2 = (screenHeight - (borderSize << 1)) - colBase;
   graphics.setColor(0);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   if(rowBase > 0 && colBase > 0) {
    setClipRect(graphics, borderSize,  borderSize,  rowBase, colBase); 
    graphics.drawRegion(backBuffer,  colVisible * 8 + cameraOffsetX,  rowVisible * 8 + cameraOffsetY,  rowBase,  colBase,  0,  borderSize,  borderSize,  20); 
   }
   if(rowBase > 0 && colVisible2 > 0) {
    setClipRect(graphics, borderSize,  borderSize + colBase,  rowBase, colVisible2);
    graphics.drawRegion(backBuffer,  colVisible * 8 + cameraOffsetX,  0,  rowBase, colVisible2,  0,  borderSize,  borderSize + colBase,  20); 
   }
   if(rowVisible2 > 0 && colBase > 0) {
    setClipRect(graphics, borderSize + rowBase, borderSize, rowVisible2, colBase);
    graphics.drawRegion(backBuffer, 0, rowVisible * 8 + cameraOffsetY, rowVisible2, colBase, 0, borderSize + rowBase, borderSize, 20);
   }
   if(rowVisible2 > 0 && colVisible2 > 0) {
    setClipRect(graphics, borderSize + rowBase, borderSize + colBase, rowVisible2, colVisible2);
    graphics.drawRegion(backBuffer, 0, 0, rowVisible2, colVisible2, 0, borderSize + rowBase, borderSize + colBase, 20);
   }
   setClipRect(graphics, borderSize, borderSize, screenWidth2 - (borderSize << 1), screenHeight2 - (borderSize << 1));
   short sprite[] = sprites[0],sprite2[];
   setBaseClip(graphics, 0, 0, screenWidth, screenHeight);
   setBaseClip(graphics, borderSize, borderSize, screenWidth2 - (borderSize << 1), screenHeight2 - (borderSize << 1));
   int dir=0,imgId,width,height,xo,yo,a2,flipXO,flipYO,offsetX,offsetY,flip;
   for(spriteIndex = 0; spriteIndex <= entityTo; spriteIndex++) {
    sprite2=sprites[spriteIndex];
    if(sprite2 == null)continue;
    dir=0;
    imgId=sprite2[4];
    if((spriteIndex==0)&&(sprite2[3]>=5)) imgId=sprite2[3]+5;
    // When sprite 0 has [22] == 2 it blinks, drawn only while bit 7 of lastTime is set.
    if((spriteIndex != 0)||(sprite2[22]!=2)||((lastTime&0x80)!=0)) {
     if(imgId>=0) {
     Image img=frameImages[imgId];
     short[][] animHitbox=animHitboxes[imgId];
     short[] ai=animInfo[imgId];
     flipXO=0; flipYO=0; 
     if((spriteIndex==0)&&(imgId==0)) { width=sprite2[8]; height=sprite2[9]; yo=0; xo=0; }
     else {
      // [6] picks a pair of entries in animInfo starting at index 3; a negative value falls back
      // to the first pair.
      if(sprite2[6] >= 0) a2=ai[3+(sprite2[6] << 1)];
      else a2=ai[3];
      width=animHitbox[a2][2]; height=animHitbox[a2][3];
      xo = animHitbox[a2][0]; yo = animHitbox[a2][1];
      flipXO=animHitbox[a2][4]; flipYO=animHitbox[a2][5];
     }
     // Centres the frame on the entity by half of ai[0], then converts world pixels to screen
     // pixels by subtracting the camera and adding the border.
     offsetX=sprite2[1]-(ai[0]>>1)-((viewX<<tileShift)+cameraOffsetX)+borderSize+flipXO;
     offsetY=sprite2[2]-(ai[1]>>1)-((viewY<<tileShift)+cameraOffsetY)+borderSize+flipYO;
     // 2 is the MIDP mirror transform; 1 and 3 below are mirror+rotate-180 and rotate-180.
     flip = ((sprite2[5]==6) ? 2 : 0);
     // [17] is an angle in degrees. Only 0..179 exist as frames, 15 degrees apart across two
     // strips; the other half reuses them rotated. Example: 100, no tilt or flip: +14 = 114,
     // second strip, 24, so frame 1.
     if((sprite2.length>17)&&(imgId==0)) {
      a2=sprite2[17];
      if(sprite2[15]<0 && velocityX < 0) a2+=15;
      if(sprite2[15]>0 && velocityX > 0) a2-=15;
      // Mirroring 0 gives 360, which is folded back to 0.
      if(flip!=0) { a2=360-a2; if(a2>=360) a2=0; }
      a2+=14; if(a2>=360) a2-=360; if(a2>=180) { a2-=180; dir=((flip!=0)?1:3); }
      if(a2<90) { img=arrowImageA; }
      else { img=arrowImageB; a2-=90; }
      xo=(width*(a2/15));
     }
     // A negative [20] sinks sprite 0: the draw moves down by height*(3000-[23])/3000, e.g. 15 for
     // height 30 and [23] 1500, under a clip 4 pixels short.
     if((spriteIndex==0)&&(sprite2[20]<0)) {
      intersectClip(graphics, offsetX,  offsetY,  width,  height-4); 
      offsetY+=((3000-sprite2[23])*height)/3000;
     }
     try {
      // drawRegion throws if the source region leaves the image; the catch skips only this sprite,
      // not the frame.
      if((sprite2[0]==13)||(sprite2[0]==16)) intersectClip(graphics, offsetX,  offsetY,  width,  sprite2[9]); 
       graphics.drawRegion(img, xo, yo, width, height, ((dir!=0)?dir:flip), offsetX, offsetY, 20);
      if((sprite2[0]==13)||(sprite2[0]==16)) intersectClip(graphics, borderSize,  borderSize,  screenWidth2 - (borderSize << 1),  screenHeight2 - (borderSize << 1)); 
     } catch(Exception ex) { }
     if(spriteIndex==0) {
      intersectClip(graphics, borderSize,  borderSize,  screenWidth2 - (borderSize << 1),  screenHeight2 - (borderSize << 1)); 
     }
     // Trails are drawn only for type 13 within a screen width horizontally and 160 pixels
     // vertically of sprite 0.
     if((sprite2[0] == 13)&&(Math.abs(sprite2[1]-sprite[1])<screenWidth)&&(Math.abs(sprite2[2]-sprite[2])<160)) {
     xo=sprite2[1]-((viewX<<tileShift)+cameraOffsetX);
     yo=sprite2[2]-((viewY<<tileShift)+cameraOffsetY);
     if((sprite2[3]==5)||(sprite2[3]==2)) {
      drawTrail(graphics, xo-23,  yo+2,  xo,  yo-30); 
      drawTrail(graphics, xo+22,  yo,  xo,  yo-30); 
      if(sprite2[3]==2) drawTrail(graphics, xo,  yo-30,  animTimer-(viewX<<tileShift)-cameraOffsetX,  animLoops-(viewY<<tileShift)-cameraOffsetY); 
      }
     }
    }
    if(spriteIndex==0) spriteIndex=entityFrom-1;
    }
   }
   setBaseClip(graphics, borderSize,  borderSize,  screenWidth2 - (borderSize << 1),  screenHeight2 - (borderSize << 1)); 
   if(animStep>0) {
    xo=sprite[1]-10-((viewX<<tileShift)+cameraOffsetX);
    yo=sprite[2]-10-((viewY<<tileShift)+cameraOffsetY);
    if(sprite[5]==6) {
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+0+borderSize, yo+16+borderSize, 20);
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+8+borderSize, yo+23+borderSize, 20);
    } else {
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+0+borderSize, yo+23+borderSize, 20);
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+8+borderSize, yo+16+borderSize, 20);
    }
   }
   if(cursorVisible==1) {
    xo=cursorX - ((viewX<<tileShift)+cameraOffsetX) + (language<<tileShift);
    yo=cursorY - ((viewY<<tileShift)+cameraOffsetY) + (language<<tileShift);
    graphics.drawImage(cursorImage2, xo, yo, 20);
   }
   setBaseClip(graphics, 0,  0,  screenWidth2,  screenHeight2);
   for(int i = 0; i < 3; i++) {
    if(hudX[i]>(-baseOffsets[i])) {
     setClipRect(graphics, hudX[i],  hudY[i],  baseOffsets[i],  baseHeights[i]); 
     graphics.drawImage(arrowImage2, hudX[i]-panelOffsetX[i], hudY[i]-panelOffsetY[i], 0);
     setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    }
   }
   if(hudY[3]>(-baseHeights[3])) {
    yo=hudY[3];
    // Past the limit L the panel is mirrored back, y = 2L - y, so it bounces. Example: L 100, hudY
    // 90 draws at 110.
    if(yo<(screenHeight-baseHeights[3]-12)) yo=(((screenHeight-baseHeights[3]-12)<<1)-yo);
    setClipRect(graphics, hudX[3],  yo,  baseOffsets[3],  baseHeights[3]); 
    graphics.drawImage(arrowImage2, hudX[3]-panelOffsetX[3], yo-panelOffsetY[3], 0);
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
   }
   graphics.setColor(0x31228B);
   graphics.fillRect(clockX,  0,  82,  6); 
   graphics.setColor(0x22085C);
   graphics.drawRect(clockX,  0,  82,  6); 
   graphics.setColor(0x9ED0FF);
   graphics.fillRect(clockX + 25,  6,  32,  15); 
   graphics.setColor(0x31228B);
   graphics.drawRect(clockX + 25,  6,  32,  15); 
   graphics.setColor(0x5B8ED1);
   graphics.drawRect(clockX + 26,  7,  30,  13); 
   graphics.setColor(0x6AABE8);
   graphics.drawRect(clockX + 27,  8,  28,  11); 
   if((introTimer>0)&&(introState!=2)&&(elapsedTime2<10000)&&((lastTime&0x100)!=0)) {
    graphics.setColor(0xF08080);
    graphics.fillRect(clockY-2,  6,  30,  12); 
   }
   drawText(graphics,2, clockText, 0, clockText.length, clockY, 8);
   // One bar lights per 64 units of deathTimer2; the 5 bars are mirrored about the screen centre.
   width=(deathTimer2>>6); xo=(screenWidth>>1);
   for(int i = 0; i < 5; i++) {
    if(width>i) graphics.setColor(barColors[i]);
    else graphics.setColor(0x4B58B8);
    graphics.fillRect(xo-barOffsets[i], 1, 5, 4);
    graphics.fillRect(xo+barOffsets[i]-5, 1, 5, 4);
   }
   short lives=sprite[20];
   short maxLives=sprite[21];
   // Vertically centres the column of slots, each icon height plus 2 pixels.
   yo=(screenHeight-maxLives*(coinImage.getHeight()+2))>>1;
   for(int i = 1; i <= maxLives; i++) {
   // Slots below lives are full; the slot equal to lives blinks the bomb image while bonus is
   // positive. lives 0 or less leaves every slot empty.
   if(i<lives) graphics.drawImage(coinImage, 2, yo, 0);
   else if((lives==i)&&(i>0)) {
    if((bonus>0)&&((lastTime&0x80)>0)) graphics.drawImage(bombImage, 2, yo, 0);
    else graphics.drawImage(coinImage, 2, yo, 0);
   } else graphics.drawImage(heartEmpty, 2, yo, 0);
   yo+=(coinImage.getHeight()+2);
   }
   if((gameMode==2)&&(eventTimer>0)) {
   // Shows eventTimer in units of 1024, e.g. 5120 shows "5".
   String ph = String.valueOf((eventTimer>>10));
   graphics.setColor(0x4B58B8);
   int textWidth=measureText(2, ph);
   graphics.fillRect(screenWidth-17, 38, textWidth+4, 16); 
   drawText(graphics,2, ph.toCharArray(), 0, ph.length(), screenWidth-15, 41);
   }
   if(digitOffsets[1]>comboCounts[1]) {
   xo=(screenWidth-49-digitOffsets[1]+1);
   graphics.setColor(0x4B58B8);
   graphics.fillRect(xo, 7, screenWidth-xo, 13); 
   graphics.setColor(0x22085C);
   graphics.drawRect(xo, 7, screenWidth-xo, 13); 
   drawText(graphics,2, clockChars[1], 0, digitCounts[1], (screenWidth-49-digitOffsets[1])+18+1, 9);
   if(lastActions[1] != -1) {
    graphics.setColor(0x4B58B8);
    // charIndexMap values for shown actions must be at least 103 to index itemNames.
    char[] g = itemNames[charIndexMap[lastActions[1]]-103];
    int textWidth=measureChars(0, g, 0, g.length);
    graphics.fillRect(screenWidth - textWidth - 4, 21, textWidth + 4, 12);
    drawText(graphics,0, g, 0, g.length, screenWidth - textWidth - 2, 24);
   }
   }
   if(digitOffsets[0]>comboCounts[0]) {
   xo=(digitOffsets[0]-14)-1;
   graphics.setColor(0x4B58B8);
   graphics.fillRect(0, 7, xo+63, 13); 
   graphics.setColor(0x22085C);
   graphics.drawRect(0, 7, xo+63, 13); 
   setClipRect(graphics,digitOffsets[0]+1, 10, 10, 9);
   graphics.drawImage(checkImage, digitOffsets[0]+1, 10, 0);
   setClipRect(graphics, 0, 0, screenWidth, screenHeight);
   drawText(graphics,2, clockChars[0], 0, digitCounts[0], digitOffsets[0]+18+1, 9);
   }
  }

  /**
   * Draws count/columns rows of size1 cells from one byte per cell; leftover bytes past whole rows
   * are not drawn.
   */
  private static void drawTiledImage(Graphics graphics, int x, int y, Image img, int size1, byte[] data, int offset, int count, int columns) {
   int rows=count/columns;
  int yOff=0;
   int xOff=img.getWidth()/size1;
   for(int yIndex=0;yIndex<rows;yIndex++) {
    int xOff2=0;
    for(int xIndex=0;xIndex<columns;xIndex++) {
     graphics.setClip(x+xOff2, y+yOff, size1, size1);
     // Masked to 0..255. Example: strip 64 wide, size1 16 gives 4 tiles per row, so n = 6 is
     // column 2, row 1.
     int n=data[offset++]&255;
     graphics.drawImage(img, x+xOff2-(size1*(n%xOff)),y+yOff-(size1*(n/xOff)), 20);
     xOff2+=size1;
    }
    yOff+=size1;
   }
   intersectClip(graphics, 0, 0, screenWidth2, screenHeight2);
  }

  private static void vibrateFor(int duration) {
  // Vibration is off unless hintsOn; stopVibration below always runs.
  if(!hintsOn)return;
  try {
  display.vibrate(duration);
  } catch(Exception ex) { }
  }

  private static void stopVibration() {
  try {
  display.vibrate(0);
  } catch(Exception ex) { }
  }

  private static void lightOn() {
  // Only lighting on is gated by flashEnabled; lightOff always runs.
  if(!flashEnabled) return;
  Light.setLightOn();
  }

  private static void lightOff() {
  Light.setLightOff();
  }

  /**
   * Blocks the caller about duration ms, repainting every 10 ms. Vibration runs half as long. The
   * offsets jitter 0..7 pixels, downward when above 8 so they stay non-negative, and are restored
   * after.
   */
  private static void shake(int duration) {
  vibrateFor(duration>>1);
  int xOff=cameraOffsetX;
  int yOff=cameraOffsetY;
  int n;
  while(duration>0) {
  n=(random.nextInt()&7);
  cameraOffsetX=xOff+((xOff>8)?-n:n);
  cameraOffsetY=yOff+((yOff>8)?-n:n);
  repaintNow();
  try{Thread.sleep(10);}catch(Exception ex) { }
  duration-=10;
  }
  cameraOffsetX=xOff;
  cameraOffsetY=yOff;
  }

  private static void startNewRound() {
  setEntityState(10);
  nextState = 14;
   // Scores are folded in before the copy below, so frameTimes includes them. Slots 0 and 1 take
   // heroTimersA in reverse order.
   if(bestScores[0] > 0) {
   heroTimersA[0] += bestScores[0];
   bestScores[0] = 0;
   }
   if(bestScores[1] > 0) {
   heroTimersA[1] += bestScores[1];
   bestScores[1] = 0;
   }
  frameTimes = new int[4];
  frameTimes[0] = heroTimersA[1];
  frameTimes[1] = heroTimersA[0];
  frameTimes[2] = lastScore;
  frameTimes[3] = 0;
  velocityX = 0;
  cameraY = 0;
  playSong(5);
  }

   private static void drawTrail(Graphics graphics, int x1, int y1, int x2, int y2) {
	  int dx,dy;
	  // Steps 10 pixels along the longer axis and a proportional amount along the shorter, raised
	  // to 5 when under 3. That minimum keeps the jitter modulus below nonzero.
	  if(Math.abs(x1-x2)<Math.abs(y1-y2)) {
	  dy=(y1<y2)?10:(-10);
	  dx=(10*Math.abs(x1-x2))/Math.abs(y1-y2);
	  if(dx<3) dx=5;
	  dx*=((x1<x2)?1:(-1));
	  } else {
	  dx=(x1<x2)?10:(-10);
	  dy=(10*Math.abs(y1-y2))/Math.abs(x1-x2);
	  if(dy<3) dy=5;
	  dy*=((y1<y2)?1:(-1));
	  }
	  int cx,cy,cx2,cy2;
	  int trailColor[]= { 0x80C0C0, 0x8080FF, 0xC0FFEE };
	  // Two strands, the second starting 2 pixels higher.
	  for(int i=0;i<2;i++) {
	  cx=x1;cy=y1-(i<<1);
	  // Stops within 20 pixels (Manhattan) of the end; the last segment is drawn straight to it.
	  while((Math.abs(cx-x2)+Math.abs(cy-y2))>20) {
	  // nextInt()%k can be negative, so the jitter goes both ways.
	  cx2=dx+random.nextInt()%((Math.abs(dx)+1)>>1);
	  cy2=dy+random.nextInt()%((Math.abs(dy)+1)>>1);
	  // A step overshooting either end by more than 10 pixels is reversed, keeping the strand near
	  // the segment.
	  if(x1<x2) { if(((cx+cx2)>(x2+10))||((cx+cx2)<(x1-10))) cx2=-cx2; }
	  else { if(((cx+cx2)<(x2-10))||((cx+cx2)>(x1+10))) cx2=-cx2; }
	  if(y1<y2) { if(((cy+cy2)>(y2+10))||((cy+cy2)<(y1-10))) cy2=-cy2; }
	  else { if(((cy+cy2)<(y2-10))||((cy+cy2)>(y1+10))) cy2=-cy2; }
	  // Mostly horizontal strands get their edge lines above and below, others left and right.
	  if(Math.abs(dx)==10) {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx, cy+1, cx+cx2, cy+cy2+1);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx, cy-1, cx+cx2, cy+cy2-1);
	  } else {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx+1, cy, cx+cx2+1, cy+cy2);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx-1, cy, cx+cx2-1, cy+cy2);
	  }
	  graphics.setColor(trailColor[2]);
	  graphics.drawLine(cx, cy, cx+cx2, cy+cy2);
	  cx+=cx2; cy+=cy2;
	  }
	  if(Math.abs(dx)==10) {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx, cy+1, x2, y2+1);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx, cy-1, x2, y2-1);
	  } else {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx+1, cy, x2+1, y2);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx-1, cy, x2-1, y2);
	  }
	  graphics.setColor(trailColor[2]);
	  graphics.drawLine(cx, cy, x2, y2);
	  }
  }

  private static void drawBackground(Graphics graphics) {
   int bgTile=(backgroundImage!=null) ? backgroundImage.getWidth() : 80;
   // The high nibble is a hold counter: +64 then -16 per call changes speed on every fifth call.
   // The low bits step 1..4 through +y, +x, -y, -x speeds, turning at 8 and -8.
   if((animFrame&0xF0)>0) animFrame-=16;
   else {
    if(animFrame==1) { cursorY2++; if(cursorY2==8) ++animFrame; }
    else if(animFrame==2) { cursorDX++; if(cursorDX==8) ++animFrame; }
    else if(animFrame==3) { cursorY2--; if(cursorY2==(-8)) ++animFrame; }
    else { cursorDX--; if(cursorDX==(-8)) animFrame=1; }
    animFrame+=64;
   }
   bgX+=cursorY2;
   bgY+=cursorDX;
   // Keeps each offset in (-bgTile, 0] so tiling from it covers the screen.
   if(bgX<=(-bgTile)) bgX+=bgTile; else if(bgX>0) bgX-=bgTile;
   if(bgY<=(-bgTile)) bgY+=bgTile; else if(bgY>0) bgY-=bgTile;
   for(int y = bgY; y < screenHeight; y+=bgTile) {
	   for(int x = bgX; x < screenWidth; x+=bgTile) {
		   if(state==4) {
			   if(altBackgroundImage!=null) { 
			   graphics.drawImage(altBackgroundImage, x, y, 20);
			   }
			   else {
			   // The 40-pixel checkerboard fills the default 80-pixel tile used when there is no
			   // image.
			   graphics.setColor(0xFFDC94);
			   graphics.fillRect(x, y, 40, 40);
			   graphics.fillRect(x+40, y+40, 40, 40);
			   graphics.setColor(0xFFCC66);
			   graphics.fillRect(x+40, y, 40, 40);
			   graphics.fillRect(x, y+40, 40, 40);
			   }
		   } else {
			   if(backgroundImage!=null) { 
			   graphics.drawImage(backgroundImage, x, y, 20);
			   }
			   else {
			   graphics.setColor(0x04B0D3);
			   graphics.fillRect(x, y, 40, 40);
			   graphics.fillRect(x+40, y+40, 40, 40);
			   graphics.setColor(0x23A4CE);
			   graphics.fillRect(x+40, y, 40, 40);
			   graphics.fillRect(x, y+40, 40, 40);
			   }
		   }
	   }
   }
  }
}
