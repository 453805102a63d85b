package geocaching.columbus.http.classes;

import org.apache.commons.lang.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One log of a cache. toString() gives the HTML appended to CacheInfo.Logs, in the same
 * "<div class="log">" shape as the geocaching.com log book, so the logs can still be counted.
 */
public class LogClass {

	public enum EnumLogType {
		Found, NotFound, Note, Moved, NeedMaintance
	}

	public EnumLogType logtype;
	public String logtypetext;
	public String text;
	public String user;
	public Date date;

	public LogClass() {
	}

	@Override
	public String toString() {
		String type = (logtypetext != null) ? logtypetext : (logtype != null) ? logtype.toString() : "";
		String visited = (date != null) ? new SimpleDateFormat("yyyy-MM-dd").format(date) : "";
		return "<div class=\"log\">" + visited + " " + Escape(user) + " <br/>" + Escape(type) + "<br/><br/> "
				+ (text != null ? text : "") + "</div><hr/>";
	}

	private static String Escape(String s) {
		return (s != null) ? StringEscapeUtils.escapeHtml(s) : "";
	}
}
