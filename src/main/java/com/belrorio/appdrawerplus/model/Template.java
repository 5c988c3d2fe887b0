/*
 * Serializable holder for one installed app's row: package, label, status, index, notification
 * value and owning group id, plus a Group reference and a list position that the adapters set. The
 * tests read status and group_id together with the label; an app just found reads as status 0 and
 * group id -1.
 */
package com.belrorio.appdrawerplus.model;

import java.io.Serializable;

/**
 * One installed app, a row of the templates table. The group and the position are not stored:
 * the adapters fill them in.
 */
public class Template implements Serializable {

    private long _id;
    private String package_name;
    /**
     * The tests set this to 1 through TemplateDAO.updateTemplate to enable an app in a group;
     * freshly found apps read 0.
     */
    private int status;
    private long index;
    private int notification;
    private String app_name;
    /**
     * The group id is the stored link; the group object below is attached by the adapters and
     * stays null until they set it.
     */
    private long group_id;
    private Group group;
    private int position;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
