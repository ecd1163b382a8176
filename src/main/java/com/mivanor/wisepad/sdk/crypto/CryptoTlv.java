/*
 * Encrypts and decrypts byte arrays with Triple-DES (BouncyCastle DESedeEngine wrapped in
 * PaddedBufferedBlockCipher, which pads with PKCS7) and parses hex-encoded BER-TLV data into
 * TlvNode trees. The constructors set the key and call initCiphers, which builds one encryptor and
 * one decryptor. Every encrypt or decrypt call on the instance reuses those ciphers along with
 * blockBuffer and outBuffer. parseTlv turns hex into bytes for the recursive parseTlvNodes, which
 * uses decodeLength and toHex for each element, and findTag searches the resulting tree.
 */
package com.mivanor.wisepad.sdk.crypto;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class CryptoTlv
{

    /**
     * Input chunk of 8 bytes, the DESede block size; encrypt and decrypt read their input through
     * it.
     */
    private byte blockBuffer[];
    private byte outBuffer[];
    private PaddedBufferedBlockCipher encryptor;
    private PaddedBufferedBlockCipher decryptor;
    private byte key[];

    public CryptoTlv()
    {
        blockBuffer = new byte[8];
        outBuffer = new byte[512];
        // Fixed built-in key used when the caller supplies none.
        key = "SECRET_1SECRET_2SECRET_3".getBytes();
        initCiphers();
    }

    public CryptoTlv(byte[] keyBytes)
    {
        blockBuffer = new byte[8];
        outBuffer = new byte[512];
        // Copies the caller's bytes so later changes to keyBytes leave these ciphers untouched;
        // DESede needs 16 or 24 bytes here, or initCiphers throws.
        key = new byte[keyBytes.length];
        System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        initCiphers();
    }

    /**
     * Keeps only draws from 33 to 125: nextInt(126) yields 0..125, and any value of 32 or less is
     * skipped without counting. The loop therefore ends with 24 printable ASCII characters, each
     * one byte in UTF-8, giving a 24-byte key, or null only if encoding throws.
     */
    public static byte[] generateKey()
    {
        Random random = new SecureRandom();
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        do
        {
            int j;
            if((j = random.nextInt(126)) <= 32)
                continue;
            stringbuffer.append((char)j);
            i++;
        } while(i < 24);
        byte keyBytes[];
        try
        {
            keyBytes = stringbuffer.toString().getBytes("UTF-8");
            return keyBytes;
        }
        catch(Exception exception)
        {
        }
        keyBytes = null;
        return keyBytes;
    }

    /**
     * doFinal resets a BouncyCastle cipher, so each encrypt or decrypt call that reaches doFinal
     * leaves the cipher ready for the next call.
     */
    private void initCiphers()
    {
        encryptor = new PaddedBufferedBlockCipher(new DESedeEngine());
        encryptor.init(true, new KeyParameter(key));
        decryptor = new PaddedBufferedBlockCipher(new DESedeEngine());
        decryptor.init(false, new KeyParameter(key));
    }

    /**
     * Feeds the input through the encryptor in 8-byte chunks and collects the whole blocks each
     * processBytes call releases; doFinal then adds PKCS7 padding and emits the last block. Output
     * is a multiple of 8 and longer than the input: 10 bytes become 16, and 8 bytes also become 16
     * because a full padding block is added. An empty array gives one 8-byte block.
     */
    public final byte[] encrypt(byte[] inputBytes)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        InputStream inputstream;
        inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream;
        bytearrayoutputstream = null;
        try
        {
        	int j = 0;
            int k = 0;
        	byte[] outputBytes = null;
            inputstream = new ByteArrayInputStream(inputBytes);
            bytearrayoutputstream = new ByteArrayOutputStream();
           
            do
            {
                if((k = inputstream.read(blockBuffer)) < 0)
                {
                    k = encryptor.doFinal(outBuffer, 0);
                    bytearrayoutputstream.write(outBuffer, 0, k);
                    outputBytes = bytearrayoutputstream.toByteArray();
                    bytearrayoutputstream.flush();
                    return outputBytes;
                }
                k = encryptor.processBytes(blockBuffer, 0, k, outBuffer, 0);
                bytearrayoutputstream.write(outBuffer, 0, k);
            } while(true);
        }
        catch(IOException ioe)
        {
            try
            {
                inputstream.close();
                bytearrayoutputstream.close();
            }
            catch(Exception exception1) { }
        }
        return null;
    }

    /**
     * Reverses encrypt: doFinal strips the PKCS7 padding and throws InvalidCipherTextException to
     * the caller when the padding is wrong, as after decrypting with a different key. It throws
     * DataLengthException when the input length is not a multiple of 8.
     */
    public final byte[] decrypt(byte[] inputBytes)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        InputStream inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        try
        {
            inputstream = new ByteArrayInputStream(inputBytes);
            bytearrayoutputstream = new ByteArrayOutputStream();
            byte[] outputBytes = null;
            int i = 0, j = 0;
            for(; (i = inputstream.read(blockBuffer)) >= 0; bytearrayoutputstream.write(outBuffer, 0, j))
                j = decryptor.processBytes(blockBuffer, 0, i, outBuffer, 0);

            i = decryptor.doFinal(outBuffer, 0);
            bytearrayoutputstream.write(outBuffer, 0, i);
            outputBytes = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.flush();
           
            return outputBytes;
        }
        catch(IOException ioe)
        {
            try
            {
                inputstream.close();
                bytearrayoutputstream.close();
            }
            catch(Exception exception1) { }
        }
        return null;
    }

    /**
     * Null counts as empty and yields an empty list, and a trailing odd digit is ignored. Any
     * exception, such as a non-hex pair or data that ends inside an element, makes the whole call
     * return null instead of a partial list.
     */
    public static List<TlvNode> parseTlv(String hexRaw)
    {
        String hexData;
        ByteArrayOutputStream bytearrayoutputstream;
        try
        {
            hexData = hexRaw;
            if(hexRaw == null)
                hexData = "";
            bytearrayoutputstream = new ByteArrayOutputStream();
            for(int j = 0; j < hexData.length() - 1; j += 2)
            {
                int k = Integer.parseInt(hexData.substring(j, j + 2), 16);
                bytearrayoutputstream.write(k);
            }

            return parseTlvNodes(bytearrayoutputstream.toByteArray());
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Parses elements of one level in order until the data ends or a single zero tag byte appears,
     * so trailing 00 filler is dropped; constructed elements recurse into their value bytes to
     * fill children.
     */
    private static List<TlvNode> parseTlvNodes(byte[] data)
    {
        ArrayList<TlvNode> nodes = new ArrayList<TlvNode>();
        int position = 0;
        do
        {
            if(position >= data.length)
                return nodes;
            boolean constructed = (data[position] & 0x20) == 32;
            byte[] idBytes;
            // For 9F 02, 0x9F & 0x1F is 31 and the next byte 0x02 has its high bit clear, so the
            // tag is the two bytes 9F02.
            if((data[position] & 0x1f) == 31)
            {
                // multi-byte tag: following bytes with the high bit set belong to the tag
                int length;
                for(length = position + 1; (data[length] & 0x80) == 0x80; length++);
                idBytes = new byte[(length - position) + 1];
                System.arraycopy(data, position, idBytes, 0, idBytes.length);
                position += idBytes.length;
            } else
            {
                idBytes = new byte[1];
                idBytes[0] = data[position];
                position++;
                if(idBytes[0] == 0)
                    return nodes;
            }
            byte[] lengthBytes;
            int length = 0;
            if((data[position] & 0x80) == 0x80)
            {
                // long-form length: the low seven bits give the count of following length bytes
                int lenBytesLength = (data[position] & 0x7f) + 1;
                // For 82 01 00 the count is 2, so three bytes are copied and decodeLength returns
                // 256.
                lengthBytes = new byte[lenBytesLength];
                System.arraycopy(data, position, lengthBytes, 0, lengthBytes.length);
                length = decodeLength(lengthBytes);
                position += lengthBytes.length;
            } else
            {
                lengthBytes = new byte[1];
                lengthBytes[0] = data[position];
                length = decodeLength(lengthBytes);
                position++;
            }
            byte[] valueBytes = new byte[length];
            System.arraycopy(data, position, valueBytes, 0, valueBytes.length);
            position += valueBytes.length;
            TlvNode node = new TlvNode();
            node.tag = toHex(idBytes);
            // Holds the encoded length bytes as hex, such as "820100", not the decoded count.
            node.length = toHex(lengthBytes);
            node.value = toHex(valueBytes);
            node.constructed = constructed;
            if(constructed)
                node.children = parseTlvNodes(valueBytes);
            nodes.add(node);
        } while(true);
    }

    /**
     * Short form returns the byte itself, so 0x45 gives 69; long form joins the following bytes
     * big-endian, so 81 C8 gives 200.
     */
    private static int decodeLength(byte lengthBytes[])
    {
        int ret = 0x00;
        int octetsInLengthEncoding;
        if((lengthBytes[0] & 0x80) == 0x80)
        {
            octetsInLengthEncoding = lengthBytes[0] & 0x7f;
        } else
        {
            return lengthBytes[0] & 0xff;
        }
        for(int i = 1; i < octetsInLengthEncoding + 1; i++)
        {
            ret <<= 8;
            ret |= (lengthBytes[i] & 0xff);
        }

        return ret;
    }

    /**
     * Adding 256 forces three hex digits so substring(1) keeps a two-digit lowercase pair: 0x0A
     * gives 266, "10a", then "0a".
     */
    protected static String toHex(byte[] data)
    {
        String hs = "";
        for(int n = 0; n < data.length; n++)
        {
            String hn = Integer.toString((data[n] & 0xff) + 256, 16).substring(1);
            hs = hs + hn;
        }

        return hs;
    }

    /**
     * Searches depth-first in pre-order and compares tags case-insensitively, so "9F02" matches
     * the stored "9f02"; it returns the first match at any depth, or null. Nodes built by
     * parseTlvNodes that are constructed always carry a non-null children list.
     */
    public static TlvNode findTag(List<TlvNode> nodes, String tag)
    {
        TlvNode node;
        for(int i = 0; i < nodes.size(); i++)
        {
            node = nodes.get(i);
            if(node.tag.equalsIgnoreCase(tag))
                return node;
            if(node.constructed)
            {
                TlvNode child = findTag(node.children, tag);
                if(child != null)
                    return child;
            }
        }

        return null;
    }
}
