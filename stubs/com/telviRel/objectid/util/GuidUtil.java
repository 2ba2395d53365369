// stubs/: 厂商 objectid 库 GuidUtil 的替身：生成不含 '.' 的唯一 id。
package com.telviRel.objectid.util;

import java.util.UUID;

public class GuidUtil {

    public static String get() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
