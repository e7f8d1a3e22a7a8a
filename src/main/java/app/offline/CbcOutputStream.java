package app.offline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a file as one AES/CBC stream (PKCS5 padded when padded is set), finished on close, as
 * CacheEntry.openDecrypted reads it. A finished CBC stream cannot be extended, so appending first
 * rewrites the bytes the file decrypts to (the count CacheEntry.countBytes gives), then continues.
 */
public class CbcOutputStream extends FilterOutputStream {

    public CbcOutputStream(File file, SecretKeySpec key, IvParameterSpec iv, boolean append, boolean padded) throws IOException {
        super(null);
        String transformation = padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding";
        File previous = null;

        if (append && file.length() > 0) {
            previous = new File(file.getPath() + ".old");
            if (!file.renameTo(previous)) {
                throw new IOException("Cannot set aside " + file.getPath());
            }
        }

        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            out = new CipherOutputStream(new FileOutputStream(file, false), cipher);

            if (previous != null) {
                Cipher reader = Cipher.getInstance(transformation);
                reader.init(Cipher.DECRYPT_MODE, key, iv);
                InputStream kept = new CipherInputStream(new FileInputStream(previous), reader);

                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = readKept(kept, buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    try {
                        kept.close();
                    } catch (IOException ignored) {
                    }
                    previous.delete();
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    // an unreadable end (an unfinished last block) ends the kept bytes, as it ends countBytes
    private static int readKept(InputStream kept, byte[] buffer) {
        try {
            return kept.read(buffer);
        } catch (IOException ex) {
            return -1;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }
}
