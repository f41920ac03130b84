/*
 * Full-screen canvas for uploading the local score, run as a state machine inside paint. State 0
 * shows the current and online scores and offers phone entry, 1 shows a progress bar while
 * ScoreStore's upload thread runs, 2 reports success, and -1 reports failure with a retry. Key
 * presses are only recorded in pendingKey; paint acts on them for the current state and then
 * clears them. A worker thread bumps tick and repaints every 100 ms until onExit clears it and
 * restores nextDisplayable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class UploadCanvas extends Canvas implements Runnable {
	private UploadCanvas self;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private int screenWidth = 0, screenHeight = 0;

	private MIDlet midlet;

	public int leftKey = -10;

	public int rightKey = -10;

	protected  ScoreStore scoreStore = null;
	public Displayable nextDisplayable;
	private volatile Thread worker;
	public static long pendingPoints = -1L;
	private boolean swapKeys = false;

	private String pendingText = null;

	private String[] wrappedLines = null;

	private int lineSpacing = 2;

	private String[] wrappedMessage = null;

	private int tick = 1;

	public int state = 0;

	private int maxDelta;

	public int progress;

	private int lastState = -1;

	/**
	 * Last key code, already swapped if swapKeys is set; 0 means none is waiting.
	 */
	public int pendingKey;

	/**
	 * pendingPoints is multiplier multiplied by points and is static, so it is shared by all instances.
	 * setNextDisplayable runs before the screen is shown, so scoreStore exists before the first
	 * paint.
	 */
	public UploadCanvas(MIDlet midlet, Displayable nextDisplayable,
			long points, int multiplier, int _r, int g, int maxDelta, int leftKey,
			int rightKey, int initialState, boolean swapKeys) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.maxDelta = maxDelta;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.swapKeys = swapKeys;
		this.state = initialState;
		self = this;
		UploadCanvas.pendingPoints = ((long) multiplier) * points;
			this.nextDisplayable = nextDisplayable;
			this.setNextDisplayable(this.nextDisplayable, leftKey);
			Display.getDisplay(this.midlet).setCurrent(this);
			worker = new Thread(this);
			worker.start();
	}

	protected void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The cached wrapped lines belong to one state's text, so they are dropped on a state
		// change and rebuilt on the next draw.
		if (lastState != state) {
			wrappedLines = null;
			wrappedMessage = null;
			lastState = state;
		}
		
		switch (state) {
		case -1:
			drawWrappedText(g, 0xffffff, "抱歉,积分上传失败,这可能是由于网络问题导致!",
					font, screenWidth, 0 - font.getHeight());
			g.setColor(0xffffff);
			g.setFont(font);
			if (!swapKeys) {
				g.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawString("返回", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("返回", 2, screenHeight - 2, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawString("确定", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			// In the failure state the left key retries: it switches to state 1, restarts the
			// progress bar and starts a new upload. The right key leaves.
			if (pendingKey == leftKey) {
				state = 1;// 上传中
				wrappedLines = null;
				long score=self.getScore();
                progress=0;
				self.scoreStore.startUpload();
			} else if (pendingKey == rightKey) {
				self.onExit();
			}
			
			break;
			
		case 0:
			drawWrappedText(g, 0xffffff, "当前积分："+self.scoreStore.data.pointsValue
					+"\n线上积分："+self.scoreStore.data.linkScore+"\n注意:上传积分免费,不含通信费", font, screenWidth,
					0 - font.getHeight());
			// With no positive local score only the back option is drawn and handled.
			if (self.scoreStore.data.pointsValue > 0) {
				g.setFont(font);
				g.setColor(0xffffff);
				if (swapKeys) {
					drawBlinkingText(g, 255 << 16, "按右软键输入手机号码", font,
							screenWidth);
				} else {
					drawBlinkingText(g, 255 << 16, "按左软键输入手机号码", font,
							screenWidth);
				}

				g.setColor(0xffffff);
				if (!swapKeys) {
					g.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM
							| Graphics.LEFT);
					g.drawString("返回", screenWidth - 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.drawString("返回", 2, screenHeight - 2, Graphics.BOTTOM
							| Graphics.LEFT);
					g.drawString("确定", screenWidth - 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT);
				}
				
				if (pendingKey == leftKey) {
					self.showDisplay(new PhoneNumberForm(this));
				} else if (pendingKey == rightKey) {
					// Leaving from state 0 sets the cached points to -1.
					self.scoreStore.data.pointsValue = -1;
					self.onExit();
				}
			}else{
				
				g.setFont(font);
				g.setColor(0xffffff);
				if (!swapKeys) {
					g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM| Graphics.RIGHT);
				} else {
					g.drawString("返回", 2, screenHeight - 2, Graphics.BOTTOM
							| Graphics.LEFT);
				}
				if ( pendingKey == rightKey) {
					self.onExit();
				}
			}
			break;
		case 1:
			drawProgress(g, 0xffffff, "上传中,请等待...", font, screenWidth, screenHeight);
			break;
		case 2:
			// responseFields[1] comes from parseResponse; any text from the first '}' onward is cut
			// off.
			String onlineScore=self.scoreStore.data.responseFields[1];
			if(onlineScore.indexOf('}')>-1){
				onlineScore=onlineScore.substring(0, onlineScore.indexOf('}'));
			}
			g.setFont(font);
			drawWrappedText(g, 0xffffff, "积分上传成功!\n线上积分："+onlineScore
					+"\n本机积分已清除", font, screenWidth, 0 - font.getHeight());
			g.setColor(0xffffff);
			if (!swapKeys) {
				g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM
						| Graphics.RIGHT);
			} else {
				g.drawString("返回", 2, screenHeight - 2, Graphics.BOTTOM
						| Graphics.LEFT);
			}
			if (pendingKey == rightKey) {
				self.onExit();
			}
			break;
		}
		// Clearing here means each key press is handled by at most one paint.
		pendingKey = 0;
	}

	private void drawWrappedText(Graphics g, int color, String text, Font font,
			int screenWidth, int topAt) {
		if (text != null) {
			// The text is wrapped once and the lines are reused on every repaint until paint drops
			// them on a state change.
			if (wrappedLines == null) {
				wrappedLines = ScoreStore.wrapText(text, screenWidth, font);
			}
			if (wrappedLines != null) {
				int top = topAt;
				int lineHeight = font.getHeight();
				g.setColor(color);
				g.setFont(font);
				for (int i = 0; i < wrappedLines.length; i++) {
					if (wrappedLines[i] != null) {
						// Each line sits one line height plus lineSpacing below the previous one;
						// starting from topAt = -fontHeight, the first line lands at y 2.
						top = top + lineHeight + lineSpacing;
						g
								.drawString(wrappedLines[i], 1, top,
										Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	private void drawBlinkingText(Graphics g, int color, String text,
			Font font, int screenWidth) {
		if (wrappedMessage == null) {
			wrappedMessage = ScoreStore.wrapText(text, this.getWidth(), font);
		}
		// hidden on every tenth tick so the hint blinks
		if (tick % 10 == 0)
			tick = 0;
		else {
			g.setColor(color);
			g.setFont(font);
			for (int i = 0; i < wrappedMessage.length; i++) {
				// Lines stack upward from the bottom, so the last line ends one font height plus 5
				// pixels above the bottom edge, clear of the softkey labels.
				g.drawString(wrappedMessage[i], screenWidth >> 1, screenHeight
						- font.getHeight() * (wrappedMessage.length - i)
						- font.getHeight() - 5, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private void drawProgress(Graphics g, int color, String text, Font font,
			int screenWidth, int screenHeight) {
		int barX = getWidth() / 5;
		int barY = getHeight() - getHeight() / 4;
		int barWidth = getWidth() - barX * 2;
		int barHeight = 20;
		// the upload thread reports 10 on success and -1 on failure
		if (self.scoreStore.uploadState == 10) {
			// The state changes during this paint, so the result screen appears from the next
			// repaint on.
			state = 2;
			progress = barWidth - 8;
		} else if (self.scoreStore.uploadState == -1) {
			state = -1;
		}
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawRect(barX, barY, barWidth, barHeight);
		// progress grows one pixel per paint and wraps to 0 past barWidth - 8. On a 240-pixel-wide
		// screen barWidth is 144, so the fill runs from 0 to 136 pixels and restarts.
		progress++;
		g.setColor(0xff0000);
		if (progress > barWidth - 8) {
			progress = 0;
		}
		g.fillRect(barX + 4, barY + 4, progress, 12);
	}

	public void keyPressed(int keyCode) {
		// With swapKeys the two softkey codes are exchanged here, so paint can always treat
		// leftKey as confirm and rightKey as back.
		if (swapKeys) {
			if (keyCode == leftKey) {
				keyCode = rightKey;
			} else if (keyCode == rightKey) {
				keyCode = leftKey;
			}
		}
		this.pendingKey = keyCode;
	}

	protected void pointerPressed(int x, int y) {
		// Touches below y 280 in the bottom corners of a 240-pixel-wide screen map to the
		// softkeys: x up to 55 for leftKey, 185 to 240 for rightKey. They pass through keyPressed,
		// so swapping applies to them too.
		if (x > 0 && x < 55 && y > 280) {
			keyPressed(leftKey);
		} else if (x > 185 && x < 240 && y > 280) {
			keyPressed(rightKey);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (x > 0 && x < 55 && y > 280) {
			keyReleased(leftKey);
		} else if (x > 185 && x < 240 && y > 280) {
			keyReleased(rightKey);
		}
	}

	public long getScore(){
		if (scoreStore== null) {
			scoreStore = new ScoreStore(midlet.getAppProperty("APPID"));
		}
		 scoreStore.readScore("score");
		 return  scoreStore.data.pointsValue;
	}
	public void setNextDisplayable(Displayable d, int keyCode) {
		try {
			if (scoreStore == null) {
				scoreStore = new ScoreStore(midlet.getAppProperty("APPID"));
			}
			// A negative playerId is loaded from the stored "userid" record.
			if (scoreStore.data.playerId < 0) {
				scoreStore.getUserId();
			}
			// A positive cached score is added to the stored total before it is read back, so the
			// screen shows the combined value.
			if(scoreStore.data.pointsValue>0){
				scoreStore.flushScore();
			}
			long score=getScore();
		
			nextDisplayable = d;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showCanvas(int keyCode) {
		// Replacing worker makes any earlier run loop stop at its next check, since the loop
		// continues only while it is the worker thread.
		worker = new Thread(this);
		worker.start();
		this.setFullScreenMode(true);
		showDisplay(this);
	}

	protected void onExit() {
		// Clearing worker stops the repaint loop, and nulling nextDisplayable after showing it
		// drops the canvas's reference to it.
		scoreStore = null;
		worker = null;
		showDisplay(nextDisplayable);
		nextDisplayable = null;
	}

	protected void showDisplay(Displayable displayable) {
		Display.getDisplay(this.midlet).setCurrent(displayable);
		System.gc();
	}

	/**
	 * The loop runs while its thread is the worker: showCanvas's new one takes over and onExit
	 * ends it. tick drives the blinking hint.
	 */
	public void run() {
		while (worker == Thread.currentThread()) {
			tick++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
			repaint();
		}
	}
}
