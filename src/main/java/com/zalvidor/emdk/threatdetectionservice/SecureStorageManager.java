/*
 * Erases two kinds of data: every file in the app's private "securestorage" folder, and the whole
 * content of external storage. startService must run before wipeAllKeys, because it sets the
 * folder that wipeAllKeys lists. Until then, wipeAllKeys logs an error and returns false.
 * formatSdcard works on the external storage directory directly and judges success only by whether
 * that directory lists as empty afterwards.
 */
package com.zalvidor.emdk.threatdetectionservice;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SecureStorageManager
{
    /**
     * Stays null until startService runs, and wipeAllKeys treats null as "not started".
     */
    private File mKeyDirectory = null;

    public void startService(Context context)
    {
        /* Every secure storage key is a file in the app's private folder "securestorage" */
        mKeyDirectory = context.getDir("securestorage", Context.MODE_PRIVATE);
        Log.i("SecureStorageManager", "Secure storage started in " + mKeyDirectory);
    }

    public boolean wipeAllKeys()
    {
        File[] keys = (mKeyDirectory == null) ? null : mKeyDirectory.listFiles();
        // listFiles also gives null when the folder is not a readable directory, so that case is
        // reported as "not started" too.
        if (keys == null)
        {
            Log.e("SecureStorageManager", "Secure storage is not started");
            return false;
        }
        boolean result = true;
        for (File key : keys)
        {
            // The &= keeps the loop going after a failed delete, so every key gets a try and a
            // single failure makes the result false.
            result &= key.delete();
        }
        return result;
    }

    public boolean isSdcardMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean formatSdcard()
    {
        File sdcard = Environment.getExternalStorageDirectory();
        erase(sdcard);
        String[] left = sdcard.list();
        // A null listing counts as failure, and only an empty root counts as formatted, so any
        // file erase could not remove makes this false.
        return (left != null) && (left.length == 0);
    }

    private void erase(File folder)
    {
        File[] files = folder.listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Emptying the subfolder first is needed because File.delete fails on a directory
                // that still holds files.
                erase(file);
            }
            file.delete();
        }
    }
}
