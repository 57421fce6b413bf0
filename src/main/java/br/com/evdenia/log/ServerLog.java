/*
 * Appends timestamped lines to daily log files under the working directory's log folder, but only
 * while gravarLog is true. write goes to a shared services file. write_data goes to a per-user
 * file and first checks that the resolved path stays inside the log folder. Every failure,
 * including a missing folder, is swallowed, so logging never throws to callers.
 */
package br.com.evdenia.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerLog {
	
	/**
	 * Global switch, off by default. Both methods return immediately while it is false.
	 */
	public static boolean gravarLog = false;
	
    public static void write(String message) {
    	
    	if ( !gravarLog ) {
    		return;
    	}
    	
        try {
            Date date = new Date();
            // The ddMMyyyy pattern in the name starts a new file each day. Existing files are
            // appended to, never truncated.
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
            String arquivoLog = System.getProperty("user.dir") + "/log/services" + dateFormat.format(date) + ".log";

            File arquivo = new File(arquivoLog);

            dateFormat = new SimpleDateFormat("HH:mm:ss");
            // A space separates the time from the text here. write_data adds none, because its
            // callers pass text beginning with "=>".
            message = dateFormat.format(date) + " " + message;
            FileOutputStream fos = new FileOutputStream(arquivo, true);
            // Uses the platform default charset, then ends the line with CR LF (bytes 13 and 10).
            fos.write(message.getBytes());
            fos.write(13);
            fos.write(10);
            fos.close();
        } catch (Exception e) {
        }
    }
    public static void write_data(String usuario, String message) {
    	
    	if ( !gravarLog ) {
    		return;
    	}
    	
        try {
            Date date = new Date();
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
            // The user name becomes part of the file name, which is why the containment check
            // below is needed.
            String arquivoLog = System.getProperty("user.dir") + "/log/log_" + usuario + dateFormat.format(date) + ".log";

            File arquivo = new File(arquivoLog);
            // A name such as "../x" resolves outside the log folder, so nothing is written and no
            // error is reported.
            if ( !dentroDaPasta(arquivo, new File(System.getProperty("user.dir") + "/log")) ) {
                return;
            }

            dateFormat = new SimpleDateFormat("HH:mm:ss");
            message = dateFormat.format(date) + message;
            FileOutputStream fos = new FileOutputStream(arquivo, true);
            fos.write(message.getBytes());
            fos.write(13);
            fos.write(10);
            fos.close();
        } catch (Exception e) {
        }
    }

    private static boolean dentroDaPasta(File arquivo, File pasta) throws IOException {
        // The trailing separator stops a sibling such as "logx" from passing the prefix test
        // against "log".
        String base = pasta.getCanonicalPath() + File.separator;
        return arquivo.getCanonicalPath().startsWith(base);
    }
}
