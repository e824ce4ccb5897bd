/*
 * Encrypts and decrypts byte ranges in place with a chained XOR keyed by two eight-entry arrays,
 * one per direction. After each call, by default, that direction's key is replaced by one derived
 * from the plaintext just processed. Sender and receiver stay in step only if they start from
 * equal keys and handle the same messages in the same order, since each message changes the next
 * key. Zero key entries become 0xFF before use.
 */
package com.beltatra.util;

import java.io.Serializable;

public final class KeyedCipher implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enableNewSendKey = true;
    private boolean enableNewRecvKey = true;
    public short[] mSendKey = new short[8];
    public short[] mRecvKey = new short[8];

    public final boolean isEnableNewSendKey() {
        return enableNewSendKey;
    }

    public final void setEnableNewSendKey(boolean enableNewSendKey) {
        this.enableNewSendKey = enableNewSendKey;
    }

    public final boolean isEnableNewRecvKey() {
        return enableNewRecvKey;
    }

    public final void setEnableNewRecvKey(boolean enableNewRecvKey) {
        this.enableNewRecvKey = enableNewRecvKey;
    }

    public final void Decrypt(byte[] buff, int start, int count) {
        if (count < 0)
            return;
        UnCode(buff, start, count);
    }

    private void UnCode(byte[] buff, int start, int count) {
        short[] BackupKey = new short[8];
        // If the seed value of decryption is empty
        for (int i = 0; i < 8; i++) {
            if (this.mRecvKey[i] == 0)
                this.mRecvKey[i] = 0xFF;
        }
        System.arraycopy(this.mRecvKey, 0, BackupKey, 0, 8);
        // The working array covers indexes 0 through start+count-1, so bytes before start are
        // copied back unchanged at the end; buff must hold at least start+count bytes.
        short[] pData = new short[count + start];
        for (int i = 0; i < pData.length; i++) {
            pData[i] = (short) (buff[i] & 0xFF);
        }
        // Undo the chained XOR, walking backwards so each byte still sees the previous ciphertext byte
        for (int m = count + start - 1; m >= start; m--) {
            if (m == start)
                pData[m] = (short) (pData[m] ^ this.mRecvKey[(m - start) % 8]);
            else
                pData[m] = (short) (pData[m] ^ pData[m - 1] ^ this.mRecvKey[(m - start) % 8]);
        }
        // Regenerated key
        if (isEnableNewRecvKey()) {
            for (int i = start; i < start + count; i++) {
                // Adds each plaintext byte to key slot (i-start)%8 and subtracts 0xFF when the sum
                // passes 255; key 0xF0 plus byte 0x20 gives 0x110, minus 0xFF is 0x11. This runs
                // after the plaintext is recovered, so it matches the sender's update.
                if (((int) BackupKey[(i - start) % 8] + (int) pData[i]) <= (int) 0xFF)
                    BackupKey[(i - start) % 8] = (short) (BackupKey[(i - start) % 8] + pData[i]);
                else
                    BackupKey[(i - start) % 8] = (short) (BackupKey[(i - start) % 8] + pData[i] - (int) 0xFF);
            }
            this.mRecvKey = BackupKey;
        }
        for (int i = 0; i < pData.length; i++) {
            buff[i] = (byte) pData[i];
        }
    }

    public final void Encrypt(byte[] buff, int start, int count) {
        if (count < 0)
            return;
        Encode(buff, start, count);
    }

    private void Encode(byte[] buff, int start, int count) {
        short[] BackupKey = new short[8];
        // If the seed value of encryption is empty
        for (int i = 0; i < 8; i++) {
            if (this.mSendKey[i] == 0)
                this.mSendKey[i] = 0xFF;
        }
        System.arraycopy(this.mSendKey, 0, BackupKey, 0, 8);
        short[] pData = new short[count + start];
        for (int i = 0; i < pData.length; i++) {
            pData[i] = (short) (buff[i] & 0xFF);
        }
        // Regenerated key
        for (int i = start; i < start + count; i++) {
            // The new key is derived from the plaintext here, before the XOR loop overwrites
            // pData, so it matches the update done after decryption.
            if (((int) BackupKey[(i - start) % 8] + (int) pData[i]) <= (int) 0xFF)
                BackupKey[(i - start) % 8] = (short) (BackupKey[(i - start) % 8] + pData[i]);
            else
                BackupKey[(i - start) % 8] = (short) (BackupKey[(i - start) % 8] + pData[i] - (int) 0xFF);
        }
        // Chained XOR with the current key and the previous ciphertext byte
        for (int m = start; m < start + count; m++) {
            if (m == start)
                pData[m] = (short) (pData[m] ^ this.mSendKey[(m - start) % 8]);
            else
                pData[m] = (short) (pData[m] ^ pData[m - 1] ^ this.mSendKey[(m - start) % 8]);
        }
        // Replace new key
        if (enableNewSendKey) {
            // This message was encrypted with the old key; the derived key takes effect only from
            // the next call.
            this.mSendKey = BackupKey;
        }
        for (int i = 0; i < pData.length; i++) {
            buff[i] = (byte) pData[i];
        }
    }
}
