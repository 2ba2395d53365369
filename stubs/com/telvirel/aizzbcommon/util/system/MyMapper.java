// stubs/: 公共库通用 Mapper 接口的替身，基于 tk.mybatis 的 Mapper<T>。
package com.telvirel.aizzbcommon.util.system;

import tk.mybatis.mapper.common.Mapper;

public interface MyMapper<T> extends Mapper<T> {
}
