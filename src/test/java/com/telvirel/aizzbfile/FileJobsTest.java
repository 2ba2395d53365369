/*
 * Exercises the file service in plain storage mode (no file.decry) against a fresh temp directory
 * used as file.path. It covers multipart and base64 uploads, plain, inline and password-zip
 * downloads, the image redirect, commonEncryptFlie without a key, and TimeTask clearing its two
 * temp folders. Stored files are found by walking base for their real name, because the date
 * folders are not known in advance. The static helpers are also used by EncryptedStorageTest.
 */
package com.telvirel.aizzbfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvirel.aizzbfile.config.scheduled.TimeTask;
import com.telvirel.aizzbfile.file.domain.mapper.FileInfoMapper;
import com.telvirel.aizzbfile.file.domain.model.FileInfo;
import com.telvirel.aizzbfile.file.service.FileService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Calendar;
import java.util.stream.Stream;

import net.lingala.zip4j.core.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 普通（不加密）存储模式下的各项文件服务，以及定时清理临时目录。
 */
@SpringBootTest
@AutoConfigureMockMvc
class FileJobsTest {

    /**
     * Set by settings before the Spring context starts and shared by all tests in the class, so
     * files from earlier tests stay in it.
     */
    static Path base;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        base = Files.createTempDirectory("aizzb-file-plain");
        registry.add("file.path", () -> base.toString());
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    FileInfoMapper fileInfoMapper;

    @Autowired
    FileService fileService;

    @Autowired
    TimeTask timeTask;

    /**
     * Sends the bytes as the multipart part "file", fails the test (showing the body) unless
     * success is true, and returns the data text, which the tests treat as
     * "<realName>-<originName>".
     */
    static String upload(MockMvc mvc, String url, String name, byte[] content) throws Exception {
        String body = mvc.perform(multipart(url).file(new MockMultipartFile("file", name, null, content)))
                .andReturn().getResponse().getContentAsString();
        JsonNode answer = new ObjectMapper().readTree(body);
        assertTrue(answer.get("success").asBoolean(), body);
        return answer.get("data").asText();
    }

    /**
     * Walks the whole tree under base and returns the first path whose last name equals realName;
     * if none matches, orElseThrow throws NoSuchElementException and the test fails. The try block
     * closes the walk stream.
     */
    static Path stored(Path base, String realName) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            return files.filter(p -> p.getFileName().toString().equals(realName)).findFirst().orElseThrow();
        }
    }

    /**
     * True if any name under base starts with tempFile or entry; base itself is included in the
     * walk, but its aizzb-file-… name matches neither prefix.
     */
    static boolean hasTempFolders(Path base) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            return files.map(p -> p.getFileName().toString()).anyMatch(n -> n.startsWith("tempFile") || n.startsWith("entry"));
        }
    }

    @Test
    void uploadStoresFileInDateFoldersAndRecordsIt() throws Exception {
        String data = upload(mvc, "/file/fileUpload", "a.txt", "hello".getBytes());
        // For data "3f9a.txt-a.txt", everything before the first '-' gives "3f9a.txt", so this
        // relies on real names holding no '-'.
        String realName = data.substring(0, data.indexOf('-'));
        assertEquals("-a.txt", data.substring(realName.length()));
        String relative = base.relativize(stored(base, realName)).toString();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The path must be the current year, then three folders of one or two digits, then a
        // folder named 0 or 1, then the file with the .txt suffix; the pattern assumes '/' as the
        // path separator.
        assertTrue(relative.matches(year + "/\\d{1,2}/\\d{1,2}/\\d{1,2}/[01]/[^.]+\\.txt"), relative);

        // The key is the real name before its '.', for example "3f9a".
        FileInfo info = fileInfoMapper.selectByPrimaryKey(realName.substring(0, realName.indexOf('.')));
        assertEquals("a.txt", info.getFileOriginName());
        assertEquals(".txt", info.getFileSuffix());
        // A name without a suffix is stored under a real name with no '.', and its content must
        // stay unchanged.
        String noSuffix = upload(mvc, "/file/fileUpload", "README", "readme".getBytes()).split("-")[0];
        assertArrayEquals("readme".getBytes(), Files.readAllBytes(stored(base, noSuffix)));

        // Empty content is refused with success false and the message 文件为空.
        mvc.perform(multipart("/file/fileUpload").file(new MockMultipartFile("file", "e.txt", null, new byte[0])))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("文件为空"));
    }

    @Test
    void uploadBySystemAndClassifyStaysInsideBasePath() throws Exception {
        // The two extra path segments become subfolders under base, here crm/contract.
        String realName = upload(mvc, "/file/fileUpload/crm/contract", "c.pdf", "pdf".getBytes()).split("-")[0];
        assertTrue(base.relativize(stored(base, realName)).startsWith("crm/contract"));
        FileInfo info = fileInfoMapper.selectByPrimaryKey(realName.split("\\.")[0]);
        assertEquals("crm", info.getSystem());
        assertEquals("contract", info.getClassify());

        // Passed as template variables, ".." and ".." would place the file outside base, and the
        // upload is refused with 存储路径不在文件主目录内.
        mvc.perform(multipart("/file/fileUpload/{s}/{c}", "..", "..").file(new MockMultipartFile("file", "x.txt", null, "x".getBytes())))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("存储路径不在文件主目录内"));
    }

    @Test
    void base64UploadStoresDecodedBytes() throws Exception {
        // Includes 0x00 and 0xFF to check that raw binary survives the base64 decode.
        byte[] bytes = {0, 1, (byte) 0xFF, 'a'};
        String body = mvc.perform(post("/file/fileuploadbase64/crm/photo")
                        .param("base64", Base64.getEncoder().encodeToString(bytes)).param("fileName", "p.png"))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        String realName = new ObjectMapper().readTree(body).get("data").asText().split("-")[0];
        Path file = stored(base, realName);
        assertTrue(base.relativize(file).startsWith("crm/photo"));
        assertArrayEquals(bytes, Files.readAllBytes(file));

        // A base64 value of a single space is refused with 参数异常.
        mvc.perform(post("/file/fileuploadbase64/crm/photo").param("base64", " ").param("fileName", "p.png"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("参数异常"));
    }

    @Test
    void downloadPlainInlineAndAsPasswordZip() throws Exception {
        byte[] content = "download me".getBytes();
        String realName = upload(mvc, "/file/fileUpload", "d.txt", content).split("-")[0];
        String id = realName.split("\\.")[0];

        MockHttpServletResponse plain = mvc.perform(get("/file/downloadFile/" + id)).andReturn().getResponse();
        assertArrayEquals(content, plain.getContentAsByteArray());
        // By default the header marks the response as an attachment and names the file with an
        // encoded filename* value.
        assertEquals("attachment;fileName*=utf-8'zh_cn'd.txt", plain.getHeader("Content-Disposition"));
        MockHttpServletResponse inline = mvc.perform(get("/file/downloadFile/" + id).param("forceDownload", "0")).andReturn().getResponse();
        // forceDownload=0 drops the "attachment;" prefix and keeps only the filename part.
        assertEquals("fileName*=utf-8'zh_cn'd.txt", inline.getHeader("Content-Disposition"));

        // downPassword switches the response to a zip named after the id.
        MockHttpServletResponse zipped = mvc.perform(get("/file/downloadFile/" + id).param("downPassword", "pw")).andReturn().getResponse();
        assertTrue(zipped.getHeader("Content-Disposition").endsWith(id + ".zip"));
        assertArrayEquals(content, unzip(zipped.getContentAsByteArray(), "pw", "d.txt"));
        // For the original name docs/f.txt, the zip entry is just f.txt.
        String inFolder = upload(mvc, "/file/fileUpload", "docs/f.txt", content).split("\\.")[0];
        byte[] folderZip = mvc.perform(get("/file/downloadFile/" + inFolder).param("downPassword", "pw")).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(content, unzip(folderZip, "pw", "f.txt"));
        // Zipping must leave no temp folders behind and must keep the stored original in place.
        assertFalse(hasTempFolders(base));
        assertTrue(Files.exists(stored(base, realName)));
    }

    /**
     * Writes the bytes to a new temp directory, asserts that the zip is encrypted, extracts it
     * with the password using the zip4j 1.x API, and returns the named entry's bytes.
     */
    static byte[] unzip(byte[] zip, String password, String name) throws Exception {
        Path dir = Files.createTempDirectory("aizzb-file-unzip");
        File zipPath = dir.resolve("z.zip").toFile();
        Files.write(zipPath.toPath(), zip);
        ZipFile zipFile = new ZipFile(zipPath);
        assertTrue(zipFile.isEncrypted());
        zipFile.setPassword(password);
        zipFile.extractAll(dir.resolve("out").toString());
        return Files.readAllBytes(dir.resolve("out").resolve(name));
    }

    @Test
    void getImageRedirectsToStaticPath() throws Exception {
        String realName = upload(mvc, "/file/fileUpload", "i.png", "png".getBytes()).split("-")[0];
        // The id redirects to /static/ followed by the real name, suffix included.
        mvc.perform(get("/file/getImage1/" + realName.split("\\.")[0])).andExpect(redirectedUrl("/static/" + realName));
    }

    @Test
    void commonEncryptFileLeavesFileAloneWithoutKey() throws Exception {
        Path file = Files.write(base.resolve("other.txt"), "plain".getBytes());
        // Without file.decry, the call leaves the content byte for byte unchanged.
        fileService.commonEncryptFlie(file.toString());
        assertEquals("plain", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    @Test
    void timeTaskClearsOnlyTheTwoTempFolders() throws Exception {
        // Uploads into gbs/temp and temp/common, the two folders the cleanup should empty, and
        // into gbs/keep, which it should leave alone.
        String gbsTemp = upload(mvc, "/file/fileUpload/gbs/temp", "g.txt", "g".getBytes()).split("-")[0];
        String commonTemp = upload(mvc, "/file/fileUpload/temp/common", "t.txt", "t".getBytes()).split("-")[0];
        Path kept = stored(base, upload(mvc, "/file/fileUpload/gbs/keep", "k.txt", "k".getBytes()).split("-")[0]);
        Path gbsFile = stored(base, gbsTemp);
        Path commonFile = stored(base, commonTemp);

        // Called directly rather than waiting for a schedule, so the checks below run right after
        // the cleanup.
        timeTask.delGbsTempFile();

        assertFalse(Files.exists(gbsFile));
        assertFalse(Files.exists(commonFile));
        assertTrue(Files.exists(kept));
    }
}
