// stubs/: 公共库基础 Service 实现的替身，交给对应的 MyMapper<T> bean 执行。
package com.telvirel.aizzbcommon.util.system.service_plugins;

import com.telvirel.aizzbcommon.util.system.MyMapper;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseServiceImpl<T> implements IBaseService<T> {

    @Autowired
    protected MyMapper<T> mapper;

    @Override
    public int insertSelective(T record) {
        return mapper.insertSelective(record);
    }

    @Override
    public T selectByPrimaryKey(Object key) {
        return mapper.selectByPrimaryKey(key);
    }
}
