/*
 * Gathers diagnostic files into a list of file Uris and either returns that list or packs the
 * files into a zip for sharing. The sources are the app's log directory on external storage, a
 * logcat dump and a generated support-info text. emailLogs is the entry point: it checks storage,
 * refreshes the logs through SMUtility, adds each non-empty log file, runs logcat and writes
 * support info, then, outside a work profile, hands the list to zipNonWorkspaceLogs.
 * setRnRequestedShareLog must be called before emailLogs so that the zip path is stored for
 * getZippedLogFileDir instead of a send chooser being opened. buildSupportInfo supplies the
 * "label: value" text for both supportinfo.txt and the message body.
 */
package net.jalnero.junos.pulse.android.util;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.obralix.R;

public class SendLogs {
	
	/**
	 * Authority handed to FileProvider.getUriForFile for the zip; it has to match a provider
	 * declared for the app, or getUriForFile throws instead of returning a content Uri.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "net.obralix.fileprovider";
	@SuppressLint("SdCardPath")
	public static String IMPORTANT_EVENTS_FILE = "importantEvents_file";
	public static String JAVA_LOG_FILE_NAME = "obralix.txt";
	public static String DEBUG_LOGS_FILE_NAME = "debugLogs.txt";
	public static String JAVA_LOG_FILE_NAME_OLD = "obralix.1.txt";
	public static String IMPORTANT_EVENTS_FILE_NAME = "importantEvents.txt";
	public static final String LOGCAT_APP_FILE_NAME = "logcatapp.txt"; // Specific to the pulse app
	public static final String LOGCAT_LOG_FILE_NAME = "logcat.txt"; // All logs from logcat
	public static final String NCSVC_LOG_FILE_NAME = "ncsvc.txt";
	public static final String NCSVC_LOG_FILE_NAME_OLD = "ncsvc.old.txt";
	public static final String SUPPORT_INFO_FILE_NAME = "supportinfo.txt";
	public static final String GENERAL_LOG_TYPE = "General Log";
	public static final String EXCEPTION_LOG_TYPE = "Exception Log";
  /**
   * Used for resources, toasts, the device policy service, the package manager and starting the
   * chooser activity.
   */
  private Context mContext;
  /**
   * When true, zipNonWorkspaceLogs stores the zip path instead of opening a send chooser.
   */
  private boolean mRnRequestedShareLog = false;
  /**
   * Stays null until a zip is built while the share flag is set, and then keeps the last path,
   * since nothing resets it.
   */
  private String zippedLogFileDir = null;
  
  public SendLogs(Context context){
      this.mContext = context;
  }

	private final String TAG = SendLogs.class.getName();

	/**
	 * Collects the log files and either returns them or shares them as a zip.
	 * @param server
	 * @param spaceId
	 * @param returnList
	 * @return
	 */
	public ArrayList<Uri> emailLogs(String server, String spaceId, boolean returnList) {
		// Returns null when storage is not mounted or after zipping. In a work profile it returns
		// the list whatever returnList says; otherwise it returns the list only when returnList is
		// true.
		String state;
		state = Environment.getExternalStorageState();
		BufferedReader reader = null;
		FileOutputStream idOutput = null;

		// All files live under the external files directory, so nothing is collected unless that
		// storage is mounted.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext,
					mContext.getString(R.string.no_card), Toast.LENGTH_LONG).show();
			return null;
		}

		// Both SMUtility calls run before the directory is scanned, so the existence and length
		// checks below see what they leave on disk.
		SMUtility.deleteExternalStorageLogs(mContext);

		SMUtility.saveLogsToTempFile(mContext);
		File file = SMUtility.getExternalFilesDir(mContext);
		file = new File(file, mContext.getString(R.string.app_name));
		// A failure is only logged; the files checked below then do not exist and are skipped.
		if (!file.exists() && !file.mkdirs()) {
			Log.d(TAG, "Could not create directory for logs");
		}
		File suportUtil = new File(file, NCSVC_LOG_FILE_NAME);
		File suportUtilold = new File(file, NCSVC_LOG_FILE_NAME_OLD);
		File suportJava = new File(file, JAVA_LOG_FILE_NAME);
		File suportJavaold = new File(file, JAVA_LOG_FILE_NAME_OLD);
		File suportIE = new File(file, IMPORTANT_EVENTS_FILE_NAME);


		// Uris are added in a fixed order: ncsvc, old ncsvc, Java log, old Java log, important
		// events, logcat, then support info. A file is added only when it exists and has a length
		// above zero.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (suportUtil.exists() && suportUtil.length() > 0) {
			Uri u1 = Uri.fromFile(suportUtil);
			uris.add(u1);
		}
		if (suportUtilold.exists() && suportUtilold.length() > 0) {
			Uri u1 = Uri.fromFile(suportUtilold);
			uris.add(u1);
		}
		if (suportJava.exists() && suportJava.length() > 0) {
			Uri u1 = Uri.fromFile(suportJava);
			uris.add(u1);
		}
		if (suportJavaold.exists() && suportJavaold.length() > 0) {
			Uri u1 = Uri.fromFile(suportJavaold);
			uris.add(u1);
		}
		if (suportIE.exists() && suportIE.length() > 0) {
			Uri u1 = Uri.fromFile(suportIE);
			uris.add(u1);
		}

      /* logcat collection begin */
      DataInputStream in=null;
      FileInputStream fis = null;
      FileOutputStream fOut_logcatapp = null;
      try
      {
         Process proc;

         // -d dumps the current buffer and exits, threadtime adds thread and time columns, and -f
         // writes the output into the log directory. waitFor blocks the calling thread until
         // logcat ends.
         String[] cmd = {
              "logcat", "-d", "-v", "threadtime", "-f", file + "/" + LOGCAT_LOG_FILE_NAME, "'*:I'"};
         proc = Runtime.getRuntime().exec(cmd);
         int exitVal=-1;
         exitVal = proc.waitFor();
         Log.d("emailLogs", "emailLogs logcat command exitCode=" + exitVal);

         // On a non-zero exit no logcat file is added; only the exit code was logged.
         if(exitVal==0)
         {
            File f1 = new File(file, LOGCAT_LOG_FILE_NAME);

            if(f1.exists())
            {
               // A boolean resource chooses between a filtered copy in logcatapp.txt and the full
               // logcat.txt dump.
               if ( mContext.getResources().getBoolean(R.bool.allow_only_pulse_specific_logcat) ) {
                  // File to hold logcatapp - specific to the pulse app.
                  File logcatapp = new File(file, LOGCAT_APP_FILE_NAME);
                  fis = new FileInputStream(f1);
                  in = new DataInputStream(fis);
                  reader = new BufferedReader(new InputStreamReader(in));
                  String inputLine;
                  fOut_logcatapp = new FileOutputStream(logcatapp);
                  // Any line containing the package name is copied. Outside those lines, a line
                  // containing "exception" in any case is copied and sets this flag, and the lines
                  // after it are copied while they contain " at ". The first line without " at "
                  // is still copied, but it clears the flag. Example: "Foo: NullPointerException",
                  // "  at a.b", "Bar: done" are all copied, and the line after that is copied only
                  // if it matches again.
                  boolean interestedInNextLine = false;
                  while ((inputLine = reader.readLine()) != null)
                  {
                     if (inputLine.contains(mContext.getApplicationContext()
                           .getPackageName()) || interestedInNextLine)
                     {
                        // A package line that itself contains "exception" goes through this
                        // branch, so it does not set the flag.
                        if (interestedInNextLine && !inputLine.contains(" at "))
                           interestedInNextLine = false;

                        // Copy app lines and the stack trace lines that follow an exception.
                        fOut_logcatapp.write((inputLine + System.getProperty("line.separator")).getBytes());
                     }
                     else
                     {
                        if (inputLine.toLowerCase().contains("exception"))
                        {
                           interestedInNextLine = true;
                           fOut_logcatapp.write((inputLine + System.getProperty("line.separator")).getBytes());
                        }
                     }
                  }
                  // Closed here so that length() below sees the whole copy; the finally block
                  // closes it again.
                  fOut_logcatapp.close();

                  if (logcatapp.exists() && logcatapp.length() > 0) {
                     Uri u1 = Uri.fromFile(logcatapp);
                     uris.add(u1);
                  }
                  else
                  {
                     Log.e("emailLogs", "No specific logcat related to the app: logcatFile="+logcatapp);
                  }
               }
               else {
                  // Without filtering, the whole dump is shared when it is non-empty.
                  if (f1.length()>0)
                  {
                     Uri u1 = Uri.fromFile(f1);
                     uris.add(u1);
                  }
                  else
                  {
                     Log.e("emailLogs", "logcat file is empty");
                  }
               }
            }
            else
            {
               Log.e("emailLogs", "emailLogs logcat.log does not exist: logcatFile="+f1);
            }
         }
      }
      catch (Exception e)
      {
         Log.e("emailLogs", "emailLogs exception "+e.toString());
      }

      finally
      {
         try
         {
            if (fis != null)
            {
               fis.close();
            }

            if(in!=null)
            {
               in.close();
            }

            if(reader!=null)
            {
               reader.close();
            }

            if (fOut_logcatapp != null)
            {
               fOut_logcatapp.close();
            }
         }
         catch (IOException e)
         {
            Log.e("emailLogs", e.getMessage());
         }
      }

      /* logcat collection end */

		if(isInWorkspace()) {
			try {
				File writeUtil = new File(file, SUPPORT_INFO_FILE_NAME);
				idOutput = new FileOutputStream(writeUtil);
				idOutput.write(buildSupportInfo(server, spaceId).getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (idOutput != null)
						idOutput.close();
				} catch (IOException e) {
					// ignored
				}
			}

			File suportWork = new File(file, SUPPORT_INFO_FILE_NAME);
			if (suportWork.exists() && suportWork.length() > 0) {
				Uri u1 = Uri.fromFile(suportWork);
				uris.add(u1);
			}

			return uris;
		}

		// Passing nulls drops the server and space lines from the support info.
		try {
			File writeUtil = new File(file, SUPPORT_INFO_FILE_NAME);
			idOutput = new FileOutputStream(writeUtil);
			idOutput.write(buildSupportInfo(null, null).getBytes());
			idOutput.close();

			File suportWork = new File(file, SUPPORT_INFO_FILE_NAME);
			if (suportWork.exists() && suportWork.length() > 0) {
				Uri u1 = Uri.fromFile(suportWork);
				uris.add(u1);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (returnList) {
			return uris;
		}

		// The files are zipped and then shared, or their path is recorded; the caller gets null
		// either way.
		zipNonWorkspaceLogs(file, uris);

		return null;
	}

	/**
	 * Writes each file-scheme Uri with a non-empty path into a new timestamped zip under a "logs"
	 * subdirectory, skipping other Uris with a log line. It then either records the zip path or
	 * opens a send chooser for it.
	 */
	@SuppressLint("DefaultLocale")
	private void zipNonWorkspaceLogs(File file, ArrayList<Uri> uris) {
		File zipDir = null;
		ZipOutputStream zipOut = null;

		try {
			// For example "logs-1234567890123.zip", so each call creates a new archive rather than
			// overwriting an earlier one.
			String name = String.format("logs-%d.zip", System.currentTimeMillis());
			file = new File(file, "logs");
			if(!file.exists()){
				file.mkdirs();
			}
			zipDir = new File(file, name);
			zipOut = new ZipOutputStream(new FileOutputStream(zipDir.getPath()));

			Log.d(TAG, "Logs zip directory: " + zipDir.getName());

			for (Uri uri : uris) {
				if (Objects.equals(uri.getScheme(), "file")
						&& !TextUtils.isEmpty(uri.getPath())) {

					FileInputStream fis = null;
					try {
						File writeUtil = new File(uri.getPath());
						Log.d(TAG, "Adding file: " + writeUtil.getName());
						// Copies in 1 KB chunks; read returns -1 at end of file, which ends the
						// loop.
						byte[] buffer = new byte[1024];
						fis = new FileInputStream(writeUtil);
						zipOut.putNextEntry(new ZipEntry(writeUtil.getName()));
						int length;
						while ((length = fis.read(buffer)) > 0) {
							zipOut.write(buffer, 0, length);
						}
						zipOut.closeEntry();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(fis);
					}
				} else {
					Log.d(TAG, "Non file uri passed to logger: " + uri);
				}
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			// The stream is closed before sharing so the archive is complete on disk when another
			// app reads it.
			IOUtils.closeQuietly(zipOut);
		}

		if (isRnRequestedShareLog()) {
			zippedLogFileDir = zipDir.getPath();
		} else {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
			mContext, FILE_PROVIDER_AUTHORITY, zipDir));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getString(R.string.logs_email_subject));
			// Grants the receiving app read access to the content Uri of the zip.
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.setType("text/plain");
			// The body is the message string followed by the support info without the server and
			// space lines.
			String modelId = buildSupportInfo(null, null);
			emailIntent.putExtra(
					Intent.EXTRA_TEXT,
					mContext.getString(R.string.logs_email_messge)
							+ modelId);

			// The chooser is opened only if some activity handles ACTION_SEND for text/plain;
			// otherwise a toast is shown.
			if (mContext.getPackageManager().resolveActivity(emailIntent, 0) != null) {
				mContext.startActivity(Intent.createChooser(emailIntent,
						mContext.getString(R.string.send_mail)));
			} else {
				Log.d(TAG, "Application not available to send logs");
				Toast.makeText(mContext,
						R.string.email_app_not_available, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * True only on API 21 and above when this app is the profile owner; isProfileOwnerApp exists
	 * only from API 21, which is why the version is checked first.
	 */
	private boolean isInWorkspace() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
				mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (devicePolicyManager.isProfileOwnerApp(mContext.getPackageName())) {
			return true;
		}

		return false;
	}

	/**
	 * Builds newline-separated lines after two blank lines and a heading. A ": " is appended only
	 * when the trimmed label does not already end with a colon: "Model" gives "Model: X", while
	 * "Model:" gives "Model:X".
	 */
	private String buildSupportInfo(String server, String spaceId) {
		StringBuilder info = new StringBuilder();
		info.append("\n\n");
		info.append(mContext.getString(R.string.support_info)).append("\n");
		// The ID, MSISDN and build lines appear only for non-empty values; the lines from app
		// version through device build are always written.
		String deviceId = SettingsUtil.getStoredDeviceId();
		if (!TextUtils.isEmpty(deviceId)) {
			String deviceIdLabel = mContext.getString(R.string.device_id_label);
			info.append(deviceIdLabel);
			if (!deviceIdLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(deviceId).append("\n");
		}
		
		String androiddeviceId = PulseUtil.getAndroidDeviceId();
		if (!TextUtils.isEmpty(androiddeviceId)) {
			String androidDeviceIdLabel = mContext.getString(R.string.device_id_label);
			info.append(androidDeviceIdLabel);
			if (!androidDeviceIdLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(androiddeviceId).append("\n");
		}
		String msisdn = SettingsUtil.getStoredMSISD();
		if (!TextUtils.isEmpty(msisdn)) {
			String msisdnLabel = mContext.getString(R.string.msisdn_label);
			info.append(msisdnLabel);
			if (!msisdnLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(msisdn).append("\n");
		}
		String build_id = mContext.getString(R.string.build);
		if (!TextUtils.isEmpty(build_id)) {
			String buildIdLabel = mContext.getString(R.string.build_id_label);
			info.append(buildIdLabel);
			if (!buildIdLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(build_id).append("\n");
		}
		String appVersionLabel = mContext.getString(R.string.app_version_label);
		info.append(appVersionLabel);
		if (!appVersionLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(JunosApplication.version_name).append("\n");
		String osVersionLabel = mContext.getString(R.string.os_version_label);
		info.append(osVersionLabel);
		if (!osVersionLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getOSVersion()).append("\n");
		String devideModelLabel = mContext.getString(R.string.device_model_label);
		info.append(devideModelLabel);
		if (!devideModelLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getOEM() + " " + SettingsUtil.getModelName())
				.append("\n");
		String deviceBuildLabel = mContext.getString(R.string.device_model_id_label);
		info.append(deviceBuildLabel);
		if (!deviceBuildLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getModelId()).append("\n");

		String tzoneLabel = mContext.getString(R.string.tzone_label);
		info.append(tzoneLabel);
		if (!tzoneLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getTzone()).append("\n");
		String cccodeLabel = mContext.getString(R.string.cc_code_label);
		info.append(cccodeLabel);
		if (!cccodeLabel.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getCCCode()).append("\n");
		String device_build = mContext.getString(R.string.device_build_label);
		info.append(device_build);
		if (!device_build.trim().endsWith(":")) {
			info.append(": ");
		}
		info.append(SettingsUtil.getDeviceBuild()).append("\n");

		// Server and space lines appear only for non-empty arguments, so buildSupportInfo(null,
		// null) omits them.
		if (!TextUtils.isEmpty(server)) {
			String serverLabel = mContext.getString(R.string.server);
			info.append(serverLabel);
			if (!serverLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(server).append("\n");
		}

		if (!TextUtils.isEmpty(spaceId)) {
			String spaceIdLabel = mContext.getString(R.string.space_id);
			info.append(spaceIdLabel);
			if (!spaceIdLabel.trim().endsWith(":")) {
				info.append(": ");
			}
			info.append(spaceId).append("\n");
		}
		return info.toString();
	}

	/**
	 * @return Path of the zip file holding the collected logs.
	 */
	public String getZippedLogFileDir() {
		// Meaningful only after emailLogs ran with the share flag set.
		return zippedLogFileDir;
	}

	public boolean isRnRequestedShareLog() {
		return mRnRequestedShareLog;
	}

	/**
	 * Takes effect only if called before emailLogs, because the flag is read while the zip is
	 * being handled.
	 */
	public void setRnRequestedShareLog(boolean rnRequestedShareLog) {
		this.mRnRequestedShareLog = rnRequestedShareLog;
	}
}
