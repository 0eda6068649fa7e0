/*
 * Runs on its own thread to fetch the app's external files directories into a shared holder, which
 * serves as both the lock and the result slot, and keeps the application's runningLoaders count
 * raised while it works.
 */
package com.dravero.appinstaller;

import java.io.File;

/**
 * Loads the external files directories and signals waiting threads; runningLoaders counts loaders
 * currently running.
 */
public final class ExternalDirsLoader implements Runnable {
    public final TcApplication app;
    public final TcApplication.ExternalDirsHolder dirsLock;

    @Override
    public void run() {
        synchronized (dirsLock) {
            app.runningLoaders++;
        }
        try {
            File names[] = app.getExternalFilesDirs(null);
            dirsLock.files = names;
        } catch (Throwable t) {
        }
        // The notify and the decrement happen even when the fetch threw, so a thread waiting on
        // dirsLock is still woken; in that case files keeps whatever it held before.
        synchronized (dirsLock) {
            dirsLock.notify();
            app.runningLoaders--;
        }
    }

    public ExternalDirsLoader(TcApplication app, TcApplication.ExternalDirsHolder dirsLock) {
        this.app = app;
        this.dirsLock = dirsLock;
    }
}
