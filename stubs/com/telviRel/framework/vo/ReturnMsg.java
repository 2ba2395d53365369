// stubs/: 厂商框架库 ReturnMsg 的替身（接口返回体），只含本服务调用的成员。
package com.telviRel.framework.vo;

public class ReturnMsg {

    private boolean success;

    private String msg;

    private Object data;

    public static ReturnMsg consSuccess() {
        ReturnMsg returnMsg = new ReturnMsg();
        returnMsg.success = true;
        return returnMsg;
    }

    public static ReturnMsg consFail(String msg) {
        ReturnMsg returnMsg = new ReturnMsg();
        returnMsg.msg = msg;
        return returnMsg;
    }

    public ReturnMsg setData(Object data) {
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
