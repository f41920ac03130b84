/**
 * Holds one request's settings and response text, and builds the URL that is actually fetched. In
 * mode 0, buildUrl records the real host:port in resolvedHost and sends the path to a gateway,
 * taken from the JAD property when it is set; any other mode uses url as is. setNextUrl pulls the
 * next URL out of responseBody, so responseBody must be filled first.
 */
public class HttpRequest{
  public String platform;
  public String userAgent;
  public int mode = 0;
  public String errorBody = "";
  public String contentType = "application/x-www-form-urlencoded";
  public String resolvedHost;
  public String postBody;
  public String port = "80";
  public String url;
  public String previousUrl;
  public String nextUrlStart;
  public String responseBody;
  public String nextUrlEnd;
  public String accept = "*/*";
  public String method = "GET";
  
  public boolean enabled = false;


  public HttpRequest(int mode) {
    this.mode = mode;
    platform =  System.getProperty("microedition.platform");
    userAgent = "MOT-V600/0B.09.38R MIB/2.2 Profile/MIDP-2.0 Configuration/CLDC-1.0";
  }

	 public String buildUrl() {
      if (mode == 0) {
		  resolvedHost = extractBetween(url, "http://", "/");
		  if (resolvedHost.indexOf(":") < 0) {
			  resolvedHost += ":" + port;
		  }
		  // the JAD property gateway (host:port) takes the place of the fixed address
		  String gateway = NovusMidlet.instance.getAppProperty("gateway");
		  if (gateway != null) {
			  return "http://" + gateway + "/" + substringAfter(url, "/", 10);
		  }
		  // mode 0 sends the path through a fixed gateway address
		  return "http://10.0.0.172:80/" + substringAfter(url, "/", 10);
      } else {
		  resolvedHost = null;
          return url;
      }
  }

	public  String substringAfter(String text, String separator, int fromIndex) {
		int index;
		// When the separator is missing, there is nothing after it.
		if ((index = text.indexOf(separator, fromIndex)) == -1) {
			return "";
		}

		// This skips one character past the match, so the separator is taken as a single
		// character.
		return text.substring(index + 1);
	}

  
  public void setUrl(String url) {
    previousUrl = this.url;
    if (url.indexOf("http://") == -1) {
      url = "http://" + url;
    }
    this.url = url;
  }

  /**
   * Flips between mode 0 and mode 1 only while enabled, and reports whether it did.
   */
  public boolean toggleMode() {
    if (enabled) {
      if (mode == 0) {
        mode = 1;
      } else {
        mode = 0;
      }
      return true;
    }
    return false;
  }

  public void setNextUrl(String start, String end) {
    String value = this.extractBetween(this.responseBody, start, end);
    value = this.replaceAll(value, "&amp" + ";", "&");
    this.setUrl(value);
    this.nextUrlStart = null;
    this.nextUrlEnd = null;
  }

  public String replaceAll(String text, String target, String replacement) {
    int index = text.indexOf(target, 0);
    int start = 0;
    String result = "";

    for (; index > -1; index = text.indexOf(target, start)) {
      result = result + text.substring(start, index) + replacement;
      start = index + target.length();
    }

    return result + text.substring(start);
  }

  public  String extractBetween(String text, String start, String end) {
    try {
      int begin;
      if ((begin = text.indexOf(start)) == -1) {
        return "";
      }

      begin += start.length();
      int finish;
      // The end marker is searched from one character after the start, and a missing end takes the
      // rest of the text: "x<a>yz</a>" between "<a>" and "</a>" gives "yz".
      if ((finish = text.indexOf(end, begin + 1)) == -1) {
        finish = text.length();
      }

      return text.substring(begin, finish);
    } catch (Exception e) {
      return "";
    }
  }

}
