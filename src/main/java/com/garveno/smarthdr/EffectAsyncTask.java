/*
 * Applies one native effect to the bitmap on a background thread and reports the boolean result to
 * callback on the main thread. The image, effect names, the four float settings and callback must
 * be set before execute. The task first waits until ImageLib reports no effect running, then calls
 * ApplyEffect. Both cancel hooks ask ImageLib to stop its current processing.
 */
package com.garveno.smarthdr;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class EffectAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    Bitmap image;
    String fxName, fxCatName;
    float strength, contrast, saturation, brightness;
    EffectRunningDialog callback;
    boolean succeeded;
    boolean running;

    @Override
    protected void onPreExecute() {
        AppLogger.logInfo("EffectAsyncTask.onPreExecute()", "");

        // called in main thread before doInBackground
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // part executed in background thread
        AppLogger.logInfo("EffectAsyncTask.doInBackground()",
                  "thread id " + android.os.Process.myTid() + " - thread id1 " + Thread.currentThread().getId());

        // running is set only just before the effect is applied and stays true afterwards, so this
        // guard returns false whenever the same object runs doInBackground again.
        if (running) {
            AppLogger.logInfo("EffectAsyncTask.doInBackground()",
                    "already running: " +
                            "fx_name " + fxName + " " +
                            "fx_cat_name " + fxCatName);
            return false;
        }

        // BACKGROUND (10) plus MORE_FAVORABLE (-1) gives 9, a priority slightly above plain
        // background.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
                + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        // wait until the native library has finished any effect still in progress
        while (ImageLib.IsEffectRunning()){
            try {
                // Polls the native library every 200 ms. An interrupt ends the task with false,
                // and no effect is applied.
                Thread.sleep(200);
            }
            catch (InterruptedException e){
                    e.printStackTrace();
                return false;
            }
        }
        running = true;
        succeeded = ImageLib.ApplyEffect(image, fxCatName, fxName,
                strength, contrast, saturation, brightness );
        // report progress when needed
        this.publishProgress(100);

        return succeeded;
    }

    protected void onCancelled() {
        // called in main thread on cancel
        AppLogger.logInfo("EffectAsyncTask.onCancelled()", "");
        ImageLib.StopCurrentProcessing();
    }

    protected void onCancelled( Boolean result ){
        AppLogger.logInfo("EffectAsyncTask.onCancelled( Boolean )", "");
        ImageLib.StopCurrentProcessing();
    }

    protected void onProgressUpdate(Integer... progress) {
        AppLogger.logInfo("EffectAsyncTask.onProgressUpdate()",
                "progress " + progress);
    }

    protected void onPostExecute(Boolean result) {
        AppLogger.logInfo("EffectAsyncTask.onPostExecute()", "");
        // callback receives false for a failed or interrupted run. It must be non-null. On
        // cancellation this method is not called; the onCancelled hooks run instead.
        callback.onTaskExecuted(result);
    }

}
