/*
 * Base for models that keep the raw JSON text they were built from.
 */
package com.obdanex.setcoins.models;

public class JSONModel {
    public String jsonModelString;
}
