/*
 * Finds the newest list date by opening data.war in the context directory and taking the greatest
 * directory name under /Lists. It falls back to "19700101" when there is none or reading fails,
 * and the handler is closed in every case.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import wc.utils.war.warFileHandler;

public class WarListDates {
	private static final String LOG_TAG = "WarFileListUtils";
	
	public static String getLastListDate(InitContext ctx) {
		String sDate = "19700101";
		warFileHandler wf_handler = null;
		try {
			wf_handler = new warFileHandler(Paths.get(ctx.getDirectory(), "data.war").toString());
			List<String> lDates = wf_handler.listDirs("/Lists");
			// Lexicographic order matches date order for yyyyMMdd names.
			Collections.sort(lDates);
			if(lDates.size() > 0) {
				sDate = lDates.get(lDates.size() - 1);
			}
		} catch (IOException e) {
			if(AppLogger.getInstance().isEnabled())
				AppLogger.getInstance().logException(LOG_TAG, "getLastListDateString", e);
			return sDate;
		} finally{
			if(wf_handler != null)
				try {
					wf_handler.close();
				} catch (IOException e) {
					if(AppLogger.getInstance().isEnabled())
						AppLogger.getInstance().logException(LOG_TAG, "getLastListDateString", e);
				}
		}
		return sDate;
	}
}
