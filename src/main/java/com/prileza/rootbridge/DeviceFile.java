package com.prileza.rootbridge;

import com.prileza.rcbridge.BridgeException;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A device file opened for writing only or through RandomAccessFile; it lends its descriptor to
 * the reply that carries it to the client.
 */
final class DeviceFile {

    private final FileOutputStream output;
    private final RandomAccessFile file;

    DeviceFile(FileOutputStream output) {
        this.output = output;
        this.file = null;
    }

    DeviceFile(RandomAccessFile file) {
        this.output = null;
        this.file = file;
    }

    final FileDescriptor getFileDescriptor() throws BridgeException {
        try {
            return output != null ? output.getFD() : file.getFD();
        } catch (IOException ex) {
            throw new BridgeException("IO Error:" + ex.getMessage());
        }
    }

    final void close() {
        try {
            if (output != null) {
                output.close();
            } else {
                file.close();
            }
        } catch (IOException ignored) {
        }
    }
}
