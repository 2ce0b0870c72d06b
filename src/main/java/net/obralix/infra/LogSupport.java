package net.obralix.infra;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64OutputStream;

import d.a.a.a.g.a_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.jalnero.junos.pulse.android.util.SendLogs;

public class LogSupport {
    /**
     * keys whose quoted values are masked in the log output
     */
    static String[] sensitiveKeys = new String[] { "(password(?!_quality)\\w*", "pass", "passcode", "enc_pass",
            "base64Pkcs12Cert", "certificate", "vpn_client_cert", "key", "put_key", "jws", "secret", "wifi_single", };

    static final String sensitivePattern = "{\\b(" + join("|", sensitiveKeys)
            + ")[ :\"']+)\"[^\"]+\", $1\"---\"}";

    static final String logPattern = "%d [%thread] %-5level %logger{36} - %replace(%msg)" + sensitivePattern
            + "%n";

    static final String threadLogPattern = "[%thread] %replace(%msg)" + sensitivePattern
            + "%n";

    public static String join(String delim, String[] a) {
        if (a == null) {
            return "";
        }
        return CommonUtils.asList(a).toString().replaceAll("[\\[\\]]", "").replaceAll(", *", delim);
    }

    public static void configureLogging(final Context context) {
        d.a.a.a.d_2 logger = (d.a.a.a.d_2) LoggerFactory.getILoggerFactory();
        logger.o();

        // create the encoder of the rolling log file
        a_2 pat = new a_2();
        pat.a(logger);
        pat.f(logPattern);
        pat.start();
        // create rolling log file appender
        d.a.a.b.x.b_2 rf = new d.a.a.b.x.b_2<>();
        rf.a(logger);
        rf.g(context.getFilesDir().getAbsolutePath() + "/" + SendLogs.JAVA_LOG_FILE_NAME);
        rf.a(pat);
        rf.q("obralix_file");
        rf.a(true);

        {
            d.a.a.b.x.a_2 rp = new d.a.a.b.x.a_2();
            rp.a(1);
            rp.b(1);
            rp.f(context.getFilesDir().getAbsolutePath() + "/obralix.%i.txt");
            rp.a(logger);
            rp.a(rf);
            rp.start();
            d.a.a.b.x.f_2 tp = new d.a.a.b.x.f_2<>();
            tp.f("2MB");
            tp.start();
            rf.a(tp);
            rf.a(rp);
            rf.start();
        }

        a_2 log = new a_2();
        log.a(logger);
        log.f(threadLogPattern);
        log.start();
        d.a.a.a.f.c_2 dispatcher = new d.a.a.a.f.c_2();
        dispatcher.a(logger);
        dispatcher.a(log);
        dispatcher.start();
        a_2 important_pat = new a_2();
        important_pat.a(logger);
        important_pat.f(logPattern);
        important_pat.start();
        d.a.a.b.x.b_2 important_rf = new d.a.a.b.x.b_2<>();
        important_rf.a(logger);
        important_rf.g(context.getFilesDir().getAbsolutePath() + "/" + SendLogs.IMPORTANT_EVENTS_FILE_NAME);
        important_rf.a(important_pat);
        important_rf.q(SendLogs.IMPORTANT_EVENTS_FILE);
        important_rf.a(true);

        {
            d.a.a.b.x.a_2 rp1 = new d.a.a.b.x.a_2();
            rp1.a(1);
            rp1.b(1);
            rp1.f(context.getFilesDir().getAbsolutePath() + "/importantEvents.%i.txt");
            rp1.a(logger);
            rp1.a(important_rf);
            rp1.start();
            d.a.a.b.x.f_2 tp1 = new d.a.a.b.x.f_2<>();
            tp1.f("2MB");
            tp1.start();
            important_rf.a(tp1);
            important_rf.a(rp1);
            d.a.a.a.h.a_2 important_filter = new d.a.a.a.h.a_2();
            important_filter.a(logger);
            important_filter.a(d.a.a.a.b_2.o);
            important_filter.a(d.a.a.b.z.k_2.ACCEPT);
            important_filter.b(d.a.a.b.z.k_2.DENY);
            important_rf.a(important_filter);
            important_filter.start();

            important_rf.start();
        }
        {
            d.a.a.a.c_2 root = (d.a.a.a.c_2) LoggerFactory.getLogger("ROOT");
            root.a(false);
            root.a(rf);
            root.a(dispatcher);
            root.a(important_rf);

            d.a.a.b.c0.r.a(logger);
        }

    }

    public static long archiveLogs(final OutputStream os, String reason,
            List<Uri> files, boolean destUseBase64) throws IOException {
        long bytesWritten = 0;
        String logFileMergedStr;
        d.a.a.b.x.b_2 rfa;
        d.a.a.b.x.a_2 rp;
        Logger log = CommonUtils.getCallerLogger();
        e.d.b.c.b_2 countingOs = null;
        OutputStream innerOs;
        ZipOutputStream zosos;

        try {
            try {
                // get log rolling appender
                d.a.a.a.d_2 logCtx = (d.a.a.a.d_2) LoggerFactory.getILoggerFactory();
                d.a.a.a.c_2 rootLog = logCtx.a(Logger.ROOT_LOGGER_NAME);
                rfa = (d.a.a.b.x.b_2) rootLog.x("obralix_file");

                // get its rolling policy
                rp = (d.a.a.b.x.a_2) rfa.x();
            } catch (NullPointerException e) {
                log.error("Error rolling over log");
                throw new IOException("Error rolling over log");
            }

            int maxLogPathIdx = rp.t();
            int minLogPathIdx = rp.v();

            countingOs = new e.d.b.c.b_2(os);
            innerOs = countingOs;

            if (destUseBase64) {
                innerOs = new Base64OutputStream(innerOs, android.util.Base64.NO_CLOSE
                        | android.util.Base64.NO_WRAP);
            }

            // zip the file
            zosos = new ZipOutputStream(innerOs);

            if (!TextUtils.isEmpty(reason)) {
                zosos.putNextEntry(new ZipEntry(String.format("obralix-%s.txt", reason)));
            }
            else {
                zosos.putNextEntry(new ZipEntry(String.format(SendLogs.JAVA_LOG_FILE_NAME)));
            }

            // copy rolled-over log archives to stream, highest index first
            byte[] logFileData = new byte[1024];
            FileInputStream is;
            int bytesRead;
            int logPathIdx;
            for (logPathIdx = maxLogPathIdx; logPathIdx >= minLogPathIdx; logPathIdx--) {
                is = null;
                ZipInputStream zis = null;
                logFileMergedStr = rp.q().replace("%i", Integer.toString(logPathIdx));
                try {
                    is = new FileInputStream(logFileMergedStr);
                    log.debug("appending log file {} to merged log zip", logFileMergedStr);
                    // copy log archive to zip stream
                    zis = new ZipInputStream(is);
                    ZipEntry entry = zis.getNextEntry();
                    if (entry != null) {
                        while ((bytesRead = zis.read(logFileData)) > 0) {
                            zosos.write(logFileData, 0, bytesRead);
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    log.debug("log archive file {} doesn't exist, moving to next file", logFileMergedStr);
                }
                finally {
                    if (zis != null) {
                        zis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            }

            // append the active log file
            is = null;
            try {
                logFileMergedStr = rp.g();
                log.debug("active log file - {}", logFileMergedStr);
                is = new FileInputStream(logFileMergedStr);
                while ((bytesRead = is.read(logFileData)) > 0) {
                    zosos.write(logFileData, 0, bytesRead);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            // close the log archive entry
            zosos.closeEntry();

            // append extra data to zip
            if (files != null) {
                for (Uri file : files) {
                    if (!"file".equals(file.getScheme())) {
                        log.debug("Non file uri passed to logger: " + file);
                        continue;
                    }
                    else if (file.getPath().contains(SendLogs.JAVA_LOG_FILE_NAME)) {
                        log.debug("continuing for file " + SendLogs.JAVA_LOG_FILE_NAME);
                        continue;
                    }
                    File inFile = new File(file.getPath());
                    zosos.putNextEntry(new ZipEntry(inFile.getName()));
                    try {
                        log.debug("Zipping additional file", inFile);
                        is = new FileInputStream(inFile);
                        while ((bytesRead = is.read(logFileData)) > 0) {
                            zosos.write(logFileData, 0, bytesRead);
                        }
                    }
                    finally {
                        is.close();
                    }
                    zosos.closeEntry();
                }
            }

            // finish zip file
            zosos.finish();
            zosos.flush();

            // return bytes written to original output stream
            innerOs.close();
            countingOs.flush();
            bytesWritten = countingOs.a();
        }
        catch (IOException e) {
            log.error("error archiving log files", e);
            throw new IOException("error archiving log files", e);
        }
        catch (d.a.a.b.x.e_2 e) {
            log.error("error rolling over log");
            throw new IOException("error merging log zip files");
        }

        if (bytesWritten <= 0) {
            throw new IOException("error writing zipped log to stream");
        }

        return bytesWritten;
    }

}
