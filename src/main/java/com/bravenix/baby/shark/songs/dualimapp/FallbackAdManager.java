/*
 * Keeps static references to a set of ad networks, forwards activity create, pause and destroy
 * events to whichever are non-null, and picks the next fallback network when one fails. Selection
 * is driven by the static fallbackIndex, which resetFallbackIndex sets to 0 and each
 * getNextFallbackNetwork call moves forward. A chosen network is linked back to this manager as
 * its fallback handler and then asked to show at a view found from the anchor. Because the
 * handlers and the index are static, every instance of this class shares them.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements FallbackAdHandler {
    /**
     * Created lazily by getNextFallbackNetwork and reused on later calls.
     */
    private static BackupAdNetwork backupNetwork;
    private static EmptyAdNetwork seventhHandler;
    private static NullAdNetwork eighthHandler;
    private static DisabledAdNetwork fifthHandler;
    private static FourthAdNetwork fourthHandler;
    private static FirstAdNetwork firstHandler;
    private static SecondAdNetwork secondHandler;
    private static ThirdAdNetwork thirdHandler;
    private static SixthAdNetwork sixthHandler;
    private static NinthAdNetwork ninthHandler;

    private static final boolean debugEnabled = false;
    private static final boolean debugLogging = false;
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF3 = -1;
    private static int slotG = 0;
    private static int slotH = -1;
    private static int slotI = -1;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;

    /**
     * The last fallback position tried; starts at 0 and is shared by all instances.
     */
    private static int fallbackIndex;
    private static boolean loadingFlag = false;
    /**
     * Evaluates to 9 whether debugEnabled is true (max(1, 9)) or false (max(0, 9)), so the search
     * scans indices up to 9.
     */
    private static final int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);

    static void doNothingB() {}
    static void doNothingC() {}
    static void doNothingD() {}

    /**
     * Forwards activity creation to each handler that exists, in a fixed order: first to fourth,
     * then backup, then fifth to ninth. Null handlers are skipped.
     */
    static void dispatchCreate(final Activity activity) {
        if (firstHandler != null) {
            firstHandler.onActivityCreate(activity);
        }

        if (secondHandler != null) {
            secondHandler.onActivityCreate(activity);
        }

        if (thirdHandler != null) {
            thirdHandler.onActivityCreate(activity);
        }

        if (fourthHandler != null) {
            fourthHandler.onActivityCreate(activity);
        }

        if (backupNetwork != null) {
            backupNetwork.onActivityCreate(activity);
        }

        if (fifthHandler != null) {
            fifthHandler.onActivityCreate(activity);
        }

        if (sixthHandler != null) {
            sixthHandler.onActivityCreate(activity);
        }

        if (seventhHandler != null) {
            seventhHandler.onActivityCreate(activity);
        }

        if (eighthHandler != null) {
            eighthHandler.onActivityCreate(activity);
        }

        if (ninthHandler != null) {
            ninthHandler.onActivityCreate(activity);
        }

    }

    /**
     * Forwards pause in the same order used for creation, skipping handlers that are null.
     */
    static void dispatchPause(final Activity activity) {
        if (firstHandler != null) {
            firstHandler.onActivityPause(activity);
        }

        if (secondHandler != null) {
            secondHandler.onActivityPause(activity);
        }

        if (thirdHandler != null) {
            thirdHandler.onActivityPause(activity);
        }

        if (fourthHandler != null) {
            fourthHandler.onActivityPause(activity);
        }

        if (backupNetwork != null) {
            backupNetwork.onActivityPause(activity);
        }

        if (fifthHandler != null) {
            fifthHandler.onActivityPause(activity);
        }

        if (sixthHandler != null) {
            sixthHandler.onActivityPause(activity);
        }

        if (seventhHandler != null) {
            seventhHandler.onActivityPause(activity);
        }

        if (eighthHandler != null) {
            eighthHandler.onActivityPause(activity);
        }

        if (ninthHandler != null) {
            ninthHandler.onActivityPause(activity);
        }

    }

    /**
     * Forwards destroy in the same order used for creation and pause, skipping handlers that are
     * null.
     */
    static void dispatchDestroy(final Activity activity) {
        if (firstHandler != null) {
            firstHandler.onActivityDestroy(activity);
        }

        if (secondHandler != null) {
            secondHandler.onActivityDestroy(activity);
        }

        if (thirdHandler != null) {
            thirdHandler.onActivityDestroy(activity);
        }

        if (fourthHandler != null) {
            fourthHandler.onActivityDestroy(activity);
        }

        if (backupNetwork != null) {
            backupNetwork.onActivityDestroy(activity);
        }

        if (fifthHandler != null) {
            fifthHandler.onActivityDestroy(activity);
        }

        if (sixthHandler != null) {
            sixthHandler.onActivityDestroy(activity);
        }

        if (seventhHandler != null) {
            seventhHandler.onActivityDestroy(activity);
        }

        if (eighthHandler != null) {
            eighthHandler.onActivityDestroy(activity);
        }

        if (ninthHandler != null) {
            ninthHandler.onActivityDestroy(activity);
        }

    }

    /**
     * Makes the next getNextFallbackNetwork call begin its search at index 1.
     */
    @Override public final void resetFallbackIndex() {
        fallbackIndex = 0;
    }

    /**
     * Advances through fallback positions starting just past the last one tried and, if a network
     * is chosen, wires it up and asks it to show at a view found from the anchor.
     */
    @Override public final void getNextFallbackNetwork(final Activity activity, final View anchor) {
        // A null anchor returns at once and leaves fallbackIndex unchanged, so that attempt does
        // not use up a position.
        if (anchor == null) {
            return;
        }

        // After a reset, the first call scans indices 1 to 9 and the second scans 2 to 9.
        int startingIndex = fallbackIndex + 1;
        // the index advances by one even when no further network is found
        fallbackIndex = startingIndex;

        FallbackAdNetwork network = null;

        for (int i = startingIndex; i <= maxFallbackIndex; i++) {
            // A network is picked only at index 8, and only when debugEnabled is true.
            if ((i == 8) && debugEnabled) {
                // Records the chosen index so the next call resumes at 9.
                fallbackIndex = i;
                if (backupNetwork == null) {
                    backupNetwork = new BackupAdNetwork();
                }
                network = backupNetwork;
                break;
            }
        }

        if (network != null) {
            // Sets the manager as the network's fallback handler and marks the network as a
            // fallback, before it is asked to show.
            network.fallbackHandler = this;
            network.isFallback = true;
        }

        if (network != null) {
            // The network's priority decides which view under the anchor is looked up; when no
            // view is found, nothing is shown.
            final View targetView = ViewUtils.findView(anchor, network.getPriority());
            if (targetView != null) {
                network.canShowIn(activity, targetView);
            }
        }

    }

}
