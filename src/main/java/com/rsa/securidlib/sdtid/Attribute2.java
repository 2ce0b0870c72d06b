package com.rsa.securidlib.sdtid;

/**
 * One leaf of a .sdtid document: the dotted path of its parents, its element name and its text.
 */
public class Attribute2 {
    private final String path;
    private final String name;
    private final String value;

    /**
     * Arguments are stored as given with no checks, null included, and the fields never change
     * afterwards.
     */
    public Attribute2(String path, String name, String value) {
        this.path = path;
        this.name = name;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
