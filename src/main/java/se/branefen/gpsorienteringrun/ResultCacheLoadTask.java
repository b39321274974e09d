/*
 * Background task that parses the result files a ResultCache found uncached, merges them into its
 * entries and saves the XML once. Then, on the main thread, it notifies every callback waiting in
 * the shared pendingListeners queue.
 */
package se.branefen.gpsorienteringrun;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Vector;

class ResultCacheLoadTask extends AsyncTask {
    final ResultCache cache;

    ResultCacheLoadTask(ResultCache rc, EmptyMarker m) {
        cache = rc;
    }

    @Override
    protected Object doInBackground(Object[] strings) {
        for(String missingFile : (Vector<String>) cache.missingFiles) {
            ResultEntry entry = cache.parseResult(missingFile);
            // A file whose result reports an error is skipped and stays uncached, so the next scan
            // finds it missing again.
            if(entry != null) {
                // Any existing entry with the same file name is removed first, so a file never
                // appears twice.
                for(Iterator<ResultEntry> iterator = cache.results.iterator(); iterator.hasNext(); ) {
                    ResultEntry result = iterator.next();
                    if (result.fileName.equals(missingFile)) {
                        iterator.remove();
                    }
                }

                cache.results.add(entry);
            }
        }

        // The XML is saved even when no entry was added.
        cache.saveCache();
        return "";
    }

    @Override
    protected void onPostExecute(Object result) {
        // The callbacks are taken from a copy, and the queue is cleared before any of them is
        // called. A callback that builds a new ResultCache therefore sees an empty queue and can
        // start a fresh scan.
        Vector<DoneCallback> copy = (Vector<DoneCallback>)ResultCache.pendingListeners.clone();
        ResultCache.pendingListeners.clear();
        for (DoneCallback listener : copy) {
            listener.onFinished();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate((Long[])values);
    }
}
