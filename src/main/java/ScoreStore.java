/*
 * Keeps the player's score, id, phone number and online "link score" in RmsStore records under one
 * app id, and mirrors current values in a RequestParams object sent with uploads. saveScore and
 * readScore accumulate and read the local "score". startUpload runs an UploadTask on a new thread;
 * that task builds its request from data, parses the comma-separated reply through parseResponseOf
 * and reports the outcome in uploadState. wrapText splits text into lines that fit a screen width
 * for the upload canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class ScoreStore {

	RequestParams data;

	private String appId = null;

	/**
	 * Upload status polled by the canvas: 0 while running, 10 after success, -1 after failure.
	 */
	protected int uploadState = 0;
	
	/**
	 * A null appId falls back to the built-in id. linkScore is loaded from the stored link score.
	 */
	public ScoreStore(final String appId) {

		this.appId = appId;
		if(this.appId == null) {
			this.appId = ScoreStore.defaultAppId();
		}
		
		if (this.data == null) {
			this.data = new RequestParams(this.appId);
		}
		try {
			this.data.linkScore = getLinkScore();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static String defaultAppId() {
		final StringBuffer buf = new StringBuffer();
		final int key1 = 0xfff89f4a;
		final int key2 = 0x5;
		final int key3 = 0x5;
		final byte[] indices = { 0x24, 0x68, 0x79, 0x6a, 0x79, 0x5f, 0x34,
				0x38, 0x36, 0x38, 0x33, 0x37, 0x5f, 0x61, 0x70, 0x70, 0x69, 
				0x64 };
		for (int i = 0; i < indices.length; i++) {
			buf.append((char)  (byte) (~(indices[i] << key3 ^ key1) >> key2));
		}
		return buf.toString();
	}

	public void setUserId(String p) {
		final RmsStore rs = new RmsStore(appId);

		// Long.parseLong throws NumberFormatException for non-numeric input, so nothing is written
		// in that case.
		rs.writeLong("userid", Long.parseLong(p));
	}

	public long getUserId() {
		final RmsStore rs = new RmsStore(appId);

		data.playerId = rs.readLong("userid");
		return data.playerId;
	}
	
	public void setMobile(String p) {
		final RmsStore rs = new RmsStore(appId);
		rs.writeLong("Usermoblie", Long.parseLong(p));
	}

	public String getMobile() {
		final RmsStore rs = new RmsStore(appId);
		String temp="";
		return Long.toString(rs.readLong("Usermoblie"));
	}
	public void setLinkScore(String p) {
		final RmsStore rs = new RmsStore(appId);
		rs.writeLong("linkscore", Long.parseLong(p));
	}

	public long getLinkScore() {
		final RmsStore rs = new RmsStore(appId);
		data.linkScore = rs.readLong("linkscore");
		// A negative stored value is reported as 0.
		if(data.linkScore<0){
			data.linkScore=0;
		}
		return data.linkScore;
	}

	protected void saveScore(long score) {
		// Values of -1 or less skip accumulation and are written as given, which is how resetScore
		// stores -1; otherwise the value is added to the stored total, e.g. stored 30 plus score
		// 20 writes 50.
		long old = score;
		if (old > -1) {
			old = readScore("score");
			if (old == -1) {
				old = 0;
			}
			old = old + score;
		}
		final RmsStore rs = new RmsStore(appId);
		rs.writeLong("score", old);
	}

	protected long readScore(String key) {


		long old = 0;
		try {
			old = new RmsStore(appId).readLong(key);
			// A -1 from readLong counts as no score and becomes 0, so a reset score reads back as
			// 0.
			if (old == -1) {
				old = 0;
			}


		} catch (Exception e) {
			System.err.println("e.getMessage()"+e.getMessage());
			e.printStackTrace();
		}

		try {

			// Only the "upscore" and "score" keys update the cached fields in data.
			if (key.equals("upscore")) {
				data.lastValue = old;
			} else if (key.equals("score")) {
				data.pointsValue = old;
			}

			System.out.println("read=" + old);
		} catch (Exception e) {
			System.err.println("vi");
			e.printStackTrace();
		}

		return old;
	}

	public void resetScore() {

		try {
			// Writing -1 replaces the stored total instead of adding to it.
			saveScore(-1);
		} catch (Exception e) {

		}

	}

	public void flushScore() {
		try {
				// Adds the cached pointsValue to the stored total.
				saveScore(data.pointsValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void startUpload() {
		// Cleared before the thread starts, so the canvas does not take an earlier 10 or -1 as
		// this upload's outcome.
		this.uploadState=0;
		final UploadTask worker = new UploadTask(this);
		final Thread thread = new Thread(worker);
		thread.start();

	}

	private String[] parseResponse(String response) {
		// Expects at least three comma-separated fields. Field 0 is stored as the user id, and the
		// leading digits of field 2 as the link score; fields 1 and 2 (digits only) are returned.
		// The store updates have their own catch, so a bad id still lets the return run.
		final String[] chunks = new StringUtil().split(response, ",");
		try {
			this.setUserId(StringUtil.stripPrefix(chunks[0]));
			this.setLinkScore(digitsOnly(StringUtil.stripPrefix(chunks[2])));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] {
				StringUtil.stripPrefix(chunks[1]),
				digitsOnly(StringUtil.stripPrefix(chunks[2]))

		};
	
	}

	protected static String[] wrapText(String text, int screenWidth, Font font) {
		String s = text;
		int start = 0;
		int prev = 0;
		String substring;
		int lastChar = 0;
		int width;
		Vector result = new Vector();
		String[] wrappedText = null;
		// The candidate line runs from start up to but not including character i. It ends at a
		// line break, which is dropped and whose line is kept only if longer than one character.
		// It also ends once its width comes within one wide glyph of screenWidth.
		for (int i = 0; i < s.length(); i++) {
			prev = i;
			substring = s.substring(start, prev);
			width = font.stringWidth(substring);
			if (substring.endsWith("\r\n")) {
				substring = s.substring(start, prev - 2);
				if (substring.length() > 1) {
					result.addElement(substring);
				}
				lastChar = prev;
				start = prev;
			} else if (substring.endsWith("\n") || substring.endsWith("\r")) {
				substring = s.substring(start, prev - 1);
				if (substring.length() > 1) {
					result.addElement(substring);
				}
				lastChar = prev;
				start = prev;
			} else if (width > screenWidth - font.stringWidth("一")
					&& width <= screenWidth) {
				result.addElement(substring);
				lastChar = prev;
				start = prev;
			}
		}
		// prev stops at length - 1, so for non-empty text this always adds the tail from lastChar,
		// with one trailing line break removed.
		if (prev < s.length()) {
			try {
				substring = s.substring(lastChar, s
						.length());
				if (substring.endsWith("\r\n")) {
					substring = substring.substring(0,
							substring.length() - 2);
				} else if (substring.endsWith("\n")
						|| substring.endsWith("\r")) {
					substring = substring.substring(0,
							substring.length() - 1);
				}
				if (substring != null) {
					result.addElement(substring);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		wrappedText = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			wrappedText[i] = (String) result.elementAt(i);
		}
		return wrappedText;
	}
	
	public String digitsOnly(String str) //提取字符串开头的数字字符
	{
		// Keeps the leading run of ASCII digits and stops at the first other character, e.g.
		// "125}" gives "125" and "x12" gives "".
		StringBuffer sb = new StringBuffer();
		char[] ch = str.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] >= '0' && ch[i] <= '9') {
				sb.append(ch[i]);
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Static path by which UploadTask reaches the private parseResponse.
	 */
	static String[] parseResponseOf(ScoreStore scoreStore,String resp) {
	
		return scoreStore.parseResponse(resp);
	}
}
