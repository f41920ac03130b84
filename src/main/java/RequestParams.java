/**
 * Holds the upload parameters and serialises them as a query string, with the points value written
 * as letters, one letter per digit.
 */
public class RequestParams
{
	public String mobile = "13";
	public String gameCode = "";
	public String channelCode = "";
	public long pointsValue = -1L;
	public long playerId = -1L;
	public long lastValue;
	public long linkScore = -1;
	public String[] responseFields;
	public String token = null;

	public RequestParams(String taskCode)
	{
		// Takes the pending points from UploadCanvas and resets that field to -1, so a later
		// instance does not pick up the same value.
		this.pointsValue = UploadCanvas.pendingPoints;
		UploadCanvas.pendingPoints = -1;
		// The first four characters are the game code and the rest the channel code, so ABCD12
		// gives ABCD and 12; a code shorter than four characters throws.
		this.gameCode = taskCode.substring(0, 4);
                this.channelCode = taskCode.substring(4);

	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		// A player id above -1 replaces the mobile number. For example, player 5, codes ABCD and
		// 12, and points 120 give idPlayer=5&gameCode=ABCD&channelCode=12&points=amg.
		if (this.playerId > -1L)
			buf.append(buildParam("idPlayer", this.playerId + "", "&"));
		else {
			buf.append(buildParam("mobile", this.mobile, "&"));
		}
		buf.append(buildParam("gameCode", this.gameCode, "&"));
		buf.append(buildParam("channelCode", this.channelCode, "&"));
		buf.append(buildParam("points", encodeDigits(this.pointsValue), ""));

		return buf.toString();
	}

	public String buildParam(String key, String p, String separator)
	{
		// Null or empty values drop the whole key=value pair.
		return ((p != null) && !"".equals(p)) ? key + "=" + p + separator : "";
	}

	private String encodeDigits(long amount)
	{
		StringBuffer sBuf = null;
		String tmpStr = new String();

		tmpStr = String.valueOf(amount);
		sBuf = new StringBuffer();

		// Characters other than digits produce no output.
		for (int i = 0; i < tmpStr.length(); i++) {
			switch (tmpStr.charAt(i))
			{
			case '0':
				sBuf.append("g");
				break;
			case '1':
				sBuf.append("a");
				break;
			case '2':
				sBuf.append("m");
				break;
			case '3':
				sBuf.append("e");
				break;
			case '4':
				sBuf.append("p");
				break;
			case '5':
				sBuf.append("o");
				break;
			case '6':
				sBuf.append("i");
				break;
			case '7':
				sBuf.append("n");
				break;
			case '8':
				sBuf.append("t");
				break;
			case '9':
				sBuf.append("s");
			}

		}

		return sBuf.toString();
	}
}
