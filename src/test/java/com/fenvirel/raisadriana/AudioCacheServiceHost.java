/*
 * start must run before deliver or runToQuiet, because it resets static state, installs the
 * recording receiver and builds the controller they use. Every deliver ends in runToQuiet, so when
 * it returns, all broadcasts caused by that intent sit in broadcasts in arrival order. Broadcasts
 * are recorded whether or not print is set, which lets AudioCacheFixture read them.
 */
package com.fenvirel.raisadriana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's part around AudioCacheService, on Robolectric: it creates the service,
 * delivers intents written as for `am startservice`, starts the services the code starts, runs
 * the loopers and worker threads until all is quiet, and prints the service's broadcasts.
 * Started with: mvn -q test -Dtest=AudioCacheServiceHost -Dam="-a ACTION --es KEY VALUE ; ..."
 * The tests drive the service through the same code.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceHost {
    /**
     * Stripped from actions before printing and in the fixture's actions().
     */
    static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    /**
     * Removed from extra keys when printing, so a key prints as FILENAME rather than its full
     * name.
     */
    static final String EXTRA = "com.example.player.extra.";

    final Application application = RuntimeEnvironment.getApplication();
    /** The service's broadcasts in the order they were received. */
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /** Only the started host prints the broadcasts; the tests read them from the list. */
    private boolean print;

    @Test
    public void run() throws Exception {
        print = true;
        start();
        // An empty property gives one empty command, which isEmpty skips, so running without -Dam
        // only starts and stops the service.
        for (String command : System.getProperty("am", "").split(";")) {
            if (!command.trim().isEmpty()) deliver(parse(command));
        }
        stop();
    }

    /**
     * Marks external storage as mounted and creates the service in a new process.
     */
    AudioCacheService start() {
        // A new process: Robolectric keeps static fields from one test to the next.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both fields are found by name through reflection, so renaming either one means changing
        // these lines.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // With the state set to MEDIA_MOUNTED, StorageUtils.isAvailable returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only these suffixes are recorded; the helper services' own replies use other prefixes
        // and never reach the list.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (!print) return;
                StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
                // Every recorded broadcast must carry extras, since getExtras is dereferenced; a
                // DELETED broadcast prints as "DELETED FROM_URI=... TO_PATH=...".
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);
        // Only onCreate runs here; onStartCommand is reached later through deliver.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        return service;
    }

    /**
     * One intent in the form of `am startservice`: -a ACTION, --es KEY VALUE, --ez KEY BOOLEAN,
     * and -n .ClassName for another service of the package.
     */
    Intent parse(String command) {
        Intent intent = new Intent(application, AudioCacheService.class);
        // Splitting on whitespace means a value cannot contain spaces; each option consumes the
        // words after it, e.g. "-a X --ez f true" sets action X and boolean f.
        String[] words = command.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                case "-a": intent.setAction(words[++i]); break;
                // The class name is appended to the package name, so ".AudioCacheSaver" names that
                // class in this package.
                case "-n": intent.setClassName(application, application.getPackageName() + words[++i]); break;
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                // parseBoolean gives false for anything except "true" in any letter case.
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                default: throw new IllegalArgumentException("unknown option " + words[i]);
            }
        }
        return intent;
    }

    /**
     * Delivers the intent to the service, or to the other service it names, then runs to quiet.
     */
    void deliver(Intent intent) throws Exception {
        // Intents from parse always name a component, either AudioCacheService or the -n class;
        // intents built in the tests name none and go to AudioCacheService.
        if (intent.getComponent() == null || AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
            // Every delivery passes flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        } else {
            startService(intent);
        }
        runToQuiet();
    }

    /**
     * Runs the main looper, the services the code started and the background tasks until none
     * has anything left to do.
     */
    void runToQuiet() throws Exception {
        Looper main = Looper.getMainLooper();
        do {
            // Idling runs posted main-thread work, such as local broadcast delivery and AsyncTask
            // onPostExecute.
            shadowOf(main).idle();
            // Services started during this pass run one at a time, and any they start in turn are
            // picked up by the same loop.
            for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
                startService(started);
            }
            // The latch returns only after every task queued ahead of it on the serial executor,
            // such as a FileDeleter, has run; its onPostExecute then waits on the main looper for
            // the next pass.
            CountDownLatch tasks = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await();
        } while (!shadowOf(main).isIdle() || shadowOf(application).peekNextStartedService() != null);
    }

    /**
     * Creates the service the intent names and starts it; an IntentService is waited for and,
     * once it has stopped itself, destroyed.
     */
    void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A fresh instance is built with the intent, created and started, so each started intent
        // gets its own service.
        ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (started.get() instanceof IntentService) {
            // mServiceLooper is IntentService's private worker looper, read by name; idling it
            // runs the queued onHandleIntent before this returns.
            Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
            shadowOf(worker).idle();
            // IntentService stops itself once its queue is empty; only then is onDestroy run,
            // which for FileDownloader also sets its cancelled flag.
            if (shadowOf(started.get()).isStoppedBySelf()) started.destroy();
        }
    }

    /**
     * Destroys the service and runs to quiet once more.
     */
    void stop() throws Exception {
        // Destroying first lets work the service starts on destroy, such as the save
        // stoppingSavesAChangedMapToTheCurrentFile checks, run in the final pass.
        controller.destroy();
        runToQuiet();
    }
}
