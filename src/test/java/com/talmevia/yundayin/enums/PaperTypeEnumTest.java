/*
 * Checks PaperTypeEnum.getNameByType at its edges: codes 0 and 5 give A4 and B6, while code 6 and
 * null both raise BusinessException rather than returning a name.
 */
package com.talmevia.yundayin.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talmevia.yundayin.exception.BusinessException;

import org.junit.jupiter.api.Test;

class PaperTypeEnumTest {

    @Test
    void nameIsGivenForKnownCodesAndUnknownOrNullCodesAreRejected() {
        assertEquals("A4", PaperTypeEnum.getNameByType(0));
        assertEquals("B6", PaperTypeEnum.getNameByType(5));
        assertThrows(BusinessException.class, () -> PaperTypeEnum.getNameByType(6));
        assertThrows(BusinessException.class, () -> PaperTypeEnum.getNameByType(null));
    }
}
