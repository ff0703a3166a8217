/*
 * Maps a remote file URL to a local copy, fetching it in the background when absent.
 * downloadInternal derives a file name from the URL and returns a file URI if that file is in the
 * files/files folder; otherwise, when the URL is not already downloading and TestConnection.test()
 * passes, it records the URL in _urls and downloads on the thread pool. The data is written to a
 * .part file and renamed only when complete, so the existence check never sees a partial file.
 * _urls is guarded by the FileCopy.class monitor.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FileCopy {

    static final HashMap<String, String> urlCache = new HashMap<String, String>();
    /**
     * URLs with a download in progress; removed in the download's finally block, so a failed or
     * skipped download can be retried by a later call.
     */
    static ArrayList<String> _urls= new ArrayList<String>();

    /**
     * Static synchronized, so it holds the same FileCopy.class monitor as the removal in the
     * download's finally block.
     */
    public static synchronized String downloadInternal(final Context context, final String url, final String param) {

        String[] names = url.split("/");

        String name = names[names.length - 1];

        // Query strings become part of the name. Example: last segment
        // picture?width=200&height=200 with param p gives picture_200_200_me_p.jpg; names without
        // ? are used unchanged.
        if (name.contains("?")) {
            name = name.replace("?width=", "_").replace("&height=", "_");
            name = name + "_me_" + param + ".jpg";
        }

        final File zip = new File(context.getFilesDir() + "/files/" + name);

        File dir = new File(context.getFilesDir() + "/files/");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Only the final name counts here; a .part file left behind does not.
        if (zip.exists()) {
            return "file://" + zip.getAbsolutePath();
        }
        else if(!_urls.contains(url) && TestConnection.test()){
            _urls.add(url);

            final String local = context.getFilesDir().getPath();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    HttpURLConnection c = null;
                    InputStream in = null;
                    FileOutputStream fos = null;
                    final File part = new File(zip.getAbsolutePath() + ".part");
                    try {

                        URL u = new URL(url);
                        c = (HttpURLConnection) u.openConnection();
                        c.setInstanceFollowRedirects(true);
                        c.setDoInput(true);
                        c.setConnectTimeout(10000);
                        c.connect();

                        // Free space is available blocks times block size, multiplied as doubles
                        // so large volumes do not overflow int.
                        StatFs stat = new StatFs(local);
                        double sdAvailSize = (double) stat.getAvailableBlocks()
                                * (double) stat.getBlockSize();

                        int f = c.getContentLength();

                        // An unknown length, reported as -1, or one larger than free space skips
                        // the download without writing anything.
                        if (sdAvailSize < f || f <= 0) {
                            return null;
                        }


                        in = c.getInputStream();
                        fos = new FileOutputStream(part.getAbsolutePath());

                        final int BUFFER_SIZE = 4096;
                        final byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                        fos.close();
                        // Nulled after closing so the finally block does not close it again.
                        fos = null;
                        // Renaming only after the full write makes the file appear to the exists
                        // check in a single step.
                        part.renameTo(zip);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (c != null) {
                            c.disconnect();
                        }

                        // Same monitor as downloadInternal, so this removal cannot interleave with
                        // the check and add there.
                        synchronized (FileCopy.class) {
                            _urls.remove(url);
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
        //until the local copy exists, the caller gets the remote url
        return url;
    }
}
