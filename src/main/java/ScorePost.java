/**
 * Builds the form body for a score upload: the constructor splits the combined code into a
 * four-character game code and the rest as channel code, and toString joins key=value pairs with
 * &, leaving out any pair whose value is null or empty.
 */
public final class ScorePost
{
  public String mobile;
  private String gameCode;
  private String channelCode;
  public long playerId;
  public long points;
  public long linkScore;
  public String sessionToken;

  public ScorePost(String pGameCode)
  {
    this.mobile = "13";
    this.gameCode = "";
    this.channelCode = "";
    this.playerId = -1L;
    this.points = -1L;
    this.linkScore = -1L;
    this.sessionToken = null;
    // The code string needs at least four characters; a shorter one makes substring throw.
    this.gameCode = pGameCode.substring(0, 4);
    this.channelCode = pGameCode.substring(4);
  }

  public final String toString()
  {
    StringBuffer entity = new StringBuffer();
    // idPlayer is sent when playerId is 0 or more; otherwise the mobile field identifies the
    // player.
    if (this.playerId > -1L)
      entity.append(appendParam("idPlayer", this.playerId + "", "&"));
    else {
      entity.append(appendParam("mobile", this.mobile, "&"));
    }
    entity.append(appendParam("gameCode", this.gameCode, "&"));
    entity.append(appendParam("channelCode", this.channelCode, "&"));
    // points is the last pair, so it takes no separator; its encoded value always has at least one
    // letter.
    entity.append(appendParam("points", encodePoints(this.points), ""));

    System.out.println(new StringBuffer().append("post value:[").append(entity.toString()).append("]").toString());
    return entity.toString();
  }

  private static String appendParam(String pKey, String pValue, String pSeperator)
  {
    if ((pValue != null) && (!"".equals(pValue)))
      return new StringBuffer().append(pKey).append("=").append(pValue).append(pSeperator).toString();
    return "";
  }

  // digits are replaced by letters before posting
  private static String encodePoints(long sourcePoint)
  {
    String outPoint = new String();
    String strPoint = String.valueOf(sourcePoint);
    StringBuffer encoded = new StringBuffer();
    // Characters other than digits, such as the minus sign, are dropped, so the default -1 encodes
    // as a single "a".
    for (int i = 0; i < strPoint.length(); i++) {
      switch (strPoint.charAt(i)) {
      case '0':
        encoded.append("g");
        break;
      case '1':
        encoded.append("a");
        break;
      case '2':
        encoded.append("m");
        break;
      case '3':
        encoded.append("e");
        break;
      case '4':
        encoded.append("p");
        break;
      case '5':
        encoded.append("o");
        break;
      case '6':
        encoded.append("i");
        break;
      case '7':
        encoded.append("n");
        break;
      case '8':
        encoded.append("t");
        break;
      case '9':
        encoded.append("s");
        break;
      default:
        break;
      }
    }
    return encoded.toString();
  }
}
