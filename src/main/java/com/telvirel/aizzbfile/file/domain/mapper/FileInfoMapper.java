/*
 * MyBatis mapper for FileInfo; it declares nothing and inherits its operations from MyMapper.
 */
package com.telvirel.aizzbfile.file.domain.mapper;

import com.telvirel.aizzbcommon.util.system.MyMapper;
import com.telvirel.aizzbfile.file.domain.model.FileInfo;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FileInfoMapper extends MyMapper<FileInfo> {
}
