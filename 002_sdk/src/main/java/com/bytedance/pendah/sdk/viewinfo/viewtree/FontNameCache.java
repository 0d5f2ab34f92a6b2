/*
 * Loads typefaces from assets, File objects or path strings, and records for each source path a
 * readable font name taken from the font's name table. Each load method creates the Typeface on
 * the caller's thread and stores a weak reference to it under its path. The first time a path is
 * seen, it also posts a task to the background thread that maps the font bytes, parses them with
 * readFontName and caches the result in nameCache. getFontName later goes from a Typeface back to
 * its path by identity and returns the cached name, so it gives null until that path's background
 * parse has produced a name.
 */
package com.bytedance.pendah.sdk.viewinfo.viewtree;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.bytedance.pendah.sdk.thread.BackgroundThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FontNameCache {
    /**
     * Maps a font's source path (an asset path, or a file path as keyed by the load method) to its
     * parsed name; only non-empty names are stored.
     */
    private static ConcurrentHashMap<String, String> nameCache = new ConcurrentHashMap<>();
    /**
     * Paths whose background parse has already run, whether or not it found a name; the load
     * methods check it to skip posting another parse.
     */
    private static Set<String> loadedFonts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Path to the latest Typeface created for it; weak, so this map does not keep Typefaces alive,
     * and each load of the same path replaces the earlier entry.
     */
    private static ConcurrentHashMap<String, WeakReference<Typeface>> typefaceRefs = new ConcurrentHashMap<>();
    /**
     * Name IDs kept from name records: the family name is preferred and the full name is the
     * fallback, as decided at the end of readFontName.
     */
    public static int FAMILY_NAME_ID = 1;
    public static int FULL_NAME_ID = 4;

    /**
     * Finds the path by scanning typefaceRefs for a referent that is this exact instance
     * (identity, not equals), then returns that path's cached name. Gives null if the Typeface was
     * not created by a load method here, its reference was cleared, or no name was parsed.
     */
    public static String getFontName(Typeface typeface) {
        String found = null;
        for (String font : ((AbstractMap<String, WeakReference<Typeface>>) typefaceRefs).keySet()) {
            WeakReference<Typeface> ref = typefaceRefs.get(font);
            if (ref != null && ref.get() != null && ref.get() == typeface) {
                found = font;
                break;
            }
        }
        if (found == null) {
            return null;
        }
        if (nameCache.containsKey(found)) {
            return nameCache.get(found);
        }
        return null;
    }

    /**
     * Only name parsing is deferred. If mapping the asset throws, fontData stays null and
     * readFontName returns null, so the path is still marked loaded with no name cached.
     */
    public static Typeface loadAssetTypeface(final AssetManager assetManager, final String path) {
        Typeface typeface = Typeface.createFromAsset(assetManager, path);
        if (!loadedFonts.contains(path)) {
            BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
                @Override
                public final void run() {
                    ByteBuffer fontData = null;
                    try {
                        fontData = mapAssetFile(assetManager, path);
                    } catch (Exception e) {
                    }
                    String fontName = readFontName(fontData);
                    loadedFonts.add(path);
                    if (!TextUtils.isEmpty(fontName)) {
                        nameCache.put(path, fontName);
                    }
                }
            });
        }
        // Registered on every call, even when parsing is skipped, so a new Typeface for an already
        // parsed path still resolves to the cached name.
        typefaceRefs.put(path, new WeakReference<>(typeface));
        return typeface;
    }

    /**
     * Same flow as loadAssetTypeface, keyed by the file's absolute path, so File objects with
     * equal absolute paths share one cache entry.
     */
    public static Typeface loadFileTypeface(final File file) {
        Typeface typeface = Typeface.createFromFile(file);
        final String path = file.getAbsolutePath();
        if (!loadedFonts.contains(path)) {
            BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
                @Override
                public final void run() {
                    MappedByteBuffer fontData = null;
                    try (FileInputStream in = new FileInputStream(file)) {
                        FileChannel channel = in.getChannel();
                        // Maps the whole file read-only; a mapping stays valid after its channel
                        // closes, which is why the buffer can be parsed after the try block.
                        fontData = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
                    } catch (Exception e) {
                    }
                    String fontName = readFontName(fontData);
                    loadedFonts.add(path);
                    if (!TextUtils.isEmpty(fontName)) {
                        nameCache.put(path, fontName);
                    }
                }
            });
        }
        typefaceRefs.put(path, new WeakReference<>(typeface));
        return typeface;
    }

    /**
     * Keys the cache by the path string exactly as given, with no normalising, so the key can
     * differ from the one loadFileTypeface uses for the same file.
     */
    public static Typeface loadPathTypeface(final String path) {
        Typeface typeface = Typeface.createFromFile(path);
        if (!loadedFonts.contains(path)) {
            BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
                @Override
                public final void run() {
                    MappedByteBuffer fontData = null;
                    try (FileInputStream in = new FileInputStream(path)) {
                        FileChannel channel = in.getChannel();
                        fontData = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
                    } catch (Exception e) {
                    }
                    String fontName = readFontName(fontData);
                    loadedFonts.add(path);
                    if (!TextUtils.isEmpty(fontName)) {
                        nameCache.put(path, fontName);
                    }
                }
            });
        }
        typefaceRefs.put(path, new WeakReference<>(typeface));
        return typeface;
    }

    /**
     * One entry of the font's table directory: a 4-byte tag, then checksum, offset and length.
     */
    static final class TableRecord {
        String tag;
        int checksum;
        int offset;
        int length;
    }

    /**
     * The three 16-bit fields at the start of the name table; stringOffset is counted from the
     * table's start.
     */
    static final class NameTableHeader {
        int format;
        int count;
        int stringOffset;
    }

    /**
     * One 12-byte name record; offset is counted from the start of the string storage.
     */
    static final class NameRecord {
        int platformId;
        int encodingId;
        int languageId;
        int nameId;
        int length;
        int offset;
    }

    /**
     * Walks the table directory to find the name table, then reads every record and keeps platform
     * 3 (Windows) family and full names, decoded as UTF-16. A null buffer, an unrecognised version
     * or any read that goes out of bounds (caught below) gives null.
     */
    private static String readFontName(ByteBuffer fontData) {
        if (fontData == null) {
            return null;
        }
        try {
            // Font data is big-endian, and mapAssetFile's fallback sets native order, so the order
            // must be set before the first getInt.
            fontData.order(ByteOrder.BIG_ENDIAN);
            int offsetStart = 0;
            // "ttcf": a font collection, use the first font in it
            if (fontData.getInt(0) == 1953784678) {
                // Font count from the collection header; offsetStart then points at the first
                // font's offset table, and the directory reads below are relative to it.
                int count = fontData.getInt(8);
                if (count <= 0) {
                    return null;
                }
                offsetStart = fontData.getInt(12);
            }
            int sfVersion = fontData.getInt(offsetStart);
            // 0x00010000 for TrueType outlines, "OTTO" for CFF outlines
            if (sfVersion == 65536 || sfVersion == 1330926671) {
                Map<Integer, String> nameValues = new HashMap<>();
                int numTables = fontData.getShort(offsetStart + 4);
                TableRecord nameTable = new TableRecord();
                for (int i = 0; i < numTables; i++) {
                    byte[] bytesBuffer = new byte[4];
                    // Table records follow the 12-byte offset table header and are 16 bytes each;
                    // e.g. record i = 2 of a single font starts at 12 + 32 = 44.
                    int baseOffset = offsetStart + 12 + (i * 16);
                    // The absolute position lets the relative get fill the 4 tag bytes; the other
                    // fields use absolute getInt.
                    fontData.position(baseOffset);
                    fontData.get(bytesBuffer);
                    nameTable.tag = new String(bytesBuffer);
                    nameTable.checksum = fontData.getInt(baseOffset + 4);
                    nameTable.offset = fontData.getInt(baseOffset + 8);
                    nameTable.length = fontData.getInt(baseOffset + 12);
                    // The same TableRecord is reused for every entry, so after a match it holds
                    // the name table's fields.
                    if ("name".equalsIgnoreCase(nameTable.tag)) {
                        break;
                    }
                }
                if (nameTable.offset == -1) {
                    return null;
                }
                // The header is read relatively from here, which leaves the position at the first
                // name record.
                fontData.position(nameTable.offset);
                NameTableHeader nameTableHeader = new NameTableHeader();
                nameTableHeader.format = fontData.getShort();
                nameTableHeader.count = fontData.getShort();
                nameTableHeader.stringOffset = fontData.getShort();
                NameRecord nameRecord = new NameRecord();
                for (int i = 0; i < nameTableHeader.count; i++) {
                    nameRecord.platformId = fontData.getShort();
                    nameRecord.encodingId = fontData.getShort();
                    nameRecord.languageId = fontData.getShort();
                    nameRecord.nameId = fontData.getShort();
                    nameRecord.length = fontData.getShort();
                    nameRecord.offset = fontData.getShort();
                    // Saved so the next record is read from the right place after jumping to this
                    // record's string.
                    int currentPosition = fontData.position();
                    byte[] stringBuffer = new byte[nameRecord.length];
                    // String bytes sit at table start + stringOffset + record offset; e.g. a table
                    // at 1000 with stringOffset 100 and record offset 20 gives 1120.
                    fontData.position(nameTable.offset + nameRecord.offset + nameTableHeader.stringOffset);
                    // Bytes are read for every record, even ones not kept, so any record pointing
                    // past the buffer ends the whole parse through the catch.
                    fontData.get(stringBuffer);
                    if (nameRecord.platformId == 3 && (nameRecord.nameId == FAMILY_NAME_ID || nameRecord.nameId == FULL_NAME_ID)) {
                        // Without a byte order mark, Java's "utf-16" decoder reads big-endian, the
                        // order these strings use.
                        String nameValue = new String(stringBuffer, Charset.forName("utf-16"));
                        // A later record with the same name ID, e.g. another language, overwrites
                        // an earlier one, so the last one in the table wins.
                        nameValues.put(Integer.valueOf(nameRecord.nameId), nameValue);
                    }
                    fontData.position(currentPosition);
                }
                if (nameValues.containsKey(Integer.valueOf(FAMILY_NAME_ID))) {
                    return nameValues.get(Integer.valueOf(FAMILY_NAME_ID));
                }
                if (nameValues.containsKey(Integer.valueOf(FULL_NAME_ID))) {
                    return nameValues.get(Integer.valueOf(FULL_NAME_ID));
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * First memory-maps the asset's bytes through its file descriptor, which openFd allows only
     * for uncompressed assets. On IOException it falls back to copying the stream into a buffer.
     * Gives null if both fail or the stream holds more than available() reported.
     */
    public static ByteBuffer mapAssetFile(AssetManager assetManager, String path) {
        try (AssetFileDescriptor assetFileDescriptor = assetManager.openFd(path);
             FileInputStream in = assetFileDescriptor.createInputStream()) {
            FileChannel fileChannel = in.getChannel();
            long startOffset = assetFileDescriptor.getStartOffset();
            long declaredLength = assetFileDescriptor.getDeclaredLength();
            // startOffset and declaredLength confine the map to this asset's region of the package
            // file rather than the whole file.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException e) {
            try (InputStream assetInputStream = assetManager.open(path, AssetManager.ACCESS_BUFFER)) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(assetInputStream.available());
                buffer.order(ByteOrder.nativeOrder());
                assetInputStream.read(buffer.array(), buffer.arrayOffset(), assetInputStream.available());
                // A further read() that is not -1 means available() under-reported the size, so
                // the partial buffer is dropped.
                return assetInputStream.read() == -1 ? buffer : null;
            } catch (Exception e2) {
                return null;
            }
        }
    }
}
