/*
 * Runs each content submission as a foreground service. onStartCommand copies the intent extras
 * into a sorted parameter map, shows a progress notification through startForeground, and hands
 * the work to a new thread. The thread asks the app's data source to open an upload, which returns
 * a chunk count and chunk size, sends the media file chunk by chunk while advancing the progress
 * bar, and then calls finishUGC. A failed start or chunk shows a separate failure notification.
 * All threads of the service share ugcChunkCount and mNotification, which each submission
 * rewrites.
 */
package com.norlezo.common.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.UGCUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.TreeMap;

public class UGCUploadService extends Service {
    /**
     * Chunk total from the latest uploadUGC, used as the progress bar's maximum; overlapping
     * submissions overwrite it.
     */
    private int ugcChunkCount;
    /**
     * Set in buildUGCNotification before the worker starts, so notifyUGCFailed always finds it
     * non-null.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private NorleZoApp mApp;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Shared by the foreground and progress notifications; failures use NOTIFICATION_ID + 1, i.e.
     * 3.
     */
    public static final int NOTIFICATION_ID = 2;


    @Override
    public int onStartCommand(Intent intent, int flags,int startid) {

        // A missing string extra is stored as null, and a missing coordinate as 0.0.
        final TreeMap<String,Object> ugcParams = new TreeMap<String, Object>();
        ugcParams.put("Name",intent.getStringExtra("Name"));
        ugcParams.put("Email",intent.getStringExtra("Email"));
        ugcParams.put("Phone",intent.getStringExtra("Phone"));
        ugcParams.put("Title",intent.getStringExtra("Title"));
        ugcParams.put("Description",intent.getStringExtra("Description"));
        ugcParams.put("MediaUri",intent.getStringExtra("MediaUri"));
        ugcParams.put("MediaPath",intent.getStringExtra("MediaPath"));
        ugcParams.put("MimeType",intent.getStringExtra("MimeType"));
        ugcParams.put("MediaType",intent.getStringExtra("MediaType"));
        ugcParams.put("DisplayID",intent.getStringExtra("DisplayID"));
        ugcParams.put("GeoLat",intent.getDoubleExtra("GeoLat",0.0d));
        ugcParams.put("GeoLon",intent.getDoubleExtra("GeoLon",0.0d));

        mApp = (NorleZoApp) getApplication();

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs before the thread starts, so the service is in the foreground before any progress
        // update.
        buildUGCNotification();

        String tempMediaPath = intent.getStringExtra("MediaPath");

        // Each submission uploads its own file (none without a MediaPath), even while an earlier
        // one is still uploading.
        final File mediaFile = (tempMediaPath != null) ? new File(tempMediaPath) : null;
        if(mediaFile!=null){
            // File.length gives 0 for a missing file, so such a path sends "0".
            ugcParams.put("uploadSize", String.valueOf(mediaFile.length()));
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UGCUpload uc = mApp.getDataSource().uploadUGC(ugcParams);
                    if(uc != null){
                        ugcChunkCount = uc.getChunkCount();
                        InputStream fin = null;
                        try{
                            // With no MediaPath there is no file to read, and the server gives
                            // no chunks for it; finishUGC still completes the submission.
                            if(mediaFile!=null){
                                fin = new FileInputStream(mediaFile);
                            }
                            // numBytes goes with each chunk, so a short last read sends only its
                            // bytes; chunk size 65536 and a 150000-byte file read 65536, 65536,
                            // then 18928.
                            byte[] buffer = new byte[uc.getChunkSize()];
                            int numBytes;
                            for(int i=0;i < uc.getChunkCount(); i++){
                                numBytes = fin.read(buffer);
                                mApp.getDataSource()
                                        .uploadUGCChunk(uc, i, buffer, numBytes);
                                // Counts finished chunks, so after index 0 of 3 the bar shows 1 of
                                // 3.
                                updateUGCNotification(i + 1);
                            }
                            // Reached only when every read and chunk upload succeeded.
                            mApp.getDataSource().finishUGC(uc);
                        }catch(Exception e){
                            e.printStackTrace();
                            notifyUGCFailed();
                        }finally{
                            try{
                                fin.close();
                            }catch (Exception xe){
                            }
                        }
                    } else {
                        notifyUGCFailed();
                    }
                }catch (Throwable t) {
                    // Any throwable outside the inner try ends the thread here, so stopSelf is not
                    // reached.
                    throw rethrowUnchecked(t);
                }
                // Stops only when no later submission has started, so an upload still under way
                // keeps its service.
                stopSelf(startid);
            }

            // Rethrows any throwable unchanged, without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                // T is erased, so the cast checks nothing at run time and checked exceptions pass
                // through too; the method never returns normally.
                throw (T) thrown;
            }
        });
        thread.start();
        // If the process is killed, the system does not restart the service, and the submission is
        // dropped.
        return START_NOT_STICKY;
    }

    private void updateUGCNotification(int chunksSent){
        RemoteViews v = new RemoteViews(getPackageName(),R.layout.ugc_upload_notification );
        // The bar's maximum is ugcChunkCount and its position is chunksSent.
        v.setProgressBar(R.id.ugc_upload_progress, ugcChunkCount, chunksSent, false);

        // Above API 11 a new notification is built from the view alone; older versions swap the
        // view on the existing one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(UGCUploadService.this);
            builder.setContent(v);
            mNotification = builder.getNotification();

        } else {
            mNotification.contentView = v;
        }
        // The same id as the foreground notification, so this replaces it.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }


    /**
     * Tells the user that the upload did not finish. It has an id of its own, so it stays when
     * the service stops and its progress notification goes.
     */
    private void notifyUGCFailed() {
        RemoteViews v = new RemoteViews(getPackageName(), R.layout.ugc_upload_notification);
        v.setViewVisibility(R.id.ugc_upload_progress, View.GONE);
        v.setTextViewText(R.id.title, getPackageManager().getApplicationLabel(getApplicationInfo())
                + " upload failed. Please send it again.");
        v.setImageViewResource(R.id.image, R.drawable.ic_ugc_upload);
        mNotification.contentView = v;
        mNotificationManager.notify(NOTIFICATION_ID + 1, mNotification);
    }

    private void buildUGCNotification() {

        // If the lookup fails, pkgName stays empty and the component becomes ".LaunchActivity".
        String pkgName = "";
        try {
            pkgName = getPackageManager().getPackageInfo(getPackageName(), 0)
                    .packageName;
        } catch (Exception e) {

        }

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        ComponentName comp = new ComponentName(this, pkgName
                + ".LaunchActivity");
        i.setComponent(comp);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String displayName;
        try {
            displayName = (String) getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(getPackageName(), 0));
        } catch (Exception e) {
            // Fallback label when the application info cannot be read.
            displayName = "NS";
        }

        RemoteViews v = new RemoteViews(getPackageName(),
                R.layout.ugc_upload_notification);
        // Maximum 1 at 0 shows an empty bar until the chunk count is known.
        v.setProgressBar(R.id.ugc_upload_progress, 1, 0, false);
        v.setTextViewText(R.id.title, displayName + " upload in progress");
        v.setImageViewResource(R.id.image, R.drawable.ic_ugc_upload);

        mNotification = new Notification();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(UGCUploadService.this);
            builder.setContentIntent(pi);
            builder.setContent(v);
            mNotification = builder.getNotification();
        } else {
            mNotification.tickerText = displayName + " content upload";
            mNotification.contentView = v;
            mNotification.contentIntent = pi;
            mNotification.icon = R.drawable.ic_ugc_upload;
        }
        startForeground(NOTIFICATION_ID, mNotification);

    }
}
