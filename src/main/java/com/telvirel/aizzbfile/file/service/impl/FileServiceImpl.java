/*
 * Stores uploaded files under a time-based folder tree below basePath and records each one as a
 * FileInfo row, then serves them back by id. Uploads name the stored file after a new GUID plus
 * the original suffix, write it to disk, and then insert the row. Downloads first call
 * packageFile2Encry, which returns one of three things: the stored file, a byte-restored temporary
 * copy, or a password-protected zip. Which one depends on the encrypted flag and a downPassword
 * request parameter. outDownFile then streams that file and deletes it when it is temporary, so
 * both calls must run inside the same HTTP request.
 */
package com.telvirel.aizzbfile.file.service.impl;

import com.google.common.collect.Lists;
import com.telviRel.objectid.util.GuidUtil;
import com.telvirel.aizzbcommon.util.system.service_plugins.BaseServiceImpl;
import com.telvirel.aizzbfile.config.util.FileEncryAndDencryUtils;
import com.telvirel.aizzbfile.file.domain.model.FileInfo;
import com.telvirel.aizzbfile.file.service.FileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

/**
 * Rows are read and written through the inherited insertSelective and selectByPrimaryKey. Fields
 * are injected once and then shared by every request to this singleton.
 */
@Service
public class FileServiceImpl extends BaseServiceImpl<FileInfo> implements FileService {

    // 按秒数取余划分最末一级子目录的因子
    public int factor = 2;

    // 文件存放主目录
    @Value("${file.path}")
    public String basePath;
    /**
     * The empty default means no key: commonEncryptFlie then does nothing, and packageFile2Encry
     * trims no trailing bytes.
     */
    @Value("${file.decry:}")
    public String decryKey;

    private static final Logger logger = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * 文件上传 根据文件时间日志分配文件夹
     */
    @Override
    public String fileUpload(MultipartFile file) throws Exception {

        logger.info("FileServiceImpl fileUpload  上传文件");
        // The suffix is taken from the last dot, so "a.b.pdf" gives ".pdf", and a name without a
        // dot gives "", leaving the stored name as the bare GUID.
        String originalFilename = file.getOriginalFilename();
        // 获取文件后缀 如a.jpg则为.jpg
        String suffix = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf(".")) : "";
        // The size is only used in the log line below.
        int size = (int) file.getSize();

        logger.info("FileServiceImpl fileUpload " + originalFilename + "-->" + size);

        String id = GuidUtil.get();
        // The client's name never reaches the disk path; it is kept only in the row's origin-name
        // column.
        String filename = id + suffix;
        // 得到存储位置
        String dir = getDir();
        // 生成File文件
        File dest = new File(basePath + dir + filename);
        // 判断父级文件是否存在，不存在则创建新文件夹
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        // The file is written before the row is inserted: if the transfer throws, no row exists,
        // but if the insert fails, the file stays on disk.
        file.transferTo(dest);

        FileInfo info = new FileInfo();
        info.setId(id);
        info.setCreateTime(new Date());
        info.setFileOriginName(originalFilename);
        info.setFileRealName(filename);
        info.setFileSuffix(suffix);
        info.setDir(dir);
        this.insertSelective(info);

        // The result is the stored name, a dash, and the original name, e.g.
        // "<guid>.pdf-report.pdf".
        return filename + "-" + info.getFileOriginName();
    }

    @Override
    public String fileUploadEncryFile(MultipartFile file) throws Exception {

        logger.info("FileServiceImpl fileUpload dencry  上传文件");
        String originalFilename = file.getOriginalFilename();
        // 获取文件后缀 如a.jpg则为.jpg
        String suffix = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf(".")) : "";
        int size = (int) file.getSize();

        logger.info("FileServiceImpl fileUpload " + originalFilename + "-->" + size);

        String id = GuidUtil.get();
        String filename = id + suffix;
        // 得到存储位置
        String dir = getDir();
        // 生成File文件
        File dest = new File(basePath + dir + filename);
        // 判断父级文件是否存在，不存在则创建新文件夹
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        file.transferTo(dest);
        // The file is encrypted in place after it is saved and before the row is written. The row
        // looks the same as for a plain upload, so reading it back correctly relies on the caller
        // choosing downloadEncryFile.
        FileEncryAndDencryUtils.encrypt(dest.getPath(), decryKey);

        FileInfo info = new FileInfo();
        info.setId(id);
        info.setCreateTime(new Date());
        info.setFileOriginName(originalFilename);
        info.setFileRealName(filename);
        info.setFileSuffix(suffix);
        info.setDir(dir);
        this.insertSelective(info);

        return filename + "-" + info.getFileOriginName();
    }

    /**
     * 文件下载 根据文件UUID
     *
     * @param forceDownload 为"0"时不以附件方式下载
     */
    @Override
    public String downloadFile(String fileid, HttpServletResponse response, String fileName, String forceDownload) throws ZipException {
        FileInfo fileInfo = this.selectByPrimaryKey(fileid);
        // An unknown id returns null rather than the failure message, so callers can tell a
        // missing record from a stream error.
        if (fileInfo == null) {
            return null;
        }
        // With encry false, this returns the stored file itself unless downPassword is present, in
        // which case it returns a zip.
        File file = packageFile2Encry(fileInfo, false, null);
        if (file.exists()) {
            if (outDownFile(response, forceDownload, fileInfo, file, false)) {
                return "下载成功";
            } else {
                return "下载失败";
            }

        } else {
            return "下载失败";
        }
    }

    @Override
    public String downloadEncryFile(String fileid, HttpServletResponse response, String fileName, String forceDownload) throws ZipException {
        FileInfo fileInfo = this.selectByPrimaryKey(fileid);
        if (fileInfo == null) {
            return null;
        }
        // The key length decides how many trailing bytes packageFile2Encry drops while restoring.
        File file = packageFile2Encry(fileInfo, true, decryKey);
        if (file.exists()) {
            if (outDownFile(response, forceDownload, fileInfo, file, true)) {
                return "下载成功";
            } else {
                return "下载失败";
            }

        } else {
            return "下载失败";
        }
    }

    /**
     * Sets the Content-Disposition header, then copies the file to the response in 1 KB chunks,
     * returning false on any read or write error. The finally block deletes the served file and
     * its folder only for temporary products (encrypted or zipped). A plain download without a
     * password gets the stored original and must never reach that branch.
     */
    private boolean outDownFile(HttpServletResponse response, String forceDownload, FileInfo fileInfo, File file, Boolean encry) {
        // 文件以流的方式下载
        boolean isDownPassWord = false;
        try {
            // downPassword is read from the current request again, matching the check in
            // packageFile2Encry.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            String downPassword = request.getParameter("downPassword");
            String fileNameOri = null;
            isDownPassWord = StringUtils.isNotEmpty(downPassword);
            if (isDownPassWord) {
                // With a password the served file is the zip, so the header carries its name
                // "<guid>.zip" rather than the original name.
                fileNameOri = file.getName();
            } else {
                fileNameOri = fileInfo.getFileOriginName();
            }
            String attachment = "attachment;";
            if ("0".equals(forceDownload)) {
                attachment = "";
            }
            // The filename* form with a charset, language tag and percent-encoding keeps non-ASCII
            // names intact. forceDownload "0" drops the attachment part, so the browser may
            // display the file inline. A failure here is only logged, and the body is still sent.
            response.addHeader("Content-Disposition", attachment + "fileName*=utf-8'zh_cn'" + UriUtils.encode(fileNameOri, "utf-8"));
        } catch (Exception e) {
            logger.error("转换编码失败。");
        }
        byte[] buffer = new byte[1024];
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            OutputStream outputStream = response.getOutputStream();
            for (int i = bis.read(buffer); i != -1; i = bis.read(buffer)) {
                outputStream.write(buffer, 0, i);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The parent folder is a per-call tempFile or entry folder holding just this file, so
            // it is empty once the file is gone and File.delete can remove it.
            if (encry || isDownPassWord) {
                if (file.exists() && file.isFile()) {
                    File parentFile = file.getParentFile();
                    file.delete();
                    if (parentFile.exists()) {
                        parentFile.delete();
                    }
                }
            }
        }
    }

    /**
     * 获取文件地址
     */
    @Override
    public String getDownloadFilePath(String fileid) {
        FileInfo fileInfo = this.selectByPrimaryKey(fileid);
        // Returns only the stored name, without its folder. The id must exist, or the null record
        // makes this line throw.
        return fileInfo.getFileRealName();
    }

    /**
     * 文件上传 根据文件时间日志分配文件夹
     */
    @Override
    public String fileUpload(MultipartFile file, String system, String classify) throws Exception {

        logger.info("FileServiceImpl fileUpload  上传文件");
        String originalFilename = file.getOriginalFilename();
        // 获取文件后缀 如a.jpg则为.jpg
        String suffix = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf(".")) : "";
        int size = (int) file.getSize();

        logger.info("FileServiceImpl fileUpload " + originalFilename + "-->" + size);

        String id = GuidUtil.get();
        String filename = id + suffix;
        // 得到存储位置
        String dir = File.separator + system + File.separator + classify + getDir();
        // 生成File文件
        File dest = new File(basePath + dir + filename);
        // The check runs before mkdirs, so a value such as ".." can neither create folders nor
        // write outside basePath. It throws an IOException, and no row is written.
        checkInsideBasePath(dest);
        // 判断父级文件是否存在，不存在则创建新文件夹
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        //另存到指定位置
        file.transferTo(dest);


        FileInfo info = new FileInfo();
        info.setId(id);
        info.setCreateTime(new Date());
        info.setFileOriginName(originalFilename);
        info.setFileRealName(filename);
        info.setFileSuffix(suffix);
        info.setClassify(classify);
        info.setSystem(system);
        info.setDir(dir);
        this.insertSelective(info);

        return filename + "-" + info.getFileOriginName();
    }

    /**
     * 文件上传-流
     * 返回值：filename + "-" + 原始文件名
     */
    @Override
    public String fileUploadStream(InputStream inputStream, String originalFilename, String system, String classify) throws Exception {

        logger.info("FileServiceImpl fileUpload  上传文件");
        // 获取文件后缀 如a.jpg则为.jpg
        String suffix = originalFilename.contains(".") ? originalFilename.substring(originalFilename.lastIndexOf(".")) : "";

        String id = GuidUtil.get();
        String filename = id + suffix;
        // 得到存储位置
        String dir = File.separator + system + File.separator + classify + getDir();
        // 生成File文件
        File dest = new File(basePath + dir + filename);
        checkInsideBasePath(dest);
        // 判断父级文件是否存在，不存在则创建新文件夹
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        //另存到指定位置
        FileUtils.copyInputStreamToFile(inputStream, dest);

        FileInfo info = new FileInfo();
        info.setId(id);
        info.setCreateTime(new Date());
        info.setFileOriginName(originalFilename);
        info.setFileRealName(filename);
        info.setFileSuffix(suffix);
        info.setClassify(classify);
        info.setSystem(system);
        info.setDir(dir);
        this.insertSelective(info);

        return filename + "-" + info.getFileOriginName();
    }

    private void checkInsideBasePath(File dest) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so both sides are compared in
        // their real form.
        String base = new File(basePath + File.separator).getCanonicalPath();
        // The trailing separator stops a sibling from matching. For example, with base
        // "/data/files", the path "/data/files2/x" starts with "/data/files" but not with
        // "/data/files/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!dest.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("存储路径不在文件主目录内");
        }
    }

    @Override
    public void commonEncryptFlie(String sourceUrl) throws Exception {
        // Without a configured key the file is left untouched.
        if (StringUtils.isNotEmpty(decryKey)) {
            FileEncryAndDencryUtils.encrypt(sourceUrl, decryKey);
        }
    }


    /**
     * 按时间分配文件夹 格式：/年/月/日/分/秒对factor取余/
     */
    public String getDir() {
        Calendar now = Calendar.getInstance();
        // 获取年份
        int year = now.get(Calendar.YEAR);
        // 获取月份
        int month = now.get(Calendar.MONTH) + 1;
        // 获取日
        int day = now.get(Calendar.DATE);
        // 获取分钟
        int minute = now.get(Calendar.MINUTE);
        // 获取秒
        int second = now.get(Calendar.SECOND);
        // For example, second 45 with factor 2 gives 1, so the folder is
        // /year/month/day/minute/1/. The hour is not part of the path, so uploads at 10:37 and
        // 11:37 on one day share the /37/ folders.
        int endDir = second % factor;
        return File.separator + year + File.separator + month + File.separator + day + File.separator + minute + File.separator + endDir + File.separator;
    }

    private void zipFile(List<File> srcFiles, String descFile, String password) throws ZipException {
        // Called with a path in a freshly created entry folder, so the archive is new and files
        // are added to it.
        ZipFile zipFile = new ZipFile(descFile);
        // The file-name charset is fixed before entries are added; for a file that does not exist
        // yet, getEncoding yields GBK.
        fitOsCharset(zipFile);
        ArrayList<File> filesToAdd = new ArrayList<File>();
        for (File file : srcFiles) {
            filesToAdd.add(file);
        }
        ZipParameters parameters = new ZipParameters();
        // 压缩方式
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        //压缩等级,压缩比
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // Standard zip encryption with the given password is enabled only for a non-empty
        // password; otherwise the entries are just deflated.
        if (!StringUtils.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            //加密算法选择
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password.toCharArray());
        }
        parameters.setPassword(password);
        zipFile.addFiles(filesToAdd, parameters);
    }

    public File packageFile2Encry(FileInfo fileInfo, boolean encry, String key) throws ZipException {
        // Needs a request bound to the current thread; outside a request, getRequestAttributes
        // returns null and this line throws.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String filePath = basePath + File.separator + fileInfo.getDir() + fileInfo.getFileRealName();
        File fileTemp = null;
        String fileTempPath = null;
        File file = new File(filePath);
        List<File> zipFileList = Lists.newArrayList();
        String downPassword = request.getParameter("downPassword");
        Boolean useZipPass = StringUtils.isNotEmpty(downPassword);
        if (encry) {
            fileTempPath = createFileDir(fileInfo, "tempFile");
            // FilenameUtils.getName strips any path from the original name, so the copy stays
            // inside the temp folder.
            fileTemp = new File(fileTempPath + File.separator + FilenameUtils.getName(fileInfo.getFileOriginName()));
            try (InputStream is = new FileInputStream(file); OutputStream out = new FileOutputStream(fileTemp);) {
                byte[] sourceBuffer = new byte[1024];
                byte[] tempBuffer = new byte[1024];
                byte bMax = (byte) 0xFF;
                // The last key.length() bytes of the stored file are left out of the restored
                // copy. For example, a length of 2050 with a 6-character key gives size 2044, so
                // mod is 1020, div is 1 and count is 2. The copy is one full 1024-byte chunk, then
                // 1020 bytes from the second read.
                long size = file.length() - (StringUtils.isEmpty(key) ? 0 : key.length());
                int mod = (int) (size % 1024);
                int div = (int) (size >> 10);
                int count = 0;
                if (mod == 0) {
                    count = div;
                } else {
                    count = div + 1;
                }
                // The loop ends after count chunks or at end of stream, whichever comes first.
                for (int i = 1, r; i <= count && (r = is.read(sourceBuffer)) > 0; i++) {
                    if (mod != 0 && i == count) {
                        r = mod;
                    }
                    // 逐字节减一还原，0 还原为 0xFF
                    for (int k = 0; k < r; k++) {
                        // Each byte is reduced by one; 0 is written as 0xFF, which is what
                        // wrapping byte arithmetic also gives.
                        tempBuffer[k] = sourceBuffer[k] == 0 ? bMax : --sourceBuffer[k];
                    }
                    out.write(tempBuffer, 0, r);
                }
                // The copy joins the zip list only when the restore finished without an I/O error;
                // errors are just printed.
                zipFileList.add(fileTemp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (useZipPass) {
            fileTempPath = createFileDir(fileInfo, "tempFile");
            fileTemp = new File(fileTempPath + File.separator + FilenameUtils.getName(fileInfo.getFileOriginName()));
            try (InputStream is = new FileInputStream(file); OutputStream out = new FileOutputStream(fileTemp);) {
                byte[] buffer = new byte[1024];
                for (int i = is.read(buffer); i != -1; i = is.read(buffer)) {
                    out.write(buffer, 0, i);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The plain copy is added even if copying failed, unlike the encrypted branch.
            zipFileList.add(fileTemp);
        }


        if (useZipPass) {
            String encryZipPath = createFileDir(fileInfo, "entry");
            // The zip is named after the stored name up to its first dot, e.g. "<guid>.pdf"
            // becomes "<guid>.zip", inside its own entry folder.
            String encryZipFilePath = encryZipPath + File.separator + fileInfo.getFileRealName().split("\\.")[0] + ".zip";
            this.zipFile(zipFileList, encryZipFilePath, request.getParameter("downPassword"));
            //删除临时加密文件
            if (fileTemp != null && fileTemp.exists() && fileTemp.isFile()) {
                fileTemp.delete();
                File parentFile = fileTemp.getParentFile();
                if (parentFile.exists()) {
                    parentFile.delete();
                }
            }
            return new File(encryZipFilePath);
        } else if (encry) {
            return fileTemp;
        } else {
            return file;
        }

    }

    private String createFileDir(FileInfo fileInfo, String tempUri) {
        // The millisecond suffix gives each call its own folder beside the record's stored file.
        String encryZipPath = basePath + File.separator + fileInfo.getDir() + File.separator + tempUri + (new Date().getTime());
        File encryZipPathFile = new File(encryZipPath);
        if (!encryZipPathFile.exists()) {
            encryZipPathFile.mkdirs();
        }
        return encryZipPath;
    }

    private void fitOsCharset(ZipFile zip) throws ZipException {
        zip.setFileNameCharset(getEncoding(zip));
    }

    private String getEncoding(ZipFile zipFile) throws ZipException {
        // GBK stays the answer when the archive does not exist yet or its entry names decode
        // cleanly.
        String encoding = "GBK";//默认按GBK解析文件名
        zipFile.setFileNameCharset(encoding);

        if (zipFile.getFile().exists()) {
            try {
                List<FileHeader> list = zipFile.getFileHeaders();
                for (int i = 0; i < list.size(); i++) {
                    FileHeader fileHeader = list.get(i);
                    String fileName = fileHeader.getFileName();
                    // A replacement character in a decoded entry name means GBK did not fit, so
                    // UTF-8 is chosen instead.
                    if (isMessyCode(fileName)) {
                        encoding = "UTF-8";
                        return encoding;
                    }
                }
            } catch (ZipException e) {
                // An unreadable or empty archive also falls back to UTF-8, with the failure
                // logged.
                encoding = "UTF-8";
                logger.error(zipFile.getFile().getAbsolutePath() + "压缩包里没有文件或者不是一个压缩文件!");
            }
        }
        return encoding;
    }

    /**
     * @Description: 判断是否有乱码
     */
    private boolean isMessyCode(String str) {
        // U+FFFD is the replacement character a decoder inserts for bytes it cannot map, so its
        // presence marks a wrong charset.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == 0xFFFD) {
                return true;
            }
        }
        return false;
    }


}
