/*
 * Maps numeric paper-type codes 0 to 5 to their size names. getNameByType scans the constants in
 * declaration order and returns the first name whose code matches. Any code with no match, null
 * included, throws BusinessException.
 */
package com.talmevia.yundayin.enums;

import com.talmevia.yundayin.exception.BusinessException;

import java.util.Objects;

public enum PaperTypeEnum {
    A4(0, "A4"),
    A5(1, "A5"),
    A6(2, "A6"),
    B4(3, "B4"),
    B5(4, "B5"),
    B6(5, "B6");

    PaperTypeEnum(Integer type, String name) {
        this.type = type;
        this.name = name;
    }

    private final Integer type;
    private final String name;

    public static String getNameByType(Integer type){
        for (PaperTypeEnum paperTypeEnum : PaperTypeEnum.values()) {
            if(Objects.equals(paperTypeEnum.type, type)){
                return paperTypeEnum.name;
            }
        }
        throw new BusinessException("暂不支持该纸张类型");
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
