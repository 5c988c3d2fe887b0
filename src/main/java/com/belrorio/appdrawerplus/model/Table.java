package com.belrorio.appdrawerplus.model;

/**
 * A table's name and its expected columns, as DBHelper.checkDbIsValid checks them.
 */
public class Table {

    private String name;
    private String[] columns;

    public Table(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }
}
