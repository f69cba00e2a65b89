/*
 * Holds one process-wide array of UDFv2Model objects in a static field, stored and returned as
 * given.
 */
package com.mivetix.iride.helper;

import com.mivetix.iride.model.UDFv2Model;

public class UDFStorage {

    static UDFv2Model[] udfModels;

    public static UDFv2Model[] getUdfModels() {
        return udfModels;
    }

    public static void setUdfModels(UDFv2Model[] udfModels) {
        UDFStorage.udfModels = udfModels;
    }
}
