package elrino.devicemanager.util.news;

public class NewsEntry {
	public String title;
	/** yyyyMMddHHmm as a number, e.g. 202401311530 */
	public long date;
	public String text;

	/**
	 * The date as dd.MM.yyyy.
	 */
	public String getDateString() {
		String s = Long.toString(date);
		return s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4);
	}
}
