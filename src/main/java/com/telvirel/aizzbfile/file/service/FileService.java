/*
 * Contract for storing and serving files recorded as FileInfo, extending the generic IBaseService.
 * Uploads take a multipart file or a raw stream, optionally with system and classify, and return a
 * String. Downloads write to the servlet response and may throw zip4j's ZipException. Upload and
 * download each come in a plain and an Encry variant, and FileController picks between them by
 * whether a key is configured.
 */
package com.telvirel.aizzbfile.file.service;

import com.telvirel.aizzbcommon.util.system.service_plugins.IBaseService;
import com.telvirel.aizzbfile.file.domain.model.FileInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.exception.ZipException;

import org.springframework.web.multipart.MultipartFile;

public interface FileService extends IBaseService<FileInfo> {


    String fileUpload(MultipartFile file) throws IOException,Exception;

    String fileUploadEncryFile(MultipartFile file) throws IOException,Exception;

    String downloadFile(String fileid, HttpServletResponse response, String fileName, String forceDownload) throws ZipException;

    String downloadEncryFile(String fileid, HttpServletResponse response, String fileName, String forceDownload) throws ZipException;

    /**
     * FileController appends the returned value to "redirect:/static/", so it must be a path
     * relative to that static location.
     */
    String getDownloadFilePath(String fileid);

    String fileUpload(MultipartFile file, String system, String classify) throws IOException, Exception;

    /**
     * 通过文件流上传
     *
     * @param inputStream
     * @param fileName
     * @param system
     * @param classify
     * @return String
     */
    String fileUploadStream(InputStream inputStream,String fileName,String system,String classify) throws Exception;


    /**
     * @title commonEncryptFlie
     * @description file-server服务文件加密
     * @param filePath 文件路径
     * @return void
     * @throws Exception
     */
    void commonEncryptFlie(String filePath) throws Exception;

}
