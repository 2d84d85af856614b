/*
 * Finishes one package after extraction on its own thread. It adds the archive's entry count to
 * install progress, then swaps the extracted directory into place on success or marks the
 * temporary one for deletion on failure. It then installs the next package, or after the last one
 * starts cleanup and reports the outcome on the UI thread. It works directly on the updater's
 * package-visible fields.
 */
package com.ralnono.lbs.common.init;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

class PostInstallTask implements Runnable
{
	final PackageUpdater updater;

	private final RalnonoError error;
	
	PostInstallTask(PackageUpdater aUpdater, RalnonoError aError)
	{
		this.updater = aUpdater;
		this.error = aError;
	}

	@Override
	public void run()
	{
		if (!updater.cancelled)
		{
			final boolean result = "XMLLNO".equals(error.getCode());
			
			ZipFile zipFile = null;
			try
			{
				zipFile = new ZipFile(updater.deleteMeDirPath + "/" + updater.currentPackage.getFileName());
				// The count is added whether or not extraction succeeded, so progress still
				// reaches the total after a failure.
				updater.installedFileCount += zipFile.size();
			}
			catch (IOException e)
			{
				Log.d("Unzip", "Unable to count files after install, in " + updater.currentPackage.getFileName(), e);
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
			
			if (result)
			{
				Log.d("Package", "renaming old data");

				File deleteMeDir = new File(InitProvider.getInstance().getExternalStoragePath() + "/" + "delete_me");
				deleteMeDir.mkdirs();
				
				// The current data directory is moved aside to delete_me/<name>_old_<seconds>
				// first, so the extracted tmpFile can be renamed onto the freed target path.
				File oldFile = new File(deleteMeDir.getPath() + "/" + updater.targetFile.getName() + "_old_" + (System.currentTimeMillis()/1000));
				updater.targetFile.renameTo(oldFile);
				
				Log.d("Package", "setting new data");
				updater.tmpFile.renameTo(updater.targetFile);
				
				updater.filesToDelete.add(oldFile);
			}
			else
			{
				// On failure the partial extraction is queued for deletion, and the existing data
				// stays in place.
				if (updater.tmpFile != null)
				{
					updater.filesToDelete.add(updater.tmpFile);
				}
			}

			if (!updater.cancelled)
			{
				if (updater.installedPackages.size() > 0)
				{
					updater.currentPackage = updater.installedPackages.pop();
					updater.installPackage(updater.dataDirPath + "/" + updater.currentPackage.getType().getDirName(),
							updater.deleteMeDirPath + "/" + updater.currentPackage.getFileName(), updater.currentPackage.getMD5(), updater.currentPackage.getType());
				}
				else
				{
					updater.deleteOldFiles();

					// Delete leftover
					if (updater.leftoverFile != null)
					{
						updater.leftoverFile.delete();
					}

					if (updater.activity != null && !updater.cancelled)
					{
						updater.activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (updater.listener != null)
								{
									// The listener hears only the outcome and error of the last
									// package handled, not of earlier ones.
									updater.listener.onDataUpdateDone(result, error);
								}
							}
						});
					}
				}
			}
		}
	}
}
