/*
 * Gives the app a stable random identifier: a UUID written once to a file in the app's files
 * directory, read back on later runs and cached in memory after the first read.
 */
package com.netease.gslb.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIds {

    public static String cachedId;

    /**
     * Synchronized so concurrent first calls cannot both create the file; the cache holds the raw
     * file text and the "sino" suffix is appended on each return.
     */
    public static synchronized String getOrCreateId(Context context){
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeId(installation);
                cachedId = readId(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId + "sino";
    }

    public static String readId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    public static void writeId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String getDeviceId(){
        // Depends on the context stored in AppContext, which NELPGslb.init sets.
        return getOrCreateId(AppContext.getContext());
    }
}
