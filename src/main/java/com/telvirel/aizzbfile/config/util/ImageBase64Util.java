package com.telvirel.aizzbfile.config.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

public class ImageBase64Util {

    /**
     * @title generateImage
     * @description base64字符串解码为文件流
     * @param base64 base64字符串
     * @return java.io.InputStream
     */
    public static InputStream generateImage(String base64) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
    }
}
