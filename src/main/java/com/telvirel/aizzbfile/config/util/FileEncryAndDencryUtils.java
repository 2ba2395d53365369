/*
 * Scrambles a file in place by adding one to every byte, wrapping 255 to 0, and then appending a
 * key string. Restoring subtracts one from each byte and writes the result to a separate file,
 * stopping before the appended key bytes. encrypt writes to a sibling file named "encry", deletes
 * the source, renames the sibling onto the source name and only then appends the key. decrypt must
 * receive the same key, because the key's length decides how many trailing bytes are dropped.
 */
package com.telvirel.aizzbfile.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.lang3.StringUtils;

public class FileEncryAndDencryUtils {

    /**
     * @title encrypt
     * @description 文件简单加密
     * @param sourceFile 源文件
     * @param  key 秘钥
     * @return void
     * @throws Exception
     */
    public static void encrypt(String sourceFile, String key)
            throws Exception {

        File file = new File(sourceFile);
        String path = file.getPath();
        if (!file.exists()) {
            return;
        }
        // sourceFile must contain a directory separator: with none, index is -1 and substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        int index = path.lastIndexOf(File.separator);
        String destFile = path.substring(0, index) + File.separator + "encry";
        File dest = new File(destFile);
        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(destFile)) {
            byte[] sourceBuffer = new byte[1024];
            byte[] tempBuffer = new byte[1024];

            int r;
            while ((r = in.read(sourceBuffer)) > 0) {
                for (int i = 0; i < r; i++) {
                    byte b = sourceBuffer[i];
                    // 每个字节加1，255回绕为0
                    tempBuffer[i] = (b == (byte) 255 ? 0 : ++b);
                }
                // Only r bytes are written, because the final read usually fills just part of the
                // buffer.
                out.write(tempBuffer, 0, r);
                out.flush();
            }
        }
        // The source is deleted first so that its name is free for the rename, and the key is
        // appended after the rename so it lands at the end of the scrambled content.
        file.delete();
        dest.renameTo(new File(sourceFile));
        appendContentToFile(sourceFile, key);
    }

    /**
     * @title appendContentToFile
     * @description 在尾部追加字符串
     * @param fileName 文件名
     * @param content 字符串内容
     */
    public static void appendContentToFile(String fileName, String content) {
        // 打开一个随机访问文件流，按读写方式
        try (RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw")) {
            // 文件长度，字节数
            long fileLength = randomFile.length();
            //将写文件指针移到文件尾。
            randomFile.seek(fileLength);
            // writeBytes writes only the low byte of each char, so the bytes appended equal
            // key.length(), which is the amount decrypt subtracts.
            randomFile.writeBytes(content);
        } catch (IOException e) {
            // Failures are printed and not rethrown, so encrypt returns normally even if the key
            // was not appended.
            e.printStackTrace();
        }
    }

    /**
     * @title decrypt
     * @description 文件简单解密
     * @param sourceFile 源文件
     * @param tempFile 临时文件
     * @param key 秘钥
     * @return java.lang.String
     * @throws Exception
     */
    public static String decrypt(String sourceFile, String tempFile, String key)
            throws Exception {
        File file = new File(sourceFile);
        if (!file.exists()) {
            return null;
        }

        File dest = new File(tempFile);
        // tempFile must have a parent path, since getParentFile() returns null for a bare name.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        try (InputStream is = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(tempFile)) {
            byte[] sourceBuffer = new byte[1024];
            byte[] tempBuffer = new byte[1024];
            byte bMax = (byte) 255;
            // 去掉尾部追加的秘钥长度，只还原原文件内容
            long size = file.length() - (StringUtils.isEmpty(key) ? 0 : key.length());
            int mod = (int) (size % 1024L);
            int div = (int) (size >> 10);
            // For size 2047, mod is 1023 and div is 1, so count is 2 blocks; for size 2048, mod is
            // 0 and count is exactly 2.
            int count = mod == 0 ? div : div + 1;

            int k = 0;
            int r;
            while (k++ < count) {
                if ((r = is.read(sourceBuffer)) <= 0) {
                    break;
                }
                // On the last block, r is cut to mod so the key bytes are dropped: with size 2047,
                // the second read returns 1024 bytes, and only 1023 of them are kept.
                if (mod != 0 && k == count) {
                    r = mod;
                }

                for (int i = 0; i < r; i++) {
                    byte b = sourceBuffer[i];
                    // 每个字节减1，0回绕为255
                    tempBuffer[i] = (b == 0 ? bMax : --b);
                }
                out.write(tempBuffer, 0, r);
            }
        }
        // Returns the output path on success; a missing source returns null before any output file
        // is created.
        return tempFile;
    }

    public static void main(String[] args) throws Exception {
        encrypt("D:\\Temp\\11115f89015a8a4c631420a5a2af35.jpg","YOUR_KEY");
    }
}
