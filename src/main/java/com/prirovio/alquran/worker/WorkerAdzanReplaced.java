/*
 * Runs as a one-off job after the adzan recording ends or fails to start. It resets AdzanScheduler
 * and posts a dismissible notification with the title and desc from its input data. It then waits
 * two seconds and reports success.
 */
package com.prirovio.alquran.worker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.alquran.ActivityPTime;
import com.prirovio.alquran.R;

import alarm.AdzanScheduler;

@RequiresApi(Build.VERSION_CODES.P)
public class WorkerAdzanReplaced extends Worker {

    public WorkerAdzanReplaced(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private void showFollowUpNotification(Context context) {
        Data input = getInputData();
        // Offset by 50 from the input id, so id 2 posts as 52 and the default of 1 posts as 51,
        // apart from the foreground notice id 49.
        int id = (input.getInt("id", 1)) + 50;
        String title = input.getString("title");
        String desc = input.getString("desc");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, ActivityPTime.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(context,0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context,0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A separate silent channel, so the follow-up notice neither vibrates nor makes a sound of
        // its own.
        NotificationChannel notificationChannel = new NotificationChannel("ntf_type_adzan_replaced_worker_v3", "Notif Type Adzan Ongoing", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Notif Type Adzan Ongoing");
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setSound(null, null);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ntf_type_adzan_replaced_worker_v3");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(desc);
        notificationBuilder.setSmallIcon(R.drawable.ic_notif_alarm);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_widget));
        notificationBuilder.setShowWhen(false);
        // Unlike the foreground notice, this one is not ongoing and clears itself when tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The reset runs before the notice is posted and regardless of whether the recording
        // played.
        AdzanScheduler.reset(context);
        showFollowUpNotification(context);
        try{
            // Holds the worker for two seconds after the notice is posted; an interrupt only
            // shortens the wait, and the result is still success.
            Thread.sleep(2000);
        } catch (InterruptedException e) {e.printStackTrace();
        } catch (SecurityException e){e.printStackTrace();
        } catch (NullPointerException e){e.printStackTrace();
        } catch (IllegalStateException e){e.printStackTrace();
        } catch (IllegalArgumentException e){e.printStackTrace();
        } catch (RuntimeException e){e.printStackTrace();
        } catch (Exception e){e.printStackTrace();}
        return Result.success();
    }

}
