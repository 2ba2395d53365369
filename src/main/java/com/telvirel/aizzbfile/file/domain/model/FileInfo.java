/*
 * Plain bean for one row of the file_info table, with id as its key through the JPA @Table and @Id
 * annotations. The upload tests read a row back by id to check the original name, suffix, system
 * and classify values that an upload records.
 */
package com.telvirel.aizzbfile.file.domain.model;

import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * @ClassName FileInfo
 * @Description 文件信息 file_info
 */
@Table(name = "file_info")
public class FileInfo {

    /**
     * The tests look rows up by the stored real name cut at its first '.', so for "3f9a.txt" the
     * key is "3f9a".
     */
    @Id
    private String id;

    private Date createTime;

    /**
     * The name the client sent, for example "a.txt".
     */
    private String fileOriginName;

    private String fileRealName;

    /**
     * Keeps its leading dot: uploading a.txt records ".txt".
     */
    private String fileSuffix;

    private String dir;

    /**
     * The second upload path segment: /file/fileUpload/crm/contract records classify "contract".
     */
    private String classify;

    /**
     * The first upload path segment: the same request records system "crm".
     */
    private String system;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFileOriginName() {
        return fileOriginName;
    }

    public void setFileOriginName(String fileOriginName) {
        this.fileOriginName = fileOriginName;
    }

    public String getFileRealName() {
        return fileRealName;
    }

    public void setFileRealName(String fileRealName) {
        this.fileRealName = fileRealName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
