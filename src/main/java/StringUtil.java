/*
 * Small text helpers. split cuts text at every separator into a String array, toArray copies a
 * Vector's elements as strings, and stripPrefix drops everything up to the first colon, so "k:v"
 * gives "v".
 */
import java.util.Vector;

class StringUtil {
	
    private final String utilClassName = "$lib_class_name$:Util";
    private final String paramSeparator = "&";
    private final String pairSeparator = "|";


	

    String[] split(String text, String separator) {
        // A trailing separator is added so the last piece is kept, and empty pieces become a
        // single space: "a||b" split on "|" gives "a", " ", "b".
        if (!text.endsWith(separator)) {
            text = text + separator;
        }
        Vector parts = new Vector();
        int start = 0;
        int index = text.indexOf(separator);
        while (index < text.length() && index != -1) {
            String part = text.substring(start, index);
            if (start == index) {
                parts.addElement(" ");
            } else {
                parts.addElement(part);
            }
            start = index + separator.length();
            index = text.indexOf(separator, index + separator.length());
        }
        return this.toArray(parts);
    }

    String[] toArray(Vector v) {
        String[] arrstring = new String[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            arrstring[i] = v.elementAt(i).toString();
        }
        return arrstring;
    }

    static String stripPrefix(String str) {
        int n = str.indexOf(":");
        if (n > -1) {
            return str.substring(n + 1);
        }
        return str;
    }

	
}
