/*
 * Serializable carrier pairing a job id, state and source system with raw print bytes; Lombok
 * generates accessors and constructors.
 */
package com.talmevia.yundayin.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrintData implements Serializable {

    private String jobId;

    private Integer state;

    private byte[] printData;

    private String systemSource;
}
