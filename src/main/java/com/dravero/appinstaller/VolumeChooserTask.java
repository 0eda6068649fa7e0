/*
 * Runs on the main handler to show the volume choice for unpackObb. It builds up to three button
 * labels from the accepted storage roots and, on a choice, writes that root's index into the
 * shared result slot the worker thread polls, or -2 on cancel. Each label is a volume name, a
 * newline, then the path without its "/storage/" prefix; root 0 is named after the primary volume
 * as read by reflection, and the others use the sdcard resource string.
 */
package com.dravero.appinstaller;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public final class VolumeChooserTask implements Runnable {
    public final String[] sourcePaths;
    /**
     * Parallel to sourcePaths; only entries flagged true appear in the dialog.
     */
    public final boolean[] selectedFlags;
    public final MainActivity activity;
    public final TcApplication app;
    public final String obbName;
    /**
     * A value of 2 selects dialog type 2, and any other value selects type 5.
     */
    public final int mode;
    /**
     * Stays -1 until the user answers, which the polling thread relies on.
     */
    public final int[] resultHolder;

    @Override
    public void run() {
        // The dialog takes three labels; unused slots stay null.
        String names[] = new String[]{null, null, null};
        int name_count = 0;
        for (int i = 0; i < sourcePaths.length; i++) {
            if (selectedFlags[i]) {
                String path = AppUtils.normalizePath(sourcePaths[i]);
                // Strips the 9-character "/storage/" prefix, e.g. "/storage/ABCD-1234" becomes
                // "ABCD-1234".
                if (path.startsWith("/storage/"))
                    path = path.substring(9);
                String pathall = path;
                if (i == 0) {
                    // try to get the internal volume name
                    String storageName = "";
                    try {
                        Context context = activity;
                        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                        // Load StorageVolume class
                        Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

                        Method getVolumes; // get all volumes
                        // From API 24 the volumes come back as a List, on older versions as an
                        // array, and the length and element reads below follow the same split.
                        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.N)
                            getVolumes = sm.getClass().getMethod("getStorageVolumes");
                        else
                            getVolumes = sm.getClass().getMethod("getVolumeList");

                        Method isPrimaryVolume = storageVolumeClazz.getMethod("isPrimary");
                        Method getNameVolume = null;
                        try {
                            // getUserLabel is looked up only below API 28; from then on
                            // getDescription(Context) is the only name source.
                            if (TcApplication.sdkLevel < Build.VERSION_CODES.P)
                                getNameVolume = storageVolumeClazz.getMethod("getUserLabel");
                        } catch (Throwable ex) {
                        }

                        Method getDescriptionVolume = null;
                        try {
                            getDescriptionVolume =
                                    storageVolumeClazz.getMethod("getDescription", new Class[]{Context.class});
                        } catch (Throwable ex) {
                        }

                        // If neither name method exists, storageName stays empty and the label
                        // starts with a bare newline.
                        if (getNameVolume != null || getDescriptionVolume != null) {
                            Object invokeVolumeList = getVolumes.invoke(sm);
                            int length = (AppUtils.getSdkVersion() >= Build.VERSION_CODES.N) ? ((List) invokeVolumeList).size() : Array.getLength(invokeVolumeList);
                            for (int i_list = 0; i_list < length; i_list++) {
                                Object storageVolumeElement = (AppUtils.getSdkVersion() >= Build.VERSION_CODES.N) ? ((List) invokeVolumeList).get(i_list) : Array.get(invokeVolumeList, i_list);
                                if ((Boolean) isPrimaryVolume.invoke(storageVolumeElement)) {
                                    String name = null;
                                    if (getNameVolume != null) {
                                        name = (String) getNameVolume.invoke(storageVolumeElement);
                                    }
                                    // The description is used when the user label is missing or
                                    // empty.
                                    if ((name == null || name.length() == 0) && getDescriptionVolume != null) {
                                        name = (String) getDescriptionVolume.invoke(storageVolumeElement, context);
                                    }
                                    // Slashes, backslashes and colons become '-', e.g. "Card: A/B"
                                    // becomes "Card- A-B".
                                    if (name != null)
                                        storageName = name.replace("/", "-").replace("\\", "-").replace(":", "-");
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                    }
                    // E.g. root "/storage/emulated/0" with primary name "Internal" gives the label
                    // "Internal\nemulated/0".
                    pathall = storageName + "\n" + pathall;
                } else
                    pathall = app.getResourceString(R.string.sdcard) + "\n" + pathall;
                names[name_count++] = pathall;
            }
        }
        AppUtils.showDialog(activity, app, app.getResourceString(R.string.title_unpacking),
                AppUtils.getFileName(obbName) + "\n" + app.getResourceString(R.string.title_unpack), mode==2 ? 2 : 5, names[0],
                names[1], names[2],
                new AppUtils.DialogListener() {
                    @Override
                    public void onChoice(int chosenItem) {
                        // The dialog lists only the accepted volumes, so the chosen item is mapped
                        // back to its index in sourcePaths.
                        for (int i = 0; i < selectedFlags.length; i++) {
                            // E.g. flags {true, false, true} with chosenItem 1: index 0 counts it
                            // down to 0, index 1 is skipped, and index 2 matches, so
                            // resultHolder[0] becomes 2.
                            if (selectedFlags[i] && chosenItem-- == 0) {
                                resultHolder[0] = i;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resultHolder[0] = -2;
                    }
                });
    }

    public VolumeChooserTask(String volumes[], boolean[] nonempty, MainActivity activity, TcApplication app, String obbName, int mode, int[] resultHolder) {
        this.sourcePaths = volumes;
        this.selectedFlags = nonempty;
        this.activity = activity;
        this.app = app;
        this.obbName = obbName;
        this.mode = mode;
        this.resultHolder = resultHolder;
    }
}
