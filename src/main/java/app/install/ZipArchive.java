/*
 * Reads Zip archives from local paths or Android content URIs, extracts their entries, and writes
 * new archives. openArchive finds the end-of-central-directory record near the end of the file and
 * loads the central directory into buffer, also keeping a copy in static fields for that path.
 * readCurrentEntry and readNextEntry then step through the directory and fill the per-entry
 * fields, which extractEntry uses to reach the local header and to copy or inflate the data with a
 * CRC check. For writing, addFileList, addFolder and addEntry collect FileHeader records in
 * entries, each holding a prepared 46-byte central header. writeArchive then writes local headers
 * (through writeLocalHeader), data and the central directory to the destination. Progress and
 * cancellation go through the optional SessionCallbacks listener, with readBytes, overallStep and
 * nextOverallBytes carried across entries to give overall percentages.
 */
package app.install;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.model.FileEntry;

import com.dravero.appinstaller.AppUtils;
import com.dravero.appinstaller.DocumentTreeHelper;
import com.dravero.appinstaller.TcApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

/**
 * Holds both the reader state for the current central-directory entry and the writer's list of
 * entries. All methods work on shared instance fields (the open stream, the buffer cursor and the
 * progress thresholds), so calls on one instance have to run one after another, not overlap.
 */
public final class ZipArchive extends EntryInfo {
    /** Central directory offset of the cached archive */
    public static long cachedOffset;
    /** Path of the archive whose central directory is cached */
    public static String cachedPath;
    /** Cached central directory data */
    public static byte[] cachedTail;
    /** Host system byte of "version made by" of the current entry */
    public int hostSystem;
    /** Uncompressed file size */
    public long uncompressedSize;
    /** Compressed file size */
    public long compressedSize;
    /** External attributes, 0x10 = directory */
    public Byte attributes = (byte) 0;
    /** DOS modification time */
    public int modTime;
    /**
     * CRC-32 of the current entry as an unsigned value in a long. readCurrentEntry lifts negative
     * signed reads into the 0..4294967295 range so the value compares directly with
     * CRC32.getValue().
     */
    public long crc32;
    /** General purpose bit flags */
    public int flags;
    /** Position of local header in file */
    public long localHeaderOffset;
    /** Compression method used */
    public int compressionMethod;
    /** File name of the entry */
    public String entryName;
    /** Code page for entry names */
    public int codePage;

    /**
     * Number of valid bytes in buffer; readCurrentEntry treats it as the end of the central
     * directory data and returns 1 once fewer than 46 bytes remain.
     */
    public int bufferLength;
    /**
     * Cursor into buffer at the start of the next central header to read; each successful
     * readCurrentEntry advances it past one header.
     */
    public int bufferOffset;
    /**
     * File offset of the first central directory byte kept in buffer, as found by openArchive; it
     * is also what the static cache stores as cachedOffset.
     */
    public long readOffset;
    /** Central directory data */
    public byte[] buffer;
    /**
     * Forward-only stream over the archive that stays open between extractEntry calls, so entries
     * in ascending offset order are reached by skipping instead of reopening; streamPosition is
     * its current file offset.
     */
    public BufferedInputStream input;
    public long streamPosition;

    /** Number of entries in the entries list */
    public int entryCount;
    /** Central directory headers */
    public ArrayList entries;
    /**
     * Indices into entries of the headers with flags 0, ordered by name ignoring case. The first
     * addEntry call builds it, and indexOfName searches it; only entries that had flags 0 at that
     * moment are indexed.
     */
    public int[] sortedIndex;
    /**
     * Number of filled slots at the front of sortedIndex.
     */
    public int sortedCount;

    /**
     * Deflater level for new entries. 0 makes writeArchive store data unchanged and makes
     * writeLocalHeader write method 0; any other value deflates.
     */
    public int compressionLevel = 6;

    /** Offset where last entry ends */
    public long entryEndOffset;

    /**
     * May be null; every use below checks for null first.
     */
    public final SessionCallbacks progressListener;
    /**
     * Source archive after AppUtils.toLocalPath. Paths starting with TcApplication.providerPrefix
     * are opened with an "?offset=" query so the provider starts there, instead of the stream
     * being skipped forward.
     */
    public final String archivePath;
    /** Charset for entry names if useFallbackEncoding is set */
    public final String fallbackEncoding;
    /** Entry names are converted with fallbackEncoding instead of the code page tables */
    public final boolean useFallbackEncoding;
    /**
     * Used for its ContentResolver whenever a source, target or archive path is a content URI.
     */
    public final TcApplication app;

    /**
     * Extract the current entry to a filesystem file or an output stream.
     *
     * @param zipPath file name of target file, or null
     * @param out     output stream (if zipPath is null), or null
     * @return 0: success, 2: CRC error, 3: write error, 4: read error,
     * 5: aborted or bad header, 7: not supported, 8: encrypted, 9: out of memory
     */
    public final int extractEntry(String zipPath, OutputStream out) {
        // Two 32 KiB buffers: bytes receives raw archive data and bytes2 receives inflated output.
        // If they cannot be allocated the method returns 9 before any stream is touched.
        byte[] bytes;
        byte[] bytes2;
        try {
            bytes = new byte[32768];
            bytes2 = new byte[32768];
        } catch (OutOfMemoryError e) {
            return 9;
        }
        // The local header offset comes from the central header last parsed by readCurrentEntry,
        // so one of the entry readers has to run before this method.
        long newOffset = localHeaderOffset;
        CRC32 myCrc32 = new CRC32();

        // Going backwards needs a fresh stream, because a forward-only stream cannot seek back.
        // For providerPrefix paths a forward jump of more than 128 KiB also reopens, because those
        // streams are opened at an offset instead of being skipped.
        if (this.input != null && (newOffset < streamPosition
                || archivePath.startsWith(TcApplication.providerPrefix) && newOffset - streamPosition > 131072L)) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
        }

        // A fresh stream starts at offset 0 for plain files and other content URIs, or at
        // newOffset for providerPrefix URIs, and streamPosition is set to match right after
        // opening.
        if (this.input == null) {
            try {
                if (this.isContentUri) {
                    if (archivePath.startsWith(TcApplication.providerPrefix)) {
                        this.input = new BufferedInputStream(app.getContentResolver()
                                .openInputStream(Uri.parse(archivePath + "?offset=" + newOffset)));
                    } else {
                        this.input = new BufferedInputStream(app.getContentResolver().openInputStream(Uri.parse(archivePath)));
                    }
                } else {
                    this.input = new BufferedInputStream(new FileInputStream(this.archivePath));
                }
            } catch (Throwable e) {
                this.input = null;
                return 4;
            }
            // Streams of providerPrefix paths are opened with "?offset=" already at the local header.
            this.streamPosition = this.isContentUri && archivePath.startsWith(TcApplication.providerPrefix) ? newOffset : 0L;
        }

        try {
            // Moves from the stream's current offset to the local header. The distance is never
            // negative here, because a backward move closed the stream above. Example:
            // streamPosition 1000 and newOffset 5000 skip 4000 bytes.
            AppUtils.skipFully(this.input, newOffset - this.streamPosition);
        } catch (Throwable e) {
            closeQuietly(this.input);
            this.input = null;
            return 5;
        }
        this.streamPosition = newOffset;

        byte[] localHeader = new byte[30];
        try {
            // The local header has 30 fixed bytes; the count actually read plus newOffset becomes
            // the new position.
            this.streamPosition = AppUtils.readFully(input, localHeader, 30) + newOffset;
        } catch (Throwable e) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
            this.streamPosition = 0L;
            return 5;
        }
        // If the bytes at the offset do not start with the local header signature, the central
        // directory and the file disagree. The stream is dropped so the next call reopens it from
        // a known position.
        if (ZipEntry.LOCSIG != AppUtils.readIntLe(0, localHeader)) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
            this.streamPosition = 0L;
            return 5;
        }

        // Data starts after the 30 fixed bytes, the name and the extra field, using the local
        // header's own lengths, which may differ from those in the central header. Example: offset
        // 100, name 10 and extra 4 give data at 144.
        int nameLength = AppUtils.readShortLe(26, localHeader);
        long dataOffset = newOffset + (AppUtils.readShortLe(28, localHeader) + nameLength + 30);

        // Methods other than 0 (stored), 8 (deflated) and 99 return 7. A method-99 entry whose
        // flag bit 0 is set returns 8 at the next check; any other method that is not stored goes
        // through the Inflater branch.
        if (this.compressionMethod != ZipEntry.STORED && this.compressionMethod != ZipEntry.DEFLATED && this.compressionMethod != 99) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
            this.streamPosition = 0L;
            return 7; // not supported
        }
        // Bit 0 of the general purpose flags marks an encrypted entry, and this method does not
        // decrypt, so such an entry returns 8 without reading data.
        if ((this.flags & 1) != 0) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
            this.streamPosition = 0L;
            return 8; // encrypted
        }
        try {
            AppUtils.skipFully(this.input, dataOffset - this.streamPosition);
        } catch (Throwable e) {
            try {
                this.input.close();
            } catch (Throwable ignored) {
            }
            this.input = null;
            this.streamPosition = 0L;
            return 5;
        }
        this.streamPosition = dataOffset;

        OutputStream outputFile;
        if (zipPath != null) {
            boolean bDirectory;
            // Attribute bit 0x10 or a name ending in '/' marks a directory. For a local path the
            // folder is created (3 if that fails), and for any path the method returns 0 without
            // reading data.
            if ((attributes.byteValue() & 0x10) != 0) {
                AppUtils.normalizePath(zipPath);
                bDirectory = true;
            } else {
                bDirectory = zipPath.endsWith("/");
            }
            // A content: target is written through the ContentResolver, and no parent folders are
            // created for it.
            boolean isSaf = zipPath.startsWith("content:");
            if (bDirectory) {
                if (!isSaf) {
                    File dir = new File(AppUtils.toLocalPath(zipPath));
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        return 3;
                    }
                }
                return 0;
            }
            // For local targets the parent folder is created first; k > 0 skips a path with no
            // folder part or one whose only slash is the leading one.
            int k = zipPath.lastIndexOf('/');
            if (k > 0 && !isSaf) {
                File dir = new File(AppUtils.toLocalPath(zipPath.substring(0, k + 1)));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return 3; // write error
                }
            }
            try {
                if (isSaf) {
                    outputFile = new BufferedOutputStream(app.getContentResolver().openOutputStream(Uri.parse(zipPath)), 32768);
                } else {
                    outputFile = new BufferedOutputStream(new FileOutputStream(zipPath), 32768);
                }
            } catch (Throwable e) {
                return 3; // write error
            }
        } else {
            // In stream mode a directory entry produces no output and counts as success.
            if ((attributes.byteValue() & 0x10) != 0) {
                return 0;
            }
            // out may be null. The data is then still read, inflated and CRC-checked, because
            // every write below is guarded by a null check on outputFile.
            outputFile = out;
        }

        myCrc32.reset();
        long remaining = this.compressedSize;
        SessionCallbacks pl = this.progressListener;
        int errCode;

        // Stored data is copied in chunks of at most 32 KiB. step is one percent of compressedSize
        // and nextPercent is the byte count at which the next per-file report fires; with fewer
        // than 100 bytes step is 0 and no per-file progress is sent.
        if (compressionMethod == ZipEntry.STORED) {
            long step = remaining / 100L;
            long nextPercent = 0L;
            while (true) {
                if (remaining <= 0L) {
                    errCode = 0;
                    break;
                }
                // The size is clamped before the cast, so a size of 2 GiB or more still gives a
                // chunk of 32768.
                int cnt = remaining < 32768L ? (int) remaining : 32768;
                int l;
                try {
                    // A negative count or an exception counts as a read error (4). The stream is
                    // closed because its position is no longer known, and streamPosition is reset
                    // with it.
                    l = AppUtils.readFully(input, bytes, cnt);
                    streamPosition += cnt;
                } catch (Throwable e) {
                    l = -1;
                }
                if (l < 0) {
                    try {
                        this.input.close();
                    } catch (Throwable ignored) {
                    }
                    this.input = null;
                    this.streamPosition = 0L;
                    errCode = 4; // read error
                    break;
                }
                if (outputFile != null) {
                    try {
                        outputFile.write(bytes, 0, l);
                    } catch (Throwable e) {
                        errCode = 3; // write error
                        break;
                    }
                }
                myCrc32.update(bytes, 0, l);
                remaining -= cnt;
                if (step > 0L) {
                    long done = compressedSize - remaining;
                    if (done >= nextPercent) {
                        // Example: compressedSize 100000 gives step 1000; after the first chunk
                        // done is 32768, pct 32 is reported and the next report waits for 33000
                        // bytes.
                        int pct = (int) (done / step);
                        // setFileProgress returning true means the listener wants to stop, which
                        // ends the copy with 5 and leaves the CRC unchecked.
                        if (pl != null && pl.setFileProgress(pct > 100 ? 100 : pct)) {
                            errCode = 5; // aborted
                            break;
                        }
                        nextPercent = (pct + 1) * step;
                    }
                }
                // overallStep holds the total size of the whole job divided by 100 and
                // nextOverallBytes the next overall threshold; readBytes is what earlier entries
                // have already contributed.
                long totalStep = overallStep;
                if (totalStep > 0L) {
                    // total counts this entry's bytes plus readBytes from earlier entries. pct is
                    // capped at 100 for the listener, but the next threshold is built from the
                    // uncapped pct.
                    long total = compressedSize - remaining + readBytes;
                    if (total >= nextOverallBytes) {
                        int pct = (int) (total / totalStep);
                        if (pl != null) pl.setTotalProgress(pct > 100 ? 100 : pct);
                        nextOverallBytes = (pct + 1) * overallStep;
                    }
                }
            }
        } else {
            // Deflated data goes through a raw Inflater (nowrap, no zlib header), as Zip stores
            // it. Progress here is measured against uncompressedSize because the counter tracks
            // inflated output.
            long step = uncompressedSize / 100L;
            Inflater inflater = new Inflater(true);
            long outputtotal = 0L;
            long nextPercent = 0L;
            // incut becomes true once all compressedSize bytes have been fed; after that, an
            // inflate call that produces nothing ends the loop instead of waiting for more input.
            boolean incut = false;
            while (true) {
                // Next read size: up to 32 KiB of the compressed bytes still left, 0 once all have
                // been read. After the single extra byte, remaining is -1 and the cast yields a
                // negative size.
                int cntpos = (int) (remaining < 32768L ? remaining : 32768L);
                inflateStep:
                {
                    if (inflater.needsInput()) {
                        if (cntpos == 0) {
                            // a raw Inflater may need one extra byte behind the data
                            if (!incut) cntpos = 1;
                            incut = true;
                        }
                        // With a negative size neither branch reads; the else branch only confirms
                        // incut, so the loop can end on the next empty inflate.
                        if (cntpos > 0) {
                            int l;
                            try {
                                l = AppUtils.readFully(input, bytes, cntpos);
                                streamPosition += l;
                            } catch (Throwable e) {
                                l = -1;
                            }
                            if (l < 0) {
                                try {
                                    this.input.close();
                                } catch (Throwable ignored) {
                                }
                                this.input = null;
                                this.streamPosition = 0L;
                                errCode = 4; // read error
                                break inflateStep;
                            }
                            remaining -= l;
                            // A zero-length read feeds nothing, so the next pass finds needsInput
                            // true again.
                            if (l > 0) inflater.setInput(bytes, 0, l);
                        } else {
                            incut = true;
                        }
                    }
                    // Leaving the aborted block by break falls through to errCode 5; this covers
                    // inflate exceptions and a listener stop. Leaving inflateStep by break keeps
                    // whatever code was already set (0, 3 or 4).
                    aborted:
                    {
                        int inflated;
                        try {
                            inflated = inflater.inflate(bytes2, 0, 32768);
                        } catch (Throwable e) {
                            break aborted;
                        }
                        if (inflated > 0) {
                            outputtotal += inflated;
                            if (outputFile != null) {
                                try {
                                    outputFile.write(bytes2, 0, inflated);
                                } catch (Throwable e) {
                                    errCode = 3; // write error
                                    break inflateStep;
                                }
                            }
                            myCrc32.update(bytes2, 0, inflated);
                            if (step > 0L && outputtotal >= nextPercent) {
                                int pct = (int) (outputtotal / step);
                                if (pl != null && pl.setFileProgress(pct > 100 ? 100 : pct)) {
                                    break aborted;
                                }
                                nextPercent = (pct + 1) * step;
                            }
                            long totalStep = overallStep;
                            if (totalStep > 0L) {
                                long total = outputtotal + readBytes;
                                if (total >= nextOverallBytes) {
                                    int pct = (int) (total / totalStep);
                                    if (pl != null) pl.setTotalProgress(pct > 100 ? 100 : pct);
                                    nextOverallBytes = (pct + 1) * overallStep;
                                }
                            }
                            // continue restarts the outer loop, which recomputes cntpos from
                            // remaining and refills the inflater if it needs input.
                            if (!inflater.finished()) continue;
                        } else if (!incut && !inflater.finished()) {
                            continue;
                        }
                        errCode = 0;
                        break inflateStep;
                    }
                    errCode = 5; // aborted
                }
                // Final flush logic
                if (errCode == 0 && !inflater.finished()) {
                    int inflated = 0;
                    try {
                        inflated = inflater.inflate(bytes2, 0, 32768);
                    } catch (Throwable e) {
                        errCode = 5;
                    }
                    if (inflated > 0) {
                        if (outputFile != null) {
                            try {
                                outputFile.write(bytes2, 0, inflated);
                            } catch (Throwable e) {
                                errCode = 3;
                            }
                        }
                        myCrc32.update(bytes2, 0, inflated);
                        long total = outputtotal + inflated;
                        if (step > 0L && total >= nextPercent) {
                            int pct = (int) (total / step);
                            if (pl != null && pl.setFileProgress(pct > 100 ? 100 : pct)) {
                                errCode = 5;
                            }
                        }
                        long totalStep = overallStep;
                        if (totalStep > 0L) {
                            long overall = total + readBytes;
                            if (overall >= nextOverallBytes) {
                                int pct = (int) (overall / totalStep);
                                if (pl != null) pl.setTotalProgress(pct <= 100 ? pct : 100);
                                nextOverallBytes = (pct + 1) * overallStep;
                            }
                        }
                    }
                }
                try {
                    // end() releases the inflater's native memory. Every exit from the inflateStep
                    // block reaches this call, and a failure here turns the result into 5.
                    inflater.end();
                } catch (Throwable e) {
                    errCode = 5; // aborted
                }
                // The surrounding while(true) repeats only through the continue statements above;
                // this break leaves it after cleanup.
                break;
            }
        }

        // The CRC test only replaces a success code, so a read, write or abort code is kept. Both
        // values are unsigned 32-bit numbers held in longs.
        final long crc2 = myCrc32.getValue();
        if (errCode == 0 && this.crc32 != crc2) errCode = 2; // CRC error

        // Closing the output happens before the time is set, so the buffered data is on disk
        // before the file is reopened or touched. A failing flush or close turns the result into a
        // write error.
        if (outputFile != null) {
            try {
                outputFile.flush();
                outputFile.close();
            } catch (Throwable e) {
                errCode = 3; // write error
            }
            ParcelFileDescriptor outFileDescriptor = null;
            // Setting the date: reopen the written document and touch its /proc path
            if (zipPath != null) {
                try {
                    if (errCode != 0) {
                        // On any failure the partly written file or document is deleted, so no
                        // truncated output is left behind.
                        if (zipPath.startsWith("content:")) {
                            DocumentDeleter.deleteDocument(app.getContentResolver(), Uri.parse(zipPath));
                        } else {
                            new File(zipPath).delete();
                        }
                    } else {
                        // dosToJavaTime converts the packed DOS date and time taken from the
                        // central header into epoch milliseconds.
                        long ldt = AppUtils.dosToJavaTime(this.modTime);
                        // Content URIs on API 12 and later get their time set through the
                        // /proc/self/fd link of a descriptor opened for reading and writing, which
                        // keeps the written data (mode "w" may truncate). Plain paths use
                        // File.setLastModified, and a DOS time that converts to 0 is skipped.
                        if (!zipPath.startsWith("content:") || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                            if (!zipPath.startsWith("content:") && ldt != 0L) {
                                new File(zipPath).setLastModified(ldt);
                            }
                        } else {
                            outFileDescriptor = app.getContentResolver().openFileDescriptor(Uri.parse(zipPath), "rw");
                            // The descriptor's number names its link under /proc/self/fd, and
                            // setting the time on that link sets it on the file behind the
                            // document.
                            String path = "/proc/self/fd/" + (outFileDescriptor != null ? outFileDescriptor.getFd() : 0);
                            File f = new File(path);
                            if (f.exists()) f.setLastModified(ldt);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // The rw descriptor is only closed after the time is set; a failure to close counts as
            // a write error even when extraction succeeded.
            if (outFileDescriptor != null) {
                try {
                    outFileDescriptor.close();
                } catch (Throwable e) {
                    errCode = 3; // write error
                }
            }
        }
        return errCode;
    }

    /**
     * Add a filesystem folder to the archive, calls recursively if needed.
     *
     * @param basePath    real filesystem path
     * @param archivePath relative path in Zip file
     * @return 0 = ok, 5 = abort, 4 = out of memory or too deep
     */
    public final int addFolder(String basePath, String archivePath) {
        // Cancellation is checked before the folder is listed, so a cancelled job stops at the
        // next nested level as well.
        SessionCallbacks pl = progressListener;
        if (pl != null && pl.isCancelled()) return 5; // aborted

        File folder = new File(basePath);
        // Missing or unreadable folders are skipped with success, so one bad folder does not fail
        // the whole job.
        if (!folder.isDirectory() || !folder.canRead()) {
            return 0;
        }

        File[] files = folder.listFiles();
        // listFiles returns null on an I/O error, and that case is treated like an empty folder.
        if (files == null) return 0;

        int k = 0;
        int es = 0;
        final int len = files.length;
        for (int i = 0; i < len; i++) {
            File f = files[i];
            k++;
            // The abort check runs only every 256 items, so very large folders do not call isCancelled
            // for each file.
            if ((k & 255) == 0 && pl != null && pl.isCancelled()) {
                return 5; // aborted
            }

            final String name = f.getName();
            // A "." or ".." name would add the same or the parent folder again and recurse into
            // it, so such names are skipped.
            if (name.contentEquals(".") || name.contentEquals("..")) continue;

            try {
                long size = f.length();
                long time = f.lastModified();
                boolean isDirectory = f.isDirectory();

                // Attribute byte: 0x10 for folders, and 1 (DOS read-only) for files the app cannot
                // write. addEntry copies its low six bits into the external attributes.
                int at = (isDirectory ? 0x10 : 0) + ((!f.canWrite() && !isDirectory) ? 1 : 0);

                // The folder's own entry is added before its contents, so it comes before them in
                // entries.
                es = addEntry(basePath, archivePath, name, name, size, time, at);

                // Canonicalizing the parent first leaves only the child's own link status in the
                // comparison. Example: a parent /x that resolves to /y turns f into /y/name; if
                // that name is itself a link, its canonical path differs and the folder is not
                // entered.
                if (es == 0 && f.isDirectory()) {
                    boolean isSymlink;
                    try {
                        if (f.getParent() != null) {
                            File canonicalParent = f.getParentFile().getCanonicalFile();
                            f = new File(canonicalParent, f.getName());
                        }
                        isSymlink = !f.getCanonicalFile().equals(f.getAbsoluteFile());
                    } catch (Throwable e2) {
                        // If canonicalization throws, the item is treated as a real folder and
                        // entered.
                        isSymlink = false;
                    }

                    // do not follow symbolic links
                    if (!isSymlink) {
                        // Both paths go through normalizePath because the next level builds child
                        // paths by plain concatenation (basePath + name).
                        es = addFolder(AppUtils.normalizePath(basePath + name),
                                AppUtils.normalizePath(archivePath + name));
                    }
                }
            } catch (StackOverflowError | OutOfMemoryError e) {
                es = 4;
            }
            // The first failing item ends the walk and its code is returned unchanged to the
            // caller.
            if (es != 0) {
                return es;
            }
        }
        return es;
    }

    /**
     * Add a filesystem file to the archive.
     */
    public final int addEntry(String sourceDir, String basePath, String basename, String name, long size, long modified, int attributeVal) {
        // realName is the source to read later and packName the name stored in the archive; both
        // prefixes pass normalizePath before the name is appended.
        String realName = AppUtils.normalizePath(sourceDir) + basename;
        String packName = AppUtils.normalizePath(basePath) + name;

        // Sizes above 0xFFFFFFFE do not fit the 32-bit size fields written below, and no Zip64
        // fields are written, so 12 is returned; a file of 4294967296 bytes is refused.
        if (size > 0xFFFFFFFEL) {
            return 12; // too large
        }
        final boolean isDirectory = (attributeVal & 0x10) != 0;
        // A folder gets a normalized name and size 0, whatever size the caller passed.
        if (isDirectory) {
            packName = AppUtils.normalizePath(packName);
            size = 0L;
        }

        // The first call builds sortedIndex by insertion: for each entry with flags 0, indexOfName
        // finds its slot among those sorted so far, and the tail is shifted one place right.
        // Example: sorted b, d and then c give pos 1, so d moves to slot 2 and c takes slot 1.
        if (sortedIndex == null) {
            sortedIndex = new int[entryCount];
            sortedCount = 0;
            for (int i = 0; i < entryCount; i++) {
                FileHeader eNext = (FileHeader) entries.get(i);
                if (eNext.flags == 0) {
                    int pos = indexOfName(eNext.name, sortedCount);
                    if (pos < sortedCount) {
                        System.arraycopy(sortedIndex, pos, sortedIndex, pos + 1, sortedCount - pos);
                    }
                    sortedIndex[pos] = i;
                    sortedCount++;
                }
            }
        }

        // Check if entry exists (case-insensitive sorted index)
        int index;
        // pos is the insertion point from the binary search; an equal name (ignoring case) in that
        // slot means the entry already exists.
        int pos = indexOfName(packName, sortedCount);
        if (pos != sortedCount
                && ((FileHeader) entries.get(sortedIndex[pos])).name.compareToIgnoreCase(packName) == 0) {
            index = sortedIndex[pos];
        } else {
            index = -1;
        }
        if (index >= 0) {
            // An existing folder entry is left as it is.
            if (isDirectory) {
                return 0; // already present
            }
            FileHeader oldEntry = (FileHeader) entries.get(index);
            AppUtils.dosToJavaTime(AppUtils.readIntLe(oldEntry.status + 12, buffer));
        } else {
            // Append a new entry
            FileHeader entry = new FileHeader();
            if (entries == null) {
                entryCount = 0;
                entries = new ArrayList(100);
            }
            entries.add(entry);
            index = ++entryCount - 1;
        }

        // An existing file entry is reused in place, so the new source replaces it instead of
        // adding a second entry with the same name.
        FileHeader e = (FileHeader) entries.get(index);
        // status is reset to -1 only for entries already marked 1. Setting flags to 1 then marks
        // the entry for writeArchive to read from path, and position -1 marks its old data
        // location as unused.
        if (e.flags == 1 && e.status >= 0) {
            e.status = -1;
        }
        e.flags = 1;
        e.size = size;
        e.position = -1L;

        // Fills the array with the value at index 0 by doubling copies of 1, 2, 4, 8 and 16 bytes,
        // then the last 14 (46 - 32), so all 46 bytes are 0.
        int count = 46;
        byte[] localBuffer = new byte[count];
        localBuffer[0] = 0;
        for (int step = 1; step < count; step += step) {
            System.arraycopy(localBuffer, 0, localBuffer, step, ((count - step) < step) ? (count - step) : step);
        }
        // PK\1\2 is the central file header signature; the fields below are little-endian at their
        // standard offsets in that header.
        localBuffer[0] = 'P';
        localBuffer[1] = 'K';
        localBuffer[2] = 1;
        localBuffer[3] = 2;
        // Both sizes start as the source size. writeArchive later overwrites them with the real
        // counts after copying, and writeLocalHeader copies these bytes into the local header.
        localBuffer[24] = (byte) (size & 0xFF); // uncompressed size
        localBuffer[25] = (byte) ((size >> 8) & 0xFF);
        localBuffer[26] = (byte) ((size >> 16) & 0xFF);
        localBuffer[27] = (byte) ((size >> 24) & 0xFF);
        localBuffer[20] = localBuffer[24]; // compressed size
        localBuffer[21] = localBuffer[25];
        localBuffer[22] = localBuffer[26];
        localBuffer[23] = localBuffer[27];
        localBuffer[4] = 20;           // version made by
        localBuffer[6] = 20;           // version needed to extract
        localBuffer[8] = 2;            // general purpose flags
        {
            // Packs local time as DOS date and time: year - 1980 in bits 25-31, month in 21-24,
            // day in 16-20, hour in 11-15, minute in 5-10, and seconds halved in 0-4. For example,
            // 47 seconds are stored as 23.
            Date date = new Date(modified);
            int year = date.getYear() + 1900;

            long dostime;
            if (year < 1980) {
                dostime = 0x210000L; // 1980-01-01 00:00:00
            } else {
                int packed = (year - 1980) << 25 | (date.getMonth() + 1) << 21 | date.getDate() << 16
                        | date.getHours() << 11 | date.getMinutes() << 5;
                dostime = (date.getSeconds() >> 1) | packed;
            }
            localBuffer[12] = (byte) (dostime & 0xFF);
            localBuffer[13] = (byte) ((dostime >> 8) & 0xFF);
            localBuffer[14] = (byte) ((dostime >> 16) & 0xFF);
            localBuffer[15] = (byte) ((dostime >> 24) & 0xFF);
        }
        // External attributes: the low six DOS bits from attributeVal, plus 0x20, the DOS archive
        // bit.
        localBuffer[38] = (byte) ((attributeVal & 0x3f) | 0x20);

        // The name length written here counts characters; writeLocalHeader and writeArchive
        // replace it with the byte count of the encoded name.
        count = packName.length();
        localBuffer[28] = (byte) (count & 0xFF);
        localBuffer[28 + 1] = (byte) ((count >> 8) & 0xFF);

        // data is the central header template shared by writeLocalHeader, the data copy and the
        // central directory writer.
        e.data = localBuffer;
        e.path = realName;
        e.name = packName;
        return 0;
    }

    public final void releaseInput() {
        // Closes the extraction stream and drops the central directory buffer, so readNextEntry
        // returns 1 until openArchive runs again. The static cache stays, so reopening the same
        // path restores buffer from it.
        BufferedInputStream in = this.input;
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
        this.input = null;
        this.streamPosition = 0L;
        if (buffer != null) {
            buffer = null;
        }
    }

    public final int writeArchive(String destPath) {
        // Later holds the 22-byte end-of-central-directory record.
        byte[] localBuffer = new byte[22];
        OutputStream outputFile;
        ParcelFileDescriptor pfd;

        try {
            // The first choice is a stream that supports seek, which lets each local header be
            // rewritten with final sizes after its data. If it cannot be created, the code falls
            // back to a document in a persisted tree below.
            outputFile = new RandomAccessFileOutputStream(destPath);
            pfd = null;
        } catch (Throwable e) {
            // The fallback needs API 21 or later and a destPath below a root that has a persisted
            // tree URI; the document is created in the parent folder resolved from the part of the
            // path after that root.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP && DocumentTreeHelper.findRootForPath(app, destPath) != null) {
                Uri treeUri;
                try {
                    String rootPath = DocumentTreeHelper.findRootForPath(app, destPath);
                    if (rootPath != null) {
                        treeUri = DocumentTreeHelper.getPersistedUri(app, rootPath);
                    } else {
                        treeUri = null;
                    }
                } catch (Throwable ignored) {
                    treeUri = null;
                }

                if (treeUri != null) {
                    Uri documentUri = null;
                    try {
                        String rootPath = DocumentTreeHelper.findRootForPath(app, destPath);
                        if (rootPath != null) {
                            Uri rootUri = DocumentTreeHelper.getPersistedUri(app, rootPath);
                            if (rootUri != null) {
                                ContentResolver contentResolver = app.getContentResolver();
                                // Example with a root ending in '/': "a/b.zip" gives parent "a"
                                // and name "b.zip", while "b.zip" has no slash and is created in
                                // the tree root.
                                String fileName = destPath.substring(rootPath.length());
                                int lastSlash = fileName.lastIndexOf('/');

                                if (lastSlash > 0) {
                                    // Has subdirectories - navigate to parent
                                    String parentPath = fileName.substring(0, lastSlash);
                                    fileName = fileName.substring(lastSlash + 1);

                                    String parentDocumentId = DocumentTreeHelper.resolveDocumentId(
                                            app, contentResolver, parentPath, rootUri);
                                    if (parentDocumentId == null) {
                                        documentUri = null;
                                    } else {
                                        documentUri = DocumentTreeHelper.createDocument(
                                                contentResolver, rootUri, parentDocumentId, fileName, null);
                                    }
                                } else {
                                    // No subdirectories - create directly in tree root
                                    documentUri = DocumentTreeHelper.createDocument(
                                            contentResolver, rootUri, null, fileName, null);
                                }
                            }
                        }
                    } catch (Throwable e2) {
                        documentUri = null;
                    }

                    if (documentUri != null) {
                        try {
                            pfd = app.getContentResolver().openFileDescriptor(documentUri, "w");
                        } catch (Throwable e2) {
                            pfd = null;
                        }
                    } else {
                        pfd = null;
                    }
                } else {
                    pfd = null;
                }
                // Without a descriptor outputFile stays null; the first write then throws, and the
                // surrounding catch blocks turn that into an error code.
                if (pfd == null) {
                    outputFile = null;
                } else {
                    try {
                        // A BufferedRandomFileOutputStream is tried first and a plain 32 KiB
                        // BufferedOutputStream second. Neither is a RandomAccessFileOutputStream,
                        // so entries written this way get data descriptors instead of rewritten
                        // headers.
                        outputFile = new BufferedRandomFileOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } catch (Throwable e3) {
                        try {
                            outputFile = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()), 32768);
                        } catch (Throwable e4) {
                            try {
                                pfd.close();
                            } catch (Throwable ignored) {
                            }
                            pfd = null;
                            outputFile = null;
                        }
                    }
                }
            } else {
                pfd = null;
                outputFile = null;
            }
        }

        // bytesToAdd sums the sizes of all entries marked 1 and is the base for overall progress.
        // readBytes counts input bytes of entries already finished, and the copy loops add their
        // running counts to it.
        bytesToAdd = 0L;
        readBytes = 0L;
        for (int i = 0; i < entryCount; i++) {
            FileHeader ze = (FileHeader) entries.get(i);
            if (ze.flags == 1) bytesToAdd += ze.size;
        }
        // overallStep is one percent of all bytes to be added and is used as the step of the
        // overall progress; it is 0 for totals under 100 bytes, and then overall progress is not
        // reported.
        this.overallStep = bytesToAdd / 100L;
        nextOverallBytes = 0L;

        // outPos is the write offset in the new archive, and oldPos the read offset in the old
        // archive stream source. That stream is opened once and only moves forward, so entries
        // with flags 0 have to follow each other in ascending position.
        long outPos = 0L;
        long oldPos = 0L;
        InputStream source = null;
        // Number of entries that reach the central directory; it is written into the end record,
        // so skipped entries decrement it.
        int count = 0;
        int es = 0;

        for (int i = 0; i < entryCount; i++) {
            FileHeader ze = (FileHeader) entries.get(i);
            int state = ze.flags;

            if (state == 1) {
                count++;
                // Bytes 42..45 of the central template get this entry's local header offset before
                // anything is written, as the low 32 bits of outPos.
                ze.data[42] = (byte) (outPos & 0xFF);
                ze.data[42 + 1] = (byte) ((outPos >> 8) & 0xFF);
                ze.data[42 + 2] = (byte) ((outPos >> 16) & 0xFF);
                ze.data[42 + 3] = (byte) ((outPos >> 24) & 0xFF);

                // Byte 38 is the external attribute byte set by addEntry; bit 0x10 marks a folder,
                // which has no data to open or copy.
                boolean bDirectory = (ze.data[38] & 0x10) != 0;
                InputStream inputFile;
                if (!bDirectory) {
                    try {
                        if (ze.path.startsWith("content:")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && DocumentTreeHelper.isRestrictedAndroidDataPath(ze.path)) {
                                inputFile = app.getContentResolver().openInputStream(Uri.parse(ze.path));
                            } else {
                                inputFile = new BufferedInputStream(app.getContentResolver().openInputStream(Uri.parse(ze.path)));
                            }
                        } else {
                            inputFile = new BufferedInputStream(new FileInputStream(ze.path));
                        }
                    } catch (Throwable e) {
                        // skipped entries are not written to the central directory
                        count--;
                        ze.flags = 2;
                        continue;
                    }
                } else {
                    inputFile = null;
                }

                if (es == 0) {
                    // The first local header carries the encoded name and the sizes and CRC still
                    // in the template. It returns the offset where the data begins, or -1 if
                    // writing failed.
                    long position = writeLocalHeader(outputFile, i, outPos, true, 0, bDirectory);
                    if (position < 0L) {
                        outPos = position;
                        es = 2; // write error
                        closeQuietly(inputFile);
                    } else {
                        SessionCallbacks pl = progressListener;
                        if (pl != null) pl.showFromTo(ze.path, ze.name);
                        if (bDirectory) {
                            outPos = position;
                        } else {
                            es = 4; // stays if out of memory
                            copyData:
                            {
                                byte[] dataBuffer;
                                byte[] inputBuffer;
                                CRC32 crc32;
                                try {
                                    dataBuffer = new byte[32768];
                                    inputBuffer = new byte[32768];
                                    crc32 = new CRC32();
                                } catch (OutOfMemoryError e) {
                                    break copyData;
                                }

                                crc32.reset();
                                long size2;
                                // compressionLevel 0 copies bytes unchanged; any other level
                                // deflates them. Both paths leave es at 0 only when the source was
                                // fully read and written.
                                if (compressionLevel == 0) {
                                    long remainingPack = ze.size;
                                    // Sources over 32 KiB report 0 percent and the current overall
                                    // percentage before copying starts, and a cancel request is
                                    // honoured already at this point.
                                    if (remainingPack > 32768L) {
                                        if (pl != null) pl.setFileProgress(0);
                                        if (overallStep > 0L && readBytes >= nextOverallBytes) {
                                            int pct = (int) (readBytes / overallStep);
                                            if (pl != null) pl.setTotalProgress((pct > 100) ? 100 : pct);
                                            nextOverallBytes = (pct + 1) * overallStep;
                                        }
                                        if (pl != null && pl.isCancelled()) {
                                            es = 5; // aborted
                                            break copyData;
                                        }
                                    }

                                    long step = remainingPack / 100L;
                                    long nextPercent = 0L;
                                    size2 = 0L;
                                    while (true) {
                                        if (remainingPack == 0L) {
                                            es = 0;
                                            break;
                                        }
                                        // a negative size means unknown: read until the end of the stream
                                        int i2 = (remainingPack < 0L || remainingPack >= 32768L) ? 32768 : (int) remainingPack;
                                        int transferred;
                                        try {
                                            transferred = AppUtils.readFully(inputFile, dataBuffer, i2);
                                        } catch (Throwable e) {
                                            es = 6; // unexpected end
                                            break;
                                        }
                                        // A stored entry must deliver exactly the size found when
                                        // it was added; a shorter file gives 6 because its header
                                        // already promises that size. A stream of unknown size
                                        // ends with its last, shorter block.
                                        if (transferred != i2) {
                                            if (remainingPack >= 0L) {
                                                es = 6; // unexpected end
                                                break;
                                            }
                                            // For an unknown size, the last short block sets
                                            // remainingPack to its own length; writing it brings
                                            // remainingPack to 0, which ends the loop. Example:
                                            // 1000 bytes left in the stream give i2 1000, then
                                            // remainingPack 0.
                                            remainingPack = i2 = transferred = Math.max(transferred, 0);
                                        }
                                        crc32.update(dataBuffer, 0, transferred);
                                        // es is set to the write error code before the write, so a
                                        // break from its catch block leaves 2.
                                        es = 2; // write error
                                        try {
                                            outputFile.write(dataBuffer, 0, i2);
                                        } catch (Throwable e) {
                                            break;
                                        }
                                        size2 += i2;
                                        remainingPack -= i2;
                                        if (step > 0L && size2 >= nextPercent) {
                                            int pct = (int) (size2 / step);
                                            if (pl != null) pl.setFileProgress((pct > 100) ? 100 : pct);
                                            nextPercent = (pct + 1) * step;
                                        }
                                        if (overallStep > 0L) {
                                            long total = readBytes + size2;
                                            if (total >= nextOverallBytes) {
                                                int pct = (int) (total / overallStep);
                                                if (pl != null) pl.setTotalProgress((pct > 100) ? 100 : pct);
                                                nextOverallBytes = (pct + 1) * overallStep;
                                            }
                                        }
                                        if (pl != null && pl.isCancelled()) {
                                            es = 5; // aborted
                                            break copyData;
                                        }
                                    }
                                    // The real byte count replaces the uncompressed size from
                                    // addEntry; the compressed size at offset 20 gets the same
                                    // size2 further down, because stored data is not changed.
                                    ze.data[24] = (byte) (size2 & 0xFF);
                                    ze.data[25] = (byte) ((size2 >> 8) & 0xFF);
                                    ze.data[26] = (byte) ((size2 >> 16) & 0xFF);
                                    ze.data[27] = (byte) ((size2 >> 24) & 0xFF);
                                    ze.data[10] = ZipEntry.STORED;
                                    readBytes += size2;
                                } else {
                                    // left may be -1 for content sources of unknown size; reading
                                    // then continues until readFully returns 0 or less, which sets
                                    // left to 0.
                                    long left = ze.size;
                                    Deflater deflater = new Deflater(compressionLevel, true);
                                    long step = left / 100L;
                                    long offset = 0L;
                                    long nextPercent = 0L;
                                    size2 = 0L;

                                    while (true) {
                                        // a negative size means unknown: read until the end of the stream
                                        int sl = (left < 0L) ? 32768 : (left < 32768L) ? (int) left : 32768;
                                        // While the deflater wants input and source bytes remain,
                                        // up to 32 KiB are fed and the CRC, progress and cancel
                                        // state are updated. Once left reaches 0, finish() lets it
                                        // flush the rest.
                                        if (deflater.needsInput()) {
                                            if (sl > 0) {
                                                // es 1 stays as a read error only if readFully
                                                // throws and the loop is left by break.
                                                es = 1; // read error
                                                int transferred;
                                                try {
                                                    transferred = AppUtils.readFully(inputFile, inputBuffer, sl);
                                                    if (transferred <= 0) {
                                                        left = 0L;
                                                        transferred = 0;
                                                    }
                                                } catch (Throwable e) {
                                                    break;
                                                }
                                                deflater.setInput(inputBuffer, 0, transferred);
                                                left -= transferred;
                                                crc32.update(inputBuffer, 0, transferred);
                                                offset += transferred;

                                                if (step > 0L && offset >= nextPercent) {
                                                    int pct = (int) (offset / step);
                                                    if (pl != null) pl.setFileProgress((pct > 100) ? 100 : pct);
                                                    nextPercent = (pct + 1) * step;
                                                }
                                                if (overallStep > 0L) {
                                                    long total = readBytes + offset;
                                                    if (total >= nextOverallBytes) {
                                                        int pct = (int) (total / overallStep);
                                                        if (pl != null) pl.setTotalProgress((pct > 100) ? 100 : pct);
                                                        nextOverallBytes = (pct + 1) * overallStep;
                                                    }
                                                }
                                                if (pl != null && pl.isCancelled()) {
                                                    es = 5; // aborted
                                                    deflater.end();
                                                    break copyData;
                                                }
                                            } else {
                                                deflater.finish();
                                            }
                                        }
                                        // es 8 marks a deflate failure; it changes to 2 just
                                        // before a write, so a failing write is reported as a
                                        // write error.
                                        es = 8;
                                        try {
                                            int y = deflater.deflate(dataBuffer, 0, 32768);
                                            if (y > 0) {
                                                es = 2; // write error
                                                outputFile.write(dataBuffer, 0, y);
                                                size2 += y;
                                                continue;
                                            }
                                        } catch (Throwable e) {
                                            break;
                                        }
                                        // deflate returned nothing. If the stream has not
                                        // finished, it needs more input, and the next pass refills
                                        // or calls finish().
                                        if (!deflater.finished()) continue;
                                        es = 0;
                                        break;
                                    }
                                    deflater.end();
                                    // offset counts uncompressed input bytes, so it feeds both the
                                    // overall progress and the uncompressed size field at offset
                                    // 24.
                                    readBytes += offset;
                                    ze.data[24] = (byte) (offset & 0xFF);
                                    ze.data[24 + 1] = (byte) ((offset >> 8) & 0xFF);
                                    ze.data[24 + 2] = (byte) ((offset >> 16) & 0xFF);
                                    ze.data[24 + 3] = (byte) ((offset >> 24) & 0xFF);
                                    ze.data[10] = ZipEntry.DEFLATED;
                                }
                                // size2 is the number of bytes written for the data, stored as the
                                // compressed size; for stored entries it equals the uncompressed
                                // size.
                                ze.data[20] = (byte) (size2 & 0xFF);
                                ze.data[20 + 1] = (byte) ((size2 >> 8) & 0xFF);
                                ze.data[20 + 2] = (byte) ((size2 >> 16) & 0xFF);
                                ze.data[20 + 3] = (byte) ((size2 >> 24) & 0xFF);
                                long crc2 = crc32.getValue();
                                ze.data[16] = (byte) (crc2 & 0xFF);
                                ze.data[16 + 1] = (byte) ((crc2 >> 8) & 0xFF);
                                ze.data[16 + 2] = (byte) ((crc2 >> 16) & 0xFF);
                                ze.data[16 + 3] = (byte) ((crc2 >> 24) & 0xFF);
                                // position is where the data began, so this is the offset just
                                // after the entry's data.
                                entryEndOffset = position + size2;
                            }

                            long newZipPos = entryEndOffset;
                            try {
                                inputFile.close();
                            } catch (Throwable ignored) {
                            }
                            if (es == 0) {
                                // With seekable output, the stream goes back to outPos to rewrite
                                // the local header with the final CRC and sizes, then returns to
                                // the data end. writeColumns false writes only the 30 fixed bytes,
                                // so the name written the first time stays.
                                if (outputFile instanceof RandomAccessFileOutputStream) {
                                    // rewrite the local header with the final sizes and CRC
                                    try {
                                        ((RandomAccessFileOutputStream) outputFile).seek(outPos);
                                        if (writeLocalHeader(outputFile, i, newZipPos, false, 0, bDirectory) < 0L) {
                                            es = 2; // write error
                                        } else {
                                            ((RandomAccessFileOutputStream) outputFile).seek(newZipPos);
                                        }
                                    } catch (Throwable e) {
                                        es = 2; // write error
                                    }
                                } else {
                                    // data descriptor
                                    try {
                                        // A data descriptor follows the data: signature PK\7\8,
                                        // then the CRC and both sizes copied from central bytes
                                        // 16..27, 16 bytes in all, which matches the 16 added when
                                        // old entries with bit 3 are copied.
                                        outputFile.write(new byte[]{'P', 'K', 7, 8});
                                        outputFile.write(ze.data, 16, 12);
                                        newZipPos += 16;
                                    } catch (Throwable e) {
                                        es = 2; // write error
                                    }
                                }
                            }
                            outPos = newZipPos;
                        }
                    }
                }
            } else if (state == 0) {
                // entry taken over from an existing archive: its local header, data and data
                // descriptor are copied from there, and its central header is moved to point at
                // outPos
                count++;
                long sourcePos;
                long length;
                try {
                    if (source == null) {
                        // The old archive is opened only once, for the first entry with flags 0.
                        source = new BufferedInputStream(isContentUri
                                ? app.getContentResolver().openInputStream(Uri.parse(archivePath))
                                : new FileInputStream(archivePath));
                    }
                    // Skips from the end of the last copied entry to this entry's local header;
                    // oldPos is where the stream currently stands.
                    AppUtils.skipFully(source, ze.position - oldPos);
                    byte[] head = new byte[30];
                    if (AppUtils.readFully(source, head, 30) != 30) throw new EOFException();
                    // name, extra field and data follow; bit 3 of the flags adds a 16 byte descriptor
                    length = 30L + AppUtils.readShortLe(26, head) + AppUtils.readShortLe(28, head)
                            + AppUtils.readUIntLe(ze.status + 20, buffer) + ((head[6] & 8) != 0 ? 16 : 0);
                    // Example: name 8, extra 0, compressed size 1000 and no descriptor give length
                    // 1038; the 30 header bytes go out first and the other 1008 follow in blocks
                    // of up to 32 KiB.
                    outputFile.write(head, 0, 30);
                    byte[] copy = new byte[32768];
                    for (long left = length - 30L; left > 0L; ) {
                        int n = AppUtils.readFully(source, copy, (int) Math.min(left, 32768L));
                        if (n <= 0) throw new EOFException();
                        outputFile.write(copy, 0, n);
                        left -= n;
                    }
                    sourcePos = ze.position + length;
                } catch (Throwable e) {
                    // Any read or write failure while copying ends the whole loop with 3, and no
                    // central directory is written.
                    es = 3;
                    break;
                }
                // The entry's central header inside buffer is patched in place with its new local
                // header offset, so the directory written below points into the new file.
                ze.position = outPos;
                int at = ze.status + 42;
                buffer[at] = (byte) (outPos & 0xFF);
                buffer[at + 1] = (byte) ((outPos >> 8) & 0xFF);
                buffer[at + 2] = (byte) ((outPos >> 16) & 0xFF);
                buffer[at + 3] = (byte) ((outPos >> 24) & 0xFF);
                outPos += length;
                oldPos = sourcePos;
                es = 0;
            }
            if (es != 0) break;
        }

        long centralEnd;
        if (es == 0) {
            // The central directory starts at outPos; centralEnd grows by each header written so
            // the directory size can be derived.
            centralEnd = outPos;
            for (int i = 0; i < entryCount; i++) {
                FileHeader ze = (FileHeader) entries.get(i);
                int state = ze.flags;
                if (state == 0) {
                    try {
                        // the fixed 46 bytes, then the name, extra field and comment
                        int length = 46 + AppUtils.readShortLe(ze.status + 28, buffer)
                                + AppUtils.readShortLe(ze.status + 30, buffer) + AppUtils.readShortLe(ze.status + 32, buffer);
                        // Example: name 8, extra 0 and comment 0 give 54 bytes, copied unchanged
                        // from the old directory apart from the offset patched above.
                        outputFile.write(buffer, ze.status, length);
                        centralEnd += length;
                    } catch (Throwable e) {
                        es = 2; // write error
                    }
                } else if (state == 1) {
                    byte[] file_record = ze.data;
                    final String name = ze.name;
                    // 0x08 in byte 9 is bit 11 of the 16-bit flags (0x0800 >> 8); writeLocalHeader
                    // sets it when the code page could not hold the name, so both headers encode
                    // the name the same way.
                    byte[] name_bytes;
                    // bit 11 of the general purpose flags: name is stored as UTF-8
                    if ((file_record[9] & 0x08) != 0) {
                        try {
                            name_bytes = name.getBytes("UTF-8");
                        } catch (Throwable e) {
                            name_bytes = name.getBytes();
                        }
                    } else if (!useFallbackEncoding) {
                        name_bytes = AppUtils.encodeWithCodePage(name, codePage);
                    } else {
                        try {
                            name_bytes = name.getBytes(fallbackEncoding);
                        } catch (Throwable e) {
                            name_bytes = name.getBytes();
                        }
                    }
                    // The byte count replaces the character count from addEntry. Extra and comment
                    // lengths in the template stay 0, so each new header is 46 bytes plus the
                    // name.
                    int count_bytes = name_bytes.length;
                    file_record[28] = (byte) (count_bytes & 0xFF); /* name length */
                    file_record[28 + 1] = (byte) ((count_bytes >> 8) & 0xFF);
                    int ca = count_bytes + 46;
                    byte[] bytes = new byte[ca + 1];
                    System.arraycopy(file_record, 0, bytes, 0, 46);
                    System.arraycopy(name_bytes, 0, bytes, 46, count_bytes);

                    try {
                        outputFile.write(bytes, 0, ca);
                        centralEnd += ca;
                    } catch (Throwable e) {
                        centralEnd = -1L;
                    }
                    if (centralEnd < 0L) {
                        es = 2; // write error
                    }
                }
                if (es != 0) break;
            }
        } else {
            centralEnd = outPos;
        }

        if (es == 0) {
            // Zeroes all 22 bytes by doubling copies of 1, 2, 4, 8 and the last 6 bytes.
            localBuffer[0] = 0;
            for (int step = 1; step < 22; step += step) {
                System.arraycopy(localBuffer, 0, localBuffer, step, ((22 - step) < step) ? (22 - step) : step);
            }
            localBuffer[0] = 'P';   // End-of-central-dir signature
            localBuffer[1] = 'K';
            localBuffer[2] = 5;
            localBuffer[3] = 6;
            // The entry count is written as 16 bits; both count fields get it because everything
            // is on one disk.
            localBuffer[10] = (byte) (count & 0xFF);           // total nr of entries in central dir
            localBuffer[10 + 1] = (byte) ((count >> 8) & 0xFF);
            localBuffer[8] = localBuffer[10];                  // nr of entries in central dir this disk
            localBuffer[8 + 1] = localBuffer[10 + 1];
            // outPos still points at the start of the central directory here, so the difference is
            // the directory size.
            int size = (int) (centralEnd - outPos);
            // Example: a directory written from 5000 to 5600 gives size 600 and a directory offset
            // of 5000.
            localBuffer[12] = (byte) (size & 0xFF);
            localBuffer[12 + 1] = (byte) ((size >> 8) & 0xFF);
            localBuffer[12 + 2] = (byte) ((size >> 16) & 0xFF);
            localBuffer[12 + 3] = (byte) ((size >> 24) & 0xFF);
            localBuffer[16] = (byte) (outPos & 0xFF);        // offset of start of central dir
            localBuffer[16 + 1] = (byte) ((outPos >> 8) & 0xFF);
            localBuffer[16 + 2] = (byte) ((outPos >> 16) & 0xFF);
            localBuffer[16 + 3] = (byte) ((outPos >> 24) & 0xFF);
            try {
                outputFile.write(localBuffer, 0, 22);
            } catch (Throwable e) {
                es = 2; // write error
            }
        }

        try {
            // A failing flush is ignored, but a failing close counts as a write error, because
            // close also writes out what is still buffered.
            outputFile.flush();
        } catch (Throwable e) {
        }
        try {
            outputFile.close();
        } catch (Throwable e) {
            es = 2; // write error
        }
        // Both source handles are released on every path, including when the loop stopped early.
        closeQuietly(source);
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Throwable e) {
            }
        }
        return es;
    }

    /**
     * Locates and loads the central directory, which is cached for the last archive,
     * and reads its first entry.
     *
     * @return result of readCurrentEntry, -1 on error, 1 or -2 if there is no entry
     */
    public final int openArchive() {
        // A cache hit copies the cached bytes into a fresh buffer with the cursor at 0, so reading
        // entries never moves through the cached copy itself.
        int result;
        if (cachedPath != null && cachedPath.equals(this.archivePath)) {
            readOffset = cachedOffset;
            bufferOffset = 0;
            bufferLength = cachedTail.length;
            buffer = new byte[bufferLength];
            System.arraycopy(cachedTail, 0, buffer, 0, bufferLength);
            return readCurrentEntry();
        }

        buffer = null;
        overallStep = 0L;
        nextOverallBytes = 0L;
        // isContentUri is recomputed from the converted archivePath, which decides below how the
        // archive is opened.
        isContentUri = archivePath.startsWith("content:");
        Context context = app;
        InputStream in;
        ParcelFileDescriptor pfd;
        if (isContentUri) {
            try {
                // Content URIs without the provider prefix are opened as a descriptor so its stat
                // size can be used; if that fails, a plain input stream is tried, and if that also
                // fails the result is -1.
                if (!archivePath.startsWith(TcApplication.providerPrefix)) {
                    pfd = context.getContentResolver().openFileDescriptor(Uri.parse(archivePath), "r");
                    in = new FileInputStream(pfd.getFileDescriptor());
                } else {
                    // opened below at the needed offset
                    pfd = null;
                    in = null;
                }
            } catch (Throwable e) {
                pfd = null;
                try {
                    in = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(archivePath)));
                } catch (Throwable e2) {
                    return -1;
                }
            }
        } else {
            pfd = null;
            try {
                in = new FileInputStream(archivePath);
            } catch (Throwable e) {
                return -1;
            }
        }

        long fileBytesAvailable;
        // For content URIs the size comes from the descriptor's stat size, then the document
        // query, then available(), which is retried twice with 500 ms pauses while it reports 0. A
        // thrown exception leaves size 0.
        if (isContentUri) {
            try {
                if (pfd != null) {
                    fileBytesAvailable = pfd.getStatSize();
                } else {
                    fileBytesAvailable = 0L;
                }
                if (fileBytesAvailable <= 0L) {
                    FileEntry info = DocumentTreeHelper.queryDocumentInfo(context.getContentResolver(), archivePath);
                    if (info != null) fileBytesAvailable = info.size;
                }
                if (fileBytesAvailable <= 0L) {
                    fileBytesAvailable = in.available();
                    if (fileBytesAvailable == 0L) {
                        Thread.sleep(500L);
                        fileBytesAvailable = in.available();
                        if (fileBytesAvailable == 0L) {
                            Thread.sleep(500L);
                            fileBytesAvailable = in.available();
                        }
                    }
                }
            } catch (Throwable ignored) {
                fileBytesAvailable = 0L;
            }
        } else {
            fileBytesAvailable = new File(archivePath).length();
        }

        // Size 0 skips the search and returns -1.
        if (fileBytesAvailable != 0L) {
            // The search window is the last 32 KiB, or the whole file if it is smaller. A file of
            // 100000 bytes gives a first window starting at 67232.
            bufferLength = 32768;
            long offsetInFile;
            if (fileBytesAvailable > 32768L) {
                offsetInFile = fileBytesAvailable - 32768L;
            } else {
                bufferLength = (int) fileBytesAvailable;
                offsetInFile = 0L;
            }
            int tailLength = bufferLength;
            byte[] b = new byte[tailLength];
            // -1 means not found yet, and -2 means the window that starts at offset 0 was scanned
            // without a match.
            long offsetOfEndOfCentralDir = -1L;
            while (true) {
                try {
                    // Each pass skips forward from the start of a freshly opened stream to
                    // offsetInFile; providerPrefix URIs are reopened at that offset instead.
                    if (!archivePath.startsWith(TcApplication.providerPrefix)) {
                        AppUtils.skipFully(in, offsetInFile);
                    } else {
                        if (in != null) {
                            in.close();
                        }
                        in = new BufferedInputStream(context.getContentResolver()
                                .openInputStream(Uri.parse(archivePath + "?offset=" + offsetInFile)));
                    }
                } catch (Throwable e) {
                    break;
                }
                long read = -1L;
                try {
                    read = AppUtils.readFully(in, b, bufferLength);
                } catch (Throwable ignored) {
                }
                // A short read or an exception ends the search, and the method then returns -1.
                if (read != bufferLength) {
                    break;
                }
                // A window at offset 0 is the last possible pass; -2 stays only if no signature is
                // found in it.
                if (offsetInFile == 0L) {
                    offsetOfEndOfCentralDir = -2L;
                }
                // The scan runs backwards from 22 bytes before the window end, since the record
                // needs at least 22 bytes, and stops at the match nearest the end of the file. A
                // window shorter than 22 bytes is not scanned.
                for (int i = bufferLength - 22; i >= 0; i--) {
                    if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 5 && b[i + 3] == 6) {
                        offsetOfEndOfCentralDir = i + offsetInFile;
                        break;
                    }
                }
                if (offsetOfEndOfCentralDir == -1L) {
                    // Windows step back by bufferLength - 22, so neighbouring windows overlap by
                    // 22 bytes and a record that crosses a boundary is still found. Example: a
                    // window at 67232 moves to 34486.
                    offsetInFile -= bufferLength - 22;
                    if (offsetInFile < 0L) {
                        offsetInFile = 0L;
                    }
                    // The stream has moved past this window, so the next pass skips from the start
                    // again; providerPrefix streams are reopened at the offset above.
                    if (!archivePath.startsWith(TcApplication.providerPrefix)) {
                        closeQuietly(in);
                        try {
                            in = isContentUri ? context.getContentResolver().openInputStream(Uri.parse(archivePath))
                                    : new FileInputStream(archivePath);
                        } catch (Throwable e) {
                            break;
                        }
                    }
                    continue;
                }
                if (offsetOfEndOfCentralDir == -2L) {
                    break;
                }

                long eocdRelative = offsetOfEndOfCentralDir - offsetInFile;
                // Offset 16 of the end record, after the 4-byte signature, 8 bytes of disk and
                // count fields and the 4-byte size, holds the central directory start.
                long zipOffset = AppUtils.readUIntLe((int) (eocdRelative + 4 + 8 + 4), b);
                // 0xFFFFFFFF means the real offset is in Zip64 records. At offset 8, the locator
                // gives the position of the Zip64 end record; when that record lies inside the
                // window, its 8 bytes at offset 48 give the directory start.
                if (zipOffset == 0xFFFFFFFFL) {
                    // Zip64 EOCD locator starts 20 bytes before the normal EOCD
                    int locatorOffset = (int) (eocdRelative - 20L);
                    if (locatorOffset >= 0 && b[locatorOffset] == 'P' && b[locatorOffset + 1] == 'K'
                            && b[locatorOffset + 2] == 6 && b[locatorOffset + 3] == 7) {
                        locatorOffset += 8;
                        zipOffset = AppUtils.readLongLe(locatorOffset, b);
                        long eocd64Relative = zipOffset - offsetInFile;
                        if (eocd64Relative >= 0L && eocd64Relative + 56L < 32768L) {
                            int eocd64 = (int) eocd64Relative;
                            if (eocd64 >= 0 && b[eocd64] == 'P' && b[eocd64 + 1] == 'K'
                                    && b[eocd64 + 2] == 6 && b[eocd64 + 3] == 6) {
                                // offset of the central directory is the last field of the Zip64 EOCD
                                eocd64 += 56;
                                zipOffset = AppUtils.readLongLe(eocd64 - 8, b);
                            }
                        }
                    }
                }

                this.bufferOffset = 0;
                // An end record before offset 46 leaves no room for a single central header: a
                // 22-byte file, which holds only the end record, returns 1, and anything else
                // returns -2.
                if (46 > offsetOfEndOfCentralDir) {
                    closeQuietly(in);
                    closeDescriptor(pfd);
                    return (fileBytesAvailable == 22L) ? 1 : -2;
                }
                // The distance from the directory start to the end of the file decides whether the
                // directory is already inside the window. Example: file 100000, window from 67232,
                // directory at 90000 give 10000, so b is used from index 22768.
                long centralFromEnd = fileBytesAvailable - zipOffset;
                if (centralFromEnd > tailLength) {
                    readOffset = zipOffset;
                    // Otherwise the directory plus the 4-byte end signature are read, so
                    // readCurrentEntry stops at that signature. Example: directory at 1000 and end
                    // record at 60000 read 59004 bytes.
                    bufferLength = (int) (offsetOfEndOfCentralDir - zipOffset + 4L);
                    closeQuietly(in);
                    closeDescriptor(pfd);

                    try {
                        if (isContentUri) {
                            if (!archivePath.startsWith(TcApplication.providerPrefix)) {
                                in = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(archivePath)));
                            } else {
                                in = new BufferedInputStream(context.getContentResolver()
                                        .openInputStream(Uri.parse(archivePath + "?offset=" + zipOffset)));
                            }
                        } else {
                            in = new FileInputStream(archivePath);
                        }
                    } catch (Throwable e) {
                        return -1;
                    }

                    try {
                        if (!archivePath.startsWith(TcApplication.providerPrefix)) {
                            AppUtils.skipFully(in, zipOffset);
                        }
                    } catch (Throwable e) {
                        closeQuietly(in);
                        return -1;
                    }

                    try {
                        // One spare byte beyond bufferLength; an allocation failure returns -1
                        // with the stream closed.
                        buffer = new byte[bufferLength + 1];
                    } catch (Throwable e) {
                        buffer = null;
                    }
                    if (buffer == null) {
                        closeQuietly(in);
                        return -1;
                    }
                    long readCentral = -1L;
                    try {
                        readCentral = AppUtils.readFully(in, buffer, bufferLength);
                    } catch (Throwable ignored) {
                    }
                    if (readCentral != bufferLength) {
                        buffer = null;
                        closeQuietly(in);
                        return -1;
                    }
                    closeQuietly(in);
                } else {
                    buffer = b;
                    bufferOffset = (int) (tailLength - centralFromEnd);
                    readOffset = offsetInFile + bufferOffset;
                    closeQuietly(in);
                    closeDescriptor(pfd);
                }
                // The cache stores the directory bytes from the cursor on, with their file offset,
                // for later opens of the same path.
                cachedOffset = readOffset;
                cachedPath = archivePath;
                int tailSize = bufferLength - bufferOffset;
                cachedTail = new byte[tailSize];
                System.arraycopy(buffer, bufferOffset, cachedTail, 0, tailSize);
                result = readCurrentEntry();
                // A failed first entry drops buffer, so readNextEntry then reports the end of the
                // list.
                if (result != 0 && buffer != null) {
                    buffer = null;
                }
                return result;
            }
        }
        // Reached when the size is 0 or the search loop ended without a usable end record.
        closeQuietly(in);
        closeDescriptor(pfd);
        return -1;
    }

    /**
     * Read the current entry in the buffer, updates internal fields and
     * reads the file name.
     *
     * @return 0=ok, 1=end of list reached, -1=error, -2=invalid record length
     */
    public final int readCurrentEntry() {
        int nameLength;
        int extraLength;
        int commentLength;
        byte[] nameBytes;
        try {
            // end of central dir (PK\5\6) reached
            if (bufferOffset + 4 <= bufferLength
                    && buffer[bufferOffset] == 'P' && buffer[bufferOffset + 1] == 'K'
                    && buffer[bufferOffset + 2] == 5 && buffer[bufferOffset + 3] == 6) {
                return 1;
            }

            // Returns 1 when fewer than 46 bytes remain, when the name and extra field would run
            // past the buffer, or when the signature is not that of a central header, so bad data
            // ends the listing instead of failing.
            if (bufferOffset + 46 > bufferLength) return 1;

            byte[] center = new byte[46];
            System.arraycopy(buffer, bufferOffset, center, 0, 46);

            // Lengths are clamped at 0 in case readShortLe yields a negative value, which keeps
            // the bounds checks and copies below in range.
            nameLength = AppUtils.readShortLe(28, center);
            if (nameLength < 0) nameLength = 0;
            extraLength = AppUtils.readShortLe(30, center);
            if (extraLength < 0) extraLength = 0;
            commentLength = AppUtils.readShortLe(32, center);
            if (commentLength < 0) commentLength = 0;
            int signature = AppUtils.readIntLe(0, center);
            if ((bufferOffset + nameLength + extraLength + 46) > bufferLength) return 1;
            if (signature != ZipEntry.CENSIG) return 1;

            // Byte 5 is the high byte of "version made by" and selects the name decoding below.
            this.hostSystem = center[5];
            // Sizes and the local header offset are read as unsigned 32-bit values; 0xFFFFFFFF is
            // replaced from the Zip64 extra field further down.
            uncompressedSize = AppUtils.readUIntLe(24, center);
            compressedSize = AppUtils.readUIntLe(20, center);
            try {
                attributes = center[38];
            } catch (Throwable e) {
                attributes = (byte) 0;
            }
            modTime = AppUtils.readIntLe(12, center);
            long crc = AppUtils.readIntLe(16, center);
            crc32 = crc;
            // readIntLe yields a signed int; adding 2147483647 + 2147483647 + 2 = 4294967296
            // turns, for example, -1 into 4294967295.
            if (crc < 0L) crc32 = crc + 2147483647L + 2147483647L + 2L;
            flags = AppUtils.readShortLe(8, center);
            localHeaderOffset = AppUtils.readUIntLe(42, center);
            compressionMethod = AppUtils.readShortLe(10, center);

            if (nameLength > 0) {
                nameBytes = new byte[nameLength];
                for (int i = 0; i < nameLength; i++) {
                    // Backslashes are turned into '/' before decoding, so names written with
                    // Windows separators split into folders the same way.
                    byte c = buffer[bufferOffset + 46 + i];
                    // Normalize backslashes to forward slashes
                    if (c == '\\') nameBytes[i] = '/';
                    else nameBytes[i] = c;
                }
                // a name ending with '/' is a directory
                if ((attributes.byteValue() & 0x10) == 0 && nameLength > 0 && nameBytes[nameLength - 1] == '/') {
                    attributes = (byte) (0x10 | attributes.byteValue());
                }
            } else {
                nameBytes = null;
            }
        } catch (Throwable e) {
            return -1;
        }

        try {
            if (nameLength <= 0) {
                // An entry without a name gets "?" so callers never see an empty string.
                entryName = "?";
            } else {
                String name;
                // UTF-8 bit (0x800) set
                if ((flags & 0x800) != 0) {
                    name = AppUtils.decodeUtf(nameBytes, "UTF-8");
                } else if (!useFallbackEncoding) {
                    if (hostSystem == 11) {
                        boolean containsC1 = false;
                        for (byte c : nameBytes) {
                            if ((c & 0xFF) >= 128 && (c & 0xFF) <= 159) {
                                containsC1 = true;
                                break;
                            }
                        }
                        if (!containsC1) {
                            name = AppUtils.decodeUtf(nameBytes, this.fallbackEncoding);
                        } else {
                            name = AppUtils.decodeWithCodePage(codePage, nameBytes);
                        }
                    } else {
                        name = AppUtils.decodeWithCodePage(codePage, nameBytes);
                    }
                } else {
                    name = AppUtils.decodeUtf(nameBytes, this.fallbackEncoding);
                }
                // Dropping "." and ".." segments keeps the name relative, so a target path built
                // from it stays below the extraction folder.
                entryName = stripRelativeSegments(name);
            }
            entryName.replace("?", "_");
            entryName.replace("*", "_");
            entryName.replace(":", "_");
            entryName.replace("\"", "_");

            // Each extra block is a 2-byte type and a 2-byte size followed by size data bytes.
            // Type 1 (Zip64) holds 8-byte values only for the fields whose 32-bit value is
            // 0xFFFFFFFF, in the order uncompressed size, compressed size, offset; if only the
            // compressed size is saturated, the block's first 8 bytes are that size.
            if (extraLength > 0) {
                byte[] localBuffer = new byte[extraLength];
                System.arraycopy(buffer, bufferOffset + 46 + nameLength, localBuffer, 0, extraLength);
                int size;
                for (int pos = 0; pos < extraLength - 6; pos += size) {
                    int type = (localBuffer[pos] & 0xFF) + ((localBuffer[pos + 1] & 0xFF) << 8);
                    size = (localBuffer[pos + 2] & 0xFF) + ((localBuffer[pos + 3] & 0xFF) << 8);

                    // Zip64 extended information
                    if (type == 1 && size >= 8) {
                        int i = pos + 4;
                        if ((size >= 8) && (uncompressedSize == 0xFFFFFFFFL)) {
                            uncompressedSize = AppUtils.readLongLe(i, localBuffer);
                            i += 8;
                        }
                        if ((size >= 8) && (compressedSize == 0xFFFFFFFFL)) {
                            compressedSize = AppUtils.readLongLe(i, localBuffer);
                            i += 8;
                        }
                        if ((size >= 8) && (localHeaderOffset == 0xFFFFFFFFL)) {
                            localHeaderOffset = AppUtils.readLongLe(i, localBuffer);
                        }
                    }

                    // A block whose size is 0 or less ends the walk; otherwise the 4 header bytes
                    // are added so pos lands on the next block.
                    if (size <= 0) break;
                    size += 4;
                }
            }
            // The cursor moves past the 46 fixed bytes, the name, the extra field and the comment
            // to the next header. Example: name 12 and nothing else give 58 bytes.
            int skip = nameLength + extraLength + commentLength + 46;
            if (skip <= 0) return -2;
            bufferOffset += skip;
            return 0;
        } catch (Throwable e) {
            return -1;
        }
    }

    // Write the local header of an entry
    public final long writeLocalHeader(OutputStream stream, int index, long newZipPos, boolean writeColumns, int aesMode, boolean isDirectory) {
        // extraMode adds 11 bytes of extra field only when aesMode is positive and the name part
        // is written; both calls in writeArchive pass 0.
        int extraMode = (aesMode > 0 && writeColumns) ? 11 : 0;

        FileHeader file_record = (FileHeader) entries.get(index);

        // Compression method
        if (!isDirectory) file_record.data[10] = (byte) ((compressionLevel > 0) ? ZipEntry.DEFLATED : ZipEntry.STORED);

        byte[] namebytes;
        int count;
        if (writeColumns) {
            String str = file_record.name;
            if (useFallbackEncoding) {
                try {
                    namebytes = str.getBytes(this.fallbackEncoding);
                } catch (Throwable e) {
                    namebytes = str.getBytes();
                }
            } else {
                namebytes = AppUtils.encodeWithCodePage(str, codePage);
            }
            count = namebytes.length;
            // characters the code page cannot represent: store the name as UTF-8
            for (int i = 0; i < count; i++) {
                if (namebytes[i] == 26 || namebytes[i] == 63) {
                    try {
                        namebytes = str.getBytes("UTF-8");
                    } catch (Throwable e) {
                        namebytes = str.getBytes();
                    }
                    file_record.data[9] |= 0x08;
                    count = namebytes.length;
                    break;
                }
            }
            file_record.data[28] = (byte) (count & 0xFF);
            file_record.data[28 + 1] = (byte) ((count >> 8) & 0xFF);
        } else {
            namebytes = null;
            count = 0;
        }

        int fileHdrLen = count + 30;
        int totalLength = fileHdrLen + extraMode;
        // Central bytes 6..31 (version needed through extra length) map onto local bytes 4..29,
        // because the local header has no 2-byte "version made by" field.
        final byte[] file_record_data = new byte[totalLength + 1];
        // The fixed part is shared with the central directory header
        System.arraycopy(file_record.data, 6, file_record_data, 4, 26);

        // Put the header signature
        file_record_data[0] = 'P';
        file_record_data[1] = 'K';
        file_record_data[2] = 3;
        file_record_data[3] = 4;

        // On output without seek support, a file gets flag bit 3 in both headers to announce a
        // data descriptor, and the CRC (local bytes 14..17) is set to 0xFFFFFFFF. When deflating,
        // the compressed size (18..21) is set the same way.
        if (!(stream instanceof RandomAccessFileOutputStream) && !isDirectory) {
            // sizes and CRC follow in a data descriptor
            file_record_data[6] |= 0x08;
            file_record.data[8] |= 0x08;
            file_record_data[14] = -1;
            file_record_data[15] = -1;
            file_record_data[16] = -1;
            file_record_data[17] = -1;
            if (compressionLevel > 0) {
                file_record_data[18] = -1;
                file_record_data[19] = -1;
                file_record_data[20] = -1;
                file_record_data[21] = -1;
            }
        }

        if (writeColumns) {
            System.arraycopy(namebytes, 0, file_record_data, 30, count);
            if (aesMode > 0) {
                // AES extra field
                file_record_data[fileHdrLen] = 1;
                file_record_data[fileHdrLen + 1] = -103;
                file_record_data[fileHdrLen + 2] = 7;
                file_record_data[fileHdrLen + 3] = 0;
                file_record_data[fileHdrLen + 4] = 2;
                file_record_data[fileHdrLen + 5] = 0;
                file_record_data[fileHdrLen + 6] = 'A';
                file_record_data[fileHdrLen + 7] = 'E';
                file_record_data[fileHdrLen + 8] = (byte) aesMode;
                file_record_data[fileHdrLen + 9] = (byte) (compressionLevel > 0 ? 8 : 0);
                file_record_data[fileHdrLen + 10] = 0;
            }
        }
        // With aesMode the local method field becomes 99 and the extra length 11, matching the
        // extra block written above.
        if (aesMode > 0) {
            file_record_data[8] = 99;
            file_record_data[9] = 0;
            file_record_data[28] = 11;
            file_record_data[29] = 0;
        }

        try {
            stream.write(file_record_data, 0, totalLength);
        } catch (Throwable e) {
            return -1L;
        }
        // Offset just after the header, where the entry data starts. Example: position 1000 and a
        // 9-byte name give 1039.
        return newZipPos + 30L + count + extraMode;
    }

    /**
     * codePage also selects the charset: values of 11 and above set useFallbackEncoding, so names
     * are encoded and decoded with the charset from AppUtils.charsetForCodePage instead of the
     * code page tables.
     */
    public ZipArchive(String zipPath, SessionCallbacks progressListener, TcApplication context, int codePage) {
        this.progressListener = progressListener;
        this.archivePath = AppUtils.toLocalPath(zipPath);
        // isContentUri is taken from the raw zipPath before conversion; openArchive recomputes it
        // from archivePath.
        this.isContentUri = zipPath != null && zipPath.startsWith("content:");
        this.codePage = codePage;
        this.fallbackEncoding = AppUtils.charsetForCodePage(codePage);
        this.useFallbackEncoding = (codePage >= 11);
        this.app = context;
    }

    /**
     * Used where a close failure cannot be acted on: a failure is swallowed, and null is accepted.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
        }
    }

    public static void closeDescriptor(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Throwable e) {
            }
        }
    }

    // Binary search in the sorted index, case-insensitive
    public final int indexOfName(String name, int count) {
        // Lower-bound binary search over the first count slots of sortedIndex: returns the first
        // slot whose name is not less than name (ignoring case), or count. Example: a, c, e and d:
        // mid 1 gives low 2, mid 2 gives high 2, result 2.
        int low = 0;
        int high = count;
        if (high == 0) return 0;
        do {
            int mid = (low + high) / 2;
            String elementAt = ((FileHeader) entries.get(sortedIndex[mid])).name;
            if (name.compareToIgnoreCase(elementAt) > 0) low = mid + 1;
            else high = mid;
        } while (low < high);
        return low;
    }

    /**
     * Adds files and folders below pathIn. An item may be given as
     * "source name\tname in archive".
     */
    public final int addFileList(String pathIn, ArrayList filelist) {
        SessionCallbacks pl = progressListener;
        if (pl != null) pl.cancel();

        String path = AppUtils.normalizePath(pathIn);

        final int len = filelist.size();
        int es = 0;
        for (int i = 0; i < len; i++) {
            // Cancellation is checked at item 0 and then once every 256 items.
            if ((i & 255) == 0 && pl != null && pl.isCancelled()) {
                es = 5; // aborted
                break;
            }
            String fullName = (String) filelist.get(i);

            // A tab after position 0 splits the source name from the name in the archive; with no
            // tab, or one at the start, the whole string is used for both. Example:
            // "dir/a.txt\tb.txt" reads dir/a.txt and stores it as b.txt.
            int pos = fullName.indexOf('\t');
            String name2;
            String name;
            if (pos > 0) {
                name2 = fullName.substring(pos + 1);
                name = fullName.substring(0, pos);
            } else {
                name2 = fullName;
                name = fullName;
            }

            File f = new File(path + name);
            boolean isDirectory = f.isDirectory();
            try {
                // content: names get size -1, which writeArchive treats as unknown and reads until
                // the end of the stream.
                long inputSize = name.startsWith("content:") ? -1L : f.length();
                long time = f.lastModified();
                int at = (isDirectory ? 0x10 : 0) + ((!f.canWrite() && !isDirectory) ? 1 : 0);

                // The archive prefix is "", so name2 is stored as given, relative to the archive
                // root.
                es = addEntry(path, "", name, name2, inputSize, time, at);

                if (isDirectory) {
                    es = addFolder(AppUtils.normalizePath(path + name), AppUtils.normalizePath("" + name2));
                }
            } catch (OutOfMemoryError e) {
                es = 4;
            }
            if (es != 0) {
                break;
            }
        }
        return es;
    }

    /**
     * buffer is null before openArchive, after releaseInput and after a failed open or first
     * entry; the list then counts as ended.
     */
    public final int readNextEntry() {
        return buffer != null ? readCurrentEntry() : 1;
    }

    // Keeps an entry name relative: drops empty, "." and ".." segments
    private static String stripRelativeSegments(String name) {
        // Example: "../a//./b/" becomes "a/b/". A name made only of such segments, like "../",
        // becomes "_", and the trailing '/' that marks a folder is kept.
        String[] parts = name.split("/");
        StringBuilder sb = new StringBuilder(name.length());
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        if (sb.length() == 0) return "_";
        if (name.endsWith("/")) sb.append('/');
        return sb.toString();
    }
}
