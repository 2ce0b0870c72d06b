/*
 * Manages a separate sandbox app. It checks whether the sandbox APK is downloaded, installed or
 * registered, finds which installer package is present, launches the sandbox, and registers it by
 * inserting workspace values from prefs into its content provider. downloadSandbox enqueues a
 * DownloadManager request and registers a receiver that handles the next download-complete
 * broadcast and then unregisters itself. That receiver copies the APK to SANDBOX_PATH through a
 * temp file and validates it with PkgInstUtils. It then either tells the client the download
 * succeeded or calls onDownloadFailed, which calls downloadSandbox again until retryCount reaches
 * MAX_RETRIES.
 */
package net.obralix.infra;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Prefs;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class SandboxUtils extends BaseModuleImpl<ISandboxUtils.Client> 
  implements ISandboxUtils {
  private static Logger logger = PSUtils.getClassLogger();
  private Context mContext;
  public static final String DOWNLOADS_DIR = "/data/data/net.obralix.obralix/downloads";
  /**
   * Fixed APK location: isSandboxDownloaded checks it, moveApkToInternalDir writes it, and the
   * package check reads it.
   */
  public static final String SANDBOX_PATH = DOWNLOADS_DIR + "/com.dorbeno.sandbox.apk";
  /**
   * Total attempts before failure is reported. retryCount goes 1 to 4 on the first four failures
   * and each time triggers a retry; the fifth failure makes it 5, which is not below 5, so
   * sandboxDownloadFailed is sent.
   */
  public static final int MAX_RETRIES = 5;
  /**
   * Failed attempts so far on this instance, incremented only in onDownloadFailed.
   */
  private int retryCount = 0;
  private IAndroidWrapper mAndroidWrapper; 

  /**
   * 
   * @return true if sandbox apk exists in downloads
   */
  public static boolean isSandboxDownloaded() {
    File sandboxFile = new File(SANDBOX_PATH);
    // Only existence is tested; the APK's content is validated separately by PkgInstUtils when a
    // download completes.
    return sandboxFile.exists();
    
  }
  
  /**
   * Checks two fixed packages in order and returns the first one installed, or null if neither is;
   * getPackageInfo signals absence by throwing NameNotFoundException, which drives the fallback.
   */
  public static String getInstallerPackage(Context ctx) {
    String installerPkg = null;
    try {
      ctx.getPackageManager().getPackageInfo("com.dorbeno.mgmt",0);
      installerPkg = "com.dorbeno.mgmt";
    } catch (PackageManager.NameNotFoundException e) {
      logger.error("package com.dorbeno.mgmt not found." + e.getMessage());
      try {
        ctx.getPackageManager().getPackageInfo("net.obralix.workspace", 0);
        installerPkg = "net.obralix.workspace";
      } catch (PackageManager.NameNotFoundException ex) {
        logger.error("package net.obralix.workspace not found." + ex.getMessage());
      }
    }
    
    return installerPkg;
  }
  /**
   * 
   * @param ctx
   * @return true if sandbox package exists in system
   */
  public static boolean isSandboxInstalled(Context ctx) {
    boolean installationFound = false;
    try {
      // Reaching the next line means the package exists; NameNotFoundException skips it and leaves
      // the flag false.
      ctx.getPackageManager().getPackageInfo("com.dorbeno.sandbox", 0);
      installationFound = true;
    } catch (PackageManager.NameNotFoundException e) {
    }
    
    return  installationFound;
    
  }
  
  public static boolean isSandboxRegistered() {
    boolean registered = false;
    // Registration is judged only by whether this marker file exists in the sandbox app's data
    // directory; its contents are not read.
    File file = new File("/data/data/com.dorbeno.sandbox/files/registered");
    if (file.exists()) {
      registered = true;
    }
    
    return registered;
  }
  
  public SandboxUtils(Context ctx) {
    mContext = ctx;
    mAndroidWrapper = getProxy(IAndroidWrapper.class, null);;
  }

  @Override
  public void goToSandbox() {
    Intent intent = new Intent("dorbeno.action.MAIN");  
    // NEW_TASK is required to start an activity from a Context that need not be an Activity, which
    // mContext may not be.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }
  
  public static String getSandboxUri() {
    // Default source used by downloadSandbox when it is given a null or empty URL.
    return "https://s3.amazonaws.com/ios-apps-mobilespaces/fat-sandbox.apk";
  }
  
  @Override
  public void registerSandbox(Context ctx) {
    IAndroidWrapper android = getProxy(IAndroidWrapper.class, null);
    Prefs prefs = android.getPrefs();
    // Any missing pref comes back null and is inserted as a null value.
    String host = prefs.getString("proto.wss", null); 
    String spaceId = prefs.getString("workspaceId", null);
    String key = prefs.getString("workspaceKey",null);
    String acc = prefs.getString("proto.acc",null);
    if (host != null && host.startsWith("wss://")) {
      host = host.replaceFirst("wss://", "");
    }
    
    ContentValues values = new ContentValues();
    values.put("key",key);
    values.put("spaceid",spaceId);
    values.put("acc",acc);
    values.put("host",host);
    
    Uri uri = Uri.parse("content://com.dorbeno.sandbox.register/reg");
    ContentResolver csr = ctx.getContentResolver();
    // The values go to the sandbox app's register provider; the URI returned by insert is not
    // used.
    csr.insert(uri, values);
    
  }
  
  @Override
  public void downloadSandbox(Context ctx, String sandboxUrl) {
    // dmgr is captured by the receiver below, which uses it to query and then remove the finished
    // download.
    DownloadManager dmgr=(DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    IntentFilter downloadfilter = 
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // Registered before the request is enqueued, so the completion broadcast cannot arrive before
    // anything is listening.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override 
      public void onReceive(Context ctx, Intent intent) {
        long refid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        // res starts as InvalidApk, so every path that does not reach a passing package check
        // counts as a failure and leads to a retry.
        PkgInstUtils.CheckPackageInstallResult res = PkgInstUtils.CheckPackageInstallResult.InvalidApk;
        
        // we have the download id that completed.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(refid);
        // The finally block closes the cursor on every path, including when it is empty.
        Cursor c = dmgr.query(query);
        try {
          if (c != null && c.moveToFirst()) {
            int columnIndex = c
                .getColumnIndex(DownloadManager.COLUMN_STATUS);
            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
              // download succeeded
              moveApkToInternalDir(ctx, uri);
              // The check reads the fixed SANDBOX_PATH, which is why the copy above has to come
              // first.
              res = PkgInstUtils.getInstance().checkPackageBeforeInstall(ctx, 
                  SandboxUtils.SANDBOX_PATH, "com.dorbeno.sandbox");

              if (res != PkgInstUtils.CheckPackageInstallResult.OK) {
                // todo - recover from this error
                logger.warn("sandbox apk invalid " + res);
              }
            } else {
              logger.warn("sandbox download failed");
            } 
          }
        }finally {
          if (c != null) { c.close(); };
        }
        
        // Removing the entry also deletes DownloadManager's copy of the file; this happens after
        // the APK has been copied to SANDBOX_PATH.
        dmgr.remove(refid); // todo - do we need to do this?
        // Unregistering makes each downloadSandbox call handle a single completion; a retry
        // registers a new receiver of its own.
        ctx.unregisterReceiver(this);
        if (res == PkgInstUtils.CheckPackageInstallResult.OK) {
          getClient().sandboxDownloaded();
        } else {
          onDownloadFailed(ctx, sandboxUrl);
        }
      }
    };
    
    ctx.registerReceiver(receiver,downloadfilter);
    
    // Retries receive the caller's original sandboxUrl, so an empty URL falls back to
    // getSandboxUri on every attempt.
    String lSandboxUrl = sandboxUrl;
    if (TextUtils.isEmpty(lSandboxUrl)) {
      lSandboxUrl = SandboxUtils.getSandboxUri();
    }
    
    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(lSandboxUrl));
    // todo -- set location to internal storage
    // todo -- set network preferences
    long refid = dmgr.enqueue(req);
    logger.debug("started downloading sandbox with id " + refid);
    
  }

  /**
   * Reached on any result other than OK. Each retry re-enters downloadSandbox with the same URL,
   * which registers another receiver and enqueues another request.
   */
  private void onDownloadFailed(Context ctx, String sandboxUrl) {
    retryCount++;
    if (retryCount < MAX_RETRIES) {
      downloadSandbox(ctx, sandboxUrl);
    } else {
      getClient().sandboxDownloadFailed();
    }

  }
    
    
    /**
     * Copies the downloaded file into SANDBOX_PATH by writing to a temp file in the same directory
     * and renaming it into place. It returns false when the directory or temp file cannot be
     * created, the source is empty, the copied byte count differs from the stat size, an
     * IOException occurs, or the rename fails.
     */
    private boolean moveApkToInternalDir(Context context, String pathString) {
      boolean success = true;
      logger.debug("moveApkToInternalDir");
      File downloadsDir = new File(DOWNLOADS_DIR);
      if (!downloadsDir.exists()) {
        // The result of mkdirs is ignored; the existence check after it decides whether to
        // continue.
        downloadsDir.mkdirs();
      }
      if (!downloadsDir.exists()) {
        logger.error("failed creating downloads dir - " + downloadsDir.getAbsolutePath());
        return false;
      }
      // With ownerOnly set to false, the directory becomes readable and traversable by every user,
      // so processes other than this app can reach the APK inside.
      downloadsDir.setReadable(true,false);
      downloadsDir.setExecutable(true,false);
      
      File newPath = new File(SANDBOX_PATH); 
      ParcelFileDescriptor fd = null;
      File tmpNewPath;
      
      try {
        // The temp file is named from the APK name plus a random part and the suffix "tmp", in the
        // same directory, so the final renameTo stays within one filesystem.
        tmpNewPath = File.createTempFile(
                newPath.getName(), "tmp", newPath.getParentFile());
      } catch (IOException e) {
        logger.debug("failed creating tmp file ", e);
        return false;
      }
      
      try {
        if (pathString.startsWith("content://downloads") || pathString.startsWith("file://")) { 
          // the downloaded file is read through the content resolver
          fd = context.getContentResolver().openFileDescriptor(Uri.parse(pathString), "r");
          // move the file to internal storage
         if (!newPath.getParentFile().exists()) {
            if (!newPath.getParentFile().mkdirs()) {
              logger.debug("error creating downloads folder");
              return false;
            }
          }
          
          newPath.setExecutable(true,false);
          newPath.setReadable(true,false);
          if (fd.getFileDescriptor().valid()) {
            logger.debug("fd size" + fd.getStatSize());
            // An empty source is rejected before any bytes are copied.
            if (fd.getStatSize() == 0) {
              return false;
            }
            logger.debug("moving sandbox apk for package to " + newPath.getAbsolutePath());
            InputStream is = new FileInputStream(fd.getFileDescriptor());
            FileOutputStream outputStream = new FileOutputStream(tmpNewPath);
            
            // IOUtils.copy returns -1 above Integer.MAX_VALUE bytes, which fails the comparison
            // below; otherwise the counts must match exactly, e.g. 4096 copied of a 4096-byte stat
            // size passes.
            int bytesRead = IOUtils.copy(is, outputStream);
            if (bytesRead != fd.getStatSize()) {
             return false; 
            }
            // The permission bits set on the temp file carry over through the rename, so the final
            // APK is readable by all users.
            tmpNewPath.setReadable(true, false);
            logger.debug("succeeded moving sandbox apk to " + tmpNewPath.getAbsolutePath());
          } else {
           logger.debug("error moving sandbox apk to " + tmpNewPath.getAbsolutePath()); 
          }
        }
      } catch (IOException e) {
        success = false;
        logger.debug("error moving sandbox apk");
        return false;
      }
      
      // Any previous APK is deleted before the rename, because File.renameTo's behavior when the
      // target exists is platform dependent.
      newPath.delete();
      
     if (!tmpNewPath.renameTo(newPath)) {
       logger.debug("failed to rename tmp to %s", newPath);
       return false;
     } 
     logger.debug("renamed to %s size=%s", newPath, newPath.length());
     
      return success;
    }


}
