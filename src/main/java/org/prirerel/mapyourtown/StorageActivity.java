/*
 * Screen for choosing where offline map data is stored. onCreate reads the current download path
 * from the settings, totals its size into dataSize and fills the sticky-header list with a
 * StorageAdapter whose taps go to ItemClickListener. The move classes in this package use its
 * fields and file helpers.
 */
package org.prirerel.mapyourtown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;

import app.geosearch.OfflineMapSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import resources.ResourceHelper;
import ui.StorageAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StorageActivity extends Activity {

	StickyListHeadersListView listView;
	/**
	 * Bytes in the current storage directory, counting subfolders; ItemClickListener compares this
	 * with a location's free space.
	 */
	long dataSize=0;
	/**
	 * Created by MoveConfirmListener and dismissed by DismissAndFinish; it is null until a move is
	 * confirmed.
	 */
	ProgressDialog progressDialog;
	
	
	
	OfflineMapSettings storage;
	

	
	


	/**
	 * Shows a one-button dialog whose button finishes the given activity, so a message shown this
	 * way ends the screen once it is acknowledged.
	 */
	static void showMessageAndExit(final StorageActivity activity, String message){
		
		

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);

		
		String btnText=null;
		try {
			btnText = activity.getResources().getString(ResourceHelper.getStringId("ok"));
		} catch (
				ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		builder.setNeutralButton(btnText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				
			}
		});
		
		
		
		
		builder.create().show();
	}
	
	
	/**
	 * The path is joined by concatenation, so dir must end in a separator.
	 */
	final void deleteFile(String dir, String filename){
		try{

			File file = new File(dir + filename);
			file.delete();
		}
		catch(Exception e)
		{
			Log.e("tag", e.getMessage());
		}
	}
	
	/**
	 * Recursive sum of file lengths, and a missing directory gives 0. For example, a folder with 3
	 * and 5 byte files plus a subfolder holding a 2 byte file gives 10.
	 */
	private static long getDirectorySize(File directory)
	{
		long result = 0;
		if (directory.exists())
		{
			File[] fileList = directory.listFiles();
	
			for (int i = 0 ; i < fileList.length ; i++)
				result += fileList[i].isDirectory() ? getDirectorySize(fileList[i]) : fileList[i].length();
		}
		return result;
	}
	
	
	
	/**
	 * Copies source+name to destination+name in 1 KB chunks and deletes the source only after the
	 * copy is flushed and closed, so an exception mid-copy leaves the original in place.
	 */
	final void moveFile(String source, String name, String destination){
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try{
			
			File destDir = new File (destination);
			if(!destDir.exists()){
				destDir.mkdirs();	
			}
			
			
			inputStream = new FileInputStream(source+name);
			outputStream = new FileOutputStream(destination+name);
			

		    byte[] buffer = new byte[1024];
		    int read;
		    while ((read = inputStream.read(buffer)) != -1) {
		        outputStream.write(buffer, 0, read);
		    }
		    inputStream.close();

		    // write the output file (You have now copied the file)
		    outputStream.flush();
		    outputStream.close();
			

			new File(source+name).delete();
			
		}
		catch(FileNotFoundException e)
		{
			
			Log.e("tag", e.getMessage());
		}
		catch(Exception e)
		{
			
			Log.e("tag", e.getMessage());
		}
		finally {
			// After a failure mid-copy the streams are still open; closing a closed one does nothing.
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(ResourceHelper.getLayoutId("activity_selectstorage"));
		} catch (
				ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		
		
		storage = OfflineMapSettings.getInstance(this);
		
		// The path and directory are captured once here, so the listener keeps working with the
		// path that was current when the screen opened.
		final String  storagePath = storage.downloadPath;

		final File storageDir= new File(storagePath);
		
		
		dataSize=StorageActivity.getDirectorySize(storageDir);
		
		
		
		
		
		try {
			listView = (StickyListHeadersListView) findViewById(ResourceHelper.getId("oamStorageList"));
		} catch (
				ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		
		StorageAdapter adapter = new StorageAdapter(this,storagePath);
		
		
		listView.setAdapter(adapter);
		
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new ItemClickListener(this,storagePath,storageDir));
		
		
	}

	
	
	

	
	
}
