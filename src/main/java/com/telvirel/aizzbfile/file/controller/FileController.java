/*
 * Spring MVC controller under /file that takes multipart or base64 uploads, streams downloads and
 * redirects image requests, handing all storage to FileService. The bare upload and the download
 * choose between the plain and the encrypting service methods only by whether file.decry is
 * configured. Upload handlers wrap the service result in ReturnMsg and turn any exception into a
 * failure carrying its message. The download writes straight to the response and sets status 500
 * on error.
 */
package com.telvirel.aizzbfile.file.controller;

import com.telviRel.framework.vo.ReturnMsg;
import com.telvirel.aizzbfile.config.util.ImageBase64Util;
import com.telvirel.aizzbfile.file.service.FileService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * @ClassName FileController
 * @Description 文件服务
 */
@Controller
@RequestMapping(value = "/file")
public class FileController {

    private static final String S_MODULE = "文件服务登陆";

    private static final Logger logger = LoggerFactory.getLogger(FileController.class);

    @Autowired
    private FileService fileService;

    /**
     * Only emptiness is tested here; a missing property takes the empty default and selects the
     * unencrypted service calls.
     */
    @Value(value = "${file.decry:}")
    public String decryKey;

    /**
     * @title fileUpload
     * @description 文件上传，配置了秘钥时加密上传
     */
    @RequestMapping(value = "/fileUpload")
    @ResponseBody
    @ExceptionHandler
    public ReturnMsg fileUpload(@RequestParam("file") MultipartFile file) {
        try {
            // Throwing here sends an empty upload to the catch block, so the client gets a failure
            // with this message and the service is never called.
            if (file.isEmpty()) {
                throw new RuntimeException("文件为空");
            }
            String result = "";
            // isEmpty is true only for null or "", so a whitespace-only key still selects the
            // encrypted upload.
            if (StringUtils.isEmpty(decryKey)) {
                //普通上传
                result = fileService.fileUpload(file);
            } else {
                //文件加密上传
                result = fileService.fileUploadEncryFile(file);
            }
            return ReturnMsg.consSuccess().setData(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The failure text is the exception's message, which can be null for exceptions built
            // without one.
            return ReturnMsg.consFail(e.getMessage());
        }
    }

    /**
     * @title downloadFile
     * @description 文件下载，配置了秘钥时下载加密文件
     */
    @GetMapping(value = "/downloadFile/{fileid}")
    @ResponseBody
    @ExceptionHandler
    public void downloadFile(@PathVariable(value = "fileid") String fileid, String fileName, String forceDownload,
                             HttpServletResponse response) {
        try {
            if (StringUtils.isEmpty(decryKey)) {
                fileService.downloadFile(fileid, response, fileName, forceDownload);
            } else {
                // The mode is read on each request from the same field the upload uses, so
                // downloads follow the current configuration.
                fileService.downloadEncryFile(fileid, response, fileName, forceDownload);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
            // The servlet container ignores setStatus once the response is committed, so a failure
            // partway through streaming keeps the status already sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * 获取图片
     */
    @RequestMapping(value = "/getImage1/{fileid}")
    public String getImage1(@PathVariable(value = "fileid") String fileid) throws IOException {
        // Without @ResponseBody the returned String is a view name, so the client is redirected to
        // the service's path under /static/.
        String downloadFilePath = fileService.getDownloadFilePath(fileid);
        return "redirect:/static/" + downloadFilePath;
    }

    /**
     * @title fileUpload
     * @description 按系统和分类上传文件
     */
    @RequestMapping(value = "/fileUpload/{system}/{classify}")
    @ResponseBody
    @ExceptionHandler
    public ReturnMsg fileUpload(@RequestParam("file") MultipartFile file, @PathVariable(value = "system") String system,
                                @PathVariable(value = "classify") String classify) {
        try {
            if (file.isEmpty()) {
                throw new RuntimeException("文件为空");
            }
            // system and classify from the URL go to the service unchanged, and this endpoint
            // never consults decryKey.
            String result = fileService.fileUpload(file, system, classify);
            return ReturnMsg.consSuccess().setData(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
    }


    /**
     * @title fileUploadBase64
     * @description 文件上传支持base64 string
     * @param base64 文件，如：asdwuifwesdf
     * @param fileName 文件名字
     * @param system 系统
     * @param classify 分类
     * @return com.telviRel.framework.vo.ReturnMsg
     */
    @RequestMapping(value = "/fileuploadbase64/{system}/{classify}")
    @ResponseBody
    @ExceptionHandler
    public ReturnMsg fileUploadBase64(String base64, String fileName,
                                      @PathVariable(value = "system") String system,
                                      @PathVariable(value = "classify") String classify) {
        try {
            // isAnyBlank rejects a null, empty or whitespace-only value in either parameter before
            // any decoding.
            if (StringUtils.isAnyBlank(base64, fileName)) {
                throw new RuntimeException("参数异常");
            }
            // The base64 text is turned into a stream by ImageBase64Util and then stored under the
            // given name, again without checking decryKey.
            InputStream inputStream = ImageBase64Util.generateImage(base64);
            String result = fileService.fileUploadStream(inputStream, fileName, system, classify);
            return ReturnMsg.consSuccess().setData(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
    }
}
