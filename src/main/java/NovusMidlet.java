/*
 * Starts the game MIDlet once and keeps it in a static instance, so a later startApp after a pause
 * only clears skipIntro. On first start it reads one byte from the "/ns" resource to decide audio.
 * It then builds the full-screen GameEngine and shows either a SplashCanvas or the engine
 * directly, and the "cheats" app property sets GameEngine.cheatsEnabled. pauseApp pauses the
 * engine, and destroyApp drops the static display, engine and instance before notifying the
 * platform. openUrl and openPromotion pass a URI to platformRequest and end the MIDlet.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

public class NovusMidlet extends ScoreMidlet {
	public SplashCanvas splashCanvas = null;
	public static NovusMidlet instance = null;
	public static UploadCanvas uploadCanvas;
	public static String version = null;
	public static Display display;
	public static GameEngine gameScreen;
	public int mediaType = 0;
	public boolean audioEnabled = false;
	public static boolean skipIntro=false;
	final boolean debugFlag=false;
	private boolean flagD=false;
	
	public void startApp() {
		// instance marks the first start: it is set before the engine is built and cleared only in
		// destroyApp, so a resume after pauseApp skips all setup.
		if(instance == null) {
			version = getAppProperty("MIDlet-Version");
			
			if(version == null) {
				version = "V?.??";
			}
			
			instance = this;	
			
			readMediaType("/ns");
			gameScreen=new GameEngine();
			gameScreen.setFullScreenMode(true);
			display = Display.getDisplay(this);
			// With audio off the engine is initialised before the splash is shown; with audio on
			// the engine is made current first and initialised afterwards.
			if (instance.audioEnabled == false) {
				gameScreen.init();
				splashCanvas = new SplashCanvas(this, gameScreen,
						GameEngine.splashImage, -6, -7, 240, 320, "audio/amr");
				display.setCurrent(splashCanvas);
			}
			else
			{
				display.setCurrent(gameScreen);
				gameScreen.init();
			}
			
			String cheatsProperty = getAppProperty("cheats");
			// Only the exact string "true" enables cheats; a missing property or any other value
			// disables them.
			if (cheatsProperty != null && cheatsProperty.equals("true"))
			{
				GameEngine.cheatsEnabled = true;
			} else {
				GameEngine.cheatsEnabled = false;
			}		
		} else {
			skipIntro = false;
		}
	}

	public void pauseApp() {
		GameEngine.paused = true;
		GameEngine.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		try {
			display = null;
			gameScreen.splashImage=null;
			gameScreen=null;
			instance = null;
			System.gc();
		} catch (Exception e) {
		}
		notifyDestroyed();
	}
 public void exit(){
	 destroyApp(true);
	 
 }
public void openPromotion(){
	try {
		final String uri="http://promo.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
				
				// A true result from platformRequest means the MIDlet must exit before the
				// platform can handle the request, so it is ended at once.
				if(platformRequest(uri)){
					notifyDestroyed();
				}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
public static void openUrl(final String uri){
	try {
		if(uri!=null){
			instance.platformRequest(uri);
		}
		
	} catch (Exception e) {
	}
	finally{
		// The MIDlet is ended in finally, so it ends for a null uri and for a failing request
		// alike.
		instance.notifyDestroyed();
	}
}
	public void readMediaType(String resource) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(resource);
			// Only the first byte counts: value 4 turns audio on, and anything else, including -1
			// at end of stream, leaves it off.
			this.mediaType = is.read();
			if (mediaType == 4) {
				audioEnabled = true;
			} else {
				audioEnabled = false;
			}
		} catch (IOException ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
}
