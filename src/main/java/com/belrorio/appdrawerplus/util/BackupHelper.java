package com.belrorio.appdrawerplus.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.belrorio.appdrawerplus.R;
import com.belrorio.appdrawerplus.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Methods for import/export app database
 */
public class BackupHelper {
	/**
	 * This is set to true after a restore and never reset here, so whoever reads it must clear it.
	 */
	public static boolean dataChanged = false;
   /**
    * This is the chunk size for the three copy loops. Any positive size gives the same copied
    * bytes.
    */
   public static final int BUFFER_SIZE = 1024;

   /**
	 * Backs up the database to a URI from the OS file chooser
	 * 
	 * @param uri Destination URI to write the data to
	 * @param context Context used for the content resolver and messages
	 */
    public static void exportDb(Uri uri, Context context) {
        Resources res = context.getResources();
        try {
            // The raw SQLite file is copied byte for byte. Failures only show a toast and are not
            // rethrown.
            exportFile(getDb(context), uri, context);
			Toast.makeText(
					context,
					res.getString(R.string.backup_successful),
					Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
			Toast.makeText(context, res.getString(R.string.backup_failed),
					Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
        }
    }
    
    /**
	 * Restores the database from a URI from the OS file chooser
	 * 
	 * @param uri Source URI to read the data from
	 * @param context Context used for the content resolver and messages
	 */
    public static void importDb(Uri uri, Context context) {
        Resources res = context.getResources();
        try {

            // Sanity check on the file
            File tempFile = getFileFromUri(uri, context);

        	// The check runs on a temporary copy, deleted once checked, so an invalid file leaves
        	// the live database untouched.
        	boolean valid = DBHelper.checkDbIsValid(tempFile);
        	tempFile.delete();
        	if (!valid) {
    			Toast.makeText(
    					context,
    					res.getString(R.string.invalid_database),
    					Toast.LENGTH_SHORT).show();
        		return;
        	}
        	
            // The URI is read a second time rather than copied from the temp file, so its content
            // must not change between the two reads.
            importFile(getDb(context), uri, context);

            // Flag that the app data has been replaced
			BackupHelper.dataChanged = true;
			Toast.makeText(context, res.getString(R.string.restore_successful),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context, res.getString(R.string.restore_failed),
					Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
        }
    }

    /**
     * Extracts DB file from app
     * @return The file object pointing to the DB file
     */
    public static File getDb(Context context) {
        // This points to the database named "app.drawer.plus" in the app's database directory.
        // Export reads this file and import overwrites it.
        String DBPath = context.getDatabasePath("app.drawer.plus").toString();
        return new File(DBPath);
    }

    public static void exportFile(File src, Uri uri, Context context) throws IOException {

            // Create a stream from the database
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                try {
    
                    // Transfer bytes from in to out
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // Both streams are closed in finally blocks, the output first, even when the
                    // copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
    }
    
    /**
     * Copy the content of the URI to the provided file
     * @param dst - File to import content to
     * @param uri - Data source to import from, through OS File explorer
     * @param context - to retrieve app's content resolver
     * @throws IOException
     */
    public static void importFile(File dst, Uri uri, Context context) throws IOException {

        // Create a stream from the URI
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The copy goes to a file beside the live database, which it replaces only once complete,
        // so a failed copy leaves the live database as it was.
        File copy = new File(dst.getPath() + ".restore");
        try {
            OutputStream out = new FileOutputStream(copy);
            try {

                // Transfer bytes from in to out
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
            if (!copy.renameTo(dst)) {
                throw new IOException("Cannot replace " + dst);
            }
        } finally {
            copy.delete();
            in.close();
        }
}
    
    /**
     * Create a temporary file object out of a URI
     * @param uri to attach to file
     * @param context to fetch file
     * @return file object
     * @throws IOException
     */
    public static File getFileFromUri(Uri uri, Context context) throws IOException {

        // Create a stream from the URI
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The temporary file gets a "sqlite" prefix and no suffix in the default temp directory.
        File tempFile = File.createTempFile("sqlite", "");
        try {
            OutputStream out = new FileOutputStream(tempFile);
            try {

                // Transfer bytes from in to out
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        
        return tempFile;
    }
}
