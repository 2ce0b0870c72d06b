/*
 * Sets up logback for the app and packs its log files into a zip for sending. configureLogging
 * resets the logger context and attaches three appenders to the root logger: a rolling main log,
 * logcat, and a rolling file that takes only INFO events. archiveLogs must run after it, because
 * it finds the main appender by the name obralix_file and reads the file names from that
 * appender's rolling policy. Both file patterns pass each message through a regex replace that
 * masks quoted values after sensitive keys.
 */
package net.obralix.infra;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64OutputStream;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.StatusPrinter;
import com.google.common.io.CountingOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalnero.junos.pulse.android.util.SendLogs;

public class LogSupport {
    /**
     * keys whose quoted values are masked in the log output
     */
    static String[] sensitiveKeys = new String[] { "(password(?!_quality)\\w*", "pass", "passcode", "enc_pass",
            "base64Pkcs12Cert", "certificate", "vpn_client_cert", "key", "put_key", "jws", "secret", "wifi_single", };

    /**
     * Builds a logback %replace option of the form {regex, replacement}. The first key opens a
     * group that the ) after the joined keys closes, so $1 holds the key plus the spaces, colons
     * and quotes after it. For "password": "abc" the regex matches password": followed by "abc"
     * and writes password": "---". The (?!_quality) lets password_quality values stay visible, and
     * an empty "" value is left as is because [^"]+ needs at least one character.
     */
    static final String sensitivePattern = "{\\b(" + join("|", sensitiveKeys)
            + ")[ :\"']+)\"[^\"]+\", $1\"---\"}";

    /**
     * Used for both log files: timestamp, thread, level, logger name shortened to 36 characters,
     * then the masked message.
     */
    static final String logPattern = "%d [%thread] %-5level %logger{36} - %replace(%msg)" + sensitivePattern
            + "%n";

    /**
     * Logcat variant that keeps only thread and masked message, dropping timestamp, level and
     * logger name.
     */
    static final String threadLogPattern = "[%thread] %replace(%msg)" + sensitivePattern
            + "%n";

    /**
     * Joins by printing the list and trimming: [a, b] becomes a, b, then a|b. Elements must
     * therefore not contain ", " or square brackets, and a null array gives an empty string.
     */
    public static String join(String delim, String[] a) {
        if (a == null) {
            return "";
        }
        return CommonUtils.asList(a).toString().replaceAll("[\\[\\]]", "").replaceAll(", *", delim);
    }

    public static void configureLogging(final Context context) {
        LoggerContext logger = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops every appender and setting already on the context, so calling this again
        // replaces the configuration rather than adding to it.
        logger.reset();

        // create the encoder of the rolling log file
        PatternLayoutEncoder pat = new PatternLayoutEncoder();
        pat.setContext(logger);
        pat.setPattern(logPattern);
        pat.start();
        // create rolling log file appender
        RollingFileAppender rf = new RollingFileAppender<>();
        rf.setContext(logger);
        rf.setFile(context.getFilesDir().getAbsolutePath() + "/" + SendLogs.JAVA_LOG_FILE_NAME);
        rf.setEncoder(pat);
        // archiveLogs looks the appender up by this exact name, so the two must stay in step.
        rf.setName("obralix_file");
        rf.setAppend(true);

        {
            FixedWindowRollingPolicy rp = new FixedWindowRollingPolicy();
            // Min and max index 1 keep a single backup. At 2MB the active file becomes
            // obralix.1.txt, replacing the previous backup, and a fresh active file starts, so
            // this log holds about 4MB at most.
            rp.setMinIndex(1);
            rp.setMaxIndex(1);
            rp.setFileNamePattern(context.getFilesDir().getAbsolutePath() + "/obralix.%i.txt");
            rp.setContext(logger);
            rp.setParent(rf);
            rp.start();
            SizeBasedTriggeringPolicy tp = new SizeBasedTriggeringPolicy<>();
            tp.setMaxFileSize("2MB");
            tp.start();
            rf.setTriggeringPolicy(tp);
            rf.setRollingPolicy(rp);
            rf.start();
        }

        PatternLayoutEncoder log = new PatternLayoutEncoder();
        log.setContext(logger);
        log.setPattern(threadLogPattern);
        log.start();
        LogcatAppender dispatcher = new LogcatAppender();
        dispatcher.setContext(logger);
        dispatcher.setEncoder(log);
        dispatcher.start();
        PatternLayoutEncoder important_pat = new PatternLayoutEncoder();
        important_pat.setContext(logger);
        important_pat.setPattern(logPattern);
        important_pat.start();
        RollingFileAppender important_rf = new RollingFileAppender<>();
        important_rf.setContext(logger);
        important_rf.setFile(context.getFilesDir().getAbsolutePath() + "/" + SendLogs.IMPORTANT_EVENTS_FILE_NAME);
        important_rf.setEncoder(important_pat);
        important_rf.setName(SendLogs.IMPORTANT_EVENTS_FILE);
        important_rf.setAppend(true);

        {
            FixedWindowRollingPolicy rp1 = new FixedWindowRollingPolicy();
            rp1.setMinIndex(1);
            rp1.setMaxIndex(1);
            rp1.setFileNamePattern(context.getFilesDir().getAbsolutePath() + "/importantEvents.%i.txt");
            rp1.setContext(logger);
            rp1.setParent(important_rf);
            rp1.start();
            SizeBasedTriggeringPolicy tp1 = new SizeBasedTriggeringPolicy<>();
            tp1.setMaxFileSize("2MB");
            tp1.start();
            important_rf.setTriggeringPolicy(tp1);
            important_rf.setRollingPolicy(rp1);
            // LevelFilter matches one level exactly, so this file gets INFO events only; WARN and
            // ERROR are denied along with DEBUG and TRACE.
            LevelFilter important_filter = new LevelFilter();
            important_filter.setContext(logger);
            important_filter.setLevel(Level.INFO);
            important_filter.setOnMatch(FilterReply.ACCEPT);
            important_filter.setOnMismatch(FilterReply.DENY);
            important_rf.addFilter(important_filter);
            important_filter.start();

            important_rf.start();
        }
        {
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            root.setAdditive(false);
            // All three appenders sit on the root logger, so every logger's events reach each of
            // them unless a logger below turns off additivity.
            root.addAppender(rf);
            root.addAppender(dispatcher);
            root.addAppender(important_rf);

            // Prints logback's internal status messages from this setup, such as appender start
            // errors.
            StatusPrinter.print(logger);
        }

    }

    /**
     * Writes a zip to os: first one entry holding the main log backups followed by the active
     * file, then one entry per extra file. The return value is the number of bytes that reached
     * os, so it counts Base64 characters when destUseBase64 is set.
     */
    public static long archiveLogs(final OutputStream os, String reason,
            List<Uri> files, boolean destUseBase64) throws IOException {
        long bytesWritten = 0;
        String logFileMergedStr;
        RollingFileAppender rfa;
        FixedWindowRollingPolicy rp;
        Logger log = CommonUtils.getCallerLogger();
        CountingOutputStream countingOs = null;
        OutputStream innerOs;
        ZipOutputStream zosos;

        try {
            try {
                // get log rolling appender
                LoggerContext logCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
                ch.qos.logback.classic.Logger rootLog = logCtx.getLogger(Logger.ROOT_LOGGER_NAME);
                // A missing appender or policy surfaces as a NullPointerException from these calls
                // and is turned into an IOException; an appender or policy of another type under
                // this name throws ClassCastException instead.
                rfa = (RollingFileAppender) rootLog.getAppender("obralix_file");

                // get its rolling policy
                rp = (FixedWindowRollingPolicy) rfa.getRollingPolicy();
            } catch (NullPointerException e) {
                log.error("Error rolling over log");
                throw new IOException("Error rolling over log");
            }

            // The backup window is read from the live policy, so archiving follows whatever
            // indexes configureLogging set.
            int maxLogPathIdx = rp.getMaxIndex();
            int minLogPathIdx = rp.getMinIndex();

            countingOs = new CountingOutputStream(os);
            innerOs = countingOs;

            if (destUseBase64) {
                // NO_CLOSE keeps the Base64 stream from closing the counting stream beneath it,
                // and NO_WRAP leaves out line breaks.
                innerOs = new Base64OutputStream(innerOs, android.util.Base64.NO_CLOSE
                        | android.util.Base64.NO_WRAP);
            }

            // zip the file
            zosos = new ZipOutputStream(innerOs);

            // A non-empty reason names the log entry obralix-<reason>.txt, so reason crash gives
            // obralix-crash.txt; otherwise the main log's file name is used.
            if (!TextUtils.isEmpty(reason)) {
                zosos.putNextEntry(new ZipEntry(String.format("obralix-%s.txt", reason)));
            }
            else {
                zosos.putNextEntry(new ZipEntry(String.format(SendLogs.JAVA_LOG_FILE_NAME)));
            }

            // copy rolled-over log files to stream, highest index first
            byte[] logFileData = new byte[1024];
            FileInputStream is;
            int bytesRead;
            int logPathIdx;
            // Backups are copied from the highest index down and the active file last, so the
            // single entry reads oldest to newest; with the window 1..1 that is obralix.1.txt,
            // then the active file. A missing backup is skipped.
            for (logPathIdx = maxLogPathIdx; logPathIdx >= minLogPathIdx; logPathIdx--) {
                is = null;
                // The %i in the policy's pattern is replaced by the index, so .../obralix.%i.txt
                // becomes .../obralix.1.txt.
                logFileMergedStr = rp.getFileNamePattern().replace("%i", Integer.toString(logPathIdx));
                try {
                    is = new FileInputStream(logFileMergedStr);
                    log.debug("appending log file {} to merged log zip", logFileMergedStr);
                    // copy the log file to zip stream
                    while ((bytesRead = is.read(logFileData)) > 0) {
                        zosos.write(logFileData, 0, bytesRead);
                    }
                }
                catch (FileNotFoundException e) {
                    log.debug("log archive file {} doesn't exist, moving to next file", logFileMergedStr);
                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            // append the active log file
            is = null;
            try {
                // Unlike the backups, a missing active file is not caught here; its
                // FileNotFoundException reaches the outer catch and the whole archive fails.
                logFileMergedStr = rp.getActiveFileName();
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
                    // Only file: URIs are read. Other schemes are skipped, and so is any path
                    // containing the main log's name, since that log is already in the first
                    // entry.
                    if (!"file".equals(file.getScheme())) {
                        log.debug("Non file uri passed to logger: " + file);
                        continue;
                    }
                    else if (file.getPath().contains(SendLogs.JAVA_LOG_FILE_NAME)) {
                        log.debug("continuing for file " + SendLogs.JAVA_LOG_FILE_NAME);
                        continue;
                    }
                    File inFile = new File(file.getPath());
                    // Entries are named by the file's base name only; two extra files with the
                    // same name make ZipOutputStream throw a duplicate-entry ZipException, which
                    // fails the archive.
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
            bytesWritten = countingOs.getCount();
        }
        catch (IOException e) {
            // Every IOException, including one from a missing active file, is logged and rethrown
            // wrapped, with the same message.
            log.error("error archiving log files", e);
            throw new IOException("error archiving log files", e);
        }
        catch (RolloverFailure e) {
            log.error("error rolling over log");
            throw new IOException("error merging log zip files");
        }

        // A zero count means nothing reached os, which is treated as failure even though no
        // exception was raised.
        if (bytesWritten <= 0) {
            throw new IOException("error writing zipped log to stream");
        }

        return bytesWritten;
    }

}
