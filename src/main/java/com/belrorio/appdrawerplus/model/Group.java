/*
 * Serializable holder for one group: id, name, description, colour, index and icon mirror the
 * stored row, and the screens set the remaining fields. Because it is Serializable, a whole Group
 * can travel as an intent extra, as AddGroupActivity reads it with getSerializableExtra.
 */
package com.belrorio.appdrawerplus.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of apps, a row of the groups table. The position, the template count and the
 * templates are not stored: the screens fill them in.
 */
public class Group implements Serializable {

    private long id;
    private String name;
    private String description;
    private String color;
    /**
     * Stored ordering value; AddGroupActivity creates new groups at the list index it is given and
     * keeps this value on edit.
     */
    private long index;
    private String icon;
    private int position;
    private int noTemplates;
    /**
     * When set, the list is serialized with the group, along with each Template's own reference
     * back to a group.
     */
    private List<Template> templates;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getNoTemplates() {
        return noTemplates;
    }

    public void setNoTemplates(int noTemplates) {
        this.noTemplates = noTemplates;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }
}
