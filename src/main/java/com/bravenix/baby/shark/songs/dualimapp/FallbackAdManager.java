package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.view.View;

/**
 * All state is static, so every manager instance shares the same handlers and the same fallback
 * index.
 */
public final class FallbackAdManager implements FallbackAdHandler {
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

    private static int fallbackIndex;
    private static boolean loadingFlag = false;
    /**
     * This is 9 while debugEnabled is false, because max(0, 9) is 9.
     */
    private static final int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);

    static void doNothingB() {}
    static void doNothingC() {}
    static void doNothingD() {}

    /**
     * Forwards activity creation to each handler that exists, in a fixed order: first to fourth,
     * then backup, then fifth to ninth. Each field is read once into a local, and null handlers
     * are skipped.
     */
    static void dispatchCreate(final Activity activity) {
        final FirstAdNetwork firstHand = firstHandler;
        final SecondAdNetwork secondHand = secondHandler;
        final ThirdAdNetwork thirdHand = thirdHandler;
        final FourthAdNetwork fourthHand = fourthHandler;
        final BackupAdNetwork backupHand = backupNetwork;
        final DisabledAdNetwork fifthHand = fifthHandler;
        final SixthAdNetwork sixthHand = sixthHandler;
        final EmptyAdNetwork seventhHand = seventhHandler;
        final NullAdNetwork eighthHand = eighthHandler;
        final NinthAdNetwork ninthHand = ninthHandler;

        if (firstHand != null) {
            firstHand.onActivityCreate(activity);
        }

        if (secondHand != null) {
            secondHand.onActivityCreate(activity);
        }

        if (thirdHand != null) {
            thirdHand.onActivityCreate(activity);
        }

        if (fourthHand != null) {
            fourthHand.onActivityCreate(activity);
        }

        if (backupHand != null) {
            backupHand.onActivityCreate(activity);
        }

        if (fifthHand != null) {
            fifthHand.onActivityCreate(activity);
        }

        if (sixthHand != null) {
            sixthHand.onActivityCreate(activity);
        }

        if (seventhHand != null) {
            seventhHand.onActivityCreate(activity);
        }

        if (eighthHand != null) {
            eighthHand.onActivityCreate(activity);
        }

        if (ninthHand != null) {
            ninthHand.onActivityCreate(activity);
        }

    }

    /**
     * Uses the same order and null skipping as dispatchCreate, but for pause.
     */
    static void dispatchPause(final Activity activity) {
        final FirstAdNetwork button = firstHandler;
        final SecondAdNetwork circle = secondHandler;
        final ThirdAdNetwork frame = thirdHandler;
        final FourthAdNetwork icon = fourthHandler;
        final BackupAdNetwork backup = backupNetwork;
        final DisabledAdNetwork disabled = fifthHandler;
        final SixthAdNetwork screen = sixthHandler;
        final EmptyAdNetwork empty = seventhHandler;
        final NullAdNetwork onEighth = eighthHandler;
        final NinthAdNetwork ninth = ninthHandler;

        if (button != null) {
            button.onActivityPause(activity);
        }

        if (circle != null) {
            circle.onActivityPause(activity);
        }

        if (frame != null) {
            frame.onActivityPause(activity);
        }

        if (icon != null) {
            icon.onActivityPause(activity);
        }

        if (backup != null) {
            backup.onActivityPause(activity);
        }

        if (disabled != null) {
            disabled.onActivityPause(activity);
        }

        if (screen != null) {
            screen.onActivityPause(activity);
        }

        if (empty != null) {
            empty.onActivityPause(activity);
        }

        if (onEighth != null) {
            onEighth.onActivityPause(activity);
        }

        if (ninth != null) {
            ninth.onActivityPause(activity);
        }

    }

    /**
     * Uses the same order and null skipping as dispatchCreate, but for destroy.
     */
    static void dispatchDestroy(final Activity activity) {
        final FirstAdNetwork hand = firstHandler;
        final SecondAdNetwork bee = secondHandler;
        final ThirdAdNetwork sea = thirdHandler;
        final FourthAdNetwork deeP = fourthHandler;
        final BackupAdNetwork backupThi = backupNetwork;
        final DisabledAdNetwork disabled = fifthHandler;
        final SixthAdNetwork hand2 = sixthHandler;
        final EmptyAdNetwork empty = seventhHandler;
        final NullAdNetwork eee = eighthHandler;
        final NinthAdNetwork pop = ninthHandler;

        if (hand != null) {
            hand.onActivityDestroy(activity);
        }

        if (bee != null) {
            bee.onActivityDestroy(activity);
        }

        if (sea != null) {
            sea.onActivityDestroy(activity);
        }

        if (deeP != null) {
            deeP.onActivityDestroy(activity);
        }

        if (backupThi != null) {
            backupThi.onActivityDestroy(activity);
        }

        if (disabled != null) {
            disabled.onActivityDestroy(activity);
        }

        if (hand2 != null) {
            hand2.onActivityDestroy(activity);
        }

        if (empty != null) {
            empty.onActivityDestroy(activity);
        }

        if (eee != null) {
            eee.onActivityDestroy(activity);
        }

        if (pop != null) {
            pop.onActivityDestroy(activity);
        }

    }

    /**
     * Restarts the fallback sequence, so the next lookup begins at index 1.
     */
    @Override public final void resetFallbackIndex() {
        new StringBuilder("resetting mCurrentFallbackIndex from ").append(fallbackIndex).append(" to 0");
        fallbackIndex = 0;
    }

    @Override public final void getNextFallbackNetwork(final Activity activity, final View anchor) {
        // A missing anchor leaves the index unchanged, and no network is tried.
        if (anchor == null) {
            return;
        }

        new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(fallbackIndex);

        // For example, index 3 scans 4 to 9 and stores 4.
        int startingIndex = fallbackIndex + 1;
        new StringBuilder("getNextFallbackNetwork starting from: ").append(startingIndex);
        // the index advances by one even when no further network is found
        fallbackIndex = startingIndex;

        FallbackAdNetwork network = null;

        // Only index 8 with debugEnabled yields a network. That is the backup network, created
        // once and then reused, and the index is left at 8.
        for (int i = startingIndex; i <= maxFallbackIndex; i++) {
            if ((i == 8) && debugEnabled) {
                fallbackIndex = i;
                if (backupNetwork == null) {
                    backupNetwork = new BackupAdNetwork();
                }
                network = backupNetwork;
                break;
            }
        }

        // Links the network back to this manager and flags it as a fallback before it is asked to
        // show.
        if (network != null) {
            network.fallbackHandler = this;
            network.isFallback = true;
        }

        if (network != null) {
            // The target view is looked up from the anchor by the network's priority, and nothing
            // is shown when none is found.
            final View targetView = ViewUtils.findView(anchor, network.getPriority());
            if (targetView != null) {
                network.canShowIn(activity, targetView);
            }
        }

    }

}
