/*
 * Shows a startup sequence on a fixed 240x320 canvas, driven by its own thread. It runs about 1.5
 * seconds of logo and star row, then an optional sound prompt that waits for a key or tap, then a
 * frame-table logo animation that can start a sound clip. run() moves through these phases by
 * polling the static flags splashPending, showSoundAsk and introRunning, which paint() reads and
 * keyPressed() clears. When the phases end or throw, run() hands the display to the next
 * Displayable and drops the images and player. hideNotify pauses the sequence until a resume key
 * is pressed.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.MusicPlayer;

public final class SplashCanvas extends Canvas implements Runnable {

    private Displayable next;
    
    /**
     * These phase flags are static, so their values carry over to any SplashCanvas created later
     * in the same run. soundOn decides whether the clip starts on the first animation frame.
     */
    private static boolean soundOn = false;
    private static boolean introRunning = true;
    private static boolean splashPending = true;
    private static boolean showSoundAsk;
    
    /**
     * Number of stars, out of five, drawn in their first state on the splash screen; read from an
     * application property, default 3.
     */
    private int starCount;
    /**
     * Chooses the clip format in the constructor: 0 MIDI, 1 WAV, 2 MP3, which is the default.
     */
    private int soundType = 2;
    
    private Player player;
    private Image gameLogo;
    private Image soundAskImage;
    private Image starImage;
    private Image bgImage;
    private Image smallLogo;
    private Image logo51Image;
    private Image logo52Image;
    private Image[] logoImages;
    private static Image moreGameImage;
    
    private int screenWidth;
    private int screenHeight;
    private boolean largeScreen;
    private int starsStartX;
    private int starsY;
    private int starSpacing;
    private int logoOffsetY;
    private int logoOffsetX;
    
    private MIDlet midlet;
    private volatile Thread thread;
    
    private static boolean paused;
    private long lastFrameTime=0;
    
    private static int frameDelay = 40;
    private static int frameIndex = 0;
    /**
     * Horizontal centres of the three animation columns; loadImages overwrites them to suit the
     * screen height.
     */
    private int[] columnX= {35,88,140};
    /**
     * Offsets and row types stored in frameTable's odd slots: an ordinary image adds its value to
     * its vertical position, while image 5 uses the rowTypes values to pick which logo piece to
     * draw.
     */
    private int[] columnOffsets= {16,14,5,1,-3,-2,2};
    private int[] rowTypes= {18,15,-2,0};
    
    /**
     * One row per frame. Slots 0, 2 and 4 hold the image index for columns 0 to 2, with -1 meaning
     * empty. Slots 1, 3 and 5 hold the matching offset or row type, and slot 6 holds the ms to
     * show the frame: 500 for the first row, 1000 for the last.
     */
    private int[][] frameTable= {
    	{2,columnOffsets[6],0,columnOffsets[6],1,columnOffsets[6],500},
    	{2,columnOffsets[2],0,columnOffsets[2],1,columnOffsets[2],frameDelay},
    	{2,columnOffsets[1],0,columnOffsets[1],1,columnOffsets[1],frameDelay},
    	{2,columnOffsets[0],0,columnOffsets[0],1,columnOffsets[0],frameDelay,2},
    	{-1,rowTypes[0],-1,rowTypes[0],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[0],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[1],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[2],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[3],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[0],-1,rowTypes[0],frameDelay},
    	{-1,rowTypes[0],5,rowTypes[1],5,rowTypes[0],frameDelay,1},
    	{-1,rowTypes[0],5,rowTypes[2],5,rowTypes[1],frameDelay},
    	{5,rowTypes[0],5,rowTypes[3],5,rowTypes[2],frameDelay},
    	{5,rowTypes[1],5,rowTypes[0],5,rowTypes[3],frameDelay},
    	{5,rowTypes[2],5,rowTypes[1],5,rowTypes[0],frameDelay},
    	{5,rowTypes[3],5,rowTypes[2],5,rowTypes[1],frameDelay},
    	{5,rowTypes[0],5,rowTypes[3],5,rowTypes[2],frameDelay},
    	{5,rowTypes[1],5,rowTypes[0],5,rowTypes[3],frameDelay},
    	{5,rowTypes[2],2,columnOffsets[0],5,rowTypes[0],frameDelay},
    	{5,rowTypes[3],2,columnOffsets[1],5,rowTypes[1],frameDelay},
    	{5,rowTypes[0],2,columnOffsets[2],5,rowTypes[2],frameDelay},
    	{5,rowTypes[1],2,columnOffsets[3],5,rowTypes[3],frameDelay},
    	{5,rowTypes[2],2,columnOffsets[4],5,rowTypes[0],frameDelay},
    	{5,rowTypes[3],2,columnOffsets[5],5,rowTypes[1],frameDelay},
    	{3,columnOffsets[0],2,columnOffsets[6],5,rowTypes[2],frameDelay},
    	{3,columnOffsets[1],2,columnOffsets[6],5,rowTypes[3],frameDelay},
    	{3,columnOffsets[2],2,columnOffsets[6],5,rowTypes[0],frameDelay},
    	{3,columnOffsets[3],2,columnOffsets[6],5,rowTypes[1],frameDelay},
    	{3,columnOffsets[4],2,columnOffsets[6],5,rowTypes[2],frameDelay},
    	{3,columnOffsets[5],2,columnOffsets[6],5,rowTypes[3],frameDelay},
    	{4,columnOffsets[0],2,columnOffsets[6],3,columnOffsets[6],frameDelay},
    	{4,columnOffsets[1],2,columnOffsets[6],3,columnOffsets[6],frameDelay},
    	{4,columnOffsets[2],2,columnOffsets[6],3,columnOffsets[6],frameDelay},
    	{4,columnOffsets[6],2,columnOffsets[6],3,columnOffsets[6],1000},
    };
    
    /**
     * Reads the properties, loads images and prepares the clip when the prompt will be shown. It
     * then makes itself the current screen and starts the thread that runs every phase.
     */
    public SplashCanvas(MIDlet midlet,Displayable next, int width, int height, boolean needSoundOption) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.next = next;
        showSoundAsk = needSoundOption;
        
        String s1 = midlet.getAppProperty("gplus-star");
        starCount = s1 != null ? Integer.parseInt(s1.trim()) : 3;
        
        s1 = midlet.getAppProperty("gplus-sound");
        soundType = s1 == null ? soundType : Integer.parseInt(s1.trim());
        
        // the canvas always uses a fixed 240x320 layout
        screenWidth = 240;
        // With the height fixed at 320, largeScreen is true, so the large layout, six logo images
        // and the sound clip are used.
        screenHeight = 320; 
        largeScreen = screenHeight > 200;
        loadImages();
        if (showSoundAsk && largeScreen) {
            // Any failure is swallowed, including a soundType outside 0 to 2 that leaves player
            // null. run() checks player for null before starting it.
            try {
                switch(soundType) {
                    case 0:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mid"), "audio/midi");
                        break;

                    case 1:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.wav"), "audio/x-wav");
                        break;

                    case 2:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mp3"), "audio/mpeg");
                        break;
                }
                player.realize();
                player.prefetch();
            } catch(Exception exception1) { }
        }
        
        Display.getDisplay(this.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Taps in the bottom-left or bottom-right corner, 23 pixels wide and 33 high, become the key
     * codes the prompt uses to enable or disable sound.
     */
    protected final void pointerReleased(int x, int y) {
        if (showSoundAsk) {
	        if (x < 23 && y > screenHeight - 33) {
	            keyPressed(-6);
	        }else
	        if (x > screenWidth - 23 && y > screenHeight - 33) {
	            keyPressed(-7);
	        }
        }
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
    }

    /**
     * While paused, every key is consumed and only the listed ones resume. During the prompt the
     * first key group turns sound and music on and the second turns them off. Either choice clears
     * showSoundAsk, which ends run()'s prompt loop.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == -5 || keyCode == -103 || keyCode == 103 || keyCode == '5') {
                paused = false;
            }
            return;
        }
        
        if (showSoundAsk) {
            if (keyCode == -6 || keyCode == -21 || keyCode == '\025') {
                soundOn = largeScreen;
                introRunning = true;
                showSoundAsk = false;
                MusicPlayer.enabled = true;
            } else
            if (keyCode == -7 || keyCode == -22 || keyCode == '\026') {
                soundOn = !largeScreen;
                introRunning = true;
                showSoundAsk = false;
                MusicPlayer.enabled = false;
            }
        } 
    }

    public final void paint(Graphics g) {
        if (paused) {
            int cw = screenWidth;
            int ch = screenHeight;

            g.setColor(0);
            g.fillRect(0,0,cw,ch);
            
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString("按中间键继续", cw>>1, ch>>1, Graphics.HCENTER|Graphics.TOP);
            return;
        }
        if (splashPending || showSoundAsk) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The logo is centred horizontally and centred vertically within the top half of the
            // screen.
            g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth()) >> 1, (screenHeight / 2 - gameLogo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            if (starCount == 0) {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo, screenWidth >> 1, starsY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(largeScreen ? logoImages[2] : smallLogo, starsStartX, starsY, Graphics.TOP | Graphics.LEFT);
                int i = starsY + (((largeScreen ? logoImages[2].getHeight() : smallLogo.getHeight()) - starImage.getHeight()) >> 1);
                for (int j = 0; j < 5; j++) {
                    // Each of the five slots is half the star image wide. Slots below starCount
                    // show the image's left half; the rest shift it left by half its width to show
                    // the right half. With starCount 3, slots 0-2 show the left half and 3-4 the
                    // right.
                    int k = starsStartX + (largeScreen ? logoImages[2].getWidth() : smallLogo.getWidth()) + starSpacing + j * (starSpacing + (starImage.getWidth() >> 1));
                    int l = j >= starCount ? starImage.getWidth() >> 1 : 0;
                    g.setClip(k, i, (starImage.getWidth() >> 1), starImage.getHeight());
                    g.drawImage(starImage, k - l, i, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            if (showSoundAsk) {
                g.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else if (introRunning) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (!largeScreen) {
                g.drawImage(logoImages[frameIndex], screenWidth - logoImages[frameIndex].getWidth() >> 1, screenHeight - logoImages[frameIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
            	if(largeScreen) {
            		g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            		for (int i = 0; i < 3; i++) {
            			if(frameTable[frameIndex][i<<1]!=-1) {
	            			int colx=columnX[i];
	            			// Images 3 and 4 are drawn at the left and right column positions,
	            			// whichever slot names them.
	            			if(frameTable[frameIndex][i<<1]==3)colx=columnX[0];
	            			else
	            			if(frameTable[frameIndex][i<<1]==4)colx=columnX[2];
	            			
	            			// For image 5 the row type picks a piece: 18 draws logo51, 15 draws
	            			// logoImages[5], -2 draws logo52 and 0 draws nothing. logo51 and
	            			// logo52 sit one pixel further left in columns 1 and 2.
	            			if(frameTable[frameIndex][i<<1]==5) {
	            				int[] offsetx={0,-1,-1};
	                			if(frameTable[frameIndex][(i<<1)+1]==rowTypes[0]) {
	                				g.drawImage(logo51Image, colx+offsetx[i], 73+logoOffsetX, Graphics.HCENTER | Graphics.TOP);
	                			}else
	                			if(frameTable[frameIndex][(i<<1)+1]==rowTypes[1]) {
	                				g.drawImage(logoImages[frameTable[frameIndex][i<<1]], colx, 100+logoOffsetY, Graphics.VCENTER | Graphics.HCENTER);
	                			}else
	                			if(frameTable[frameIndex][(i<<1)+1]==rowTypes[2]) {
	                				g.drawImage(logo52Image, colx+offsetx[i], 72+logoOffsetX, Graphics.HCENTER | Graphics.TOP);
	                			}
	            			}else {
		            			// Other images are centred at the column x and at y = 100 +
		            			// logoOffsetY + offset. In the 320 layout, slot {2, 16} in column
		            			// 0 puts logoImages[2] at (49, 174).
		            			g.drawImage(logoImages[frameTable[frameIndex][i<<1]], colx, 100+logoOffsetY+(frameTable[frameIndex][(i<<1)+1]), Graphics.VCENTER | Graphics.HCENTER);
		            		}		
		                }
            		}
            	}
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    private synchronized void stopThread() {
        if (thread != null) {
			thread = null;
		}
    }

    /**
     * Runs the phases in order on the canvas thread. The finally block hands off to the next
     * screen even if a sleep is interrupted or drawing throws.
     */
    public final void run() {
        if (paused) {
            return;
        }
        
        int i = 0;
        try {
            // Three 500 ms passes, after which splashPending becomes false.
            while (splashPending) {
                if (!paused) {
                    requestRepaint(-1);
                    Thread.sleep(500);
                    i++;
                    splashPending = i < 3;
                }
            }
            // Repaints every 200 ms until keyPressed clears showSoundAsk.
            while (showSoundAsk) {
                if (!paused) {
	                requestRepaint(-1);
	                Thread.sleep(200);
                }
            }
            while (introRunning) {
                if (!paused) {
                	if(largeScreen) {
	                    // The clip is started only on frame 0, at full volume where a
	                    // VolumeControl exists.
	                    if (frameIndex == 0 && soundOn && largeScreen) {
	                        try {
	                            if (player != null) {
	                                VolumeControl volume = null;
	                                if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
	                                    volume.setLevel(100);
	                                }
	                                player.start();
	                                Thread.yield();
	                            }
	                        } catch(Exception exception) { }
	                    }
	                    requestRepaint(-1);
	                    // requestRepaint has already painted this frame synchronously, so the
	                    // sleep is its display time.
	                    Thread.sleep(frameTable[frameIndex][6]);
	
	                    frameIndex++;
	                    if(frameIndex >= frameTable.length) {
	                    	introRunning = false;
	                    }
	                    // Keeps at least frameDelay ms between the ends of successive frames.
	                    long now = System.currentTimeMillis(), delay;
	                    if (lastFrameTime != 0 && (delay = now - lastFrameTime) < frameDelay) {
	                        Thread.sleep(frameDelay - delay);
	                    }
	                    lastFrameTime = System.currentTimeMillis();
	                    
                 	}
                	else {
                		// Small-layout path: each logo image is shown for one second.
                		requestRepaint(-1);
	                    Thread.sleep(1000);
	
	                    frameIndex++;
	                    if(frameIndex >= logoImages.length) {
	                    	introRunning = false;
	                    }
                	}
                }
            }
        } catch(Exception exception) {
        } finally {
            stopThread();
            MainCanvas.started = false;
            // Images and the player are released only when there is a next screen to show.
            if (next != null) {
                Display.getDisplay(midlet).setCurrent(next);
                MainCanvas.needsResume = false;
                this.gameLogo = null;
                this.soundAskImage = null;
                this.starImage = null;
                this.bgImage = null;
                for(i = 0; i < this.logoImages.length; i++)
                {
                	this.logoImages[i] = null;
                }
                this.logoImages = null;
                this.logo51Image = null;
                this.logo52Image = null;
                this.smallLogo = null;
                if (player != null) {
	                try {
	                    player.stop();
	                    player.close();
	                    player = null;
	                } catch (Exception e) {
	                }
                }
            }
        }
    }

    private void loadImages() {
        try {
            starImage = Image.createImage("/bin/gplus/star.png");
            gameLogo = Image.createImage("/bin/gplus/gameLogo.png");
            if (showSoundAsk) {
                soundAskImage = Image.createImage("/bin/gplus/soundAsk.png");
            }
            // Six numbered logo images for the large layout and three otherwise; the intro and the
            // star row both index into this array.
            logoImages = new Image[largeScreen ? 6 : 3];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/bin/gplus/logo").append(i).append(".png").toString());
            }
            if (largeScreen) {
                bgImage = Image.createImage("/bin/gplus/bg.png");
                logo51Image = Image.createImage("/bin/gplus/logo51.png");
                logo52Image = Image.createImage("/bin/gplus/logo52.png");
                
            	// Column positions and offsets per screen height; with the fixed height of 320,
            	// the 320 case applies.
            	switch(screenHeight) {
            	case 240:
            		columnX[0] = 60;
            		columnX[1] = 161;
            		columnX[2] = 251;
            		logoOffsetY=20;
            		logoOffsetX=0;
            		break;
            	case 208:
            		if(screenWidth == 208) {
	            		columnX[0] = 46;
	            		columnX[1] = 102;
	            		columnX[2] = 165;
            		}
            		break;
            	case 320:
            		columnX[0] = 49;
            		columnX[1] = 120;
            		columnX[2] = 190;
            		logoOffsetY=58;
            		logoOffsetX=38;
            		break;
            	}
            } else {
                smallLogo = Image.createImage("/bin/gplus/logoo.png");
            }
            starSpacing = 2;
            // The shift applies to the whole difference, so the screen width minus the
            // logo-plus-stars row width is halved, which centres the row.
            starsStartX = screenWidth - 5 * (starSpacing + (starImage.getWidth() / 2)) - logoImages[2].getWidth() - starSpacing >> 1;
            starsY = screenHeight >> 1;
        } catch (Exception exception1) {
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each frame is on screen before run() sleeps.
     */
    private void requestRepaint(int can) {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }
    
    /**
     * Fills the screen black and draws the cached image centred at (120, 160). The image is static
     * and loaded on first use, so it is loaded once per run.
     */
    public static void drawMoreGame(Graphics g,int cw,int ch) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
	    if (moreGameImage == null) {
	        try {
	        	moreGameImage = Image.createImage("/bin/gplus/moreGame.png");
	        } catch(Exception e) { }
	    }
	    g.drawImage(moreGameImage,120,160,Graphics.HCENTER|Graphics.VCENTER);
	 }
}
