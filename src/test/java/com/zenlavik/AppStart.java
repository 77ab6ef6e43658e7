/*
 * Runs the app's start as one Robolectric test. It starts the camera process, joins the phone to
 * its network and launches the splash and then MainActivity. It waits for the camera link and
 * opens the side menu, saving a PNG of each screen reached and printing the linked camera's
 * details. It fails only if the camera is not linked at the end.
 */
package com.zenlavik;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this machine (README's start command; not one of the tests): the camera
 * stand-in, the phone joined to its network, the splash, then the main screen with the live view
 * linked to the camera. Each screen it reaches is written as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        CameraHost.startStandIn();
        CameraHost.joinCameraWifi();
        MainActivity main = CameraHost.launch();
        // Gives the camera-switch dialog up to 3 seconds to appear.
        Dialog switchDialog = CameraHost.waitFor(ShadowDialog::getLatestDialog, 3000);
        if (switchDialog != null && switchDialog.isShowing()) {
            CameraHost.screenshot(switchDialog, "2-camera-switch");
        }
        // Maps not-connected to null so waitFor keeps running the looper for up to 15 seconds.
        CameraHost.waitFor(() -> CameraStatus.isConnectedOrWarn(false) ? true : null, 15000);
        // A further 3 seconds of looper time lets the live view draw before it is captured.
        CameraHost.idle(3000);
        CameraHost.screenshot(main, "3-live-view");
        ((android.support.v4.widget.DrawerLayout) main.findViewById(AppResources.id.dl)).openDrawer(android.view.Gravity.START);
        CameraHost.idle(1000);
        CameraHost.screenshot(main, "5-side-menu");
        // The dialog shown last, now that the drawer is open, if one is still up.
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != null && last.isShowing()) {
            CameraHost.screenshot(last, "4-dialog");
        }
        System.out.println("Connected to " + AppState.cameraSsid + " (" + AppState.modelName + ", "
                + AppState.chipset + ") at " + AppState.cameraHost + "; screens in target/screens");
        assertTrue(CameraStatus.isConnectedOrWarn(false));
    }
}
