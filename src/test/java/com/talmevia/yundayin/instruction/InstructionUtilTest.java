/*
 * Checks that InstructionUtil.getType names a handler from a frame's leading hex, falls back to
 * NoneType when nothing matches, and compares case-sensitively, so lower-case 1a1801 gives
 * NoneType.
 */
package com.talmevia.yundayin.instruction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InstructionUtilTest {

    @Test
    void framesMapToTheirHandlerByPrefixAndUpperCaseOnly() {
        assertEquals("CancelPrintType", InstructionUtil.getType("1A0BB8"));
        assertEquals("MachineBusyType", InstructionUtil.getType("1A1D01"));
        assertEquals("NoneType", InstructionUtil.getType("1A1D02"));
        assertEquals("NoneType", InstructionUtil.getType("1a1801"));
    }
}
