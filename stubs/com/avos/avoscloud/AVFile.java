// Stand-in for the unavailable AVOS Cloud SDK: a file is an object of class _File. Saving copies
// the local file under the files directory of the context given to AVOSCloud.initialize; the URL
// is a file:// URL of that copy, so image loaders and media players open it.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class AVFile extends AVObject {
    private String localPath; // the file to copy on the first save
    private byte[] data;      // the contents, once saved or read

    AVFile() {
        super("_File");
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
        if (!new File(absoluteLocalFilePath).isFile()) throw new FileNotFoundException(absoluteLocalFilePath);
        AVFile file = new AVFile();
        file.put("name", name);
        file.localPath = absoluteLocalFilePath;
        return file;
    }

    /** The stored file; its stored copy must still exist. */
    public static AVFile withObjectId(String objectId) throws AVException, FileNotFoundException {
        AVFile file = (AVFile) load("_File", objectId);
        if (file == null) throw new AVException("File is not found.");
        if (!new File(file.getString("path")).isFile()) throw new FileNotFoundException(file.getString("path"));
        return file;
    }

    public String getUrl() {
        String path = getString("path");
        return path == null ? null : Uri.fromFile(new File(path)).toString();
    }

    @Override
    void saveNow() throws AVException {
        if (getString("path") == null) {
            File dir = new File(AVOSCloud.context.getFilesDir(), "avoscloud");
            File copy = new File(dir, AVOSCloud.newId() + "-" + getString("name"));
            try {
                data = Files.readAllBytes(new File(localPath).toPath());
                dir.mkdirs();
                Files.write(copy.toPath(), data);
            } catch (IOException e) {
                throw new AVException("Could not save the file: " + e.getMessage());
            }
            put("path", copy.getAbsolutePath());
        }
        super.saveNow();
    }

    public boolean isDataAvailable() {
        return data != null;
    }

    public byte[] getData() throws AVException {
        if (data == null) {
            try {
                data = Files.readAllBytes(new File(String.valueOf(getString("path"))).toPath());
            } catch (IOException e) {
                throw new AVException("Could not read the file: " + e.getMessage());
            }
        }
        return data;
    }

    /**
     * In this stub the contents are read on the calling thread before the callback is posted. The
     * AVOS Cloud SDK fetches them away from the calling thread.
     */
    public void getDataInBackground(final GetDataCallback callback) {
        byte[] bytes = null;
        AVException error = null;
        try {
            bytes = getData();
        } catch (AVException e) {
            error = e;
        }
        final byte[] result = bytes;
        final AVException e = error;
        AVOSCloud.post(() -> callback.done(result, e));
    }

    @Override
    void delete() {
        super.delete();
        String path = getString("path");
        if (path != null) new File(path).delete();
    }

    public void deleteInBackground(final DeleteCallback callback) {
        delete();
        AVOSCloud.post(() -> callback.done(null));
    }

    /**
     * In this stub the file is deleted at once with no network check. The AVOS Cloud SDK keeps the
     * deletion and carries it out once it can reach the server.
     */
    public void deleteEventually() {
        delete();
    }
}
