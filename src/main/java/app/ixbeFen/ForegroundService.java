/*
 * Runs a background loop that, every ten seconds, checks the network interfaces for tun0 and logs
 * a summary parsed from pinging google.com. onCreate starts a HandlerThread and posts a
 * self-rescheduling runnable to it. onDestroy removes that runnable and quits the thread's looper,
 * which is what stops the loop. getPingResult runs the system ping binary for three requests and
 * joins the statistics and rtt parts of its output into one string.
 */
package app.ixbeFen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForegroundService extends Service {
    public static final String TAG = "ForegroundService";

    /**
     * This is the delay between runs in milliseconds: 1000*10 = 10000, which is ten seconds.
     */
    private final int runTime = 1000*10;


    private Handler handler;
    private Runnable runnable;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // The thread is started before its looper is read, because getLooper waits until the
        // looper exists.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The runnable reposts itself every runTime (10 seconds) until onDestroy removes it.
        // It runs on the service's own thread, so the ping never waits on the main thread.
        runnable = () -> {

            checkVPNConnection();

            Log.i(TAG, "onCreate: ForegroundService......................."+getPingResult("google.com"));

            handler.postDelayed(runnable, runTime);

        };
        // The runnable is posted once with no delay, so the first run happens at once and later
        // runs come every runTime.
        handler.post(runnable);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        intent.getStringExtra("inputExtra");

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again.
        return START_NOT_STICKY;
    }

 public static String getPingResult(String uri)
 {
     BufferedReader reader=null;
     String pingResult=null;
     Process p=null;
     try
     {
         // The arguments are passed as an array, so uri reaches ping as a single argument with no
         // shell parsing. With -c 3, ping exits after three requests, which ends the stream.
         p= Runtime.getRuntime().exec(new String[]{"/system/bin/ping","-c","3",uri});
         char[] buffer=new char[4096];
         reader=new BufferedReader(new InputStreamReader(p.getInputStream()));
         StringBuffer output=new StringBuffer();
         while(true)
         {
             // read returns -1 at end of stream, which leads into the else branch, where the
             // collected output is parsed once.
             int data=reader.read(buffer);
             if(data>0)
             {
                 output.append(buffer,0,data);
             }
             else
             {
                 // Output sections are separated by "---"; the statistics part is joined with the rtt line
                 String[] items=output.toString().split("---");
                 // If the output has fewer than three sections, this index throws, the catch below
                 // absorbs it, and null is returned.
                 String[] rtts=items[2].split("rtt");
                 if(items.length==0||rtts.length==0)
                 {
                     break;
                 }
                 if(items.length==1||rtts.length==1)
                 {
                     break;
                 }
                 // For example, with items[1] " x ping statistics " and rtts[1] " min/avg/max",
                 // this drops each leading space and the word rtt and joins the three pieces.
                 pingResult=items[1].substring(1,items[1].length())+rtts[0]+rtts[1].substring(1,rtts[1].length());
                 break;
             }
         }
     }
     catch (IOException ignored)
     {
     }
     catch (Exception ignored)
     {
     }
     finally
     {
         // This cleanup runs on every path, so the reader is closed and the process destroyed even
         // when parsing threw.
         if(reader!=null)
         {
             try
             {
                 reader.close();
             }
             catch (IOException ignored)
             {
             }
         }
         if(p!=null)
         {
             p.destroy();
         }
     }
     // The result stays null when ping could not start, when its output had too few parts, or when
     // any exception occurred.
     return pingResult;

 }
 @Override
    public void onDestroy() {
        if(handler!=null)
        {
            // removeCallbacks drops the queued run, and quitting the looper then ends the
            // HandlerThread.
            handler.removeCallbacks(runnable);
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

/**
 * Collects the names of interfaces that are up and reports whether tun0 is among them. Any error
 * while enumerating counts as false.
 */
private boolean checkVPNConnection() {
    List<String> adapters = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    adapters.add(networkInterface.getName());
                }
            }
        } catch (Exception exception) {
            return false;
        }
        return adapters.contains("tun0");

    }

}
