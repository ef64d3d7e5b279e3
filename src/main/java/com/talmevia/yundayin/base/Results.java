/*
 * Wraps every API reply in a status code, a message and an optional payload; the success factories
 * fill in code 200 and "success", with null data when none is given.
 */
package com.talmevia.yundayin.base;

import lombok.Data;

/**
 * 接口统一返回结果
 */
@Data
public class Results<T> {

    private Integer code;

    private String msg;

    private T data;

    public static <T> Results<T> success() {
        return success(null);
    }

    public static <T> Results<T> success(T data) {
        Results<T> results = new Results<>();
        results.setCode(200);
        results.setMsg("success");
        results.setData(data);
        return results;
    }
}
