// Stand-in for the host SDK: one SDK setting (type, e.g. "sdk20", and its JSON payload).
package com.calnelor.ultraman.metadata.jsonschema.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One SDK setting delivered with the metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaSdkSetting {

    private String type;

    private String setting;
}
