/*
 * Loads the native app-check library and runs its integrity check through JNI. The caller sets
 * domain, app id, version and live-update mode with setXASContext, then calls checkApp. checkApp
 * records the SDK level and calls loadXAS, which in live-update mode first has
 * copyLibraryToPrivate place a versioned copy of the library in the app's files folder and loads
 * that copy. Otherwise it deletes any such copy and loads the packaged library. The APK, library
 * and crypto-library paths found along the way are passed to the native CheckApp.
 * getCheckSecureSessioinUrl, getAppId and getAppver supply CheckSecureSession with its request.
 */
package com.nortevia.xas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XecureAppShield {

	/**
	 * XecureAppShield 객체
	 */
	private static XecureAppShield xasInstance = new XecureAppShield();
	
	/**
	 * SO Live Update boolean
	 *
	 * @true	=> android library private copy on
	 * @false	=> android library private copy off
	 */
	private boolean SO_LIVE_UPDATE = true;
	
	/**
	 * The domain is joined to paths with no separator, so a domain ending in "/" gives
	 * domain/jsp/checkSecureSession.jsp and domain/xasservice.do.
	 */
	private String XAS_DOMAIN = null;
	
	private String XAS_APP_ID = null;
	
	private String XAS_APP_VER = null;
	
	/**
	 * 에러코드 관련 상수
	 */
	public final int SUCCESS_CODE = 0;
	
	public final int UPDATE_CODE = -1;
	
	public final int ROOTED_KERNEL_STATUS = 1;
	
	public boolean UPDATE_RESULT = false;
	
	public boolean LOGIN_SUCCESS = false;
	
	public boolean SHOW_RESULT = false;
	
	/**
	 * libraries path on android app
	 */
	public final String COPY_PATH = "/files";
	
	/**
	 * library temp path on android app
	 */
	public final String TEMP_PATH = "/temp";
	
	/**
	 * library file name
	 */
	public final String LIB_NAME = "libXAS_jni.so";
	
	/**
	 * library version file name
	 */
	public final String LIB_VERSION = "library.properties";
	
	/**
	 * flag xas library is loaded
	 */
	private boolean mLoadLibrary = false;
	
	/**
	 * session id
	 */
	private int nSID = 0; 
	
	/**
	 * token
	 */
	private String strToken;
	
	/**
	 * so update url
	 */
	private String soUpdateUrl;	
	
	// app 식별에 사용할 phone number
	private String mPhone_number = null;
	// app 식별에 사용할 phone imei
	private String mPhone_imei = null;
	// app 식별에 사용할 identifer
	private String mIdentifier = null;
	
	/**
	 * These three paths are filled by loadXAS and read only when checkApp calls the native
	 * CheckApp.
	 */
	private String mAPKPath;
	
	private String mSOPath;
	
	private String mCMVPPath;
	
	/**
	 * This stays 0 until checkApp sets it, and both getSOPath and copyLibraryToPrivate compare
	 * against it.
	 */
	private int mSDKVersion;
	
	private String identifier;
	
	/**
	 * Passed unchanged to the native CheckApp; 1 selects SHA1 and 2 selects SHA256, which is also
	 * the default.
	 */
	private int mHashID = 2;
	private boolean mBase64Enable = false;

	/**
	 * create xecure app shield object (singleton object)
	 *
	 */
	private XecureAppShield() {		
	}

	/**
	 * get xecure app shield object
	 *
	 * @return
	 */
	public static synchronized XecureAppShield getInstance() {
		// The method is synchronized, but the instance already exists, so it only returns the
		// shared object.
		return xasInstance;
	}

	/**
	 * set xas context information
	 * @param pDomain
	 * @param pAppId
	 * @param pAppver
	 * @param pIsLiveUpdateOn
	 */
	public void setXASContext(String pDomain, String pAppId, String pAppver, boolean pIsLiveUpdateOn){
		// Must be called before checkApp, because checkApp builds the service address and app info
		// from these fields.
		XAS_DOMAIN	= pDomain;
		XAS_APP_ID	= pAppId;
		XAS_APP_VER	= pAppver;
		SO_LIVE_UPDATE = pIsLiveUpdateOn;
	}

	public void setHashFunction(HashType hashtype) {
        
        // Any HashType other than SHA1 falls back to 2, and a null argument makes the switch throw
        // NullPointerException.
        switch (hashtype) {
            case SHA1:
                mHashID = 1;
                break;
                
            case SHA256:
                mHashID = 2;
                break;
                
            default:
                mHashID = 2;
                break;
        }
    }
	
	/**
	 * load xas so library
	 *
	 * @param pContext
	 * @param pUseLiveUpdate
	 */
	private boolean loadXAS(Context pContext, boolean pUseLiveUpdate) {
		
		// return variable
		boolean aResult = false; 
		
		// xas so library path
		String aLibraryPath = null;
		
		// previously copied xas so library file
		File aFilesLibrary = null;

		// copy library to private folder when live update is on
		if (pUseLiveUpdate) {
			// The copy runs before anything is loaded, so the newest library file is in place when
			// System.load reads it.
			aLibraryPath = copyLibraryToPrivate(pContext);
		}
		
		try {

			/* XecureCrypto 먼저 load */
			System.loadLibrary("XecureCrypto");
			
			// set so copied path
			mCMVPPath = getSOPath(pContext) + "/" + "libXecureCrypto.so";
			
			// @LiveUpdate on : 사용자의 공간에 so를 복사한 후 load
			if (pUseLiveUpdate) {
				
				// aLibraryPath !=null mean complete to copying library
				if (aLibraryPath != null) {
					
					// so has been loaded?
					if (!mLoadLibrary) {
						// mLoadLibrary guards against loading a second time in the same process;
						// later calls reuse the library loaded first and keep its mSOPath.
						System.load(aLibraryPath);
						mLoadLibrary = true;
						mSOPath = aLibraryPath;
					}					
				} else {
					Log.d("XecureAppShield", "library copy process failed!");
					// nothing to check with unless an earlier call loaded the library
					return mLoadLibrary;
				}
				
			// @Live Update off : default location so file	
			} 
			else {

				// check previous file library file
				aFilesLibrary = new File(pContext.getApplicationInfo().dataDir
						+ COPY_PATH + "/" + LIB_NAME);

				// delete previous file library 
				if (aFilesLibrary.exists()) {
					// Removing the private copy means that if live update is switched back on,
					// copyLibraryToPrivate finds no library and takes its fresh-copy branch.
					aFilesLibrary.delete();
				}
				
		        // Loads by library name from the app's packaged native library folder, which
		        // getSOPath also reports.
		        System.loadLibrary("XAS_jni");
		        
		        // 복사를 하지 않고 load 했을때 mSoPath Set
		        mSOPath = getSOPath(pContext) + "/" + LIB_NAME;
			}
			
			// This stays null if the package lookup fails, and aResult is still true, so checkApp
			// may pass a null APK path.
			mAPKPath = getAPKPath(pContext);
			aResult = true;
		} catch (SecurityException aException) {
			aResult = false;
			Log.d("XecureAppShield",
					"security exception occurred. loading library failed.");
		} catch (UnsatisfiedLinkError aException) {
			aResult = false;
			Log.d("XecureAppShield",
					"unsatisfied link error. loading library failed.");
		} catch (Exception aException) {
			aResult = false;
			Log.d("XecureAppShield",
					"Exception occurred. loading library failed.");
		}
		
		return aResult;
		
	}

	/**
	 * copy library files to application private folder
	 *
	 * @param pContext
	 */
	private String copyLibraryToPrivate(Context pContext) {

		// file selector
		BufferedInputStream aBufferedInputStream = null;

		// file stream
		BufferedOutputStream aBufferedOutputStream = null;
				
		// asset file object
		AssetManager aAssetManager = null;

		// copy file setting 용 file object
		File aFile = null;

		// copy result file object
		File aCopyFile = null;

		// properties object	
		Properties aVersionProperties = null;

		// so version property	
		String aLatestVersion = null;

		// property version for file copy
		String aCurrentVersion = null;
		
		// gain context's asset manager
		aAssetManager = pContext.getResources().getAssets();

		// Reading the version asset comes first; if it throws, aCopyFile is never assigned and the
		// method returns null, which loadXAS treats as a failed copy.
		try {

			//	create input stream
			aBufferedInputStream = new BufferedInputStream(
					aAssetManager.open(LIB_VERSION));
			
			// create property object
			aVersionProperties = new Properties();
			
			// get latest version
			aVersionProperties.load(aBufferedInputStream);
			// This is null if the asset has no so.version key.
			aLatestVersion = aVersionProperties.getProperty("so.version");
			 
			// memory release
			aBufferedInputStream.close();
			
		  	aCopyFile = new File(pContext.getApplicationInfo().dataDir
					+ COPY_PATH);

			// check previous copy library file  
			if (!aCopyFile.exists()) {
				aCopyFile.mkdirs();
			}
			
			// Both the library and its version file live directly in dataDir/files.
			File aCopyLib = new File(aCopyFile.getPath(), LIB_NAME);
			File aCopyLibVersion = new File(aCopyFile.getPath(), LIB_VERSION);
			
			/**
			 * Check the library file in the program folder 
			 * And if the library file of the program folder doesn't exist, copy the library(Latest) file to the program folder 
			 */
			
			
			
			// check xas so library exists on file system
			if (!aCopyLib.exists()
                    || !aCopyLibVersion.exists()) {

                // API 9 or above: copy from the native library folder, otherwise from the package assets
                if (mSDKVersion >= Build.VERSION_CODES.GINGERBREAD) {
                    // From API 9 the source is the installed library in nativeLibraryDir, so the
                    // copy matches what the package installed.
                    copyFile(new FileInputStream(getSOPath(pContext) + "/" + LIB_NAME),
                            aCopyLib.getPath());
                } else {
                    copyFile(aAssetManager.open(LIB_NAME),
                            aCopyLib.getPath());
                }
                
                // If copyFile throws, this step is skipped and the version file is not written, so
                // a missing version file makes the next call repeat the copy.
                aBufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(aCopyLibVersion));
				
				// This reuses the Properties loaded from the asset, so the stored version is
				// always the packaged one.
				aVersionProperties.setProperty("so.version", aLatestVersion);
				aVersionProperties.store(aBufferedOutputStream, null);
				aBufferedOutputStream.close();
			} 
			else {
				// temp live update
				aFile = new File(aCopyFile.getPath() + TEMP_PATH);
				// A staged library in files/temp takes priority: it replaces the copy without
				// touching the version file, and the temp folder is then removed.
				if (aFile.exists()) {
					copyFile(
							new FileInputStream(new File(aFile, LIB_NAME)),
							aCopyLib.getPath());	
					deleteFolder(aFile);
				} else {
					// compare so version
					aBufferedInputStream = new BufferedInputStream(
							new FileInputStream(aCopyLibVersion));

					// property load
					aVersionProperties.load(aBufferedInputStream);

					// read so version
					aCurrentVersion = aVersionProperties.getProperty("so.version");

					// close IO stream
					aBufferedInputStream.close();
					
					// if latest version's is larger than current so version, copy and update files
					if (isNewerVersion(aLatestVersion, aCurrentVersion)) {		
						
                        // API 9 or above: copy from the native library folder, otherwise from the package assets
                        if (mSDKVersion >= Build.VERSION_CODES.GINGERBREAD) {
                            copyFile(new FileInputStream(getSOPath(pContext) + "/" + LIB_NAME),
                                    aCopyLib.getPath());
                        } else {
                            copyFile(aAssetManager.open(LIB_NAME),
                                    aCopyLib.getPath());
                        }
                        
						// create buffered output stream
						aBufferedOutputStream = new BufferedOutputStream(
								new FileOutputStream(aCopyLibVersion));
						
						// store new property version
						aVersionProperties.setProperty("so.version", aLatestVersion);
						// The version file is rewritten only after the library copy succeeds, for
						// example from 1.9 to 1.10.
						aVersionProperties.store(aBufferedOutputStream, null);
						
						// memory release
						aBufferedOutputStream.close();
						
						// logging
						Log.d("XecureAppShield", "[ xas library updated as latest version ]");	
					} 
				}
			}

		} catch (IOException aException) {
			Log.d("XecureAppShield",
					"IO exception occurred. Copy library failed.");
		} catch (Exception aException) {
			Log.d("XecureAppShield",
					"Exception occurred. Copy library failed.");
		}

		// copy folder was never set up
		if (aCopyFile == null) {
			return null;
		}

		// loadXAS passes this absolute path to System.load.
		return aCopyFile.getPath() + "/" + LIB_NAME;
	}
	
	/**
	 * 파일 복사
	 *
	 * @param file
	 * @param target
	 * @throws IOException
	 */
	private void copyFile(InputStream file, String target) throws IOException {
		
		// replace the target, never overwrite it: it may be the loaded library
		new File(target).delete();

		// open target stream
		FileOutputStream fos = new FileOutputStream(target);	
		BufferedInputStream bis;

		// read buffer
		int bytesRead = 0;
		// Each read moves at most 1024 bytes, and only the bytesRead count is written, so the
		// final partial chunk is not padded.
		byte[] buffer = new byte[1024];

		try {
			bis = new BufferedInputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			while ((bytesRead = bis.read(buffer, 0, 1024)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			bos.close();
			bis.close();
		} finally {
			fos.close();
			file.close();
		}
	}

	/**
	 * compare versions part by part, so that 1.10 is newer than 1.9
	 */
	private boolean isNewerVersion(String pLatest, String pCurrent) {
		// For example, "1.10" against "1.9" splits into [1,10] and [1,9]; the first parts tie and
		// 10 > 9 gives true. A part that is not a number throws NumberFormatException, which
		// copyLibraryToPrivate's catch absorbs.
		String[] aLatest = pLatest.trim().split("\\.");
		String[] aCurrent = pCurrent.trim().split("\\.");
		// A missing part counts as 0, so "2" and "2.0" are equal.
		for (int i = 0; i < Math.max(aLatest.length, aCurrent.length); i++) {
			int aLatestPart = i < aLatest.length ? Integer.parseInt(aLatest[i]) : 0;
			int aCurrentPart = i < aCurrent.length ? Integer.parseInt(aCurrent[i]) : 0;
			if (aLatestPart != aCurrentPart) {
				return aLatestPart > aCurrentPart;
			}
		}
		// Equal versions return false, so an unchanged library is not copied again.
		return false;
	}

	/**
	 * Deletes depth-first, because File.delete only removes a directory once it is empty; the
	 * returned value is whether the top folder itself was removed.
	 */
	private boolean deleteFolder(File pTargetFolder) {
		
		File[] aChildFile = null;
		int aSize = 0;
		
		aChildFile = pTargetFolder.listFiles();
		aSize = aChildFile.length;
		if (aSize > 0) {
			for (int i = 0; i < aSize; i++) {
				if (aChildFile[i].isFile()) {
					aChildFile[i].delete();
				} else {
					deleteFolder(aChildFile[i]);
				}
			}
		}
		return pTargetFolder.delete();
	}
	
	private String getAPKPath(Context pContext) {
		
		String aResult = null;
		
		PackageManager pm = pContext.getPackageManager();
		try{
            ApplicationInfo ai = pm.getApplicationInfo(pContext.getApplicationContext().getPackageName(), 0);
		    // publicSourceDir is the path of the installed APK that the native check reads.
		    aResult = ai.publicSourceDir;
		} catch (PackageManager.NameNotFoundException aException) {
			Log.d("XecureAppShield", "Name Not Found exception occurred.");
		} catch (Exception  aException) {
			Log.d("XecureAppShield", "Exception occurred.");
		}
		
		return aResult;
	}

	/**
	 * SO Path 반환
	 * @param pContext
	 * @return
	 */
	private String getSOPath(Context pContext){
		/**
		 * 안드로이드 버전이 2.3이상일때만 so파일의 경로를 늘리도록
		 */
		if(mSDKVersion >= Build.VERSION_CODES.GINGERBREAD) {
			// nativeLibraryDir exists only from API 9 onwards, so older devices get null here.
			return pContext.getApplicationInfo().nativeLibraryDir;
		} else {
			return null;
		}
		
	}
	
	/**
	 * load the xas library and run the native app check
	 * 
	 * @param pContext
	 */
	public int checkApp(Context pContext){

		int aResult = 0;
		// This must be set before loadXAS, which reads mSDKVersion through getSOPath and
		// copyLibraryToPrivate.
		mSDKVersion = Build.VERSION.SDK_INT;
		
		// success load library
		if (loadXAS(pContext, SO_LIVE_UPDATE)) {
			try	{
				if(mSDKVersion >= Build.VERSION_CODES.GINGERBREAD)
				{
					// appInfo joins id and version with "|", for example "demo|1.0"; from API 9
					// the library and crypto-library paths are passed as well.
					aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, mHashID, mBase64Enable); 			
				}
				else
				{
					// Below API 9 there is no native library folder, so the variant without
					// library paths is used.
					aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mHashID, mBase64Enable); 
				}
			} catch (Exception aException) {
				Log.d("XecureAppShield", "CheckApp Error");
				// A thrown exception and a failed load both return -100, so callers cannot tell
				// them apart by this value.
				aResult = -100;
			}
		} else {
			aResult = -100;
		}
		
		return aResult;
	}
	
	/**
	 * Follows exactly the same load-and-check path as checkApp(Context).
	 */
	public int checkApp(Context pContext, String pIdentifier){

		int aResult = 0;
		mSDKVersion = Build.VERSION.SDK_INT;
		
		// success load library
		if (loadXAS(pContext, SO_LIVE_UPDATE)) {
			try	{
				if(mSDKVersion >= Build.VERSION_CODES.GINGERBREAD)
				{
					aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mSOPath, mCMVPPath, mHashID, mBase64Enable); 			
				}
				else
				{
					aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID + "|" + XAS_APP_VER, mAPKPath, mHashID, mBase64Enable); 
				}
			} catch (Exception aException) {
				Log.d("XecureAppShield", "CheckApp Error");
				aResult = -100;
			}
		} else {
			aResult = -100;
		}
		
		return aResult;
	}

	public String getAppId() {
		return XAS_APP_ID;
	}

	public String getAppver() {
		return XAS_APP_VER;
	}
	
	public String getCheckSecureSessioinUrl() {
		
		if (XAS_DOMAIN == null) {
			// Returning null lets the caller detect a missing setXASContext call before building a
			// request.
			return null;
		} else {
			return XAS_DOMAIN + "jsp/checkSecureSession.jsp";
		}
		
	}
		
	public String getXASDomain() {
		return XAS_DOMAIN;
	}

	public String getSID() {
		// The value is formatted as eight upper-case hex digits, so 255 becomes "000000FF".
		return String.format("%08X", nSID);
	}

	public String getToken() {
		return strToken;
	}
	
	public String getUpdateURL() {
		return XAS_DOMAIN+soUpdateUrl;
	}

	/**
	 * These methods are bound from the library loaded by loadXAS; calling one before a successful
	 * load throws UnsatisfiedLinkError.
	 */
	public native int SOUpdate(String soUrl);
	private native int CheckApp(String domain, String appInfo, String apkPath, int hashId, boolean base64Enable);
	private native int CheckApp(String domain, String appInfo, String apkPath, String soPath, String cmvpPath, int hashId, boolean base64Enable);
	public native String GetErrorMsg(int errorcode);
}
