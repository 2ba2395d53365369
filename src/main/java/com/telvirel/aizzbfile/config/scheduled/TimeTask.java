/*
 * On the cron schedule in file.delTempTime, passes two fixed temporary directories under the
 * configured file.path to FileUtil.delFile, the gbs one first and then the common one.
 */
package com.telvirel.aizzbfile.config.scheduled;

import com.telvirel.aizzbcommon.util.common.FileUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TimeTask {

    private Logger logger = LoggerFactory.getLogger(TimeTask.class);

    @Value("${file.path}")
    private String basePath;

    /**
     * @title delGbsTempFile
     * @description 定时清理gbs临时目录和公共临时目录下的文件
     */
    @Scheduled(cron = "${file.delTempTime}")
    public void delGbsTempFile() {

        String gbs_classify = "temp";
        String gbs_system = "gbs";

        String common_classify = "common";
        String common_system = "temp";

        // Both paths are built as base/system/classify, so this gives basePath/gbs/temp, while the
        // next line gives basePath/temp/common because common_system is "temp" and common_classify
        // is "common".
        String gbsPath = basePath + File.separator + gbs_system + File.separator + gbs_classify;
        String commonPath = basePath + File.separator + common_system + File.separator + common_classify;

        FileUtil.delFile(gbsPath);
        FileUtil.delFile(commonPath);
    }
}
