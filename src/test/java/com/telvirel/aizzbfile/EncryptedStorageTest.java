/*
 * Runs the file service with a file.decry key set and checks the encrypted storage format. An
 * upload is stored with each byte raised by one and the key's bytes appended. A plain download or
 * a password zip still returns the original bytes, and no temporary folders are left behind. A
 * second test checks that commonEncryptFlie encrypts a file in place and that
 * FileEncryAndDencryUtils.decrypt restores it. The helpers upload, stored, unzip and
 * hasTempFolders come from FileJobsTest, and base is a fresh temp directory registered as
 * file.path before the context starts.
 */
package com.telvirel.aizzbfile;

import static com.telvirel.aizzbfile.FileJobsTest.hasTempFolders;
import static com.telvirel.aizzbfile.FileJobsTest.stored;
import static com.telvirel.aizzbfile.FileJobsTest.unzip;
import static com.telvirel.aizzbfile.FileJobsTest.upload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.telvirel.aizzbfile.config.util.FileEncryAndDencryUtils;
import com.telvirel.aizzbfile.file.service.FileService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 配置了 file.decry 秘钥时的加密存储模式。
 */
@SpringBootTest(properties = "file.decry=" + EncryptedStorageTest.KEY)
@AutoConfigureMockMvc
class EncryptedStorageTest {

    /**
     * One constant feeds both the file.decry property in the annotation and the expected format
     * built by encrypted(), so the two cannot drift apart; it must be a compile-time constant to
     * appear in the annotation.
     */
    static final String KEY = "testKey";

    static Path base;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // A new directory per run means walking base finds only files this class wrote.
        base = Files.createTempDirectory("aizzb-file-encry");
        registry.add("file.path", () -> base.toString());
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    FileService fileService;

    /** 含 0x00 和 0xFF 的二进制内容 */
    static byte[] binary(int length) {
        // The byte cast wraps i*7 into a byte, so i=37 gives 259 and stores 3; values cycle
        // through the whole byte range.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        // Forces both edge values to appear: 0x00, and 0xFF, which wraps to 0x00 under the +1
        // shift. The length must be at least 1, and for length 1 the single byte ends as 0xFF.
        bytes[0] = 0;
        bytes[length - 1] = (byte) 0xFF;
        return bytes;
    }

    /** encrypt 的存储格式：每个字节加1（0xFF回绕为0），尾部追加秘钥 */
    static byte[] encrypted(byte[] original) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : original) {
            // write(int) keeps only the low 8 bits, so b = -1 (0xFF) gives 0 and is written as
            // 0x00, while b = 127 gives 128 and is written as 0x80.
            out.write(b + 1);
        }
        // The key is ASCII, so getBytes gives the same bytes under any default charset.
        out.write(KEY.getBytes());
        return out.toByteArray();
    }

    @Test
    void uploadStoresShiftedBytesAndDownloadGivesBackOriginal() throws Exception {
        // Runs the same upload and download checks for two content lengths.
        for (int length : new int[] {1500, 2048}) {
            byte[] original = binary(length);
            // upload returns "<realName>-<originName>", and cutting at the first '.' leaves the
            // id; for example "ab12.bin-b.bin" gives "ab12".
            String id = upload(mvc, "/file/fileUpload", "b.bin", original).split("\\.")[0];
            // The file on disk must hold the shifted bytes followed by the key, not the plain
            // content.
            assertArrayEquals(encrypted(original), Files.readAllBytes(stored(base, id + ".bin")));

            // Without downPassword, the response body is the decrypted original.
            byte[] plain = mvc.perform(get("/file/downloadFile/" + id)).andReturn().getResponse().getContentAsByteArray();
            assertArrayEquals(original, plain);
            // With downPassword, the body is a zip protected by "pw" whose entry is named after
            // the original name b.bin.
            byte[] zip = mvc.perform(get("/file/downloadFile/" + id).param("downPassword", "pw"))
                    .andReturn().getResponse().getContentAsByteArray();
            assertArrayEquals(original, unzip(zip, "pw", "b.bin"));
            // Names starting with tempFile or entry under base would be leftovers from decrypting
            // or zipping for the download.
            assertFalse(hasTempFolders(base));
        }
        // An original name that contains a folder part still downloads decrypted.
        String inFolder = upload(mvc, "/file/fileUpload", "docs/c.bin", binary(10)).split("\\.")[0];
        assertArrayEquals(binary(10), mvc.perform(get("/file/downloadFile/" + inFolder)).andReturn().getResponse().getContentAsByteArray());
        assertFalse(hasTempFolders(base));
    }

    @Test
    void commonEncryptFileEncryptsInPlaceAndDecryptRestores() throws Exception {
        byte[] original = binary(1500);
        Path file = Files.write(base.resolve("other.bin"), original);
        // With the key configured, the file is rewritten into the shifted-plus-key format at the
        // same path.
        fileService.commonEncryptFlie(file.toString());
        assertArrayEquals(encrypted(original), Files.readAllBytes(file));

        // The decrypted folder does not exist yet, and the read below only succeeds if decrypt
        // produces the file there.
        Path temp = base.resolve("decrypted").resolve("other.bin");
        FileEncryAndDencryUtils.decrypt(file.toString(), temp.toString(), KEY);
        assertArrayEquals(original, Files.readAllBytes(temp));
    }
}
