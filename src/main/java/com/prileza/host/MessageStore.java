/*
 * Saves messages as one JSON file under the app's cache path and reads them back. The file holds
 * an object whose "items" array contains one object for each MessageRecord. save reads the whole
 * file, appends one record and rewrites the file, so every save costs a full read and write.
 * loadAll returns an empty list when the file is missing, too large, unreadable or malformed.
 * Failures are logged and never thrown to the caller.
 */
package com.prileza.host;

import android.text.TextUtils;

import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.IoUtils;
import com.prileza.utils.common.WLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageStore {
    private static final String FILENAME = "messages.json";

    MessageStore() {
    }

    public static List loadAll() {
        Vector messages = new Vector();
        File file = storageFile();

        if (file.exists()) {
            String json = readFile(file);
            parseInto(json, messages);
        }
        return messages;
    }

    private static String readFile(File file) {
        String content = "";
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new FileInputStream(file));
            long length = file.length();

            // Files over 1 MiB (1048576 bytes) are refused. The exception is caught below, so the
            // method returns an empty string and loadAll finds no messages; the limit also keeps
            // the int cast below in range.
            if (length > 1048576L)
                throw new IOException("Message file too large, was " + length + " bytes.");

            byte[] buffer = new byte[(int) length];
            dis.readFully(buffer);
            // The file is decoded as UTF-8, the same encoding save writes.
            content = new String(buffer, "UTF-8");
        } catch (IOException e) {
            WLog.w("Messages: failed to read saved messages", e);
        } finally {
            if (dis != null)
                IoUtils.closeQuietly(dis);
        }

        return content;
    }

    private static JSONObject serialize(List messages) {
        JSONObject root = null;

        // Returns null for a null or empty list, and save then deletes the file instead of writing
        // it.
        if ((messages != null) && (!messages.isEmpty())) {
            JSONArray items = new JSONArray();

            for (Object messageObj : messages) {
                MessageRecord message = (MessageRecord) messageObj;
                try {
                    JSONObject messageJson = message.toJson();
                    items.put(messageJson);
                } catch (JSONException e) {
                    // A record that fails to convert is left out, and the remaining records are
                    // still written.
                    WLog.w("Messages: failed to serialize message, ignored");
                }
            }

            root = new JSONObject();
            try {
                root.put("items", items);
            } catch (JSONException e) {
                WLog.w("Messages: failed to serialize items, ignored");
            }
        }

        return root;
    }

    public static void save(MessageRecord record) {
        List messages = loadAll();
        messages.add(record);

        JSONObject json = serialize(messages);
        // A null result, or an object with no keys, means there is nothing to store, so the file
        // is removed.
        if ((json == null) || (json.length() == 0)) {
            delete();
            return;
        }

        File file = storageFile();
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates the file, so the new JSON replaces the old contents
            // completely.
            fos = new FileOutputStream(file);
            if (json != null)
                fos.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            WLog.w("Messages: failed save messages ", e);
        } finally {
            if (fos != null)
                IoUtils.closeQuietly(fos);
        }

    }

    private static void parseInto(String json, Vector messages) {
        // Empty content, as returned after a failed read, adds nothing.
        if (TextUtils.isEmpty(json))
            return;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray items = root.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                MessageRecord message = null;
                JSONObject item;
                try {
                    // A bad item is logged by its index and skipped; the items after it are still
                    // read.
                    item = items.getJSONObject(i);
                    message = new MessageRecord(item);
                } catch (JSONException e) {
                    WLog.w("Messages: message " + i + " parse failed");
                }

                if (message != null)
                    messages.add(message);
            }
        } catch (JSONException e) {
            // Invalid JSON or a missing "items" array fails before any item is read, so the list
            // stays empty.
            WLog.w("Messages: failed to parse items");
        }
    }

    public static void delete() {
        File file = storageFile();

        if (file.exists())
            file.delete();
    }

    private static File storageFile() {
        String path = AppDirs.getCachePath(FILENAME);
        return new File(path);
    }
}
