// stubs/: 公共库 FileUtil 的替身：删除该路径下的全部内容，路径不存在时不报错。
package com.telvirel.aizzbcommon.util.common;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    public static void delFile(String path) {
        FileUtils.deleteQuietly(new File(path));
    }
}
