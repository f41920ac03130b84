/*
 * Base MIDlet that lazily creates one HighScore session from the "APPID" property and reads the
 * stored "score" record through it on each getScore call. Subclasses supply the lifecycle methods.
 */
import javax.microedition.midlet.MIDlet;

public abstract class ScoreMidlet extends MIDlet {
	protected HighScore scoreSession = null;	
	private int scoreLimit = -5;
	
	protected abstract void startApp();
    protected abstract void pauseApp();
    protected abstract void destroyApp(boolean unconditional);
    
    public long getScore(){
		if (scoreSession == null) {
			scoreSession = new HighScore(getAppProperty("APPID"));
		}
		 scoreSession.readScore("score");
		 return  scoreSession.scores.points;
	}
    
}
