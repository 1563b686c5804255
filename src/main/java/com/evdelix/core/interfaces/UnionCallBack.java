package com.evdelix.core.interfaces;

/**
 * @name 功能: 请求结果回调
 */
public interface UnionCallBack<T> {

    void onSuccess(T t);

    void onFailure(String info);
}
