// stubs/: 公共库基础 Service 接口的替身，只含本服务调用的方法。
package com.telvirel.aizzbcommon.util.system.service_plugins;

public interface IBaseService<T> {

    int insertSelective(T record);

    T selectByPrimaryKey(Object key);
}
