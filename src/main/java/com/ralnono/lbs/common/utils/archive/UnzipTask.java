package com.ralnono.lbs.common.utils.archive;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * UnzipTask provides the unzip functionality for ZIP archives in a background thread.<br>
 * It will validate whether there is enough space on external storage for the unpacking to succeed and
 * extract the files. Both steps are done in the background. The process can be cancelled
 * after starting through {@link #cancel(boolean)}.<br>
 * You can get unzipping progress reports through {@link UnzipListener#onProgress(long, long)} callback and get the finishing event
 * through {@link UnzipListener#onError(RalnonoError)}. onError is called even if unzipping finishes successfully.
 *
 */
public class UnzipTask extends AsyncTask<File, Integer, RalnonoError>{

    private UnzipListener listener = null;
    private int entryCount = 0;
    private volatile boolean cancelled;
    
    /**
     * Create a new instance of unzip task with the specified listener. Note that it
     * will not be executed.
     * @param aListener A valid implementation of {@link UnzipListener}.
     */
    public UnzipTask(UnzipListener aListener) {
		super();
		listener = aListener;
		cancelled = false;
	}
    
    @SuppressLint("NewApi")
	protected RalnonoError unzip(File... args) {
    	RalnonoError res = new RalnonoError("XMLLNO", "");
    	
    	if (!cancelled) {
	    	ZipFile zipFile = null;
	    	try {
	    		File zipPath = args[0];
	    		File dest = args[1];
	    		// count the number of files to process for progress notifier
				zipFile = new ZipFile(zipPath);
				entryCount = zipFile.size();
				
				// check their weight in bytes for size check
				Enumeration e = zipFile.entries();
				long zipWeight = 0;
				final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
				final long realSizeLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stats.getAvailableBlocksLong() * stats.getBlockSizeLong() : (long) stats.getAvailableBlocks() * stats.getBlockSize();
			    
				while (!isCancelled() && e.hasMoreElements()) {
					zipWeight += ((ZipEntry) e.nextElement()).getSize();
				}
				
				if (zipWeight >= realSizeLeft) {
					res = new RalnonoError("NOSDCARDSPACE", R.string.ralnono_common_error_sdcard_no_space);
				} else {
					// start unzipping
					int totalEntries = 0;
					e = zipFile.entries();
					while (!isCancelled() && e.hasMoreElements()) {
						ZipEntry entry = (ZipEntry)e.nextElement();
				       	
				       	File destinationPath = new File(dest, entry.getName().replace("\\", "/"));
				       	Log.d("zip", "unzipping "+destinationPath.getPath());
				       	
				       	// refuse entries that would be extracted outside the destination folder
				       	String destRoot = dest.getCanonicalPath() + File.separator;
				       	if (!destinationPath.getCanonicalPath().startsWith(destRoot)) {
				       		throw new IOException("Zip entry outside of destination: " + entry.getName());
				       	}
				       	
				       	if (entry.isDirectory()) {
				       		if (!destinationPath.exists()) {
				       			destinationPath.mkdirs();
				       		}
				       	} else {
				       		// if the parent directory does not exist, create it, then write the extracted file to the destination
				       		File f = destinationPath.getParentFile();
				       		if (!f.exists()) {
				       			f.mkdirs();
				       		}
				       		
				       		InputStream in = zipFile.getInputStream(entry);
				       		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destinationPath), 8192);
				       		byte[] bufferZip = new byte[8192];
				       		
				       		for (int read = 0; (read = in.read(bufferZip)) != -1;) {
				       			out.write(bufferZip, 0, read);
				       		}
				       		
				       		in.close();
				       		out.close();
				       		
				       	}
				       	totalEntries++;
				       	
				       	publishProgress(totalEntries);
				    }
				}
				
			} catch (Exception ioex) {
				Log.d("unzip", "Unable to unzip file", ioex);
				res = new RalnonoError("UNKWNERR", "");
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}

    	if (cancelled) {
    		res = new RalnonoError("CANCELERR", R.string.ralnono_common_error_unzip_canceled);
    	}

    	return res;
	}
    
    /** Notify listener of unzip progress update */
    public void notifyProgress(Integer... values)
    {
    	if (listener != null) 
    	{
    		listener.onProgress(values[0].intValue(), entryCount);
    	}
    }
    
    /** Notify listener of unzipping result.<br>
     * onError(RalnonoError) will still be called even if the unzipping finished successfully.
     * @param result RalnonoError produced from unzipping.
     */
    protected void notifyFinished(RalnonoError result)
    {
        super.onPostExecute(result);
		if (this.listener != null)
		{
			this.listener.onError(result);
		}
    }
    
    // HERE ARE LISTED ALL AsyncTask CALLS DESCRIBED WITHIN THE CLASS
    
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        cancelled = true;
        notifyFinished(new RalnonoError("CANCELERR", R.string.ralnono_common_error_unzip_canceled));
    }
    
    @Override
	protected void onPostExecute(RalnonoError result) {
		notifyFinished(result);
	}
	
	@Override
	protected RalnonoError doInBackground(File... unzipInput) {
		return unzip(unzipInput);
	}
	
	@Override
	public void onProgressUpdate(Integer... progress) {
		notifyProgress(progress);
	}
}
