/*
 * Runs a chain of asynchronous steps. Each pending package is downloaded in turn into the
 * delete_me directory, then each downloaded archive is checked and unzipped beside its target, and
 * PostInstallTask swaps it in and moves on to the next one. Control passes through listener
 * callbacks: onCompleted starts the next download or the install phase, and onError hands each
 * finished extraction to PostInstallTask. Fields are package-visible because PostInstallTask reads
 * and updates them, and the cancelled flag is checked at each hop.
 */
package com.ralnono.lbs.common.init;

import android.app.Activity;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.net.DownloadListener;
import com.ralnono.lbs.common.net.DownloadTask;
import com.ralnono.lbs.common.utils.FileUtils;
import com.ralnono.lbs.common.utils.HashUtils;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.archive.UnzipListener;
import com.ralnono.lbs.common.utils.archive.UnzipTask;
import com.ralnono.lbs.common.utils.threading.ICancelable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.ZipFile;

/**
 * Download, extract and deploy a package in background
 */
class PackageUpdater implements DownloadListener, UnzipListener, ICancelable
{
	Activity activity = null;
	
	IInitListener listener = null;
	
	String dataDirPath = null;

	private Stack<Package> pendingPackages = null;
	/**
	 * Packages whose download succeeded. The install phase pops the first one, and PostInstallTask
	 * pops the rest.
	 */
	Stack<Package> installedPackages = null;

	/**
	 * Old data directories and failed temporary extractions, removed by deleteOldFiles after the
	 * last package is handled.
	 */
	ArrayList<File> filesToDelete = null;
	
	Package currentPackage = null;

	String deleteMeDirPath = null;
	
	/**
	 * Extraction goes into tmpFile, named <target>_tmp_<seconds>, which PostInstallTask renames
	 * onto targetFile.
	 */
	File tmpFile;
	File targetFile;
	
	File leftoverFile = null;

	/**
	 * downloadedSize sums the sizes of finished packages, so download progress is downloadedSize
	 * plus the current task's bytes, over totalSize.
	 */
	private long totalSize = 0;
	private long downloadedSize = 0;
	
	/**
	 * Install progress works the same way, using entry counts of the zip archives instead of
	 * bytes.
	 */
	private int totalFileCount = 0;
	int installedFileCount = 0;

	private DownloadTask downloadTask = null;
	private UnzipTask installTask = null;

	/**
	 * Volatile because cancel writes it while the install and post-install threads read it.
	 */
	volatile boolean cancelled;

	public PackageUpdater(Activity aActivity, IInitListener aListener)
	{
		super();

		this.activity = aActivity;
		this.listener = aListener;

		// All downloads and old data are staged under <external storage>/delete_me, and mkdirs
		// creates that directory if it is absent.
		deleteMeDirPath = InitProvider.getInstance().getExternalStoragePath() + "/" + "delete_me";
		new File(deleteMeDirPath).mkdirs();
	}

	/**
	 * Begins the installation of the specified packages
	 * 
	 * @param aPackageList
	 *            List of the selected packages
	 * @param aDataDirPath
	 *            Path to the data dir
	 */
	public void start(Stack<Package> aPackageList, String aDataDirPath)
	{
		cancelled = false;

		// The caller's stack is used directly, so packages are popped from it.
		pendingPackages = aPackageList;
		dataDirPath = aDataDirPath;

		startDownload();
	}

	@Override
	public void cancel(boolean aInterruptIfRunning)
	{
		// The flag is set first so that callbacks arriving later see it. The unzip task is only
		// flagged, never interrupted. The listener is told of the cancel and then dropped, so
		// later callbacks skip it.
		cancelled = true;

		if (downloadTask != null)
		{
			downloadTask.cancel(aInterruptIfRunning);
		}

		if (installTask != null)
		{
			installTask.cancel(false);
		}

		if (listener != null)
		{
			listener.onDataUpdateDone(false, new RalnonoError("CANCELERR", ""));
		}

		listener = null;
	}

	private void startDownload()
	{
		Log.d("RALNONO_API_COMMON_PACKAGE_UPDATER", "Starting package download");

		// With a null or empty list, the listener is told of success at once with XMLLNO, the code
		// this class treats as success.
		if (pendingPackages != null && pendingPackages.size() > 0)
		{
			downloadedSize = 0;
			for (Package aPackage : pendingPackages)
			{
				totalSize += aPackage.getSize();
			}

			installedPackages = new Stack<Package>();
			// Packages pop from the top of the stack, so the last one pushed downloads first.
			currentPackage = pendingPackages.pop();

			downloadTask = new DownloadTask(this);
			downloadTask.execute(currentPackage.getUrl(), deleteMeDirPath + "/" + currentPackage.getFileName(), currentPackage.getMD5());
		}
		else if (listener != null)
		{
			listener.onDataUpdateDone(true, new RalnonoError("XMLLNO", ""));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnono.lbs.common.net.DownloadListener#onDownloadProgress(long, long)
	 */
	@Override
	public void onDownloadProgress(long aBytesDone, long aBytesTotal)
	{
		if (listener != null)
		{
			listener.onPackageUpdateProgress(currentPackage.getType(), true, downloadedSize + aBytesDone, totalSize);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnono.lbs.common.net.DownloadListener#onCompleted(com.ralnono.lbs.common.RalnonoError)
	 */
	@Override
	public void onCompleted(RalnonoError aError)
	{
		// XMLLNO means success. A failed download is skipped but still added to downloadedSize, so
		// progress keeps moving: with packages of 100 and 300 bytes, the second reports 100 plus
		// its bytes done, out of 400.
		boolean result = "XMLLNO".equals(aError.getCode());

		downloadedSize += currentPackage.getSize();

		// If the run was cancelled or has no activity, it ends here and the listener gets the
		// download's own error.
		if (activity != null && !cancelled)
		{
			if (result)
			{
				// Package downloaded
				installedPackages.push(currentPackage);
			}

			if (pendingPackages.size() > 0)
			{
				currentPackage = pendingPackages.pop();

				downloadTask = new DownloadTask(this);
				downloadTask.execute(currentPackage.getUrl(), deleteMeDirPath + "/" + currentPackage.getFileName(), currentPackage.getMD5());
			}
			else
			{
				// After the last download, install starts even if some downloads failed.
				installPackages();
			}
		}
		else if (listener != null)
		{
			Log.d("RALNONO_API_COMMON_PACKAGE_UPDATER", "onDownloadFinished but no package downloaded");
			listener.onDataUpdateDone(false, aError);
		}
	}

	/**
	 * Begins the installation of all downloaded packages
	 */
	private void installPackages()
	{
		Log.d("RALNONO_API_COMMON_PACKAGE_UPDATER", "Starting package installation");

		// Counting archives and checking MD5 sums read files, so this work runs on a new thread.
		// The unzip itself is posted to the UI thread in installPackage.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{				
				if (installedPackages != null && installedPackages.size() > 0)
				{
					installedFileCount = 0;

					for (Package aPackage : installedPackages)
					{
						ZipFile zipFile = null;
						try
						{
							zipFile = new ZipFile(deleteMeDirPath + "/" + aPackage.getFileName());
							// An archive that cannot be opened adds nothing to totalFileCount and
							// is only logged.
							totalFileCount += zipFile.size();
						}
						catch (IOException e)
						{
							Log.d("Unzip", "Unable to count files in " + aPackage.getFileName(), e);
						}
						finally
						{
							try
							{
								if (zipFile != null)
								{
									zipFile.close();
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}

					filesToDelete = new ArrayList<File>();
					currentPackage = installedPackages.pop();
					// The package installs into <data dir>/<type dir> from its archive in
					// delete_me.
					installPackage(dataDirPath + "/" + currentPackage.getType().getDirName(), deleteMeDirPath + "/" + currentPackage.getFileName(), currentPackage.getMD5(),
								currentPackage.getType());
				}
				else if (listener != null)
				{
					Log.d("RALNONO_API_COMMON_PACKAGE_UPDATER", "beginInstall no package to install");
					// Reached when every download failed.
					listener.onDataUpdateDone(false, new RalnonoError("NOPACKDL", ""));
				}
			}
			
		}).start();

	}

	/**
	 * Install the specified package
	 * 
	 * @param aTargetPath
	 *            Path to which the package must be installed
	 * @param aSource
	 *            Path to the downloaded archive
	 * @param aMD5
	 *            Expected MD5 sum for the file
	 * @param aType
	 *            Package type
	 */
	final void installPackage(String aTargetPath, String aSource, String aMD5, EPackageType aType)
	{
		if (cancelled)
		{
			return;
		}

		final File target = new File(aTargetPath);
		final File downloaded = new File(aSource);
		boolean goOn = true;
		RalnonoError result = new RalnonoError("XMLLNO", "");

		// Install is refused on an MD5 mismatch or an UNKNOWN type, and a null MD5 skips the
		// check. Either refusal goes through onError, so PostInstallTask still counts files and
		// moves on to the next package.
		if (aMD5 != null && !cancelled)
		{
			if (!HashUtils.matchesDigest(downloaded, HashUtils.hexToBytes(aMD5)))
			{
				goOn = false;
				Log.d("Package", "Unable to install package : bad md5 sum");
				result = new RalnonoError("MD5ERR", R.string.ralnono_common_error_wrong_md5);
			}
		}
		if (aType == EPackageType.UNKNOWN)
		{
			goOn = false;
			Log.d("Package", "Unable to install package : unknown package type");
			result = new RalnonoError("UNKWNTYPERR", R.string.ralnono_common_error_bad_package_type);
		}

		if (goOn && !cancelled)
		{
			tmpFile = new File(target.getPath() + "_tmp_" + (System.currentTimeMillis()/1000));			
			targetFile = target;
			
			if (activity != null)
			{
				// UnzipTask is created and run on the UI thread. The flag is checked again because
				// a cancel may arrive between posting and running.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!cancelled)
						{
							installTask = new UnzipTask(PackageUpdater.this);
							installTask.execute(downloaded, tmpFile);
						}
					}
				});
			}
		}
		else
		{
			onError(result);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnono.lbs.common.utils.archive.UnzipListener#onProgress(long, long)
	 */
	@Override
	public void onProgress(long aBytesDone, long aBytesTotal)
	{
		if (listener != null)
		{
			// Progress is the entries of finished archives plus the current task's count, over the
			// total entry count. With archives of 10 and 20 entries and the second at 5, it
			// reports 15 of 30. If no archive could be counted, it falls back to the task's own
			// total.
			listener.onPackageUpdateProgress(currentPackage.getType(), false, installedFileCount + aBytesDone, totalFileCount > 0 ? totalFileCount : aBytesTotal);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnono.lbs.common.utils.archive.UnzipListener#onError(com.ralnono.lbs.common.RalnonoError)
	 */
	@Override
	public void onError(RalnonoError aError)
	{
		// PostInstallTask treats an XMLLNO code as a successful extraction and any other code as a
		// failure. Its renames and counting run on a new thread.
		new Thread(new PostInstallTask(this, aError)).start();
	}

	/**
	 * Deletes all old files asynchronously with a low priority.
	 */
	final void deleteOldFiles()
	{
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (File file : filesToDelete)
				{
					boolean result = FileUtils.deleteRecursive(file);
					Log.d("Package", "Deleted " + file.getPath() + " : " + result);
				}
			}
		});
		// Minimum priority lets the deletion of old data trees yield to other work.
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}
}
