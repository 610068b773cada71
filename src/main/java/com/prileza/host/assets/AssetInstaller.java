package com.prileza.host.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.prileza.host.HostApplication;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public final class AssetInstaller {

    /**
     * Installs the bundled assets into the config directory if the application
     * reports a changed APK.
     * 
     * @param context current context needed to access resources.
     * @return true, if at least one asset was installed, otherwise false.
     * @see AssetInstaller#assetExists(AssetManager, String)
     */
    public static boolean installAssets(Context context) {
        // Assets are copied only when the application reports a changed APK, so unchanged installs
        // keep any edited config files.
        if (HostApplication.hasApkChanged("com.prileza.host.b.a", context)) {
            // All three steps run with no short-circuit, so every asset is tried even after an
            // earlier one fails.
            boolean configFileFlag = AssetInstaller.installAsset(context, "host.xml");            
            boolean licenseFileFlag = AssetInstaller.installAsset(context, "host.lic");            
            boolean optionalFlag = AssetInstaller.installOptAssets(context);
            if (licenseFileFlag || configFileFlag || optionalFlag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs a single asset.
     * 
     * @param context Current context.
     * @param assetName the name of the asset to be installed
     * @return true, if written successfully, otherwise false
     * 
     * @see AssetInstaller#assetExists(AssetManager, String)
     * @see AssetInstaller#copyAsset(AssetManager, String, String)
     */
    private static boolean installAsset(Context context, final String assetName) {

        
        Resources res = context.getResources();
        AssetManager assetMgr = res.getAssets();

        // A missing asset counts as not installed; it is not an error.
        if (!assetExists(assetMgr, assetName)) {
            return false;
        }

        try {
            // make sure the config dir exists
            File configDir = new File(AppDirs.getSdcardConfigPath(null));
            // A failed mkdirs is not checked; the copy below then fails and returns false.
            if (!configDir.isDirectory()) {
                configDir.mkdirs();
            }
        } catch (SecurityException e) {
            WLog.w("InsallAssets: failed to create config directory: "
                    + e.getMessage());
        }

        String dstPath = AppDirs.getSdcardConfigPath(assetName);
        return copyAsset(assetMgr, assetName, dstPath);
    }

    /**
     * Checks, that an asset exists.
     * 
     * @param assetMgr current asset manager.
     * @param assetName name of the asset that exists or not
     * @return true, if an asset with the given name exists, otherwise false
     */
    private static boolean assetExists(AssetManager assetMgr, String assetName) {
        try {
            // Only the asset root is listed, so assets in subfolders are never found.
            List<String> list = Arrays.asList(assetMgr.list(""));
            return list.contains(assetName);
        } catch (IOException e) {
            WLog.w("InstallAssets: failed to list assets: " + e.getMessage());
        }
        return false;
    }


    /**
     * Copies an asset from assets directory to the target path.
     * 
     * @param assetMgr current asset manager to access assets.
     * @param assetName name of the asset.
     * @param path place where the asset should be installed.
     * @return true if copied successfully, otherwise false.
     */
    private static boolean copyAsset(AssetManager assetMgr, final String assetName, final String path) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = assetMgr.open(assetName);
            // Overwrites an existing file at the target path without backup.
            fos = new FileOutputStream(path);
            copyStream(is, fos);
        } catch (IOException e) {
            WLog.w("InstallAssets: copy '" + assetName + "' failed: " + e.getMessage());
            // The finally block still closes both streams before this result reaches the caller.
            return false;
        } finally {
            closeInputStream(is);
            closeOutputStream(fos);
        }
        // A failure in flush or close is only logged, so true may be returned for a file that was
        // not fully written.
        WLog.v("InstallAssets: '" + assetName + "' + successfully installed to '" + path + "'");
        return true;
    }
    

    /**
     * Copies a stream flow from input stream to output stream.
     *
     * @param in
     *            input stream
     * @param out
     *            output stream
     * @throws IOException
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        final int bufsiz = 4096;
        byte[] buffer = new byte[bufsiz];
        while (true) {
            // read may return fewer bytes than the buffer holds; only len bytes are written each
            // pass, and -1 ends the copy.
            int len = in.read(buffer);
            if (len == -1) {
                break;
            }
            out.write(buffer, 0, len);
        }
    }
    
    /**
     * Closes the given InputStream.
     * 
     * @param is
     *            InputStream which needs to be closed.
     */
    private static void closeInputStream(InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                WLog.v("InstallAssets: close input failed " + e.getMessage());
            }
        }
    }
    
    /**
     * Closes the given OutputStream.
     * 
     * @param fos
     *            OutputStream which needs to be closed.
     */
    private static void closeOutputStream(OutputStream fos) {
        if (null != fos) {
            try {
                // The flush error shares this catch with close, so close is skipped if flush
                // throws.
                fos.flush();
                fos.close();
            } catch (IOException e) {
                WLog.v("InstallAssets: close output failed " + e.getMessage());
            }
            
        }
    }
    
    /**
     * Installs all optional assets starting with 'opt.' prefix.
     * 
     * @param context current context.
     * @return true, if at least one optional asset was installed, otherwise false.
     */
    private static boolean installOptAssets(Context context) {
        boolean ret = false;
        
        Resources res = context.getResources();
        AssetManager assetMgr = res.getAssets();
        String[] assets;
        try {
            assets = assetMgr.list("");
        } catch (Exception e) {
            WLog.v("InstallAssets: failed to get list: " + e.getMessage());
            return ret;
        }
              
        for (String assetName : assets) {
            if (null != assetName) {
                // Matches names such as "opt.x" that begin with the prefix; each one is installed
                // under its own name.
                if (assetName.startsWith("opt.")) {
                    // The |= keeps every asset installing, and the result is true if any one of
                    // them succeeded.
                    ret |= installAsset(context, assetName);
                }
            }
        }
        
        return ret;
    }

}
