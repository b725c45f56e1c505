/*
 * Replays a script against a launched bridge, one line at a time, echoing each line with a leading
 * >. Lifecycle words are mapped onto the ActivityController, and any other first word is looked up
 * as a public bridge method. After every line the run prints a toast only when it differs from the
 * last one reported. It ends once the process is marked killed, first saying whether the Activity
 * is finishing.
 */
package com.kf.u3dbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part: Android launches KFSDKUnityBridge as the main Activity, then each line of
 * the file named by -Dcalls is what Unity's script does: a bridge method (its argument after one
 * space) called by reflection as AndroidJavaObject.Call does, or a lifecycle step. Run with
 * mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // Set before setup so the lines logged during launch are printed too.
        ShadowLog.stream = System.out;
        ActivityController<KFSDKUnityBridge> controller = Robolectric.buildActivity(KFSDKUnityBridge.class).setup();
        KFSDKUnityBridge bridge = controller.get();
        // Holds the last toast already printed; starting at null means a toast raised during
        // launch is printed after the first script line.
        Toast shown = null;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps spaces inside the argument, so pay {"a": 1} yields the method
            // name and the whole JSON; a blank line becomes a single empty string, which the first
            // case skips.
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line);
            switch (call[0]) {
                case "":
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "stop":
                    controller.stop();
                    break;
                case "restart":
                    // stop comes first because onRestart follows only a stopped Activity; the
                    // Activity then stays stopped until a resume line.
                    controller.stop().restart();
                    break;
                case "back":
                    bridge.onBackPressed();
                    break;
                case "newIntent":
                    controller.newIntent(new Intent(Intent.ACTION_VIEW));
                    break;
                case "rotate":
                    Configuration rotated = new Configuration(bridge.getResources().getConfiguration());
                    // Toggles the orientation: landscape becomes portrait, and any other
                    // orientation becomes landscape.
                    rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                    controller.configurationChange(rotated);
                    break;
                case "result":
                    Intent request = new Intent(Intent.ACTION_PICK);
                    // Request code 1 and a RESULT_OK reply carrying an empty, non-null Intent go
                    // to onActivityResult right away.
                    bridge.startActivityForResult(request, 1);
                    shadowOf(bridge).receiveResult(request, Activity.RESULT_OK, new Intent());
                    break;
                case "destroy":
                    controller.destroy();
                    break;
                default:
                    // getMethod finds only public methods. A line with an argument looks for the
                    // one-String overload and a line without one looks for a no-argument method;
                    // an unknown name throws and ends the run.
                    Method method = KFSDKUnityBridge.class.getMethod(call[0], call.length > 1 ? new Class<?>[] {String.class} : new Class<?>[0]);
                    // copyOfRange yields zero or one element, matching the parameter count; the
                    // cast passes that array as the argument list rather than as one argument.
                    Object returned = method.invoke(bridge, (Object[]) Arrays.copyOfRange(call, 1, call.length));
                    // void methods give null, so only real results are printed.
                    if (returned != null) {
                        System.out.println(returned);
                    }
            }
            // Toasts are compared by identity, so each toast is printed once even if later lines
            // raise none.
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // After a killing call such as exit, the remaining script lines are skipped.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("process killed, Activity finishing: " + bridge.isFinishing());
                return;
            }
        }
    }
}
