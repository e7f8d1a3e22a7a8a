package app.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a file as AES/CTR/NoPadding, as CacheEntry.openDecrypted reads it. When appending, the
 * counter continues from the bytes already in the file, so the file stays one stream.
 */
public class CtrOutputStream extends FilterOutputStream {

    public CtrOutputStream(File file, byte[] key, byte[] iv, boolean append) throws IOException {
        super(null);
        long offset = append ? file.length() : 0;

        try {
            // the counter block of the offset, then the keystream bytes already used in it
            byte[] counter = iv.clone();
            long carry = offset / 16;
            for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
                long sum = (counter[i] & 0xff) + (carry & 0xff);
                counter[i] = (byte) sum;
                carry = (carry >>> 8) + (sum >>> 8);
            }

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
            cipher.update(new byte[(int) (offset % 16)]);

            out = new CipherOutputStream(new FileOutputStream(file, append), cipher);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }
}
